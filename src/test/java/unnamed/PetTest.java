package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's pets (47 from the main dial): the stand-in's pets show after entering; a pet is
 * sent out to fight and renamed (an empty name is not sent); its info window (136) shows its
 * attributes (1127 sub 9), its skills page gets its skills (1103 sub 30) and its growth page
 * the caps (1127 sub 18).
 */
public class PetTest {
    @Test
    public void petListFightRenameAndInfo() throws Throwable {
        GameHarness.run(PetTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pat", "Pat");
        // The pets are read only once all three are in.
        GameHarness.waitFor("the pets", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.units.size() == 3;
            }
        });
        GameHarness.dial(6, new int[] {3});
        FeedPanel list = (FeedPanel) GameHarness.waitForTop(FeedPanel.class);
        assertEquals("灵狐", list.petList.getCell(0).getText());
        final Overlay fox = (Overlay) GameState.units.elementAt(0);

        // Action 2 sends the pet out; its state becomes 1.
        GameHarness.choose(47003, 2);
        GameHarness.waitFor("the fox out to fight", new GameHarness.Condition() {
            public boolean holds() {
                // with its battle skills sent again
                return fox.getState() == 1 && GameState.eventsB.size() == 2;
            }
        });

        // Action 3 is the rename: 1003 is the name field and 1004 sends it.
        GameHarness.choose(47003, 3);
        GameHarness.type(1003, "阿狐");
        GameHarness.activate(1004);
        GameHarness.waitFor("the new name", new GameHarness.Condition() {
            public boolean holds() {
                return "阿狐".equals(((FeedPanel) GameHarness.top()).petList.getCell(0).getText());
            }
        });

        // an empty name is refused by the list itself: nothing is sent
        GameHarness.choose(47003, 3);
        GameHarness.activate(1004);
        GameHarness.waitForTop(FeedPanel.class);
        // The rename message 1130 sub 15 is logged only once, so the empty second try sent
        // nothing.
        assertEquals(GameHarness.serverLog().indexOf("<- 1130 {B 15"), GameHarness.serverLog().lastIndexOf("<- 1130 {B 15"));

        GameHarness.choose(47003, 1);
        final GameContext info = (GameContext) GameHarness.waitForTop(GameContext.class);
        final WidgetScreen attributes = (WidgetScreen) info.getWidget(137000);
        GameHarness.waitFor("the attributes", new GameHarness.Condition() {
            public boolean holds() {
                return "30".equals(attributes.getWidget(137101).getText());
            }
        });
        assertEquals("阿狐", attributes.getWidget(137011).getText());
        info.setFocus(136001);
        // From the tabs, two presses of key 3 reach the growth page, passing the skills page,
        // which loads its skills.
        GameHarness.press(3);
        GameHarness.press(3);
        final StatPanel growth = (StatPanel) info.getWidget(138000);
        GameHarness.waitFor("the growth caps", new GameHarness.Condition() {
            public boolean holds() {
                return growth.levels != null;
            }
        });
        // The first growth cap is 1500.
        assertTrue(growth.levels[0] == 1500);
        assertEquals(2, ((CraftListScreen) info.getWidget(204000)).skillItems.size());
    }
}
