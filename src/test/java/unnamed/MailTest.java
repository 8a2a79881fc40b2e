package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mail (104): the post NPC's option 邮件 brings the first page of the role's mail (1500 sub 4),
 * which opens the mailbox; the next page is asked for, 查看 on its mail shows the pet it carries
 * (1500 sub 6, in the pet info 136), a mail's item is taken into the bag (the mail is gone), and
 * take-all (mail id 0) takes the rest, silver and pet included.
 */
public class MailTest {
    @Test
    public void takeMailIntoTheBag() throws Throwable {
        GameHarness.run(MailTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("mia", "Mia");
        GameScene.displayMode = 0;
        GameHarness.tapTile(2, 12);
        GameHarness.waitFor("the post NPC selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(10008);
            }
        });
        // FIRE on the selected NPC opens the popup (28001). The second FIRE takes its default
        // first entry, the NPC's name, which opens the dialog.
        GameHarness.press(6);
        GameHarness.waitForWidget(28001);
        GameHarness.press(6);
        NpcDialogTest.shown().leftList.setSelectedIndex(0);
        GameHarness.activate(6006);
        final MailPanel mail = (MailPanel) GameHarness.waitForTop(MailPanel.class);
        GameHarness.waitFor("the first page", new GameHarness.Condition() {
            public boolean holds() {
                // The first page holds 7 rows. With the one row on page two, 8 mails are there
                // before any are taken.
                return mail.mailRows.size() == 7 && mail.selectorId == 2;
            }
        });
        GameHarness.activate(104014);
        GameHarness.waitFor("the second page", new GameHarness.Condition() {
            public boolean holds() {
                return mail.mailRows.size() == 1 && mail.pageIndex == 2;
            }
        });
        // Option 1 on the mail row is 查看. The pet info must show 石龟 with tag 1.
        GameHarness.choose(104003, 1);
        assertEquals(1, PetViewTest.shown("石龟").getTag());
        GameHarness.press(0);
        GameHarness.waitForTop(MailPanel.class);
        GameHarness.activate(104013);
        GameHarness.waitFor("the first page again", new GameHarness.Condition() {
            public boolean holds() {
                return mail.pageIndex == 1 && mail.mailRows.size() == 7;
            }
        });
        // The bag's size is noted before taking. The potion adds 1, and take-all adds 6 more for
        // items + 7.
        final int items = GameState.cards.size();
        GameHarness.choose(104003, 0);
        GameHarness.waitFor("the potion in the bag and the mail gone", new GameHarness.Condition() {
            public boolean holds() {
                // Still 7 rows after the potion's mail goes, because the second page's one mail
                // moves up: 8 - 1 = 7.
                return GameState.cards.size() == items + 1 && mail.mailRows.size() == 7 && mail.selectorId == 1;
            }
        });
        final int silver = GameState.player.getIntProperty((byte) 56);
        GameHarness.activate(104001);
        GameHarness.confirm();
        GameHarness.waitFor("every mail taken", new GameHarness.Condition() {
            public boolean holds() {
                // Take-all empties the list, adds 100 silver to property 56, and brings the pet
                // into the units.
                return mail.mailRows.size() == 0 && GameState.cards.size() == items + 7
                        && GameState.player.getIntProperty((byte) 56) == silver + 100 && GameState.units.size() == 4;
            }
        });
        // an empty mailbox offers nothing to take
        GameHarness.activate(104001);
        // No reaction is awaited here. After a short sleep, nothing (no confirm, no message) may
        // have opened over the mailbox.
        Thread.sleep(300);
        assertEquals(mail, GameHarness.top());
    }
}
