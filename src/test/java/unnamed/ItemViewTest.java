package unnamed;

import org.junit.Test;

/**
 * 查看 of an item that is not in the own bag (1032 sub 3 {I item, I owner}): in the player view
 * (18), 查看 on the other player's worn armour is answered with the text that describes it, from
 * that player's items the stand-in keeps.
 */
public class ItemViewTest {
    @Test
    public void viewOfAnotherPlayersEquipmentDescribesIt() throws Throwable {
        GameHarness.run(ItemViewTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("ivy", "Ivy");
        GameHarness.Peer wen = new GameHarness.Peer("wen", "Wen");
        // Action 0 on the other player opens its view (18).
        GameHarness.targetAction(wen.roleId, 0);
        GameHarness.waitForTop(SectPanel.class);
        // the armour a new role wears, in slot 3 (widget 18013)
        GameHarness.choose(18013, 0);
        // Only the prefix is matched: the item and owner ids vary.
        GameHarness.waitForServer("<- 1032 {B 3, I ");
        // The reply describes Wen's worn 布衣.
        GameHarness.waitForMessage("布衣 数量1 价格60 耐久40/40 已装备");
    }
}
