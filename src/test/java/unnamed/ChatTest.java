package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Chat (21): a line typed in the chat window goes out on its channel (2026) and comes back to the
 * sender and to a second client in the game (GameHarness.Peer); that client's world and
 * private lines reach the open window, which shows them; the scene's text form sends too.
 */
public class ChatTest {
    @Test
    public void linesGoOutOnTheirChannelAndReachTheOpenWindow() throws Throwable {
        GameHarness.run(ChatTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cia", "Cia");
        GameHarness.Peer bob = new GameHarness.Peer("bob", "Bob");
        // Bob must be seen in the game before lines are exchanged.
        GameHarness.waitForServer("<- 1080 {H 0, I " + bob.roleId + "}");

        // player dial 16 (chat) and its entry 16
        GameHarness.dial(6, new int[] {1, 0});
        GameHarness.waitForTop(ChatPanel.class);
        // the window stays on top: each frame takes it out of the stack and puts it back
        ChatPanel open = null;
        // Between frames getScreen(21) may be null, so this spins until a frame has put the window
        // back.
        while (open == null) {
            open = (ChatPanel) UiManager.getInstance().getScreen(21);
        }
        final ChatPanel chat = open;
        // the world channel, as the channel grid's arrow keys choose it (a held key repeats there)
        ((ItemGrid) chat.getWidget(21015)).setSelectedIndex(1);
        // Setting the grid's index alone does not switch the channel; applyMode(-1) makes it take
        // effect, checked as chatTarget 1.
        chat.applyMode(-1);
        assertEquals(1, GameState2.getInstance().chatTarget);
        GameHarness.type(21001, "hello");
        Vector heard = bob.await(2001);
        assertEquals("*0hello", heard.elementAt(2));
        assertEquals("Cia", heard.elementAt(3));

        bob.send(2026, new Object[] {"hi Cia", "", "Bob", new Byte((byte) 1)});
        bob.send(2026, new Object[] {"psst", "Cia", "Bob", new Byte((byte) 2)});
        // A world line comes back as 2001, a private one as 2002.
        assertEquals("hi Cia", bob.await(2001).elementAt(2));
        assertEquals("psst", bob.await(2002).elementAt(2));
        final ItemPanel lines = (ItemPanel) chat.getWidget(21003);
        GameHarness.waitFor("Bob's world line in the open window", new GameHarness.Condition() {
            public boolean holds() {
                // Two lines in the open window: the world line kept in prefixField, the private
                // one in lastNameField.
                return lines.getItemCount() == 2 && GameState2.getInstance().prefixField.contains("Bob:hi Cia")
                        && GameState2.getInstance().lastNameField.size() == 1;
            }
        });
        assertEquals("Cia:*0hello", GameState2.getInstance().prefixField.elementAt(0));
        assertEquals("Bob:psst", GameState2.getInstance().lastNameField.lastElement());
        // A private line puts its sender into nameList.
        assertTrue(GameState2.getInstance().nameList.contains("Bob"));
        // a line that ends in '#' is plain text, not a broken icon tag
        bob.send(2026, new Object[] {"all in #", "", "Bob", new Byte((byte) 1)});
        bob.await(2001);
        // A third line must be shown, not dropped.
        GameHarness.waitFor("Bob's line with '#'", new GameHarness.Condition() {
            public boolean holds() {
                return lines.getItemCount() == 3;
            }
        });

        // back in the scene, its text form (system dial 27) speaks on the same channel
        GameHarness.press(0);
        // Back closes the chat; the scene must be on top before the system dial is used.
        GameHarness.waitFor("the chat window to close", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(21) == null && GameHarness.top() instanceof GameScene;
            }
        });
        GameHarness.dial(0, new int[] {5});
        GameHarness.waitFor("the text form", new GameHarness.Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        ((javax.microedition.lcdui.TextField) TextInputForm.current.get(0)).setString("bye");
        TextInputForm.current.finish(true);
        // The form's line goes out on the world channel too, with the same "*0" prefix.
        assertEquals("*0bye", bob.await(2001).elementAt(2));
    }
}
