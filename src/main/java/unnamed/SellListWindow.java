/*
 * Shows GameState.textCache as a four-column list in widget 81013: row number, field 1, field 4's
 * count formatted, and field 2. Pressing on the list opens a popup built from the items of grid
 * 81014. The choice returns through onEvent to applyListAction, which maps its index to sell,
 * delete, a 1303 request, chat, add-friend or clear. Each change sends a 1023 subcommand, updates
 * textCache locally and rebuilds the rows, so the cache and the list stay in step.
 */
package unnamed;

import java.util.Vector;

public class SellListWindow extends WidgetScreen {
    protected void onCreate() {
        super.onCreate();
        showTip(36);
        rebuildRows();
        getWidget(81013).setFlag(131652, true);
        getWidget(81013).saveBounds();
        getWidget(81015).setFlag(4, true);
        getWidget(81016).setFlag(4, true);
        getWidget(81017).setFlag(4, true);
        rebuildRows();
    }

    public void onWidgetEvent(Widget widget) {
        handleButton();
    }

    public void onEvent(int id, Widget source) {
        super.onEvent(id, source);
        if (1789450000 == id) {
            applyListAction();
        }
    }

    /**
     * Back first hides the 81014 grid if it is shown and returns focus to the list; only a back
     * press while it is hidden removes screen 81.
     */
    public void onBackKey() {
        if (getWidget(81014).isEnabled()) {
            hideWidget(81014);
            setFocus(81013);
        } else {
            UiManager.getInstance().removeScreen(81);
        }
    }

    public void handleButton() {
        int id = getFocusId();
        if ((ListView) getWidget(81013) != null) {}
        switch (id) {
            case 81005:
                clearList();
                break;
            case 81013:
                // The popup is offered only when there is at least one entry.
                if (GameState.textCache.size() >= 1) {
                    String[] optionsList = ((ItemGrid) getWidget(81014)).getItems();
                    settings.showPopup(-1, -1, 1, 72, 0, optionsList, this);
                }
                break;
            default:
                break;
        }
    }

    public void applyListAction() {
        int i = settings.getPopupIndex(10);
        // Each entry fills four cells, so the selected cell index / 4 gives the entry, and cell 9
        // is entry 2. A row out of range leaves entry null, and then only the focus is reset.
        int scr = ((ListView) getWidget(81013)).getSelectedIndex() / 4;
        Record2[] entry = null;
        if (scr < GameState.textCache.size()) {
            entry = (Record2[]) GameState.textCache.elementAt(scr);
        }
        if (entry != null) {
            IntValue id = (IntValue) entry[0];
            String name = ((StringValue) entry[1]).toString();
            switch (i) {
                case 0:
                    sellEntry(entry);
                    break;
                case 1:
                    deleteEntry(entry);
                    break;
                case 2:
                    MessageSender.getInstance().send(1303, new ByteItem((byte) 1), id);
                    break;
                case 3:
                    ChatPanel chatInput = (ChatPanel) UiManager.getInstance().openWidget(21);
                    chatInput.openChat(name);
                    break;
                case 4:
                    settings.addFriend(id.getCount(), name);
                    break;
                case 5:
                    clearList();
                    break;
                default:
                    break;
            }
        }
        setFocus(81013);
    }

    private void clearList() {
        MessageSender.getInstance().send(1023, (short) 9);
        GameState.textCache.removeAllElements();
        rebuildRows();
    }

    public void sellEntry(Record2[] value) {
        if (value != null) {
            // Sends subcommand 7 with field 0's count as the entry id; deleteEntry sends
            // subcommand 8 the same way.
            MessageSender.getInstance().sendShortInt(1023, (short) 7, value[0].getCount());
            Widget itemActionWin = getWidget(81014);
            if (itemActionWin != null && itemActionWin.isEnabled()) {
                hideWidget(81014);
                setFocus(81013);
            }
            removeEntry(value);
            rebuildRows();
        }
    }

    private void removeEntry(Record2[] value) {
        // Entries match when field 0's count is equal, but removeElement then removes by equals,
        // which for arrays means the same instance.
        if (containsEntry(GameState.textCache, value, 0)) {
            GameState.textCache.removeElement(value);
            if (UiManager.getInstance().getScreen(81) != null) {
                ListView list = (ListView) getWidget(81013);
                if (list != null) list.resetScroll();
            }
        }
    }

    public void deleteEntry(Record2[] value) {
        if (value != null && !value.equals("")) {
            MessageSender.getInstance().sendShortInt(1023, (short) 8, value[0].getCount());
            if (getWidget(81014).isEnabled()) {
                hideWidget(81014);
                setFocus(81013);
            }
            removeEntry(value);
            rebuildRows();
        }
    }

    /**
     * Returns true as soon as any entry's field id has the same count as ele's; an empty vector
     * gives false.
     */
    public boolean containsEntry(Vector vec, Record2[] ele, int id) {
        boolean found = false;
        for (int iter = 0; iter < vec.size(); iter++) {
            if (((Record2[]) vec.elementAt(iter))[id].getCount() == ele[id].getCount()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void rebuildRows() {
        ListView list = (ListView) getWidget(81013);
        Vector vec = GameState.textCache;
        list.setSelectedIndex(0);
        if (list != null) {
            int size = vec.size();
            // Makes 4 cells per entry and keeps one row of 4 when the cache is empty, so 3 entries
            // give 12 cells.
            list.expandToFit(4 * (size == 0 ? 1 : size));
            for (int iter = 0; iter < size; iter++) {
                Record2[] entry = (Record2[]) vec.elementAt(iter);
                TextItem text = new TextItem("", GameText.colorValues[0]);
                text.setText(iter + 1 + "");
                list.setCell(text, iter * 4);
                text = new TextItem("", GameText.colorValues[0]);
                text.setText(entry[1].toString());
                list.setCell(text, iter * 4 + 1);
                text = new TextItem("", GameText.colorValues[0]);
                text.setText(Format.countName(entry[4].getCount()));
                list.setCell(text, iter * 4 + 2);
                text = new TextItem("", GameText.colorValues[0]);
                text.setText(entry[2].toString());
                list.setCell(text, iter * 4 + 3);
            }
        }
    }
}
