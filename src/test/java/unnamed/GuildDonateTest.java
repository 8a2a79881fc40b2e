package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The guild's notice and donation (53, from the steward's options): the leader edits the notice
 * (编辑, left soft key) and publishes it (发布, 1107 sub 20); a donation of 0 is refused on the panel and not sent, one of 300 silver is sent
 * (1107 sub 10) and taken from the player's silver.
 */
public class GuildDonateTest {
    @Test
    public void noticeAndDonation() throws Throwable {
        GameHarness.run(GuildDonateTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("dora", "Dora");
        GuildTest.found("白虎帮");
        // Option 2 opens the panel in state 1, the notice.
        DonatePanel notice = atSteward(2);
        assertEquals(1, notice.state);
        notice.setFocus(53003);
        // The left soft key (编辑) on the focused notice opens the text form.
        GameHarness.press(1);
        GameHarness.waitFor("the text form", new GameHarness.Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        ((javax.microedition.lcdui.TextField) TextInputForm.current.get(0)).setString("今晚集合");
        // true accepts the text, as if confirmed.
        TextInputForm.current.finish(true);
        GameHarness.press(3);
        GameHarness.press(1);
        GameHarness.waitForServer("<- 1107 {B 20, S \"今晚集合\"}");
        // The answer to 发布 returns to the steward's dialog, which key 0 then closes.
        GameHarness.waitForTop(MemberListPanel.class);
        GameHarness.press(0);

        DonatePanel donate = atSteward(3);
        assertEquals(3, donate.state);
        // A donation of 0 is refused on the panel and shown in screen 50.
        GameHarness.type(53006, "0");
        GameHarness.press(1);
        GameHarness.waitFor("the refusal", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(50) != null;
            }
        });
        // Once the refusal goes, the panel is on top again for the next amount.
        GameHarness.waitForTop(DonatePanel.class);
        GameHarness.type(53006, "300");
        GameHarness.press(1);
        GameHarness.waitForServer("<- 1107 {B 10, I 300}");
        GameHarness.waitFor("the silver taken", new GameHarness.Condition() {
            public boolean holds() {
                // Property 56 is the silver: 700 once the 300 is taken. Screen 53 gone means the
                // panel closed on the answer.
                return GameState.player.getIntProperty((byte) 56) == 700 && UiManager.getInstance().getScreen(53) == null;
            }
        });
        // Checked last, after the accepted donation, so a 0 sent at any point would be in the log.
        assertTrue(GameHarness.serverLog().indexOf("<- 1107 {B 10, I 0}") < 0);
    }

    /** Picks the steward's option (2 帮派告示, 3 帮派捐献), whose answer opens the panel 53. */
    static DonatePanel atSteward(int option) throws Exception {
        MemberListPanel dialog = GuildTest.talkToSteward();
        // A selection on leftList, then 6006, picks the option; its answer opens 53.
        dialog.leftList.setSelectedIndex(option);
        GameHarness.activate(6006);
        return (DonatePanel) GameHarness.waitForTop(DonatePanel.class);
    }
}
