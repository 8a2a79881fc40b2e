package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * A stall's services (page 213 of 205): opening the stall brings the crafts the player may offer
 * (1731 sub 21); 锻造 at 10级 and a price go up (sub 5, kind 2) and are listed; another player
 * sees the service (sub 8) and has a sword repaired there (1031 with the owner), whose price comes
 * in as silver; a 制造装备 service makes him a sword of his material and scroll, for its price and
 * the owner's 体力; 下架 takes a service down.
 */
public class StallServiceTest {
    @Test
    public void putUpSellAndTakeDownAService() throws Throwable {
        GameHarness.run(StallServiceTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("sue", "Sue");
        GameHarness.Peer bob = new GameHarness.Peer("bob", "Bob");
        // Bob's item ids are read from this bag by name with id().
        Vector bag = bob.await(1009);
        int sword = id(bag, "青铜剑");
        final StallNameScreen stall = StallTest.openStall(player);
        GameHarness.type(205004, "修理铺");
        GameHarness.activate(205005);
        final GameState2 state = GameState2.getInstance();
        GameHarness.waitFor("the crafts to offer", new GameHarness.Condition() {
            public boolean holds() {
                // Four crafts come with sub 21 once the stall opens.
                return state.kindFive.size() == 4;
            }
        });
        // Two presses past 205001 reach page 213; a single press stops on the pet page.
        GameHarness.activate(205001);
        GameHarness.press(3);
        GameHarness.press(3);
        CraftWindow services = (CraftWindow) stall.getWidget(213000);
        stall.setFocus(213000);
        // Craft 1 is 锻造. The message below carries price 40 and kind 2, the kind for services.
        putUp(services, 1, "40");
        GameHarness.waitForServer("<- 1731 {B 5, I 30005010, I 40, B 2}");
        GameHarness.waitFor("the service up", new GameHarness.Condition() {
            public boolean holds() {
                return state.kindFour.size() == 1;
            }
        });

        // getFlags() serves as the player's role id for other clients, here and in the team tests.
        bob.send(1731, new Object[] {new Byte((byte) 8), new Integer(player.getFlags())});
        assertTrue(bob.await(1731).containsAll(java.util.Arrays.asList(new Object[] {"锻造", new Integer(40)})));
        // The last 0 leaves the second item empty; the 制造装备 call below puts the scroll there.
        bob.send(1031, new Object[] {new Byte((byte) 6), new Integer(player.getFlags()), new Integer(30005), new Byte((byte) 10),
                new Integer(sword), new Integer(0)});
        GameHarness.waitFor("the price paid", new GameHarness.Condition() {
            public boolean holds() {
                // 1040 = 1000 + the price of 40.
                return player.getIntProperty((byte) 56) == 1040;
            }
        });

        // 制造装备 as a service: Bob's material and scroll make his sword, for the price
        putUp(services, 0, "30");
        GameHarness.waitForServer("<- 1731 {B 5, I 30004010, I 30, B 2}");
        bob.send(1031, new Object[] {new Byte((byte) 6), new Integer(player.getFlags()), new Integer(30004), new Byte((byte) 10),
                new Integer(id(bag, "精铁")), new Integer(id(bag, "兵器图谱"))});
        bob.await(1009);  // the bag of the repair
        // The bag after the repair's bag must hold the made sword.
        assertTrue(bob.await(1009).contains("铁剑"));
        GameHarness.waitFor("the price paid", new GameHarness.Condition() {
            public boolean holds() {
                // 1070 = 1040 + 30. Property 72 is the owner's 体力 after the make.
                return player.getIntProperty((byte) 56) == 1070 && player.getIntProperty((byte) 72) == 90;
            }
        });

        services.setFocus(213012);
        StallTest.pick(0);
        GameHarness.waitFor("the service down", new GameHarness.Condition() {
            public boolean holds() {
                return state.kindFour.size() == 1;
            }
        });
    }

    /** The id of the item of that name in a bag (1009) a peer got. */
    static int id(Vector bag, String name) {
        // The id sits four elements before the name: a name at 9 gives the id at 5. A missing name
        // gives index -5, and elementAt throws.
        return ((Integer) bag.elementAt(bag.indexOf(name) - 4)).intValue();
    }

    /** On page 213: the craft offered at the index, at 10级, for the price typed, and 上架. */
    static void putUp(CraftWindow services, int craft, String price) throws Exception {
        services.setFocus(213001);
        StallTest.pick(craft);
        services.setFocus(213003);
        // Entry 1 of the level list is 10级.
        StallTest.pick(1);
        services.setFocus(213007);
        GameHarness.press(6);
        GameHarness.waitFor("the price form", new GameHarness.Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        ((TextField) TextInputForm.current.get(0)).setString(price);
        // finish(true) accepts the typed price.
        TextInputForm.current.finish(true);
        services.setFocus(213008);
        // 213008 is 上架, pressed once craft, level and price are set.
        GameHarness.press(6);
    }
}
