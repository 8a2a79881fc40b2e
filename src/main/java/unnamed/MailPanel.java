/*
 * Shows a paged mailbox. onCreate requests the first page, and handleMessage (sub 4) stores each
 * mail as a seven-field Record2[] in mailRows before refreshItems draws it. Each mail takes four
 * list cells, so the list index divided by 4 gives the mail index in handleAction and
 * handlePopupAction. handleAction opens the take/view popup, the take-all dialog, or turns pages.
 * onEvent and handlePopupAction send the matching 1500 or 1032 requests. Page turns ask for
 * getCurrentPage() with pageSize 7, and the reply then resets currentPage from pageIndex.
 */
package unnamed;

import java.util.Vector;

public class MailPanel extends WidgetScreen {
    /** 当前邮件页码 */
    public short pageIndex;
    /** 选择器ID */
    public int selectorId;
    /** 获取的单页记录大小 */
    public short pageSize;
    /** 邮件标识符，随请求发送给服务器 */
    public int mailId;
    /** 记录邮箱记录 */
    public Vector mailRows;
    /** 选择索引 */
    public byte selectedRow;

    public void onCreate() {
        super.onCreate();
        showTip(9);
        mailRows = new Vector();
        // Every page request, here and in handleAction, asks for sub 4 with the current page and
        // this size of 7.
        pageSize = 7;
        MessageSender.getInstance().send(1500, new ByteItem((byte) 4), new ShortValue((short) getCurrentPage()), new ShortValue(pageSize));

        getWidget(104007).setFlag(2, true);
        getWidget(104008).setFlag(2, true);
        getWidget(104009).setFlag(2, true);
        getWidget(104003).setFlag(836, true); // 邮件列表

        // mailRows has just been created empty, so this branch runs on creation. Focus starts on
        // the take-all button until a page arrives.
        if (mailRows == null || (mailRows != null && mailRows.size() == 0)) {
            setFocus(104001); // 快速提取按钮
            getWidget(104001).unitId = -1;
        }
    }

    /**
     * A page of mail (1500 sub 4: the answer to the page request and to taking, and the message
     * that opens the mailbox): B 4, H page, H pages, B n, n x {I id, B type, I colour, S sender,
     * S title, I attachment, H count}.
     */
    public void handleMessage(MessageSender m) {
        // Only sub-code 4 messages are handled here; the page data replaces mailRows completely.
        if (m.getByte(0) != 4) {
            return;
        }
        // The server's page index and selector id are kept for refreshItems and the page buttons.
        pageIndex = m.getShort(1);
        selectorId = m.getShort(2);
        mailRows.removeAllElements();
        int count = m.getByte(3);
        for (int i = 0; i < count; ++i) {
            Record2[] row = new Record2[7];
            for (int j = 0; j < 7; ++j) {
                // Mail i takes object slots 4+7i to 10+7i. For example, mail 1 takes slots 11 to
                // 17, and slot 11 is its id.
                row[j] = m.getObject(4 + 7 * i + j);
            }
            mailRows.addElement(row);
        }
        // The count from the message, not mailRows.size(), decides how many rows are drawn.
        refreshItems(this, (short) count);
    }

    protected void onWidgetEvent(Widget widget) {
        handleAction();
    }

    public void onEvent(int eventId, Widget widget) {
        super.onEvent(eventId, widget);

        if (1789450000 == eventId) {
            handlePopupAction(eventId, UiManager.getInstance().getScreen(104));
        } else if (eventId == UiManager.getInstance().getIdBase(104) + 2) { // 提取
            // The mail is picked by selectedRow. From the list, the take request sends that index
            // and the mail's id. From the take-all button, a sub 7 request is sent with mailId
            // instead.
            Record2[] mailRow = (Record2[]) mailRows.elementAt(selectedRow);
            if (focusWidget.index == 104003) { // 点击邮件列表提取
                MainCanvas.setNetWaiting(true, false);
                MessageSender.getInstance().send(1500, new ByteItem((byte) 2), new ByteItem(selectedRow), new IntValue(((IntValue) mailRow[0]).value));
            } else if (focusWidget.index == 104001) { // 快速提取全部
                int[] mailIds = new int[45];
                int i = 0;
                for (; i < mailRows.size(); i++) {
                    mailIds[i] = ((IntValue) ((Record2[]) mailRows.elementAt(i))[0]).value;
                }
                MainCanvas.setNetWaiting(true, false);
                MessageSender.getInstance().send(1500, new ByteItem((byte) 7), new IntValue(mailId));
            }
        } else if (eventId == UiManager.getInstance().getIdBase(104) + 3) {
            // The +3 event sends sub 8 with mailId.
            MessageSender.getInstance().send(1500, new ByteItem((byte) 8), new IntValue(mailId));
        } else if ((eventId == UiManager.getInstance().getIdBase(104) + 102) && focusWidget.index == 104004) {
            hideWidget(104004);
            setFocus(104003);
        }
    }

    public void refreshItems(WidgetScreen widgetScreen, short len) {
        /*
         * currentPage为分页组件最新分页值
         * pageIndex为每次打开响应页面的分页值
         * selectorId是分页组件的id
         */
        currentPage = pageIndex;
        turnPage(0, 104013, 104014, selectorId);
        ListView mailList = (ListView) getWidget(104003);
        ((ListView) getWidget(104003)).setSelectedIndex(0);
        if (mailRows.size() != 0) {
            // Mail j fills cells 4j+1 (icon), 4j+2 (sender in its own colour) and 4j+3 (title);
            // cell 4j is left as expandToFit made it. For example, mail 2 uses cells 9 to 11.
            mailList.expandToFit(4 * len); // 每封邮件占4项
            for (int j = 0; j < len; j++) { // len控制显示邮件条数
                Record2[] mailRow = (Record2[]) mailRows.elementAt(j);
                TextItem MailTextItem = new TextItem("", 0);
                TextItem MailTextItem1 = new TextItem("", 0);
                TextItem MailTextItem2 = new TextItem("", 0);
                mailList.setCell(MailTextItem, j * 4 + 1);
                mailList.setCell(MailTextItem1, j * 4 + 2);
                mailList.setCell(MailTextItem2, j * 4 + 3);

                MailTextItem.setIcon(new IconRef(5640000));
                MailTextItem1.setText(((StringValue) mailRow[3]).toString());
                MailTextItem1.color = StringUtil.toColor(((IntValue) mailRow[2]).value);
                MailTextItem2.setText(((StringValue) mailRow[4]).toString());
                MailTextItem2.color = GameText.colorValues[0];

                if (((ShortValue) mailRow[6]).value > 0) {
                }
                setFocus(104003);
            }
        } else {
            // An empty page clears the list, keeps one four-cell block and moves focus to the
            // take-all button.
            mailList.clear();
            setFocus(104001);
            getWidget(104001).unitId = -1;
            mailList.expandToFit(4);

        }
    }

    public void handleAction() {
        if (mailRows == null || (mailRows != null && mailRows.size() == 0)) {
        } else {

            int mailIdx = ((ListView) getWidget(104003)).getSelectedIndex();

            // The popup opens only when the selected cell belongs to a stored mail (index/4 <
            // size). With an empty mailbox the whole method does nothing, page buttons included.
            if (focusWidget.index == 104003 && mailIdx / 4 < mailRows.size()) {
                String[] menus = new String[]{"提取", "查看"};
                NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, menus, this);
            } else if (focusWidget.index == 104001) {
                UiManager.getInstance().showChoiceDialog("您确定要提取邮箱中全部件物品", "", UiManager.getInstance().getIdBase(104) + 2, UiManager.getInstance().getIdBase(104) + 102, false, null, this);
            } else if (focusWidget.index == 104013) { // 上一页
                // The page buttons move the pager by one step and then request that page; the
                // reply redraws the list.
                turnPage(-1, 104013, 104014, selectorId);
                MessageSender.getInstance().send(1500, new ByteItem((byte) 4), new ShortValue((short) getCurrentPage()), new ShortValue(pageSize));
            } else if (focusWidget.index == 104014) { // 下一页
                turnPage(1, 104013, 104014, selectorId);
                MessageSender.getInstance().send(1500, new ByteItem((byte) 4), new ShortValue((short) getCurrentPage()), new ShortValue(pageSize));
            }
        }

    }

    public void handlePopupAction(int actionId, WidgetScreen widgetScreen) {
        String action = settings.getPopupText(10);
        // The wait state is set before the chosen action is known, including for a mail type that
        // sends nothing.
        MainCanvas.setNetWaiting(true, false);
        Record2[] mailRow = (Record2[]) mailRows.elementAt(((ListView) getWidget(104003)).getSelectedIndex() / 4); // 每封邮件占4项
        if (action.equals("查看")) {
            // Only the last digit of the type byte decides how a mail is viewed. For example, 13
            // gives 3, which sends sub 6 with the mail id and opens screen 136. Digits 1, 2, 4 and
            // 5 request the attachment value from field 5 with message 1032.
            byte mailType = (byte) (((ByteItem) mailRow[1]).value % 10);
            if (mailType == 1 || mailType == 2 || mailType == 4 || mailType == 5) { // 查看，向服务器请求邮件内容
                MessageSender.getInstance().send(1032, new ByteItem((byte) 1), new IntValue(((IntValue) mailRow[5]).value));
            } else if (mailType == 3) {
                MessageSender.getInstance().send(1500, new ByteItem((byte) 6), new IntValue(((IntValue) mailRow[0]).value));
                GameContext gameContext = (GameContext) UiManager.getInstance().openWidget(136);
            }
            setFocus(104003);
        } else if (action.equals("提取")) {
            setFocus(104003);
            MessageSender.getInstance().send(1500, new ByteItem((byte) 3), new IntValue(((IntValue) mailRow[0]).value));
        }
    }
}
