package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * NPC dialog (6): FIRE on the NPC nearby, then its name, asks the server (1161); its rows (2032)
 * open the dialog. An option is answered with text, and the input row's entry sends the typed
 * text, which the answer repeats.
 */
public class NpcDialogTest {
    @Test
    public void talkChooseAndType() throws Throwable {
        GameHarness.run(NpcDialogTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("otto", "Otto");
        MemberListPanel dialog = talkToGuide();
        // The guide's first page has one entry in 6004 and three options. Entry 1 of an option
        // holds its text.
        assertEquals(1, ((ItemPanel) dialog.getWidget(6004)).getItemCount());
        assertEquals(3, dialog.leftEntries.size());
        assertEquals("打听消息", ((Record2[]) dialog.leftEntries.elementAt(0))[1].toString());

        MemberListPanel answer = choose(dialog, 0);
        // The answer's text is matched in the server log, not on screen.
        GameHarness.waitForServer("S \"向导：村里的商人和管理员都在北边和南边。\"");
        // A plain text answer offers no options.
        assertEquals(0, answer.leftEntries.size());
        GameHarness.press(0);
        // Talking drops the selection; the next step selects the guide again.
        MemberListPanel ask = choose(talkToGuide(), 1);
        assertTrue(ask.nameInput.isEnabled());
        GameHarness.type(6005, "Otto");
        choose(ask, 0);
        // The typed name is the last field of the 2032 request.
        GameHarness.waitForServer("<- 2032 {H 0, H 0, I 0, H 0, B 50, B 101, S \"Otto\"}");
        GameHarness.waitForServer("S \"记下了，Otto！\"");
    }

    /** Walks to a tile within two cells of the guide (5,9), then FIRE and its name in the popup;
     *  waits for the dialog's rows. */
    static MemberListPanel talkToGuide() throws Exception {
        return talkTo(10001, 5, 9);
    }

    /** The same with the NPC of the id that stands on col, row of map 1. */
    static MemberListPanel talkTo(final int npc, int col, int row) throws Exception {
        GameScene.displayMode = 0;
        // Two rows above the NPC, moved one column right when the player already stands in its
        // column. Either tile is within two cells of the NPC.
        GameHarness.tapTile(GameState.player.tileX == col ? col + 1 : col, row - 2);
        GameHarness.waitFor("the npc selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(npc);
            }
        });
        GameHarness.press(6);
        GameHarness.waitFor("the target popup", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top().getWidget(28001) != null;
            }
        });
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        return shown();
    }

    /** Picks the option and waits for the next page of the dialog. */
    static MemberListPanel choose(final MemberListPanel dialog, int index) throws Exception {
        dialog.leftList.setSelectedIndex(index);
        GameHarness.activate(6006);
        GameHarness.waitFor("the next page", new GameHarness.Condition() {
            public boolean holds() {
                // Waits until the old page is no longer on top. Otherwise shown() could return the
                // page just left.
                return GameHarness.top() != dialog;
            }
        });
        return shown();
    }

    static MemberListPanel shown() throws Exception {
        final MemberListPanel dialog = (MemberListPanel) GameHarness.waitForTop(MemberListPanel.class);
        GameHarness.waitFor("the rows shown", new GameHarness.Condition() {
            public boolean holds() {
                // The dialog is enabled only once its rows have come.
                return dialog.isEnabled();
            }
        });
        return dialog;
    }
}
