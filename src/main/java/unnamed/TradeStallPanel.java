/*
 * Lists the player's units in list 207007 and marks those found in gameState.soldItems. For the
 * selected unit it shows the sprite in 207003 and the price from property 61 in 207006. Opening a
 * row pops a two-option menu whose second option depends on whether the unit is already in
 * soldItems, and onEvent routes the chosen text to onOption. A server reply whose byte 0 is 5 adds
 * the matching unit to soldItems and redraws everything.
 */
package unnamed;

public class TradeStallPanel extends WidgetScreen  //D 摆摊界面
{
    /**
     * The methods below use literal widget ids rather than these constants.
     */
    final int ID_TITLE = 207000;
    final int ID_PROMPT = 207001;
    final int ID_LIST = 207003;
    final int ID_PRICE = 207004;
    final int ID_SELL = 207007;
    final int ID_ACTION = 207005;
    final int ID_DETAIL = 207006;
    public Overlay selectedItem;

    protected void onCreate() {
        super.onCreate();
        addFlag((byte) 0x10);

        ItemGrid itemgrid = (ItemGrid) getWidget(207004);
        getWidget(207003).setFlag(4, true);
        itemgrid.setFlag(256, true);
        itemgrid.setFlag(64, true);
        getWidget(207007).setFlag(580, true);
        getWidget(207007).saveBounds();
    }

    protected void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {
            case 207007:
                refreshIcon();
                refreshPriceText();
                break;
        }
    }

    public void resetPanelRect() {
        panelMode = -1;
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {

            default:
                break;

            case 207005:
                MessageSender.getInstance().send(1731, new ByteItem((byte) 7));
                break;

            case 207007:
                if (getSelected() == null)
                    return;
                String[] options = {"\u67E5\u770B", "\u4E0A\u67B6"};
                // The second option switches when the selected unit's flags equal those of any
                // soldItems entry; flags serve as the unit id throughout.
                if (gameState.soldItems != null)
                    for (int i = 0; i < gameState.soldItems.size(); i++) {
                        Overlay equip = (Overlay) gameState.soldItems.elementAt(i);
                        if (getSelected().getFlags() == equip.getFlags()) {
                            options = new String[]{"\u67E5\u770B", "\u4E0B\u67B6"};
                            break;
                        }
                    }

                NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, options, this);
                break;
        }
    }

    public void onEvent(int type, Widget widget) {
        super.onEvent(type, widget);
        if (type == 1789450000)
            onOption();
    }

    public void onOption() {
        // the pet the popup was opened on
        selectedItem = getSelected();
        // The popup text in slot 10 selects the action by string equality; a text matching none of
        // the three does nothing.
        String option = settings.getPopupText(10);
        if (option.equals("\u67E5\u770B")) {
            // Viewing asks the server for details and opens panel 136 on the pet at once.
            MessageSender.getInstance().send(1127, new ByteItem((byte) 9), new IntValue(selectedItem.getFlags()));
            GameContext detailPanel = (GameContext) UiManager.getInstance().openWidget(136);
            if (null != detailPanel) {
                detailPanel.setTag(0);
                detailPanel.setCurrentPet(selectedItem);
            }
        } else if (option.equals("\u4E0A\u67B6"))
            UiManager.getInstance().openWidget(209);
        else if (option.equals("\u4E0B\u67B6"))
            MessageSender.getInstance().send(1731, new ByteItem((byte) 6), new IntValue(selectedItem.getFlags()), new ByteItem((byte) 1));
    }

    /**
     * Uses two cells per unit: the name at 2i and, for units in soldItems, a marker at 2i+1. For
     * example, unit 3 uses cells 6 and 7, and the list is sized by expandToFit before filling.
     */
    void refreshList() {
        ListView wlist = (ListView) getWidget(207007);
        wlist.clear();
        if (GameState.units.size() <= 0)
            return;
        wlist.expandToFit(GameState.units.size() * 2);
        for (int i = 0; i < GameState.units.size(); i++) {
            Overlay equip = (Overlay) GameState.units.elementAt(i);
            wlist.setCell(new TextItem(equip.getName(), GameText.colorValues[6]), i * 2);
            if (gameState.soldItems.contains(equip))
                wlist.setCell(new TextItem("\u552E", GameText.colorValues[3]), i * 2 + 1);
        }
    }

    void refreshIcon() {
        TextItem icon = (TextItem) getWidget(207003);
        icon.clear();
        if (getSelected() != null)
            icon.setSprite((getSelected()).createSprite());
    }

    void refreshPriceText() {
        ItemPanel pricetext = (ItemPanel) getWidget(207006);
        pricetext.updateFlags();
        if (getSelected() != null)
            pricetext.addItem("\u51FA\u552E\u4EF7\u683C\uFF1A" + (getSelected()).getIntProperty((byte) 61));
    }

    public void onRefresh() {
        refreshList();
        refreshIcon();
        refreshPriceText();
    }

    Overlay getSelected() {
        Overlay equip = null;
        // With no units there is no selection.
        if (GameState.units.size() <= 0)
            return null;
        ListView wlist = (ListView) getWidget(207007);
        // A selected row past the unit count yields null rather than throwing.
        if (wlist.getSelectedRowNumber() < GameState.units.size())
            equip = (Overlay) GameState.units.elementAt(wlist.getSelectedRowNumber());
        return equip;
    }

    public void handleMessage(MessageSender sender) {
        switch (sender.getByte(0)) {
            default:
                break;

            case 5:
                // Scans units for the first whose flags equal the id; equip stays null only when
                // units is empty.
                int id = sender.getIntAt(1);
                Overlay equip = null;
                int i = 0;
                do {
                    if (i >= GameState.units.size())
                        break;
                    equip = (Overlay) GameState.units.elementAt(i);
                    if (equip.getFlags() == id)
                        break;
                    i++;
                } while (true);
                if (equip != null)
                    gameState.soldItems.addElement(equip);
                // Rebuilds the list, icon and price so the new marker shows.
                onRefresh();
                break;
        }
    }
}
