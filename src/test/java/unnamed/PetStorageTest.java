package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Pet storage (48): the pet keeper's option 寄存宠物 opens it on the player's pets, and one is
 * stored (1130 sub 3); 领回宠物 opens it on the stored pets a page at a time (sub 2), and the pet
 * on the second page is taken back (sub 4).
 */
public class PetStorageTest {
    @Test
    public void storeAndTakeBackAPet() throws Throwable {
        GameHarness.run(PetStorageTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pia", "Pia");
        // Option 0 is 寄存宠物 and option 1 is 领回宠物.
        final PagedPetListScreen store = open(0);
        assertEquals(3, GameState.units.size());
        // The third pet is stored, so units go from 3 to 2.
        store.scrollToIndex(2);
        GameHarness.choose(48005, 0);
        GameHarness.waitFor("the pet stored", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.units.size() == 2;
            }
        });
        GameHarness.press(0);
        // a step away, so that the next tap lands beside the player, not on it
        GameHarness.tapTile(10, 10);
        GameHarness.waitFor("the step away", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.tileX == 10 && GameState.player.tileY == 10;
            }
        });

        final PagedPetListScreen take = open(1);
        GameHarness.waitFor("the first page", new GameHarness.Condition() {
            public boolean holds() {
                // Six stored pets make up the first page, out of two pages.
                return take.allItems.size() == 6 && take.pageCount == 2;
            }
        });
        // 48014 turns to the second page, which holds a single pet.
        GameHarness.activate(48014);
        GameHarness.waitFor("the second page", new GameHarness.Condition() {
            public boolean holds() {
                return take.allItems.size() == 1;
            }
        });
        // Column 1 of a stored pet's record is its name.
        assertEquals("小虎", ((Record2[]) take.allItems.elementAt(0))[1].toString());
        take.scrollToIndex(0);
        GameHarness.choose(48005, 0);
        GameHarness.waitFor("the pet taken back", new GameHarness.Condition() {
            public boolean holds() {
                // Units go from 2 to 3, and the six pets left fit on one page.
                return GameState.units.size() == 3 && take.pageCount == 1;
            }
        });
    }

    /** Talks to the pet keeper (13,16) and picks the option; returns the pet storage it opens. */
    static PagedPetListScreen open(int option) throws Exception {
        NpcDialogTest.talkTo(10006, 13, 16).leftList.setSelectedIndex(option);
        GameHarness.activate(6006);
        return (PagedPetListScreen) GameHarness.waitForTop(PagedPetListScreen.class);
    }
}
