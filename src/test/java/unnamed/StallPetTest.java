package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A pet from another player's stall: the second client sets up its stall at the market keeper
 * (NPC 10020 of 长安西区), names it and puts a pet up; the
 * player picks it on the map (popup 摊位), the stall window (210) shows its pets on the page 212
 * (1731 sub 2), and 购买 (sub 4) moves the pet to the player and its price to the seller.
 */
public class StallPetTest {
    @Test
    public void buyAPetFromAnotherStall() throws Throwable {
        GameHarness.run(StallPetTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("tom", "Tom");
        GameScene.displayMode = 0;
        StallTest.toMarket();
        final GameHarness.Peer ann = new GameHarness.Peer("ann", "Ann");
        // Ann's pet to sell is element 5 of her 1130 reply. The same id later has to show up among
        // the player's units.
        final int petId = ((Integer) ann.await(1130).elementAt(5)).intValue();
        // Stage 10001 and tile 4,4 sent here are what the stall check below looks for.
        ann.send(1145, new Object[] {new Byte((byte) 0), new Integer(10001), new Integer(4), new Integer(4)});
        ann.await(1004);
        ann.send(1161, new Object[] {new Byte((byte) 1), new Integer(10020)});
        ann.send(2032, new Object[] {new Short((short) 0), new Short((short) 0), new Integer(0), new Short((short) 0), new Byte((byte) 1), new Byte((byte) 101), ""});
        ann.send(1731, new Object[] {new Byte((byte) 3), "灵宠"});
        // Sub 5 with last byte 1 puts up a pet. Its price of 200 leaves the buyer 1000 - 200 = 800
        // and brings the seller to 1000 + 200 = 1200.
        ann.send(1731, new Object[] {new Byte((byte) 5), new Integer(petId), new Integer(200), new Byte((byte) 1)});
        ann.await(1731);
        GameHarness.waitFor("Ann's stall on the map", new GameHarness.Condition() {
            public boolean holds() {
                Format seller = GameState.findTileById(ann.roleId);
                // Bit 8 marks a stall set up, as it does for the player's own stall.
                return seller != null && seller.tileX == 4 && seller.tileY == 4 && seller.isBlocked(8);
            }
        });

        GameHarness.waitFor("Ann, next to the player, selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findTileById(ann.roleId);
            }
        });
        GameHarness.press(6);
        StallTest.pick(0);
        final TabbedPanelWindow stall = (TabbedPanelWindow) GameHarness.waitForTop(TabbedPanelWindow.class);
        final PetListScreen pets = (PetListScreen) stall.getWidget(212000);
        GameHarness.waitFor("the pets up", new GameHarness.Condition() {
            public boolean holds() {
                return pets.petList.size() == 1;
            }
        });
        // Moves the stall window to page 212 before focus goes to its list; pick(1) then takes 购买.
        GameHarness.activate(210006);
        GameHarness.press(3);
        stall.setFocus(212000);
        pets.setFocus(212006);
        StallTest.pick(1);
        GameHarness.waitFor("the pet bought", new GameHarness.Condition() {
            public boolean holds() {
                // Both must hold: the pet arrived and the stall's list emptied.
                return GameState.findUnitById(petId) != null && pets.petList.isEmpty();
            }
        });
        assertEquals(800, player.getIntProperty((byte) 56));
        // the seller's silver: 1000 and the price
        while (!ann.await(1090).contains(new Integer(1200))) {
        }
    }
}
