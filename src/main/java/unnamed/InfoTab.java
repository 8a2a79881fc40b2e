/*
 * A widget screen whose list shows entries, where each entry is a Record2 array. Row indexes used:
 * [0] is the id sent to the server, [1] the cell count, [2] the card lookup, [3] the cell flag,
 * [4] the price text and [5] the count label. Selecting a row copies its array into records and
 * updates two labels. Tapping the list while a row is selected opens a two-choice popup.
 * Confirming the popup sends one of two messages built from records[0] and the active tile's
 * flags.
 */
package unnamed;

import java.util.Vector;

public class InfoTab extends WidgetScreen {

    final int listId = 211001;

    final int detailId = 211002;
    final int priceId = 211003;
    final int closeId = 211004;
    final int totalId = 211005;
    final int countId = 211006;
    final int refreshId = 211007;
    final int extraId = 211008;
    final int footerId = 211009;
    public Vector entries;
    public Record2[] records;
    ListView list;
    TextItem priceLabel;
    TextItem countLabel;

    /**
     * The widgets must be fetched before onRefresh, which writes to them.
     */
    protected void onCreate() {
        super.onCreate();
        addFlag((byte) 16);
        list = (ListView)getWidget(211001);
        priceLabel = (TextItem)getWidget(211003);
        countLabel = (TextItem)getWidget(211005);
        onRefresh();
    }

    protected void onWidgetOpen(Widget event) {
        priceLabel.setText("");
        countLabel.setText("");
        switch (event.getIndex()) {
            case listId:
                records = selectedRecord();
                refreshLabels();
                break;
        }
    }

    /**
     * The first refreshLabels uses the old records; the second shows the row selected after the
     * list is rebuilt.
     */
    public void onRefresh() {
        fillList();
        refreshLabels();
        refreshTotals();
        records = selectedRecord();
        refreshLabels();
    }

    protected void onWidgetEvent(Widget event) {
          switch (event.getIndex()) {
            case listId:
                // The popup opens only when a row is selected; its two choices must match the
                // strings checked in confirmAction.
                if (records != null) {
                    int x = event.getX();
                    int y = event.getY();
                    String[] ss = new String[]{"查看", "购买"};
                    NetworkManager.getInstance().showPopup(x, y, 1, -1, 0, ss, this);
                }
                break;
        }
    }

    public void onEvent(int id, Widget event) {
        super.onEvent(id, event);
        if (id == 1789450000) {
            confirmAction();
        }
    }

    /**
     * records[0] must be an IntValue or the cast throws. The waiting indicator is set before each
     * send.
     */
    public void confirmAction() {
        String choice = settings.getPopupText(10);
        if (choice.equals("查看")) {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1032, new ByteItem((byte)3), (IntValue)records[0], new IntValue(GameState.activeTile.getFlags()));
        } else if (choice.equals("购买")) {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1731, new ByteItem((byte)4), new IntValue(GameState.activeTile.getFlags()), (IntValue)records[0], new ByteItem((byte)0));
        }

    }

    public void refreshLabels() {
        priceLabel.setText("");
        countLabel.setText("");
        if (records != null) {
            priceLabel.setText(((StringValue)records[4]).getString());
            countLabel.setText(records[5].getCount() + "");
        }

    }

    /**
     * Rebuilds every cell from entries; null entries leave the list empty.
     */
    public void fillList() {
        list.clear();
        if (entries != null) {
            for(int i = 0; i < entries.size(); i++) {
                TextItem itemSprite = new TextItem("", 0, 0);
                Record2[] row = (Record2[])((Record2[])entries.elementAt(i));
                itemSprite.setItem(GameState.findCard(row[2].getCount()));
                itemSprite.setCount(row[1].getCount());
                list.setCell(itemSprite, i);
                // Only counts above 1 set a cell flag.
                if (row[3].getCount() > 1) {
                    list.setCellFlag(i, row[3].getCount());
                }
            }
        }
    }

    public void refreshTotals() {
        ((TextItem)getWidget(refreshId)).setText(StringUtil.append((StringBuffer)null, (long)MainCanvas2.getInstance().getIntProperty((byte)56)).toString());
        ((TextItem)getWidget(footerId)).setText(StringUtil.append((StringBuffer)null, (long)MainCanvas2.getInstance().getIntProperty((byte)57)).toString());
    }

    /**
     * Returns null when the selected cell is empty. Cells come only from entries, so a present
     * cell means entries has that row.
     */
    public Record2[] selectedRecord() {
        int index = list.getSelectedIndex();
        if (list.getCell(index) != null) {
            return (Record2[])((Record2[])entries.elementAt(index));
        } else {
            return null;
        }
    }
}
