package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Crafting in the repair window (302): the crafts page's 制造装备 opens it in its forge mode (tag
 * 2); 打造 with an empty slot is refused there; the material and the scroll picked ask for their
 * product (1031 sub 7), which the window keeps for its button, and 打造 makes it (sub 6): the
 * material and scroll leave the bag, the sword comes in, 体力 is spent. 锻造's 制造锤子 makes a
 * repair hammer of two ore.
 */
public class CraftingTest {
    @Test
    public void makeSwordAndHammer() throws Throwable {
        GameHarness.run(CraftingTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("cara", "Cara");
        // Index 2 is craft 30004; entry 0 of its popup opens the repair window.
        craft(2, 0);
        final RepairScreen repair = (RepairScreen) GameHarness.waitForTop(RepairScreen.class);
        // Tag 2 marks the window's forge mode.
        assertEquals(2, repair.getTag());
        GameHarness.activate(302004);
        GameHarness.waitForMessage("请放入所需材料");
        // The refusal's message must close back to the window before the slots are filled.
        GameHarness.waitForTop(RepairScreen.class);

        final Item2 iron = ItemWorkTest.pick(302002, "精铁");
        final Item2 scroll = ItemWorkTest.pick(302003, "兵器图谱");
        // Filling both slots asks for the product with no further press.
        GameHarness.waitForServer("<- 1031 {B 7, I " + iron.getId() + ", I " + scroll.getId() + "}");
        GameHarness.waitFor("the product shown on the button", new GameHarness.Condition() {
            public boolean holds() {
                // The product's name and its count of 10 must be in before 打造 is pressed.
                return repair.selectedStats != null && repair.selectedStats[0].toString().equals("铁剑")
                        && repair.selectedStats[1].getCount() == 10;
            }
        });
        GameHarness.activate(302004);
        // The make request carries the player, craft 30004 and the two items' ids.
        GameHarness.waitForServer("<- 1031 {B 6, I " + player.getFlags() + ", I 30004, B 1, I " + iron.getId() + ", I " + scroll.getId() + "}");
        GameHarness.waitForMessage("制造成功，得到铁剑，消耗体力10活力5");
        assertTrue(bagItem("铁剑") != null);
        // Two 精铁 stay in the bag and the scroll is used up.
        assertEquals(2, bagItem("精铁").getCount());
        assertTrue(bagItem("兵器图谱") == null);
        // Property 72 ends at 90, matching the 10 体力 in the message.
        assertEquals(90, player.getIntProperty((byte) 72));
        // The scroll's slot is emptied after making.
        assertTrue(((TextItem) repair.getWidget(302003)).getItem() == null);

        GameHarness.waitForTop(RepairScreen.class);
        // Back twice to the scene, since craft starts from it.
        GameHarness.press(0);
        GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
        // Index 3 is craft 30005, the hammer; no items are picked, so both ids are 0.
        craft(3, 0);
        GameHarness.waitForServer("<- 1031 {B 6, I " + player.getFlags() + ", I 30005, B 1, I 0, I 0}");
        GameHarness.waitForMessage("制造成功，得到修理锤，消耗体力5活力0");
        assertEquals(3, bagItem("修理锤").getCount());
        // The two ore spent leave 18.
        assertEquals(18, bagItem("铁矿石").getCount());
    }

    /** The item of the bag of that name, null when there is none. */
    static Item2 bagItem(String name) {
        // Linear search; of several items with the same name the first is returned.
        for (int i = 0; i < GameState.cards.size(); ++i) {
            Item2 item = (Item2) GameState.cards.elementAt(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** From the scene: the character window's crafts page (204), the craft at the index (30001,
     *  30002, 30004, 30005, 30008, 30009) and the entry of its popup. Returns the page. */
    static CraftListScreen craft(int index, int entry) throws Exception {
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.activate(32001);
        GameHarness.press(3);
        final CraftListScreen craft = (CraftListScreen) character.getWidget(204000);
        character.setFocus(204000);
        craft.setFocus(204001);
        GameHarness.press(3);
        GameHarness.press(3);
        // The list must be filled before the index is set below, or the selection falls on an
        // empty list.
        GameHarness.waitFor("the crafts", new GameHarness.Condition() {
            public boolean holds() {
                return craft.craftItems.size() == 6;
            }
        });
        ((ListView) craft.getWidget(204002)).setSelectedIndex(index);
        craft.setFocus(204002);
        GameHarness.press(6);
        WidgetScreen popup = GameHarness.waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(entry);
        GameHarness.press(6);
        return craft;
    }
}
