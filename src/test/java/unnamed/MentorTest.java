package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Master and disciples (55): another client asks to be the player's disciple (1132 sub 4) and
 * the player's yes (5) makes it one; the relations window shows it and sends it away (8). The
 * other then asks to be the player's master (1), the yes (2) shows it in the master row, and the
 * player leaves it (7). With no master the master row offers nothing.
 */
public class MentorTest {
    @Test
    public void discipleAndMaster() throws Throwable {
        GameHarness.run(MentorTest.class, "steps");
    }

    static void waitForRelations(final PlayerMenuPanel panel, final String master, final int disciples) throws Exception {
        GameHarness.waitFor("master " + master + ", " + disciples + " disciples", new GameHarness.Condition() {
            public boolean holds() {
                // A null masterInfo means no master. Otherwise entry 4 holds the master's name.
                return (master == null ? panel.masterInfo == null : panel.masterInfo != null && master.equals(panel.masterInfo[4].toString()))
                        && panel.discipleItems.size() == disciples;
            }
        });
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("moe", "Moe");
        final int me = GameState.player.getFlags();
        GameHarness.Peer ann = new GameHarness.Peer("ann", "Ann");
        GameHarness.waitForServer("<- 1080 {H 0, I " + ann.roleId + "}");
        // Sub 4 asks to be the player's disciple. The player is addressed by its flags value, used
        // as its role id throughout.
        ann.send(1132, new Object[] {new Short((short) 4), new Integer(me)});
        GameHarness.confirm();
        GameHarness.waitFor("a disciple", new GameHarness.Condition() {
            public boolean holds() {
                // Bit 2 of statusFlags is set once the disciple is taken on.
                return (GameScene.statusFlags & 2) != 0;
            }
        });

        // 21 -> 1 -> 1: the relations window asks for them
        TeamTest.dial(new int[] {5, 1, 0});
        final PlayerMenuPanel panel = (PlayerMenuPanel) GameHarness.waitForTop(PlayerMenuPanel.class);
        waitForRelations(panel, null, 1);
        assertEquals("Ann", panel.discipleItems.elementAt(0) == null ? null : ((Record2[]) panel.discipleItems.elementAt(0))[4].toString());
        // With no master, 55004 opens nothing, so the panel stays on top.
        GameHarness.activate(55004);
        assertEquals(panel, GameHarness.top());

        ((ListView) panel.getWidget(55006)).setSelectedIndex(0);
        // Option 2 on the disciple row sends it away after the confirm; the count drops to 0.
        GameHarness.choose(55006, 2);
        GameHarness.confirm();
        waitForRelations(panel, null, 0);

        // Sub 1 asks to be the player's master. After the yes, the master row shows Ann.
        ann.send(1132, new Object[] {new Short((short) 1), new Integer(me)});
        GameHarness.confirm();
        waitForRelations(panel, "Ann", 0);
        GameHarness.waitForTop(PlayerMenuPanel.class);
        // Option 2 on the master row leaves the master, so masterInfo goes back to null.
        GameHarness.choose(55004, 2);
        GameHarness.confirm();
        waitForRelations(panel, null, 0);
        assertNull(panel.masterInfo);
    }
}
