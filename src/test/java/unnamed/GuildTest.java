package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Guild: the player founds a guild at the steward (an NPC's input row), a second client applies
 * to it; the guild dial (7 -> 6) opens the hall (34), whose members page (54) lists the applicant
 * on its second tab; 接收 takes it in, and the members list then shows it as 见习帮众.
 */
public class GuildTest {
    @Test
    public void leaderTakesInAnApplicant() throws Throwable {
        GameHarness.run(GuildTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("gus", "Gus");
        found("青龙帮");
        GameHarness.Peer ida = apply("ida", "Ida", "青龙帮");
        final MemberListPanel2 members = openMembers();
        final MentorPanel hall = (MentorPanel) UiManager.getInstance().getScreen(34);
        members.setFocus(54009);
        // The right key goes from the tab row to the second tab, the applicants.
        GameHarness.press(3);
        final ListView list = (ListView) members.getWidget(54007);
        assertEquals("Ida", list.getCell(0).getText());
        members.setFocus(54007);
        // Fire on the first row opens the popup; entry 0 is 接收.
        GameHarness.press(6);
        WidgetScreen popup = GameHarness.waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        GameHarness.waitForServer("<- 1107 {B 28, I " + ida.roleId + "}");
        members.setFocus(54009);
        // The left key goes back to the members tab.
        GameHarness.press(2);
        GameHarness.waitFor("two members", new GameHarness.Condition() {
            public boolean holds() {
                // Cells 3 and 4 are row 1's name and rank; the leader is row 0.
                return hall.discipleItems.size() == 2 && "见习帮众".equals(list.getCell(4).getText());
            }
        });
        assertEquals("Ida", list.getCell(3).getText());
        // the news page: founded, then joined
        assertEquals(2, ((ItemPanel) ((WidgetScreen) hall.getWidget(52000)).getWidget(52001)).getItemCount());
    }

    /** A second client that applies to the guild at the steward (its options 申请入帮, then the name). */
    static GameHarness.Peer apply(String user, String name, String guild) throws Exception {
        final String applied = "已向" + guild + "递交申请";
        // split with -1 keeps a trailing empty piece, so the count is occurrences plus one even
        // when the log ends in the text: "a已向X递交申请" splits into 2. The text is read as a regex;
        // the guild names here hold none of its special characters.
        final int before = GameHarness.serverLog().split(applied, -1).length;
        GameHarness.Peer peer = new GameHarness.Peer(user, name);
        // 1161 talks to the steward (10010); 2032 picks option 2 申请入帮, then sends the name as 50.
        peer.send(1161, new Object[] {new Byte((byte) 1), new Integer(10010)});
        peer.send(2032, new Object[] {new Short((short) 0), new Short((short) 0), new Integer(0), new Short((short) 0), new Byte((byte) 2), new Byte((byte) 101), ""});
        peer.send(2032, new Object[] {new Short((short) 0), new Short((short) 0), new Integer(0), new Short((short) 0), new Byte((byte) 50), new Byte((byte) 101), guild});
        // this peer's own answer, not an earlier one's, so that the applicants keep their order
        GameHarness.waitFor("the application of " + name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.serverLog().split(applied, -1).length > before;
            }
        });
        return peer;
    }

    /** From the steward's dialog: steps away from it, opens the hall (guild dial 7 -> 6) and its
     *  members page (54, tab 成员), which it returns with the hall's focus on it. */
    static MemberListPanel2 openMembers() throws Exception {
        leaveSteward();
        // Guild dial 7 -> 6, reached by its keys.
        GameHarness.dial(6, new int[]{8, 3});
        MentorPanel hall = (MentorPanel) GameHarness.waitForTop(MentorPanel.class);
        hall.setFocus(34001);
        // With the tab row focused, the right key goes to 成员.
        GameHarness.press(3);
        hall.setFocus(54000);
        return (MemberListPanel2) hall.getWidget(54000);
    }

    /** Closes the steward's dialog and steps out of its reach, where nobody is selected (the
     *  fire key opens the player dial then). */
    static void leaveSteward() throws Exception {
        // Key 0 closes the dialog.
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
        // out of the steward's reach, where nobody is near
        GameHarness.tapTile(7, 6);
        GameHarness.waitFor("nobody selected", new GameHarness.Condition() {
            public boolean holds() {
                // Both tile and selection are checked; the fire key opens the player dial only
                // with nobody selected.
                return GameState.player.tileX == 7 && GameState.player.tileY == 6 && MapObject.selected == null;
            }
        });
    }

    /** At the steward: founds the guild (option 创建帮派, its name in the input row); waits for the
     *  player's guild state (property 21: 1 the leader) and rank (9: 1). */
    static void found(String name) throws Exception {
        // Option 0, 创建帮派, opens the input row.
        MemberListPanel ask = NpcDialogTest.choose(talkToSteward(), 0);
        GameHarness.type(6005, name);
        // Option 0 of the input dialog sends the typed name.
        NpcDialogTest.choose(ask, 0);
        GameHarness.waitFor("the leader's guild state", new GameHarness.Condition() {
            public boolean holds() {
                // getHp here reads property 21, the guild state.
                return GameState.player.getHp() == 1 && GameState.player.getRank() == 1;
            }
        });
    }

    /** Walks up to the guild steward (10,7) and talks to it (after closing a dialog); returns its dialog. */
    static MemberListPanel talkToSteward() throws Exception {
        // Closes a dialog left open, so the tap reaches the map.
        if (GameHarness.top() != GameScene.getInstance()) {
            GameHarness.press(0);
            GameHarness.waitForTop(GameScene.class);
        }
        GameScene.displayMode = 0;
        // talking drops the selection: the next talk steps beside it to select it again
        GameHarness.tapTile(GameState.player.tileX == 8 ? 9 : 8, 7);
        GameHarness.waitFor("the steward selected", new GameHarness.Condition() {
            public boolean holds() {
                // 10010 is the steward.
                return MapObject.selected == GameState.findSlotById(10010);
            }
        });
        GameHarness.press(6);
        GameHarness.waitFor("the target popup or the dialog", new GameHarness.Condition() {
            public boolean holds() {
                // Which of the two comes depends on whether a target was picked before.
                return GameHarness.top().getWidget(28001) != null || GameHarness.top() instanceof MemberListPanel;
            }
        });
        // a target picked before talks at once
        if (GameHarness.top().getWidget(28001) != null) {
            ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(0);
            GameHarness.press(6);
        }
        return NpcDialogTest.shown();
    }
}
