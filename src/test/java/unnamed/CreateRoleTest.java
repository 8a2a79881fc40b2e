package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Character creation (25): the new character comes back from the server into the role list (14). */
public class CreateRoleTest {
    @Test
    public void aCreatedCharacterShowsInTheRoleList() throws Throwable {
        GameHarness.run(CreateRoleTest.class, "steps");
    }

    public static void steps() throws Exception {
        RoleSelectScreen roles = GameHarness.newCharacter("erin", "Erin");
        // The role list fills only after the server answers, so this waits for the 1080 sub 2
        // request with the name before counting slots.
        GameHarness.waitForServer("<- 1080 {H 2, S \"Erin\"");
        assertEquals(1, roles.roleSlots.size());
        assertEquals("Erin", roles.getSelectedRole().getName());
    }
}
