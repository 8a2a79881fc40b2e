package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Handing in a task with a reward to choose (74 under tag 14): 完成 with none chosen says
 * 请选择奖励物品 and sends nothing; 选择 in the popup of the reward list marks the reward, and
 * the one marked is sent (1403 sub 16) and given.
 */
public class TaskRewardTest {
    @Test
    public void chooseRewardAndHandIn() throws Throwable {
        GameHarness.run(TaskRewardTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("rita", "Rita");
        // No tasks yet.
        TaskEventPanel events = TaskTest.openEvents(0);
        events.setFocus(215001);
        GameHarness.press(3);
        // The new tasks' tab shows four rows.
        TaskTest.rows(events, 4);
        GameHarness.choose(215002, 0);
        // Tag 12 is a task not yet accepted; 74005 accepts it.
        TaskTest.shownTask(12);
        GameHarness.activate(74005);
        GameHarness.waitForMessage("接受了任务「拜访向导」");
        GameHarness.waitForTop(TaskEventPanel.class);
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);

        NpcDialogTest.talkToGuide();
        GameHarness.waitForServer("任务「拜访向导」完成");
        GameHarness.press(0);
        MemberListPanel dialog = TaskTest.talkTo(10007, new int[][] {{10, 5}, {16, 17}});
        dialog.rightList.setSelectedIndex(0);
        GameHarness.activate(6007);
        // Tag 14 is a task to hand in with a reward to choose.
        TaskPanel task = TaskTest.shownTask(14);
        GameHarness.activate(74006);
        GameHarness.waitForMessage("请选择奖励物品");
        // Nothing with sub 16 went out.
        assertTrue(GameHarness.serverLog().indexOf("{B 16") < 0);

        GameHarness.press(0);
        GameHarness.waitForTop(TaskPanel.class);
        task.itemPicker.setSelectedIndex(1);
        GameHarness.choose(74004, 0);
        // 选择 marked row 1.
        assertEquals(1, task.itemPicker.getChosenIndex());
        // The selection moves to row 0, but the mark decides: the message still carries 1 after
        // task 101.
        task.itemPicker.setSelectedIndex(0);
        GameHarness.activate(74006);
        GameHarness.waitForServer("<- 1403 {B 16, I 101, I 1, I 10007}");
        GameHarness.waitForServer("完成任务「拜访向导」，获得银两300、金创药x2、铁矿石x5");
    }
}
