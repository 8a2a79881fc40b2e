package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The player's skills: the stand-in sends them on entering (1103 sub 1); on the shortcut page's
 * 技能 tab (120 in 122) 设置 on the 5 key's row opens the skill list (26) with them, and the
 * skill picked there is bound to the key (1523 sub 3) and shows on the row.
 */
public class SkillKeyTest {
    @Test
    public void bindASkillToKeyFive() throws Throwable {
        GameHarness.run(SkillKeyTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("kai", "Kai");
        final GameState2 state = GameState2.getInstance();
        GameHarness.waitFor("the player's skills", new GameHarness.Condition() {
            public boolean holds() {
                // The two skills from 1103 sub 1 must arrive before the skill list can show them.
                return GameState.eventsA.size() == 2;
            }
        });

        GameHarness.dial(0, new int[]{4});
        WidgetScreen system = GameHarness.waitForTop(ListPanel.class);
        // 122001, then right, reaches the shortcut page.
        GameHarness.activate(122001);
        GameHarness.press(3);
        MenuScreen page = (MenuScreen) system.getWidget(120000);
        // Focus is set on the page's tab bar directly; right moves to 技能 (tag 1).
        system.setFocus(120000);
        page.setFocus(120001);
        GameHarness.press(3);
        assertEquals(1, page.getTag());

        ListView rows = (ListView) page.getWidget(120002);
        page.setFocus(120002);
        // Row 5 starts at cell 3 * 5 = 15, and its bound skill shows at cell 17.
        rows.setSelectedIndex(3 * 5);
        GameHarness.press(6);
        WidgetScreen popup = GameHarness.waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        WidgetScreen skills = GameHarness.waitForTop(ConsumeListScreen.class);
        assertEquals("横扫", ((ListView) skills.getWidget(26001)).getCell(1).getText());
        GameHarness.press(6);
        // Sub 3 binds a skill: key 5 to skill 11.
        GameHarness.waitForServer("<- 1523 {B 3, B 5, I 11}");
        GameHarness.waitFor("key 5 bound to 横扫", new GameHarness.Condition() {
            public boolean holds() {
                // Skill bindings go to skillShortcutMap, not to shortcutMap.
                return new Integer(11).equals(state.skillShortcutMap.get(new Byte((byte) 5)));
            }
        });
        assertEquals("横扫", rows.getCell(3 * 5 + 2).getText());
    }
}
