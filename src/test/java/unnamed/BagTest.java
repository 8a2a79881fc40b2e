package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bag (200, pages 201 and 202): the stand-in sends a new role's items after entering; the
 * player dial's first entry opens the bag, whose item menu uses an item (1009 sub 4) and equips
 * another (sub 5), each answered with the changed bag. An item that may not be dropped is refused
 * by the client without a request.
 */
public class BagTest {
    @Test
    public void useAndEquipFromTheBag() throws Throwable {
        GameHarness.run(BagTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.newCharacter("bea", "Bea");
        GameHarness.chooseForFirstRole(0);
        GameHarness.waitForTop(GameScene.class);
        GameHarness.waitFor("the bag", new GameHarness.Condition() {
            public boolean holds() {
                // thirteen items and the spare equipment a new role's pets may eat (stand-in, pets)
                return GameState.cards.size() == 14 && GameState.cardQueue.size() == 1
                        && GameState2.getInstance().resources.size() == 1;
            }
        });
        GameHarness.press(1);
        GameHarness.waitForTop(DigitPicker.class);
        GameHarness.press(6);
        final DataScreen window = (DataScreen) GameHarness.waitForTop(DataScreen.class);
        GameHarness.press(5);
        assertEquals(201002, window.listPanel.getFocusId());

        // cell 0: 金创药 x5, menu 使用 查看 移动 丢弃
        final Item2 potion = GameState2.getInstance().findItem((byte) 50, 0, false);
        choose(window, 0, 0);
        GameHarness.waitFor("the potion used", new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().findItem((byte) 50, 0, false).getCount() == 4;
            }
        });
        assertTrue(GameHarness.serverLog().indexOf("<- 1009 {H 4, I " + potion.getId()) >= 0);

        // cell 1: the sword, menu 装备 查看 移动 丢弃; it leaves the bag for equipment slot 10
        choose(window, 1, 0);
        GameHarness.waitFor("the sword worn", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.cardQueue.size() == 2 && GameState2.getInstance().findItem((byte) 50, 1, false) == null;
            }
        });
        assertEquals(10, GameState.findQueuedCard(potion.getId() + 1).getSlot());

        // cell 2: the ore may not be dropped (flag 0x40): 查看 移动 丢弃 -> refused here
        choose(window, 2, 2);
        GameHarness.waitFor("the refusal", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top().index == 50000;
            }
        });
        assertTrue(GameHarness.serverLog().indexOf("<- 1009 {H 3") < 0);
        assertEquals(13, GameState.cards.size());
    }

    /**
     * Selects the bag cell, opens its menu with FIRE and picks the entry (popup 28). A FIRE that
     * falls within the screen's key cooldown is dropped, so it is pressed again until the menu shows.
     */
    static void choose(DataScreen window, int cell, int entry) throws Exception {
        ((ListView) window.listPanel.getWidget(201002)).setSelectedIndex(cell);
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            Thread.sleep(300);
        }
        assertEquals(28000, GameHarness.top().index);
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(entry);
        GameHarness.press(6);
    }
}
