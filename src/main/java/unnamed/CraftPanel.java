/*
 * Drives a four-mode identify-and-craft screen whose mode is the inherited tag compared with the
 * TYPE_ constants. setTag fills the lists: tag 0 rebuilds items from GameState.cards, tags 1 and 2
 * trim and show the current items, and tag 3 shows recipes. Moving the cursor calls onWidgetOpen,
 * which stores hoveredItem or selectedRow and lets onRefresh write the matching lines into
 * infoPanel. Activating an entry opens a confirm dialog or a popup menu, and the result comes back
 * through onEvent, which sends message 1050 with a sub-code: 10, 11 or 12 for the identify modes
 * and 13 (through craftItem) for crafting.
 */
package unnamed;

import java.util.Vector;

public class CraftPanel extends WidgetScreen {

    /** 列表视图 */
    ListView listView;
    /** 物品信息面板 */
    ItemPanel infoPanel;
    /** 配方列表 */
    ListView recipeList;
    /** 点选的物品 */
    private Item2 selectedItem;
    /** 当前光标所在的物品 */
    private Item2 hoveredItem;
    /** 选择的记录 */
    private Record2[] selectedRow;

    private final int MODE_ITEM = 0;
    private final int MODE_SKILL = 1;
    private final int MODE_BOOK = 2;
    private final int MODE_GEAR = 3;
    private final int MODE_EXTRA_1 = 4;
    private final int MODE_EXTRA_2 = 5;
    /** 银两鉴定 */
    public final byte TYPE_ITEM = 0;
    /** 技能鉴定 */
    public final byte TYPE_SKILL = 1;
    /** 技能书鉴定 */
    public final byte TYPE_BOOK = 2;
    /** 制造 */
    public final byte TYPE_GEAR = 3;

    /** 候选物品列表 */
    public Vector items;
    /** 可制造的配方 */
    public Vector recipes;
    /** 目标物品ID */
    public int targetId;
    /** 用于技能书鉴定的物品ID */
    public int materialId;
    /** 当前鉴定书等级 */
    public byte maxLevel;
    /** 当前技能等级 */
    public int requiredLevel;

    /**
     * Binds listView, infoPanel and recipeList to widgets 11001, 11002 and 11009 and creates the
     * empty items and recipes vectors. setTag and the event handlers use all of these fields, so
     * they depend on this method having run first.
     */
    public void onCreate() {
        super.onCreate();
        showTip(28);
        listView = (ListView) getWidget(11001);
        infoPanel = (ItemPanel) getWidget(11002);
        recipeList = (ListView) getWidget(11009);
        recipeList.setFlag(580, true);
        recipeList.saveBounds();
        getWidget(11011).setFlag(2, true);
        getWidget(11001).saveBounds();
        // The item list is expanded to the count returned by findRegisteredCard(50), so it can
        // have more cells than items; the index checks in the handlers below rely on this.
        int cardCnt = gameState.findRegisteredCard(50);
        ((ListView) getWidget(11001)).expandToFit(cardCnt);

        recipes = new Vector(2);
        items = new Vector(2);
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 11001: {
                    int idx = listView.getSelectedIndex();
                    // A selected index at or past items.size() is an empty padding cell, so
                    // activating it does nothing.
                    if (idx >= items.size()) {
                        return;
                    } else {
                        selectedItem = (Item2) items.elementAt(idx);
                        // Silver mode compares the item price with the player property that
                        // onRefresh shows as the bag silver. If the silver is short, a message is
                        // shown and no request is made. Otherwise the confirm dialog's accept id
                        // is getIdBase(11)+1, which onEvent turns into the sub-code 10 request;
                        // +102 is the cancel id.
                        if (tag == TYPE_ITEM) {
                            int val = selectedItem.getPrice();
                            if (val > GameState.player.getIntProperty((byte) 56)) {
                                String title = "";
                                String text = "对不起，您身上的银两不足！";
                                UiManager.getInstance().showMessage(title, text, 96, 0, 120, 0L);
                                return;
                            } else {
                                StringBuffer buf = new StringBuffer("鉴定此物品需要");
                                StringUtil.append(buf, val);
                                StringUtil.append(buf, "银两！");
                                UiManager.getInstance().showChoiceDialog(buf.toString(), "",
                                        UiManager.getInstance().getIdBase(11) + 1,
                                        UiManager.getInstance().getIdBase(11) + 102, false,
                                        null, this);
                            }
                        } else if (tag == TYPE_SKILL) {
                            // Skill mode lists the vitality and spirit the item costs. Its accept
                            // id is getIdBase(11)+2, which leads to the sub-code 11 request
                            // carrying targetId.
                            StringBuffer buf = new StringBuffer(selectedItem.getName() + "鉴定需要消耗");
                            StringUtil.append(buf, selectedItem.getVitality() + "*9体力*0" + "和");
                            StringUtil.append(buf, selectedItem.getSpirit() + "*9活力*0");
                            UiManager.getInstance().showChoiceDialog(buf.toString(), "",
                                    UiManager.getInstance().getIdBase(11) + 2,
                                    UiManager.getInstance().getIdBase(11) + 102, false,
                                    null, this);
                        } else if (tag == TYPE_BOOK) {
                            // Book mode only asks for confirmation. Accept id getIdBase(11)+3
                            // leads to the sub-code 12 request carrying materialId.
                            StringBuffer buf = new StringBuffer("您确定要使用此技能书来鉴定装备！");
                            UiManager.getInstance().showChoiceDialog(buf.toString(), "",
                                    UiManager.getInstance().getIdBase(11) + 3,
                                    UiManager.getInstance().getIdBase(11) + 102, false,
                                    null, this);
                        }
                        break;
                    }
                }
            case 11009: {
                    // Only a real recipe row opens the craft/back popup; the chosen item comes
                    // back to onEvent as event 1789450000, which calls craftItem.
                    if (recipeList.getSelectedIndex() >= recipes.size()) {
                        return;
                    }
                    String[] menus = new String[]{"制造", "返回"};// 弹出制造菜单
                    NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, menus, this);
                    break;
                }

        }
    }

    protected void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {
            case 11001: { // 展示个人背包物品
                    // Cursor movement over the item list. On a padding cell, hoveredItem and popup
                    // are cleared, so onRefresh writes only the panel update and no item tip stays
                    // on screen.
                    int idx = listView.getSelectedIndex();
                    if (idx >= items.size()) {
                        hoveredItem = null;
                        popup = null;
                    } else {
                        hoveredItem = (Item2) items.elementAt(idx);// 将其取出
                        showItemTip(hoveredItem, null); // 显示物品提示
                    }
                    onRefresh();// 进行刷新
                    break;
                }
            case 11009: { // 展示列表
                    int idx = recipeList.getSelectedIndex();
                    // On the recipe list an empty cell nulls selectedRow, which makes onRefresh
                    // return early in gear mode.
                    if (idx >= recipes.size()) { // 当没有对应物品时
                        selectedRow = null;
                    } else {
                        selectedRow = (Record2[]) recipes.elementAt(idx);
                    }
                    onRefresh();
                    break;
                }

        }
    }

    public void onEvent(int eventId, Widget widget) {
        super.onEvent(eventId, widget);
        // The popup-menu result; craftItem reads which menu entry was chosen.
        if (1789450000 == eventId) {
            craftItem();// 弹出菜单选择
        } else if (eventId == UiManager.getInstance().getIdBase(11) + 1) { // 银两鉴定
            // The three identify requests all send the selected item's id. Skill adds targetId and
            // book adds materialId, so those fields have to be set before the dialog is confirmed.
            MessageSender.getInstance().send(1050, new ByteItem((byte) 10), new IntValue(selectedItem.getId()));
        } else if (eventId == UiManager.getInstance().getIdBase(11) + 2) { // 技能鉴定
            MessageSender.getInstance().send(1050, new ByteItem((byte) 11), new IntValue(selectedItem.getId()), new IntValue(targetId));
        } else if (eventId == UiManager.getInstance().getIdBase(11) + 3) { // 技能书鉴定
            MessageSender.getInstance().send(1050, new ByteItem((byte) 12), new IntValue(selectedItem.getId()), new IntValue(materialId));
        }
    }

    private void craftItem() {
        // Only the "制造" entry sends a request; "返回" ends here. The request carries targetId and a
        // level byte that computeLevel derives from field 0 of the selected recipe row.
        if (settings.getPopupText(10).equals("制造")) {
            MessageSender.getInstance().send(1050, new ByteItem((byte) 13), new IntValue(targetId), new ByteItem(computeLevel(selectedRow[0].getCount())));
        }
    }

    /**
     * Rebuilds the visible list for the new mode and then calls onWidgetOpen on it, so the hover
     * state and the info panel match the first cell straight away.
     */
    public void setTag(int tag) {
        super.setTag(tag);

        int idx = 0;
        switch (tag) {
            case 0: {
                    listView.clear();
                    items.removeAllElements();

                    hideWidget(11009);
                    setWidgetShown(11001, false);

                    // Tag 0 starts from an empty items vector and keeps only cards with level 30
                    // or lower, category 0 and kind 1. Each kept card gets an icon-only cell at
                    // the next list index.
                    for (int i = 0; i < GameState.cards.size(); i++) { // 遍历所有
                        Item2 item = (Item2) GameState.cards.elementAt(i);

                        if (item.getLevel() > 30 || !item.isCategory((byte) 0) || item.getKind() != 1) {
                            continue;
                        } else {
                            items.addElement(item);
                            TextItem eItem = new TextItem("", 0);
                            eItem.setIcon(item.getIcon());
                            listView.setCell(eItem, idx);
                            idx++;
                        }
                    }
                    onWidgetOpen(listView);
                    break;
                }
            case 1:
            case 2: {
                    listView.clear();
                    hideWidget(11009);
                    setWidgetShown(11001, false);

                    // Tags 1 and 2 reuse the current items: kind 1 entries get a cell, and kind 0
                    // entries are removed from items.
                    for (int i = 0; i < items.size(); i++) {
                        Item2 item = (Item2) items.elementAt(i);
                        if (item.getKind() == 1) {
                            TextItem eItem = new TextItem("", 0);
                            eItem.setIcon(item.getIcon());
                            listView.setCell(eItem, idx);
                            idx++;
                        } else if (item.getKind() == 0) {
                            // For example, with items [A, B] both of kind 0, i=0 removes A and B
                            // moves to index 0. The decrement then brings i back to 0 after the
                            // loop's increment, so B is checked too and is not skipped.
                            items.removeElement(item);
                            // 移除后下一项前移到当前位置
                            i--;
                        }
                    }
                    onWidgetOpen(listView);
                    break;
                }
            case 3: {
                    hideWidget(11001);
                    setWidgetShown(11009, false);
                    recipeList.clear();
                    // Tag 3 lists recipes by the text of field 1 of each Record2[] row, in colour
                    // colorValues[9]. Cell i matches recipes index i.
                    for (int i = 0; i < recipes.size(); i++) {
                        Record2[] recipe = (Record2[]) recipes.elementAt(i);
                        TextItem item = new TextItem(recipe[1].toString(), GameText.colorValues[9]);
                        recipeList.setCell(item, i);
                    }
                    onWidgetOpen(recipeList);
                    break;
                }
        }
    }

    /**
     * Appends lines to infoPanel for the current mode. It returns early with nothing added when
     * the mode has no hovered item, or when gear mode has no selected recipe row.
     */
    public void onRefresh() {
        infoPanel.updateFlags();
        if (tag != TYPE_GEAR && hoveredItem == null) {
            return;
        }
        if (tag == TYPE_GEAR && selectedRow == null) {
            return;
        }
        StringBuffer buf;
        if (tag != TYPE_GEAR) {
            // The three identify modes share a first block: a name line (bank name plus item name)
            // and a level line.
            buf = StringUtil.append((StringBuffer) null, "*9名称：");
            StringUtil.append(buf, StringUtil.getItemName(hoveredItem.getBank()));
            StringUtil.append(buf, hoveredItem.getName());
            infoPanel.addItem(buf.toString());

            buf = StringUtil.append((StringBuffer) null, "*9等级：");
            StringUtil.append(buf, hoveredItem.getLevel());
            infoPanel.addItem(buf.toString());
        }


        switch (tag) {
            case TYPE_ITEM: {
                    // Silver mode shows the player's current silver next to the item price, the
                    // same two values compared in onWidgetEvent.
                    buf = StringUtil.append((StringBuffer) null, "*9背包银两：");
                    StringUtil.append(buf, GameState.player.getIntProperty((byte) 56));
                    infoPanel.addItem(buf.toString());
                    buf = StringUtil.append((StringBuffer) null, "*9鉴定费用：");
                    StringUtil.append(buf, hoveredItem.getPrice());
                    infoPanel.addItem(buf.toString());
                    break;
                }
            case TYPE_SKILL: {
                    // Each skill line puts the item's value and the player's current value into
                    // one "label/label:value/current" string. Requirement is compared against
                    // requiredLevel, and costs against two player properties.
                    buf = StringUtil.append((StringBuffer) null, "*9技能需求等级");
                    buf = StringUtil.append(buf, "/*9等级:");
                    StringUtil.append(buf, hoveredItem.getRequiredLevel());
                    buf = StringUtil.append(buf, "/");
                    StringUtil.append(buf, requiredLevel);
                    infoPanel.addItem(buf.toString());

                    buf = StringUtil.append((StringBuffer) null, "*9消耗体力");
                    buf = StringUtil.append(buf, "/*9当前体力:");
                    StringUtil.append(buf, hoveredItem.getVitality());
                    buf = StringUtil.append(buf, "/");
                    StringUtil.append(buf, GameState.player.getIntProperty((byte) 72));
                    infoPanel.addItem(buf.toString());

                    buf = StringUtil.append((StringBuffer) null, "*9消耗活力");
                    buf = StringUtil.append(buf, "/*9当前活力:");
                    StringUtil.append(buf, hoveredItem.getSpirit());
                    buf = StringUtil.append(buf, "/");
                    StringUtil.append(buf, GameState.player.getIntProperty((byte) 73));
                    infoPanel.addItem(buf.toString());
                    break;
                }
            case TYPE_BOOK: {
                    // Book mode shows the item's rank against maxLevel in the same
                    // "needed/current" format.
                    buf = StringUtil.append((StringBuffer) null, "*9所需鉴定书等级/当前鉴定书等级:");
                    buf = StringUtil.append(buf, hoveredItem.getRank() + "/" + maxLevel);
                    infoPanel.addItem(buf.toString());
                    break;
                }
            case TYPE_GEAR: {
                    // Gear mode reads the recipe row by position: 1 name, 4 bound flag, 5
                    // description, 2 vitality cost and 3 spirit cost. craftItem uses field 0.
                    buf = StringUtil.append((StringBuffer) null, "名称：");
                    buf = StringUtil.append(buf, selectedRow[1].toString());
                    infoPanel.addItem(buf.toString());

                    buf = StringUtil.append((StringBuffer) null, "绑定：");
                    // A bound count of 0 means unbound, and any other value means bound.
                    if (selectedRow[4].getCount() == 0) {
                        buf = StringUtil.append(buf, "未绑定");
                    } else {
                        buf = StringUtil.append(buf, "已绑定");
                    }
                    infoPanel.addItem(buf.toString());

                    // The description line goes to widget 11002, the same widget held in
                    // infoPanel.
                    buf = StringUtil.append((StringBuffer) null, "描述：");
                    buf = StringUtil.append(buf, selectedRow[5].toString());
                    ((ItemPanel) this.getWidget(11002)).addItem(buf.toString());

                    buf = StringUtil.append((StringBuffer) null, "*9消耗体力");
                    buf = StringUtil.append(buf, "/*9当前体力:");
                    StringUtil.append(buf, selectedRow[2].getCount());
                    buf = StringUtil.append(buf, "/");
                    StringUtil.append(buf, GameState.player.getIntProperty((byte) 72));
                    infoPanel.addItem(buf.toString());

                    buf = StringUtil.append((StringBuffer) null, "*9消耗活力");
                    buf = StringUtil.append(buf, "/*9当前活力:");
                    StringUtil.append(buf, selectedRow[3].getCount());
                    buf = StringUtil.append(buf, "/");
                    StringUtil.append(buf, GameState.player.getIntProperty((byte) 73));
                    infoPanel.addItem(buf.toString());
                    break;
                }
        }

    }

    /**
     * Takes the tens digit of the last two digits and adds one. For example, 1234 gives 34, then
     * 3, then 4, and 95 gives 9 then 10. The result is always in 1..10 for non-negative input.
     */
    byte computeLevel(int row) {
        return (byte) ((row % 100 / 10) + 1);
    }
}
