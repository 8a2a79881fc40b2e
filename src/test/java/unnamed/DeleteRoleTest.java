package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Deleting a character: the popup's delete asks for confirmation, sends 1080 sub 1 and empties the slot. */
public class DeleteRoleTest {
    @Test
    public void aConfirmedDeleteRemovesTheCharacter() throws Throwable {
        GameHarness.run(DeleteRoleTest.class, "steps");
    }

    public static void steps() throws Exception {
        final RoleSelectScreen roles = GameHarness.newCharacter("fay", "Fay");
        // This getFlags value is the id the delete message carries.
        int id = roles.getSelectedRole().getFlags();
        GameHarness.chooseForFirstRole(1);
        WidgetScreen confirm = GameHarness.waitForTop(WidgetScreen.class);
        assertEquals(1000, confirm.getIndex());
        // Index 6 is FIRE.
        GameHarness.press(6);
        GameHarness.waitForServer("<- 1080 {H 1, I " + id + "}");
        // Polled for up to 15 s, since the list changes on the game thread after the send.
        GameHarness.waitFor("the slot to empty", new GameHarness.Condition() {
            public boolean holds() {
                return roles.roleSlots.size() == 0;
            }
        });
    }
}
