package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tasks: the task giver's dialog lists its tasks (6007, 1403 sub 10); a row opens the task (74,
 * 1403 sub 11) and 接受 accepts it (sub 8). The task events (215, player dial 13) list it; its
 * 任务说明 opens it again (sub 15) and 放弃 abandons it (sub 7); the new tasks' tab pages on, and a
 * row's place walks there.
 */
public class TaskTest {
    @Test
    public void acceptListAbandonAndGo() throws Throwable {
        GameHarness.run(TaskTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tina", "Tina");
        MemberListPanel dialog = talkTo(10007, new int[][] {{10, 5}, {16, 17}});
        // Three tasks are offered.
        assertEquals(3, MemberListPanel.rightEntries.size());
        dialog.rightList.setSelectedIndex(0);
        GameHarness.activate(6007);
        // Tag 12 means not yet accepted, so 74005 reads 接受.
        TaskPanel task = shownTask(12);
        assertEquals("接受", task.getWidget(74005).getText());
        // Two reward items.
        assertEquals(2, task.itemEntries.size());
        GameHarness.activate(74005);
        GameHarness.waitForServer("<- 1403 {B 8, I 10007, I 101}");
        GameHarness.waitForMessage("接受了任务「拜访向导」");
        GameHarness.waitForTop(GameScene.class);

        // One accepted task row.
        TaskEventPanel events = openEvents(1);
        assertEquals("拜访向导(1级)", events.taskList.getCell(0).getText());
        GameHarness.choose(215002, 0);
        // Tag 15 is the accepted task; 74005 now abandons it after the confirmation.
        shownTask(15);
        GameHarness.activate(74005);
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1403 {B 7, I 0, I 101, B 1");
        // The abandoned task's row is gone.
        rows(events, 0);
        GameHarness.waitForMessage("放弃了任务「拜访向导」");
        GameHarness.press(0);
        GameHarness.waitForTop(TaskEventPanel.class);

        events.setFocus(215001);
        // Right moves to the new tasks' tab.
        GameHarness.press(3);
        rows(events, 4);
        // Two pages; the second holds two rows.
        assertEquals(2, events.pageCount);
        GameHarness.activate(215006);
        rows(events, 2);
        events.taskList.setSelectedIndex(3);
        // Entry 1 of the row's popup walks to the task's place.
        GameHarness.choose(215002, 1);
        GameHarness.waitFor("the walk to the pet keeper", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.tileX == 13 && GameState.player.tileY == 16;
            }
        });
    }

    /** Walks over the tiles in turn, then FIRE on the NPC and its name; waits for its dialog. */
    static MemberListPanel talkTo(final int npc, int[][] tiles) throws Exception {
        GameScene.displayMode = 0;
        for (int i = 0; i < tiles.length; i++) {
            final int[] tile = tiles[i];
            // Each tile is reached before the next is tapped, so the walk keeps the given order.
            GameHarness.tapTile(tile[0], tile[1]);
            GameHarness.waitFor("the walk to " + tile[0] + "," + tile[1], new GameHarness.Condition() {
                public boolean holds() {
                    return GameState.player.tileX == tile[0] && GameState.player.tileY == tile[1];
                }
            });
        }
        // The NPC is selected on arrival; FIRE then opens its popup.
        GameHarness.waitFor("the npc selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(npc);
            }
        });
        GameHarness.press(6);
        GameHarness.waitForWidget(28001);
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(0);
        // Entry 0 of the popup is the NPC's name.
        GameHarness.press(6);
        return NpcDialogTest.shown();
    }

    /** Waits for the task window (74) showing a task under the tag its kind gives. */
    static TaskPanel shownTask(final int tag) throws Exception {
        final TaskPanel task = (TaskPanel) GameHarness.waitForTop(TaskPanel.class);
        GameHarness.waitFor("the task, tag " + tag, new GameHarness.Condition() {
            public boolean holds() {
                // A nonzero serverTaskId shows the task itself arrived, not only the window.
                return task.getTag() == tag && task.serverTaskId != 0;
            }
        });
        return task;
    }

    /** The player dial's 13 (no target selected): the task events on the role's tasks. */
    static TaskEventPanel openEvents(int n) throws Exception {
        // Cleared so the dial shows the player's own entries (13 at index 7).
        MapObject.selected = null;
        GameHarness.dial(6, new int[] {7});
        TaskEventPanel events = (TaskEventPanel) GameHarness.waitForTop(TaskEventPanel.class);
        rows(events, n);
        return events;
    }

    static void rows(final TaskEventPanel events, final int n) throws Exception {
        // Rows come from the server, so they are waited for.
        GameHarness.waitFor(n + " task rows", new GameHarness.Condition() {
            public boolean holds() {
                return events.taskRows.size() == n;
            }
        });
    }
}
