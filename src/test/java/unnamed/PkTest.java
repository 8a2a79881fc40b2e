package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * PK from the target grid: the other client is asked (1158 sub 5 with the challenger), its yes
 * (sub 6) starts the battle on both clients.
 */
public class PkTest {
    @Test
    public void challengeIsAskedAndAnswered() throws Throwable {
        GameHarness.run(PkTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pat", "Pat");
        int me = GameState.player.getFlags();
        GameHarness.Peer quin = new GameHarness.Peer("quin", "Quin");
        // Action 5 on Quin in the target grid is the PK challenge.
        GameHarness.targetAction(quin.roleId, 5);
        Vector ask = quin.await(1158);
        // Elements 2 and 3 of the ask are the challenger's id and name.
        assertEquals(new Integer(me), ask.elementAt(2));
        assertEquals("Pat", ask.elementAt(3));
        GameHarness.waitForTop(PetBattleScreen.class);
        // Element 1 of Quin's 1040 is 1.
        assertEquals(new Byte((byte) 1), quin.await(1040).elementAt(1));
    }
}
