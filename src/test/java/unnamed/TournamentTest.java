package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The events tab of the task events (215): 群英会活动查询 opens the tournament ranking (403) in the
 * mode the answer to 1139 sets, which lists the roles (1509); 比武大会活动查询 opens the tournament
 * (113) with the player's kill count (1518 sub 2), and its first round pairs the two roles.
 */
public class TournamentTest {
    @Test
    public void rankingAndTournamentOpenAndList() throws Throwable {
        GameHarness.run(TournamentTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tia", "Tia");
        // A second role, so that the ranking and the first round each have two names.
        new GameHarness.Peer("uma", "Uma");
        MapObject.selected = null;
        GameHarness.dial(6, new int[] {7});
        final TaskEventPanel events = (TaskEventPanel) GameHarness.waitForTop(TaskEventPanel.class);
        events.setFocus(215001);
        GameHarness.press(3);
        GameHarness.press(3);
        // Cell 3 is 群英会.
        pick(events, 3);
        final GuildRankPage ranking = (GuildRankPage) GameHarness.waitForTop(GuildRankPage.class);
        GameHarness.waitFor("the ranking's rows", new GameHarness.Condition() {
            public boolean holds() {
                return "Uma".equals(((ListView) ranking.getWidget(403003)).getCell(4).getText());
            }
        });
        assertEquals(2, ranking.modeCode);
        assertEquals("Tia", ((ListView) ranking.getWidget(403003)).getCell(1).getText());
        GameHarness.press(0);
        GameHarness.waitForTop(TaskEventPanel.class);

        // Cell 0 is 比武大会.
        pick(events, 0);
        final GuildPanel tournament = (GuildPanel) GameHarness.waitForTop(GuildPanel.class);
        GameHarness.waitFor("the kill count", new GameHarness.Condition() {
            public boolean holds() {
                // No challenge has been answered yes, so the kill count stays 0.
                return "当前击杀队伍数量：0".equals(tournament.getWidget(113007).getText());
            }
        });
        tournament.setFocus(113016);
        GameHarness.press(3);
        GameHarness.waitFor("the first round's pair", new GameHarness.Condition() {
            public boolean holds() {
                // The pairing uses the same order as the ranking (kills, then id), so Tia and Uma
                // make the first pair.
                return "Uma".equals(((ListView) tournament.getWidget(113009)).getCell(2).getText());
            }
        });
        assertEquals("Tia", ((ListView) tournament.getWidget(113009)).getCell(0).getText());
    }

    /** Fire on a cell of the events tab's list (0 比武大会, 3 群英会). */
    static void pick(TaskEventPanel events, int cell) throws Exception {
        // The list needs the focus before the press fires on its selected cell.
        events.setFocus(215002);
        ((ListView) events.getWidget(215002)).setSelectedIndex(cell);
        GameHarness.press(6);
    }
}
