/*
 * Shows seven card values, each with a count, in list 406003 and the player's points in 406007,
 * all filled from the server reply to request 1100/10 that onCreate sends. The list holds two
 * cells per value: the label at an even index and the count at the next odd one. selectedIndex
 * records the cell that was opened so a later popup choice can send 1100/11 for that value. A
 * confirmation from 406008's dialog sends 1100/12, and each of these requests is followed by a
 * fresh 1100/10 query so the list redraws.
 */
package unnamed;

public class PointCardPanel extends WidgetScreen {  //D 点卡管理界面
    public byte selectedIndex;

    public PointCardPanel() {
        // -1 means no cell has been opened yet.
        selectedIndex = -1;
    }

    public void onCreate() {
        super.onCreate();
        showTip(43);
        setFocus(406003);
        getWidget(406136).setFlag(2, true);
        getWidget(406137).setFlag(2, true);
        getWidget(406138).setFlag(2, true);
        getWidget(406003).setFlag(2628, true);
        ((ListView) getWidget(406003)).saveBounds();
        ((ListView) getWidget(406003)).expandToFit(14);
        getWidget(406009).saveBounds();
        getWidget(406009).setFlag(2, true);
        getWidget(406009).setText("\u9009\u4E2D\u4E0D\u540C\u7684\u5361\u9762\u989D\uFF0C\u60A8\u53EF\u4EE5*2\u5355\u6B21\u5151\u6362*0\u4E0D\u540C\u9762\u989D\u7684\u70B9\u5361\uFF0C\u4E5F\u53EF\u4EE5\u901A\u8FC7*2\u201C\u5168\u90E8\u9886\u53D6\u201D*0\u6309\u94AE\u5C06*2\u6240\u6709\u7684\u70B9\u5361*0\u5151\u6362\u4E3A\u641C\u8C46\u3002");
        MessageSender.getInstance().send(1100, new ByteItem((byte) 10));
    }

    public void onEvent(int type, Widget widget) {
        super.onEvent(type, widget);
        // getIndex()+65 is the event id handed to the choice dialog at 406008, so this branch
        // answers that dialog.
        if (type == getIndex() + 65) {
            MessageSender.getInstance().send(1100, new ByteItem((byte) 12), new IntValue(7));
            MessageSender.getInstance().send(1100, new ByteItem((byte) 10));
        } else if (type == 1789450000 && "\u9886\u53D6".equals(NetworkManager.getInstance().getPopupText(10))) {
            // Both cells of a pair map to one 1-based value number: cells 2k and 2k+1 give k+1, so
            // selectedIndex 5 sends 3.
            MessageSender.getInstance().send(1100, new ByteItem((byte) 11), new ByteItem((byte) (selectedIndex / 2 + 1)));
            MessageSender.getInstance().send(1100, new ByteItem((byte) 10));
        }
    }

    public void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {

            default:
                break;

            case 406003:
                // The check reads cell selectedIndex+1, so the last cell, 13, is pulled back to 12
                // to stay inside the 14 cells; the popup opens only if neither tested cell shows
                // the grey placeholder text.
                if (selectedIndex == 13)
                    selectedIndex = 12;
                if (!((ListView) getWidget(406003)).getCell(selectedIndex + 1).getText().equals("\u65E0\u6CD5\u9886\u53D6") && !((ListView) getWidget(406003)).getCell(selectedIndex).getText().equals("\u65E0\u6CD5\u9886\u53D6"))
                    NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, new String[]{"\u9886\u53D6"}, this);
                break;

            case 406008:
                UiManager.getInstance().showChoiceDialog("\u786E\u5B9A\u9886\u53D6\u5168\u90E8\u7684\u4EE3\u5E01\u5361\uFF1F", "", getIndex() + 65, -1, false, null, this);
                break;
        }
    }

    public void handleMessage(MessageSender sender) {
        // Reply layout: int 1 is the points, then for value i an int at 2i+2 and a count byte at
        // 2i+3; for example, i=2 reads elements 6 and 7 into cells 4 and 5, and a zero count shows
        // grey placeholder text.
        int points = sender.getIntAt(1);
        ((ListView) getWidget(406003)).clear();
        getWidget(406007).setText((new StringBuffer()).append("\u60A8\u5F53\u524D\u79EF\u5206\uFF1A").append(points).toString());
        for (int i = 0; i < 7; i++) {
            TextItem nameText = new TextItem((new StringBuffer()).append("").append(sender.getIntAt(2 * i + 2)).append("\u5143\u5361\uFF1A").toString(), 65280);
            ((ListView) getWidget(406003)).setCell(nameText, 2 * i);
            TextItem countText;
            if (sender.getByte(2 * i + 3) == 0)
                countText = new TextItem("\u65E0\u6CD5\u9886\u53D6", 0xa8a8a8);
            else
                countText = new TextItem((new StringBuffer()).append("").append(sender.getByte(2 * i + 3)).append("\u5F20").toString(), 0xffffff);
            ((ListView) getWidget(406003)).setCell(countText, 2 * i + 1);
        }
    }

    public void onRefresh() {
    }

    public void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {

            default:
                break;

            case 406003:
                // Stored now because the popup answer arrives later through onEvent and needs the
                // row.
                selectedIndex = (byte) ((ListView) getWidget(406003)).getSelectedIndex();
                break;
        }
    }
}
