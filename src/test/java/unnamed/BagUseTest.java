package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bag's 使用 on the items whose use opens a window: the identification book opens the
 * identification window (11; 1050 sub 84 answered by the pieces it lists), the pill the item use window (101:
 * 1009 sub 50 asks, 使用 uses one, sub 51, and tells the day's count), the repair hammer the repair window (302: the piece
 * picked is repaired with the hammer, sub 157), the flying flag the world map (301: the place
 * picked, sub 153) and the transfer charm the friends window (12: 传送 on a friend, sub 152), which
 * takes the player to the friend.
 */
public class BagUseTest {
    @Test
    public void usedItemsOpenTheirWindows() throws Throwable {
        GameHarness.run(BagUseTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("uma", "Uma");
        final GameHarness.Peer gus = new GameHarness.Peer("gus", "Gus");
        // Gus must be on the map before addFriend, and the bag full, as the cells below are used
        // by index.
        GameHarness.waitFor("Gus on the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findTileById(gus.roleId) != null && GameState.cards.size() == GameHarness.BAG_ITEMS;
            }
        });
        FriendsTest.addFriend();
        DataScreen bag = openBag();
        // Each item is fetched by cell before its use, since the ids go into the expected requests
        // after the item may have left the bag.
        final Item2 book = GameState2.getInstance().findItem((byte) 50, 5, false);
        BagTest.choose(bag, 5, 0);
        final CraftPanel identify = (CraftPanel) GameHarness.waitForTop(CraftPanel.class);
        GameHarness.waitForServer("<- 1050 {B 84, I " + book.getId() + "}");
        GameHarness.waitFor("the two unidentified pieces listed", new GameHarness.Condition() {
            public boolean holds() {
                return identify.items.size() == 2 && identify.maxLevel == 1;
            }
        });

        // backTo returns the bag window, reused for the next cells.
        bag = (DataScreen) backTo(DataScreen.class);
        BagTest.choose(bag, 6, 0);
        final ItemUsePanel use = (ItemUsePanel) GameHarness.waitForTop(ItemUsePanel.class);
        waitForLine("修炼丹：今日已使用0/10次");
        GameHarness.activate(101006);
        // The request names the player by getFlags, as the crafting requests do.
        GameHarness.waitForServer("<- 1009 {H 51, I 321305000, I " + player.getFlags() + "}");
        GameHarness.waitFor("the pill used", new GameHarness.Condition() {
            public boolean holds() {
                // Both the window's copy of the pill and the player's property 70 must change
                // before the day's count is checked.
                return ((TextItem) use.getWidget(101004)).getItem().getCount() == 1 && player.getIntProperty((byte) 70) == 1;
            }
        });
        waitForLine("修炼丹：今日已使用1/10次");
        // opened again, the pill goes on with no message of a missing item; each use tells the
        // new count, the last pill's too
        backTo(DataScreen.class);
        BagTest.choose(bag, 6, 0);
        // Checked as soon as the window is on top, before any answer could add a line.
        assertEquals(0, ((ItemUsePanel) GameHarness.waitForTop(ItemUsePanel.class)).messageBox.getItemCount());
        GameHarness.activate(101006);
        waitForLine("使用了修炼丹，今日已使用2/10次");

        backTo(DataScreen.class);
        BagTest.choose(bag, 9, 0);
        final RepairScreen repair = (RepairScreen) GameHarness.waitForTop(RepairScreen.class);
        final Item2 hammer = GameState2.getInstance().findItem((byte) 50, 9, false);
        final Item2 sword = ItemWorkTest.pick(302001, "青铜剑");
        GameHarness.activate(302004);
        GameHarness.waitForServer("<- 1009 {H 157, I " + sword.getId() + ", I " + hammer.getId() + "}");
        GameHarness.waitFor("the repaired sword in the slot", new GameHarness.Condition() {
            public boolean holds() {
                return ((TextItem) repair.getWidget(302001)).getItem().getDurability() == 50;
            }
        });
        waitForLine("青铜剑耐久50/50，修理锤剩1个");

        backTo(DataScreen.class);
        final Item2 flag = GameState2.getInstance().findItem((byte) 50, 8, false);
        BagTest.choose(bag, 8, 0);
        GameHarness.waitForTop(MapScene.class);
        // The world map is driven by the raw key code at Config.keyCodes[2], pressed and released;
        // the pause lets it settle before press 6 picks the place, which the request shows as
        // 10001.
        MainCanvas.getInstance().keyPressed(Config.keyCodes[2]);
        MainCanvas.getInstance().keyReleased(Config.keyCodes[2]);
        Thread.sleep(300);
        GameHarness.press(6);
        GameHarness.waitForServer("<- 1009 {H 153, I " + flag.getId() + ", I 10001}");
        GameHarness.waitFor("stage 10001, the flag used", new GameHarness.Condition() {
            public boolean holds() {
                // The stage id alone is not enough: the scene must be ready and the flag gone from
                // the bag.
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady && GameState.findCard(flag.getId()) == null;
            }
        });

        // After the stage change the bag is opened again from the scene.
        bag = openBag();
        final Item2 charm = GameState2.getInstance().findItem((byte) 50, 7, false);
        BagTest.choose(bag, 7, 0);
        FriendScreen friends = (FriendScreen) GameHarness.waitForTop(FriendScreen.class);
        // Opened by the charm, the friends window is in its teleport-only mode; entry 0 is Gus,
        // added as a friend above.
        assertTrue(friends.teleportOnly);
        GameHarness.choose(12010, 0);
        GameHarness.waitForServer("<- 1009 {H 152, I " + charm.getId() + ", I " + gus.roleId + "}");
        GameHarness.waitFor("beside Gus on stage 10000", new GameHarness.Condition() {
            public boolean holds() {
                Format other = GameState.findTileById(gus.roleId);
                // Arriving means standing on Gus's tile on stage 10000, not just reaching the
                // stage.
                return GameMap.getInstance().getStageId() == 10000 && GameScene.isReady && other != null
                        && other.tileX == player.tileX && other.tileY == player.tileY;
            }
        });
        assertEquals(null, GameState.findCard(charm.getId()));
    }

    /** Once the messages have timed out, closes the screens above one of the type (a dial's
     *  levels) with the back key. */
    static WidgetScreen backTo(Class type) throws Exception {
        // Screen 50 must be gone before any back press, so each press lands on a level of the
        // dial.
        GameHarness.waitFor("the messages gone", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(50) == null;
            }
        });
        // At most five presses, 200 ms apart; waitForTop then fails if the type never came up.
        for (int i = 0; i < 5 && !type.isInstance(GameHarness.top()); ++i) {
            GameHarness.press(0);
            Thread.sleep(200);
        }
        return GameHarness.waitForTop(type);
    }

    /** Waits for the stand-in's text among the lines of the chat (a key's release may have closed
     *  its message window already). */
    static void waitForLine(final String text) throws Exception {
        GameHarness.waitFor("the text " + text, new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().defaultField.contains("SYSTEM:" + text);
            }
        });
    }

    /** In the scene: the player dial's first entry opens the bag (200), its bag page focused. */
    static DataScreen openBag() throws Exception {
        // From the scene, so the dial's keys start where the presses below expect.
        backTo(GameScene.class);
        GameHarness.press(1);
        GameHarness.waitForTop(DigitPicker.class);
        GameHarness.press(6);
        DataScreen bag = (DataScreen) GameHarness.waitForTop(DataScreen.class);
        // This press puts the focus on the bag page, as BagTest checks.
        GameHarness.press(5);
        return bag;
    }
}
