/*
 * Shows a result: an icon and colour on widget 9002 when the icon is found, the first message in
 * panel 9006 in the given colour, and the remaining messages appended one per line to logBox 9003.
 */
package unnamed;

public class ResultPanel extends WidgetScreen {  //D 结果面板
    ItemPanel logBox;

    public void onCreate() {
        super.onCreate();
        showTip(15);
        if (UiManager.getInstance().getScreen(11) != null)
        {
        }
        getWidget(9007).setFlag(2, true);
        logBox = (ItemPanel) getWidget(9003);
        logBox.saveBounds();
    }

    public void showResult(int color, short icon, String[] messages) {
        IconRef baritem = Item2.findIcon(icon);
        TextItem t = (TextItem) getWidget(9002);
        if (baritem != null) {
            t.setIcon(baritem);
            t.setColor(color);
        }

        ItemPanel panel1 = (ItemPanel) getWidget(9006);
        panel1.updateFlags();
        panel1.color = StringUtil.toColor(color);
        // messages needs at least one element, since index 0 is read unconditionally.
        panel1.replaceWithText(messages[0]);

        logBox.updateFlags();
        for (int i = 1; i < messages.length; i++)
            logBox.addItem(messages[i]);

    }
}
