package unnamed;

import java.util.Vector;

public class InfoTab extends BaseWindow {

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
    Grid list;
    ItemSprite priceLabel;
    ItemSprite countLabel;

    protected void onCreate() {
        super.onCreate();
        addFlag((byte) 16);
        list = (Grid)getWidget(211001);
        priceLabel = (ItemSprite)getWidget(211003);
        countLabel = (ItemSprite)getWidget(211005);
        onRefresh();
    }

    protected void onWidgetOpen(GameEvent event) {
        priceLabel.setText("");
        countLabel.setText("");
        switch (event.getIndex()) {
            case listId:
                // Reselects the row on open so the labels and the popup actions use the current
                // selection.
                records = selectedRecord();
                refreshLabels();
                break;
        }
    }

    public void onRefresh() {
        fillList();
        refreshLabels();
        refreshTotals();
        records = selectedRecord();
        refreshLabels();
    }

    protected void onWidgetEvent(GameEvent event) {
          switch (event.getIndex()) {
            case listId:
                if (records != null) {
                    int x = event.getX();
                    int y = event.getY();
                    String[] ss = new String[]{"查看", "购买"};
                    DialogManager.getInstance().showPopup(x, y, 1, -1, 0, ss, this);
                }
                break;
        }
    }

    /**
     * Only this id triggers the chosen popup action; all other events go to the base window alone.
     */
    public void onEvent(int id, GameEvent event) {
        super.onEvent(id, event);
        if (id == 1789450000) {
            confirmAction();
        }
    }

    public void confirmAction() {
        String choice = settings.getString(10);
        if (choice.equals("查看")) {
            MainCanvas.setNetWaiting(true, false);
            // Both requests send records[0] and the active tile flags, so a row must be selected
            // before confirmAction runs.
            NetSender.getInstance().send(1032, new ActionCode((byte)3), (IdArg)records[0], new IdArg(GameData.activeTile.getFlags()));
        } else if (choice.equals("购买")) {
            MainCanvas.setNetWaiting(true, false);
            NetSender.getInstance().send(1731, new ActionCode((byte)4), new IdArg(GameData.activeTile.getFlags()), (IdArg)records[0], new ActionCode((byte)0));
        }

    }

    public void refreshLabels() {
        priceLabel.setText("");
        countLabel.setText("");
        if (records != null) {
            // Row layout used here: 1 count, 2 item id, 3 cell count, 4 price text, 5 stock count.
            priceLabel.setText(((IdParam)records[4]).getString());
            countLabel.setText(records[5].getCount() + "");
        }

    }

    public void fillList() {
        list.clear();
        if (entries != null) {
            for(int i = 0; i < entries.size(); i++) {
                ItemSprite itemSprite = new ItemSprite("", 0, 0);
                Record2[] row = (Record2[])((Record2[])entries.elementAt(i));
                itemSprite.setItem(Item2.getById(row[2].getCount()));
                itemSprite.setCount(row[1].getCount());
                list.put(itemSprite, i);
                if (row[3].getCount() > 1) {
                    list.setCellCount(i, row[3].getCount());
                }
            }
        }
    }

    public void refreshTotals() {
        ((ItemSprite)getWidget(refreshId)).setText(TextUtil.appendLong((StringBuffer)null, (long)GameContext.getInstance().getIntProperty((byte)56)).toString());
        ((ItemSprite)getWidget(footerId)).setText(TextUtil.appendLong((StringBuffer)null, (long)GameContext.getInstance().getIntProperty((byte)57)).toString());
    }

    /**
     * Returns null when the selected cell holds no item, which disables the popup and the labels.
     */
    public Record2[] selectedRecord() {
        int index = list.getSelectedIndex();
        if (list.getItem(index) != null) {
            return (Record2[])((Record2[])entries.elementAt(index));
        } else {
            return null;
        }
    }
}
