package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The equipment work window (103)'s tags 0-3, opened by the craftsman's options: tag 0's sword
 * (1050 sub 6) is answered with its level, the 强化石 put in sends sub 6 for the sword again and
 * levels it up (the stone put in before the sword sends nothing). Tag 1 sets the gem in the sword
 * (sub 8), tag 2 refines it (sub 7) and tag 3 reinforces the armour taken off (sub 9).
 */
public class ItemWorkModesTest {
    @Test
    public void workModes() throws Throwable {
        GameHarness.run(ItemWorkModesTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("mona", "Mona");
        // Option 3 opens 103 with tag 0, strengthening.
        final EquipWindow strengthen = open(3, 0);
        // the material first: the window sends nothing without a piece, and the piece empties it
        ItemWorkTest.pick(103002, "强化石");
        final Item2 sword = ItemWorkTest.pick(103001, "青铜剑");
        // The sword alone is answered with its level.
        said("青铜剑 1级，强化需要强化石");
        // The piece emptied the stone slot.
        assertEquals(null, ((TextItem) strengthen.getWidget(103002)).getItem());
        String log = GameHarness.serverLog();
        // First and last index are equal, so there is one sub 6 so far, the sword's; the stone put
        // in first sent none.
        assertEquals(log.indexOf("<- 1050 {B 6"), log.lastIndexOf("<- 1050 {B 6"));
        // The stone with the sword sends sub 6 again and levels the sword up.
        ItemWorkTest.pick(103002, "强化石");
        said("青铜剑强化成功，升到2级");
        GameHarness.waitFor("the sword at level 2 in the slot", new GameHarness.Condition() {
            public boolean holds() {
                Item2 shown = ((TextItem) strengthen.getWidget(103001)).getItem();
                // The same sword by id, at level 2.
                return shown.getId() == sword.getId() && shown.getLevel() == 2;
            }
        });

        // Each mode comes from a fresh talk: option 4 tag 1, 5 tag 2, 6 tag 3.
        open(4, 1);
        ItemWorkTest.pick(103001, "青铜剑");
        Item2 gem = ItemWorkTest.pick(103002, "宝石");
        GameHarness.waitForServer("<- 1050 {B 8, I " + sword.getId() + ", I " + gem.getId() + "}");
        said("青铜剑镶嵌成功，升到3级");

        open(5, 2);
        ItemWorkTest.pick(103001, "青铜剑");
        Item2 stone = ItemWorkTest.pick(103002, "精炼石");
        GameHarness.waitForServer("<- 1050 {B 7, I " + sword.getId() + ", I " + stone.getId() + "}");
        said("青铜剑精炼成功，耐久60/60");

        // the armour is worn: take it off (the character window's 卸下 request) for tag 3
        Item2 worn = null;
        // The last piece named 布衣 in cardQueue is taken.
        for (int i = 0; i < GameState.cardQueue.size(); ++i) {
            if (((Item2) GameState.cardQueue.elementAt(i)).getName().equals("布衣")) {
                worn = (Item2) GameState.cardQueue.elementAt(i);
            }
        }
        final Item2 armour = worn;
        // 1009 sub 6 with the armour and the player's id takes it off.
        MessageSender.getInstance().send(1009, new ShortValue((short) 6), new IntValue(armour.getId()), new IntValue(GameState.player.getFlags()));
        GameHarness.waitFor("the armour taken off", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findCard(armour.getId()) != null;
            }
        });
        open(6, 3);
        ItemWorkTest.pick(103001, "布衣");
        Item2 plate = ItemWorkTest.pick(103002, "护甲片");
        GameHarness.waitForServer("<- 1050 {B 9, I " + armour.getId() + ", I " + plate.getId() + "}");
        said("布衣加固成功，耐久50/50");
    }

    /** Waits for the text, then for the message to leave the window on top. */
    static void said(String text) throws Exception {
        GameHarness.waitForMessage(text);
        // The message leaves 103 on top before the next pick.
        GameHarness.waitForTop(EquipWindow.class);
    }

    /** From the map (the open 103 and dialog closed first): the craftsman's option, whose window has the tag. */
    static EquipWindow open(int option, int tag) throws Exception {
        while (!(GameHarness.top() instanceof GameScene)) {
            // Key 0 until the map, closing 103 and the dialog.
            GameHarness.press(0);
        }
        talkToCraftsman(option);
        EquipWindow window = (EquipWindow) GameHarness.waitForTop(EquipWindow.class);
        assertEquals(tag, window.tag);
        return window;
    }

    /** From the map: taps the craftsman (工匠, 14,11), talks to it and picks the option. */
    static void talkToCraftsman(int option) throws Exception {
        GameHarness.tapTile(14, 11);
        GameHarness.waitFor("the target popup", new GameHarness.Condition() {
            public boolean holds() {
                // The popup is open and 10030, the craftsman, is selected.
                return GameHarness.top().getWidget(28001) != null && MapObject.selected == GameState.findSlotById(10030);
            }
        });
        // Fire talks to the selected craftsman.
        GameHarness.press(6);
        MemberListPanel dialog = NpcDialogTest.shown();
        dialog.leftList.setSelectedIndex(option);
        GameHarness.activate(6006);
    }
}
