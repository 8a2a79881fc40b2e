package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The player's horses (401 from the main dial, 1131): the list shows each horse once however
 * often it is asked for; riding one marks it in the list, and the ridden horse is not released;
 * points are put on a stat row with the keys and sent with 确定.
 */
public class HorseTest {
    @Test
    public void horsesListRideAndKeepTheRiddenOne() throws Throwable {
        GameHarness.run(HorseTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("hal", "Hal");
        final HorseScreen screen = openHorses();
        // Asks for the list once more; the answer must not add the horses again.
        MessageSender.getInstance().send(1131, new ByteItem((byte) 1));
        GameHarness.waitForServer("-> 1131 {B 1, B 2, I 7001");
        // Gives the client time to handle the answer before the count is read.
        Thread.sleep(500);
        assertEquals(2, screen.horses.size());

        // 401003 rides the shown horse.
        GameHarness.activate(401003);
        GameHarness.waitFor("the ridden horse", new GameHarness.Condition() {
            public boolean holds() {
                return screen.isRiding == 1 && screen.currentHorse[3].getCount() == 1;
            }
        });
        // The ridden horse's name is framed with ☆.
        assertEquals("☆ 赤兔 ☆", ((ListView) screen.getWidget(401007)).getCell(0).getText());
        GameHarness.activate(401006);
        // Checked at once: 放生 on the ridden horse leaves both horses.
        assertEquals(2, screen.horses.size());

        // points by keys: from 放生 down to the row 耐力, right twice adds two, down past the last row to
        // 确定, fire
        for (int i = 0; i < 4; i++) GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(3);
        // The two points added show 15 on the row.
        assertEquals("15", screen.getWidget(401104).getText());
        for (int i = 0; i < 2; i++) GameHarness.press(5);
        GameHarness.press(6);
        // Sub 8 carries the horse 7001 and the 2 in the 耐力 position.
        GameHarness.waitForServer("<- 1131 {B 8, I 7001, I 0, I 0, I 0, I 2, I 0}");
        GameHarness.waitFor("the points spent", new GameHarness.Condition() {
            public boolean holds() {
                // The stat is 15 and 3 free points are left after spending 2.
                return screen.currentHorse[13].getCount() == 15 && screen.currentHorse[15].getCount() == 3;
            }
        });
        assertEquals("3", screen.getWidget(401016).getText());
    }

    /** From the scene: the player dial's last option (30), picked by its digit key 9, opens the
     *  horse window (401); waits for the two horses. */
    static HorseScreen openHorses() throws Exception {
        GameHarness.press(6);
        // The fire key opens the dial; key 18 is digit 9.
        GameHarness.waitForTop(DigitPicker.class);
        GameHarness.press(18);
        final HorseScreen screen = (HorseScreen) GameHarness.waitForTop(HorseScreen.class);
        GameHarness.waitFor("the horses", new GameHarness.Condition() {
            public boolean holds() {
                return screen.horses.size() == 2;
            }
        });
        return screen;
    }
}
