package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Viewing a player (18): 查看 of the target grid asks for the other player's record (1303), and
 * the answer opens the view with its name, level, sect, guild and worn equipment.
 */
public class ViewPlayerTest {
    @Test
    public void viewShowsTheOtherPlayersRecord() throws Throwable {
        GameHarness.run(ViewPlayerTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("vic", "Vic");
        GameHarness.Peer wen = new GameHarness.Peer("wen", "Wen");
        // Action 0 of the target grid is 查看.
        GameHarness.targetAction(wen.roleId, 0);
        SectPanel view = (SectPanel) GameHarness.waitForTop(SectPanel.class);
        assertEquals("Wen", view.getWidget(18002).getText());
        ListView values = (ListView) view.getWidget(18001);
        assertEquals("等级：1", values.getCell(2).getText());
        assertEquals("帮派：无", values.getCell(5).getText());
        // the armour a new role wears, in its slot
        assertTrue(view.hasSlotItem(3));
    }
}
