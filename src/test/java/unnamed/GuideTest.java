package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The guide (118) of the system dial: its topics (1531) come from the stand-in; a topic lists its
 * entries, an entry tells where it is, and going there from another stage asks the server (1145),
 * which moves the player to that stage.
 */
public class GuideTest {
    @Test
    public void topicsEntriesAndGoingThere() throws Throwable {
        GameHarness.run(GuideTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("gil", "Gil");
        // Option 3 of the system dial opens the guide (118).
        GameHarness.dial(0, new int[] {3});
        final ResultWindow guide = (ResultWindow) GameHarness.waitForTop(ResultWindow.class);
        final ListView list = (ListView) guide.getWidget(118002);
        GameHarness.waitFor("the topics", new GameHarness.Condition() {
            public boolean holds() {
                // Four topics, the last being the online count; only this player is online here.
                return GameState2.getInstance().strings.size() == 4;
            }
        });
        assertEquals("在线玩家(1)", GameState2.getInstance().strings.elementAt(3).toString());

        list.setSelectedIndex(0);
        GameHarness.activate(118002);
        GameHarness.waitFor("the stages", new GameHarness.Condition() {
            public boolean holds() {
                // 118001 turning disabled marks that the list now shows stages, not topics.
                return !guide.getWidget(118001).isEnabled();
            }
        });
        // The same strings vector is refilled on each level, so index 3 now holds a stage name.
        assertEquals("长安西区", GameState2.getInstance().strings.elementAt(3).toString());

        list.setSelectedIndex(1);
        GameHarness.activate(118002);
        GameHarness.waitFor("the entry", new GameHarness.Condition() {
            public boolean holds() {
                // 118003 enabled means the entry's place is shown and can be gone to.
                return guide.getWidget(118003).isEnabled();
            }
        });
        GameHarness.activate(118003);
        GameHarness.waitFor("the other stage", new GameHarness.Condition() {
            public boolean holds() {
                // Stage 10001 at tile x 3 is where the entry leads.
                return GameMap.getInstance().getStageId() == 10001 && GameState.player.tileX == 3;
            }
        });
    }
}
