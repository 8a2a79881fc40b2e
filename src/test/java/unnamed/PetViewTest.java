package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 查看 of a pet outside the player's pets opens its info window (136) on the stand-in's answer:
 * a stored pet (48, 1130 sub 5), whose skills page moves its selection with Right, and a pet the
 * player put on sale (111, 1138 sub 8).
 */
public class PetViewTest {
    @Test
    public void storedAndSoldPets() throws Throwable {
        GameHarness.run(PetViewTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("val", "Val");
        final PagedPetListScreen stored = PetStorageTest.open(1);
        GameHarness.waitFor("the stored pets", new GameHarness.Condition() {
            public boolean holds() {
                // Six stored pets on the first page.
                return stored.allItems.size() == 6;
            }
        });
        stored.scrollToIndex(1);
        // Row 1, action 1 (查看).
        GameHarness.choose(48005, 1);
        GameContext info = shown("幼石龟");
        info.setFocus(136001);
        // From the tabs, one press of key 3 reaches the skills page.
        GameHarness.press(3);
        final CraftListScreen skills = (CraftListScreen) info.getWidget(204000);
        GameHarness.waitFor("the skills", new GameHarness.Condition() {
            public boolean holds() {
                return skills.skillItems.size() == 2;
            }
        });
        // Down into the page, then Right in the skills list
        GameHarness.press(5);
        GameHarness.press(3);
        // Right moves the skills selection from 0 to 1.
        assertEquals(1, ((ListView) skills.getWidget(204002)).getSelectedIndex());
        GameHarness.press(0);
        GameHarness.press(0);

        // 石龟 (row 1 of the pets) on sale, then 查看 on it
        NpcDialogTest.talkTo(10005, 9, 16).leftList.setSelectedIndex(2);
        GameHarness.activate(6006);
        final PetSalePage sale = (PetSalePage) GameHarness.waitForTop(PetSalePage.class);
        // Entry 2, at two entries per pet, is 石龟.
        PetMarketTest.putOnSale(2);
        GameHarness.waitFor("the pet on sale", new GameHarness.Condition() {
            public boolean holds() {
                return ((ListView) sale.getWidget(111009)).getCell(0) != null;
            }
        });
        // Action 0 on the sale row is 查看. Tag 1 marks a pet put on sale.
        GameHarness.choose(111009, 0);
        assertEquals(1, shown("石龟").getTag());
    }

    /** Waits for the pet info window showing the pet of that name (its attributes page). */
    static GameContext shown(final String name) throws Exception {
        final GameContext info = (GameContext) GameHarness.waitForTop(GameContext.class);
        GameHarness.waitFor(name + " in the pet info", new GameHarness.Condition() {
            public boolean holds() {
                return name.equals(((WidgetScreen) info.getWidget(137000)).getWidget(137011).getText());
            }
        });
        return info;
    }
}
