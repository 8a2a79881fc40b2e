package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Storage (4): the storage keeper's option opens it on the role's storage rows (1009); an item of
 * the bag is stored and taken out again (1009 sub 29/30), typed silver is stored (sub 10), and
 * taking out more silver than is stored is refused with the stand-in's text. The storage pages.
 */
public class StorageTest {
    @Test
    public void storeAndTakeItemsAndSilver() throws Throwable {
        GameHarness.run(StorageTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("stu", "Stu");
        // Entry 0 of the keeper's left list is storage, opened by 6006.
        NpcDialogTest.talkTo(10003, 13, 3).leftList.setSelectedIndex(0);
        GameHarness.activate(6006);
        final StoragePanel storage = (StoragePanel) GameHarness.waitForTop(StoragePanel.class);
        // Storage starts empty.
        assertEquals(0, storage.items.size());

        // the potions of bag cell 0 go into storage cell 0, and come back
        storage.itemGrid.setSelectedIndex(0);
        // Entry 0 of 4003 stores the selected bag cell.
        GameHarness.choose(4003, 0);
        GameHarness.waitFor("the potions stored", new GameHarness.Condition() {
            public boolean holds() {
                // Both must hold: one storage row, and bag cell 0 empty.
                return storage.items.size() == 1 && GameState2.getInstance().findItem((byte) 50, 0, false) == null;
            }
        });
        storage.takeGrid.setSelectedIndex(0);
        // Entry 0 of 4001 takes the selected storage row back.
        GameHarness.choose(4001, 0);
        GameHarness.waitFor("the potions taken", new GameHarness.Condition() {
            public boolean holds() {
                return storage.items.size() == 0 && GameState2.getInstance().findItem((byte) 50, 0, false) != null;
            }
        });

        // Property 57 is the stored silver, 56 the carried silver.
        final int stored = GameState.player.getIntProperty((byte) 57);
        silver(4009, "300");
        GameHarness.waitFor("the silver stored", new GameHarness.Condition() {
            public boolean holds() {
                // 700 = 1000 - 300 carried, and the store grows by 300.
                return GameState.player.getIntProperty((byte) 56) == 700 && GameState.player.getIntProperty((byte) 57) == stored + 300;
            }
        });
        // One more than is stored after the deposit, so it is refused.
        silver(4007, String.valueOf(stored + 301));
        GameHarness.waitForMessage("仓库里的银两不够");
        // The refused take leaves the store as it was.
        assertEquals(stored + 300, GameState.player.getIntProperty((byte) 57));

        GameHarness.waitForTop(StoragePanel.class);
        GameHarness.activate(4011);
        // 4011 pages on to page 2.
        assertEquals(2, storage.getCurrentPage());
    }

    /** 存银 (4009) or 取银 (4007) with the amount typed into the dialog. */
    static void silver(int button, String amount) throws Exception {
        GameHarness.activate(button);
        // The amount is typed only once field 1003 exists.
        GameHarness.waitForWidget(1003);
        GameHarness.type(1003, amount);
        GameHarness.confirm();
    }
}
