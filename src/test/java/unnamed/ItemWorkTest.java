package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Item work windows and their item picker (93): the crafting page's 修理装备 opens the repair
 * window (302); 修理 with no item is refused there; its slot picks the worn sword from the
 * picker, 修理 sends it (1031 sub 6) and the stand-in's answer, the bag with the sword repaired,
 * shows in the slot. The craftsman's 分解装备 opens the decompose window (39), whose pick is
 * decomposed (1009 sub 142): the sword leaves the slot and the bag, the ore grows.
 */
public class ItemWorkTest {
    @Test
    public void repairAndDecompose() throws Throwable {
        GameHarness.run(ItemWorkTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("rory", "Rory");
        // the fourth craft, 锻造, and its 修理装备
        assertEquals(30005, CraftingTest.craft(3, 1).selected.getAge());
        final RepairScreen repair = (RepairScreen) GameHarness.waitForTop(RepairScreen.class);

        // 修理 with the slot still empty must be refused with a message and leave the repair window
        // on top.
        GameHarness.activate(302004);
        GameHarness.waitForMessage("请放入要修理的装备");
        GameHarness.waitForTop(RepairScreen.class);

        final Item2 sword = pick(302001, "青铜剑");
        // The slot shows the very object the picker returned; identity is checked so that the
        // later `shown != sword` proves the slot got a new item.
        assertTrue(sword == ((TextItem) repair.getWidget(302001)).getItem());
        assertEquals(35, sword.getDurability());
        GameHarness.activate(302004);
        // The request is sub 6, the player's flags, the craft 30005, a count of 1, the sword's id
        // and 0.
        GameHarness.waitForServer("<- 1031 {B 6, I " + GameState.player.getFlags() + ", I 30005, B 1, I " + sword.getId() + ", I 0}");
        GameHarness.waitFor("the repaired sword in the slot", new GameHarness.Condition() {
            public boolean holds() {
                Item2 shown = ((TextItem) repair.getWidget(302001)).getItem();
                // A different object with the same id and durability 50 means the sword was
                // replaced from the answered bag, not changed in place. 35 before and 50 after
                // matches the message's 50/50.
                return shown != sword && shown.getId() == sword.getId() && shown.getDurability() == 50;
            }
        });
        GameHarness.waitForMessage("青铜剑修理完毕，耐久50/50，花费15银两");
        GameHarness.waitForTop(RepairScreen.class);
        // Two backs, each awaited: repair window to the toolbar, then the toolbar to the scene.
        GameHarness.press(0);
        GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);

        // the craftsman (工匠, 14,11): 分解装备
        ItemWorkModesTest.talkToCraftsman(2);
        final WidgetScreen decompose = GameHarness.waitForTop(DecomposeMenu.class);
        // Ore is counted before the pick, so the check expects exactly ore + 2, matching the
        // message's 2.
        final int ore = GameState2.getInstance().findItem((byte) 50, 2, false).getCount();
        final Item2 piece = pick(39001, "青铜剑");
        // In this window the pick alone sends the decompose request; no button is pressed.
        GameHarness.waitForServer("<- 1009 {H 142, I " + piece.getId() + "}");
        GameHarness.waitFor("the sword decomposed", new GameHarness.Condition() {
            public boolean holds() {
                return ((TextItem) decompose.getWidget(39001)).getItem() == null && GameState.findCard(piece.getId()) == null
                        && GameState2.getInstance().findItem((byte) 50, 2, false).getCount() == ore + 2;
            }
        });
        GameHarness.waitForMessage("青铜剑分解得到铁矿石2个");
    }

    /** Activates the slot, picks the named item in the item picker (93) and returns it. */
    static Item2 pick(int slot, String name) throws Exception {
        GameHarness.activate(slot);
        ItemActionWindow picker = (ItemActionWindow) GameHarness.waitForTop(ItemActionWindow.class);
        int index = 0;
        // The first row with the name wins. If no row has it, elementAt runs past the end and
        // throws ArrayIndexOutOfBoundsException instead of looping forever.
        while (!((Item2) picker.visibleItems.elementAt(index)).getName().equals(name)) {
            ++index;
        }
        Item2 item = (Item2) picker.visibleItems.elementAt(index);
        ((ListView) picker.getWidget(93005)).setSelectedIndex(index);
        GameHarness.press(6);
        // Waits for the picker (93) to close so the caller's next step acts on the window below
        // it.
        GameHarness.waitFor("the picker closed", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(93) == null;
            }
        });
        return item;
    }
}
