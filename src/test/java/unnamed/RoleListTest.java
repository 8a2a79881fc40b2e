/*
 * Creates a character, backs out, logs in again and checks that the role list shows that single
 * character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The role list (14): logging in again lists the account's characters as the server sends them (1051). */
public class RoleListTest {
    @Test
    public void loggingInAgainListsTheCharacters() throws Throwable {
        GameHarness.run(RoleListTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.newCharacter("gus", "Gus");
        // Back leaves the game so the second login starts fresh.
        GameHarness.press(0);
        GameHarness.login("gus", "pw");
        GameHarness.activate(10016);
        RoleSelectScreen roles = (RoleSelectScreen) GameHarness.waitForTop(RoleSelectScreen.class);
        GameHarness.waitFor("the role", new GameHarness.Condition() {
            public boolean holds() {
                // Screen 14 is looked up again on each poll because slots fill when 1051 arrives.
                return ((RoleSelectScreen) UiManager.getInstance().getScreen(14)).roleSlots.size() == 1;
            }
        });
        assertEquals("Gus", roles.getSelectedRole().getName());
    }
}
