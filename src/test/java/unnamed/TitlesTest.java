package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Titles (83): the guide's option 称号 brings the player's titles (1133 sub 1), which open the
 * title window, whose list shows them all (a row each); moving to a title brings its text (1133
 * sub 2); a title picked there is worn (1133 sub 3) and shows
 * as the player's title.
 */
public class TitlesTest {
    @Test
    public void wearATitle() throws Throwable {
        GameHarness.run(TitlesTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tia", "Tia");
        MemberListPanel dialog = NpcDialogTest.talkToGuide();
        dialog.leftList.setSelectedIndex(2);
        GameHarness.activate(6006);
        final ItemSelectScreen titles = (ItemSelectScreen) GameHarness.waitForTop(ItemSelectScreen.class);
        assertEquals(2, titles.items.size());
        // Owner 0 means no title is worn yet.
        assertEquals(0, titles.ownerId);
        // both titles in the list's shown height, and no row without a title
        assertTrue(titles.listView.savedHeight >= 2 * titles.listView.getRowHeight(0));
        assertEquals(2, titles.listView.getCellCount());

        // Down to the second title asks for its text (1133 sub 2), which the window then holds
        GameHarness.press(5);
        GameHarness.waitFor("the second title's text", new GameHarness.Condition() {
            public boolean holds() {
                return ((Record2[]) titles.items.elementAt(1)).length == 3;
            }
        });

        titles.listView.setSelectedIndex(1);
        GameHarness.activate(83005);
        GameHarness.waitFor("the title worn", new GameHarness.Condition() {
            public boolean holds() {
                // Titles are numbered from 1, so 2 is the second title, 冒险者.
                return titles.ownerId == 2 && "冒险者".equals(GameState.player.getTag());
            }
        });
    }
}
