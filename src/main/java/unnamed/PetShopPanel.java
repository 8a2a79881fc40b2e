/*
 * Shows a paged list of pet rows from gameState.entries in one of two layouts chosen by tag. Tag 0
 * uses the four-column listId list, and tag 1 uses the three-column sideList with a typed number
 * field. Filter popups write their choice into value widgets. requestPetList and sendPetRequest
 * (tag 0) or sendPetPurchase (tag 1) read those widgets back into numbers and send message 1138
 * with the current page. onRefresh draws each row's Record2 array by fixed field index. Row
 * actions go through a popup whose choice reaches onMenuAction via onEvent, and buying waits for a
 * second dialog event before its request is sent.
 */
package unnamed;

public class PetShopPanel extends WidgetScreen {

    public final int listId = 71002;

    public final int typeLabel = 71005;
    public final int typeValue = 71008;

    public final int levelLabel = 71006;
    public final int nameValue = 71009;
    public final int statusValue = 71010;
    public final int refreshButton = 71011;

    public final int nameLabel = 71012;
    public final int extraValue = 71013;

    public final int prevLabel = 71014;
    public final int prevButton = 71015;
    public final int nextButton = 71016;
    public final int pageLabel = 71017;

    public final int priceField = 71025;


    public final int sideList = 71023;
    public final int sideWidth = 71030;
    public final int sideHeight = 71031;


    public final int tabButton = 71007;
    public int tabIndex;

    final byte MODE_SHOP = 0;
    final byte MODE_PET = 1;

    /**
     * Sent as a short in the confirmed purchase request from onEvent.
     */
    short selectedPet = 0;
    /**
     * Set from field 1 of the row chosen for 购买 in onMenuAction and read when the confirmation
     * event arrives in onEvent, linking the two steps.
     */
    int purchasePetId;
    ListView petList;
    /**
     * Shown after the slash in the page label and passed to turnPage as its page limit.
     */
    public short pageCount;
    /**
     * Copied into currentPage at the start of changePage, before turnPage applies the step.
     */
    public short totalPages;
    public short pageSize;


    /**
     * The page arrow items are made non-selectable. petList keeps the listId list, which onRefresh
     * resets to its first cell.
     */
    protected void onCreate() {
        super.onCreate();
        this.showTip(11);
        this.setCloseHinted(true);
        ((TextItem) this.getWidget(this.prevButton)).setSelectable(false);
        ((TextItem) this.getWidget(this.nextButton)).setSelectable(false);
        this.getWidget(this.sideWidth).setFlag(2, true);
        this.getWidget(this.sideHeight).setFlag(2, true);
        this.getWidget(this.typeValue).setFlag(4, true);
        this.getWidget(this.nameValue).setFlag(4, true);
        this.getWidget(this.statusValue).setFlag(4, true);
        this.petList = (ListView) this.getWidget(this.listId);
        this.petList.setFlag(836, true);
    }

    /**
     * Arranges widgets for the new tag. Tag 0 hides the type widgets and mirrors positions about
     * 240 using typeLabel's left edge; for example, with left 20 and a tabButton width of 50,
     * tabButton goes to 240-20-50-5 = 165. Tag 1 relabels the type, level and name labels, hides
     * the main list and marks sideList and priceField not shown.
     */
    public void setTag(int newTag) {
        super.setTag(newTag);
        switch (newTag) {
            case 0:
                this.hideWidget(this.typeLabel);
                this.hideWidget(this.typeValue);
                // When tabIndex is 25, the level label and its value are hidden as well.
                if (this.tabIndex == 25) {
                    this.hideWidget(this.levelLabel);
                    this.hideWidget(this.nameValue);
                }
                this.getWidget(this.levelLabel).setPosition(this.getWidget(this.typeLabel).left - 6, 70);
                this.getWidget(this.tabButton).setPosition((240 - this.getWidget(this.typeLabel).left) - this.getWidget(this.tabButton).getWidth() - 5, 70);
                this.getWidget(this.statusValue).setPosition((240 - this.getWidget(this.typeLabel).left) - this.getWidget(this.statusValue).getWidth() - 3, 93);
                this.getWidget(this.nameValue).setPosition(this.getWidget(this.typeLabel).left - 3, 93);
                this.getWidget(this.refreshButton).setPosition((240 - this.getWidget(this.refreshButton).getWidth()) / 2, 85);
                return;
            case 1:


                this.getWidget(this.typeLabel).setText("类型");
                this.getWidget(this.levelLabel).setText("携带等级");
                this.getWidget(this.levelLabel).setPosition(this.getWidget(this.typeLabel).left + this.getWidget(this.typeLabel).width + 7, 63);

                this.getWidget(this.nameLabel).setText("宠物名称");


                this.hideWidget(this.listId);
                this.hideWidget(this.nameValue);
                this.setWidgetShown(this.sideList, false);
                this.setWidgetShown(this.priceField, false);

                this.getWidget(this.sideList).setFlag(836, true);

                return;
            default:
                return;
        }
    }

    /**
     * Redraws the current tag's list from gameState.entries. Tag 0 writes four cells per row
     * (icon, name, field 3, field 5) and tag 1 writes three (name, field 3, field 5). When field 4
     * exceeds 1, the name gets "X" and field 4 appended; a name "A" with field 4 equal to 3 shows
     * as "AX3".
     */
    public void onRefresh() {
        Record2[] rec;
        int id;
        String unionName;
        int petLevel;
        int skillCount;
        byte minLevel;
        TextItem t;
        TextItem skillItem;
        TextItem levelItem;
        switch (this.tag) {
            case 0:
                ListView list = (ListView) this.getWidget(this.listId);
                list.clear();
                if (this.gameState.entries.size() > 0) {
                    for (int i = 0; i < this.gameState.entries.size(); i++) {
                        rec = (Record2[]) this.gameState.entries.elementAt(i);
                        // Field 12's count chooses the icon and is also stored as the cell's item
                        // index.
                        id = rec[12].getCount();
                        unionName = ((StringValue) rec[7]).getString();
                        petLevel = ((IntValue) rec[3]).value;
                        skillCount = ((IntValue) rec[5]).value;
                        minLevel = ((ByteItem) rec[4]).value;

                        IconRef ic = Item2.findIcon(id);
                        t = new TextItem("", (byte) 0);
                        t.setIcon(ic);
                        t.setItemIndex(id);
                        list.setCell(t, i * 4);

                        t = new TextItem("", (byte) 0);
                        if (minLevel > 1) {
                            t.setText(new StringBuffer().append(unionName).append("X").append(minLevel).toString());
                        } else {
                            t.setText(unionName);
                        }
                        // Only the tag 0 name cell takes its colour from field 2; tag 1 uses the
                        // fixed colour.
                        t.color = StringUtil.toColor(((IntValue) rec[2]).value);

                        skillItem = new TextItem(new StringBuffer().append(skillCount).append("").toString(), GameText.colorValues[9]);
                        levelItem = new TextItem(new StringBuffer().append(petLevel).append("").toString(), GameText.colorValues[9]);
                        list.setCell(t, (i * 4) + 1);
                        list.setCell(levelItem, (i * 4) + 2);
                        list.setCell(skillItem, (i * 4) + 3);
                    }
                    this.getWidget(this.pageLabel).setText(new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString());
                    changePage(0);
                }
                break;
            case 1:
                ListView sList = (ListView) this.getWidget(this.sideList);
                sList.clear();
                if (this.gameState.entries.size() > 0) {
                    for (int i2 = 0; i2 < this.gameState.entries.size(); i2++) {
                        rec = (Record2[]) this.gameState.entries.elementAt(i2);
                        unionName = ((StringValue) rec[7]).getString();
                        petLevel = ((IntValue) rec[3]).value;
                        skillCount = ((IntValue) rec[5]).value;
                        minLevel = ((ByteItem) rec[4]).value;
                        t = new TextItem("", GameText.colorValues[9]);
                        if (minLevel > 1) {
                            t.setText(new StringBuffer().append(unionName).append("X").append(minLevel).toString());
                        } else {
                            t.setText(unionName);
                        }
                        skillItem = new TextItem(new StringBuffer().append(skillCount).append("").toString(), GameText.colorValues[9]);
                        levelItem = new TextItem(new StringBuffer().append(petLevel).append("").toString(), GameText.colorValues[9]);
                        sList.setCell(t, i2 * 3);
                        sList.setCell(levelItem, (i2 * 3) + 1);
                        sList.setCell(skillItem, (i2 * 3) + 2);
                    }
                    this.getWidget(this.pageLabel).setText(new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString());
                    changePage(0);
                }
                break;
            default:
                break;
        }
        // petList is the listId list, so this reset applies to that list even when tag is 1.
        this.petList.setSelectedIndex(0);
    }

    /**
     * Maps the status label to a minimum level: a match with range label i gives i*10, so index 3
     * gives 30. The last label is never tested, and no match leaves -1. Screen 36 must be a
     * CategoryScreen, since it is cast to supply the category code.
     */
    public void requestPetList() {
        int minLev = -1;
        for (int i = 0; i < GameText.rangeLabels.length - 1; i++) {
            if (this.getWidget(this.statusValue).getText().equals(GameText.rangeLabels[i])) {
                minLev = i * 10;
            }
        }

        sendPetRequest(((CategoryScreen) UiManager.getInstance().getScreen(36)).getCategoryCode(), minLev);
    }


    /**
     * maxLevel is the index of the grade filter that matches nameValue's text, or 9 when none
     * matches. It is packed as catFilter*10+maxLevel, so category 2 with grade 4 gives 24, which
     * keeps the two apart only while the grade index stays below 10.
     */
    public void sendPetRequest(int catFilter, int minLevel) {
        int maxLevel = 9;
        for (int i = 0; i < GameText.gradeFilters.length; i++) {
            if (this.getWidget(this.nameValue).getText().equals(GameText.gradeFilters[i])) {
                maxLevel = i;
            }
        }
        MessageSender.getInstance().send(1138, new ByteItem((byte) 3), new IntValue(GameScene.pendingId), new ShortValue((short) ((catFilter * 10) + maxLevel)), new ShortValue((short) minLevel), new ShortValue((short) this.currentPage), new ByteItem(Config.pageSize));
    }


    /**
     * Handles three event ids. The popup-choice id goes to onMenuAction, id base 71 plus 1 clears
     * nameValue, and id base 71 plus 2 is the confirmation from the purchase dialog opened in
     * onMenuAction.
     */
    public void onEvent(int id, Widget src) {
        super.onEvent(id, src);
        if (id == 1789450000) {
            onMenuAction();
        } else if (id == (UiManager.getInstance().getIdBase(71) + 1)) {
            this.getWidget(this.nameValue).setText("");
        } else if (id == (UiManager.getInstance().getIdBase(71) + 2)) {
            // purchase confirmed in the dialog
            ListView l = (ListView) this.getWidget(this.tag == 1 ? this.sideList : this.listId);
            // The row is taken from the current page's list cursor, and field 5 is sent as the
            // price.
            int onPrice = ((IntValue) ((Record2[]) this.gameState.entries.elementAt(l.getSelectedIndex() / l.getColumnCount()))[5]).value;
            // The price is read again from the current selection, so the selected row must not
            // change between the dialog and this event.
            MessageSender.getInstance().send(1138, new ByteItem((byte) 4), new IntValue(this.purchasePetId), new IntValue(GameScene.pendingId), new ShortValue(this.selectedPet), new IntValue(onPrice), new IntValue(0));
        }
    }

    /**
     * Handles a popup choice in two steps. First, depending on tag and the focused widget, it
     * copies a matching filter label into its value widget. Then, if the text is a row command, it
     * acts on row idx, which is the selected cell divided by the tag's column count (4 or 3).
     */
    void onMenuAction() {
        int i;
        Record2[] r;
        Record2[] itemRec;
        String cmd = this.settings.getPopupText((byte) 10);
        String[] s = null;
        String[] s2 = new String[]{"不死系", "雪原系", "人形系", "所有"};
        int idx = 0;
        switch (this.tag) {
            case 0:
                s2 = GameText.gradeFilters;
                s = GameText.rangeLabels;
                idx = ((ListView) this.getWidget(this.listId)).getSelectedIndex() / 4;
                // A choice from the level popup is written into nameValue, which sendPetRequest
                // reads back as the grade filter.
                if (getFocusId() == this.levelLabel) {
                    for (i = 0; i < s2.length; i++) {
                        if (cmd.equals(s2[i])) {
                            this.getWidget(this.nameValue).setText(s2[i]);
                        }
                    }
                    break;
                }
                break;
            case 1:
                s2 = new String[]{"宝宝宠", "野外宠", "所有"};
                s = GameText.rangeLabelsDecile;
                idx = ((ListView) this.getWidget(this.sideList)).getSelectedIndex() / 3;
                // A choice from the type popup is written into typeValue, which sendPetPurchase
                // reads back as the type.
                if (getFocusId() == this.typeLabel) {
                    for (i = 0; i < s2.length; i++) {
                        if (cmd.equals(s2[i])) {
                            this.getWidget(this.typeValue).setText(s2[i]);
                        }
                    }
                    break;
                }
                break;
        }
        // s holds the range labels for the current tag, set in the switch above, so this step
        // needs tag to be 0 or 1.
        if (getFocusId() == this.tabButton) {
            for (i = 0; i < s.length; i++) {
                if (cmd.equals(s[i])) {
                    this.getWidget(this.statusValue).setText(s[i]);
                }
            }
        }

        // Buying only opens a confirmation dialog; the request itself is sent from onEvent when id
        // base 71 plus 2 comes back. The text takes the amount from field 5, the item name from
        // field 2's count and the name from field 7.
        if (cmd.equals("购买")) {
            r = (Record2[]) this.gameState.entries.elementAt(idx);
            this.purchasePetId = r[1].getCount();
            StringBuffer sb = new StringBuffer("您确定花");

            StringUtil.append(sb, ((IntValue) r[5]).value);
            StringUtil.append(sb, "银两购买");
            StringUtil.append(sb, StringUtil.getItemName(r[2].getCount()));
            StringUtil.append(sb, ((StringValue) r[7]).toString());
            // The quantity from field 4 is added only when the 2 bit of field 10 is clear. A value
            // of 5 has it clear, so the quantity is shown; a value of 6 has it set, so it is left
            // out.
            if ((((ByteItem) r[10]).getCount() & 2) == 0) {
                StringUtil.append(sb, "    X  ");
                StringUtil.append(sb, ((ByteItem) r[4]).value);
            }
            UiManager instance = UiManager.getInstance();
            i = UiManager.getIdBase(71) + 2;
            instance.showChoiceDialog(sb.toString(), "", i, UiManager.getIdBase(71) + 102, false, null, this);
            return;
        } else if (cmd.equals("查看")) {
            // Marks the network as waiting, then sends a request that depends on screen 71's tag.
            // Tag 1 sends a 1138 request with the row's field 1 count and opens widget 136, and
            // otherwise request 1032 is sent with field 1 itself.
            MainCanvas.setNetWaiting(true, false);
            itemRec = (Record2[]) this.gameState.entries.elementAt(idx);
            if (1 == ((PetShopPanel) UiManager.getInstance().getScreen(71)).getTag()) {
                MessageSender.getInstance().send(1138, new ByteItem((byte) 8), new IntValue(GameScene.pendingId), new IntValue(3), new IntValue(itemRec[1].getCount()));
                GameContext context = (GameContext) UiManager.getInstance().openWidget(136);
                return;
            }
            MessageSender.getInstance().send(1032, new ByteItem((byte) 9), (IntValue) itemRec[1]);
            return;
        } else if (cmd.equals("加友")) {
            r = (Record2[]) this.gameState.entries.elementAt(idx);
            // Field 11 supplies the name both for adding a friend, with 0 as the id, and for
            // opening a chat.
            this.settings.addFriend(0, ((StringValue) r[11]).toString());
            return;
        } else if (cmd.equals("联系")) {
            r = (Record2[]) this.gameState.entries.elementAt(idx);
            ((ChatPanel) UiManager.getInstance().getScreen(21)).openChat(((StringValue) r[11]).toString());
            return;
        }
    }

    /**
     * Dispatches by the activated widget's index within the current tag. A row tap opens the
     * action popup only when entries exist and the row lies within them. Filter labels open their
     * choices at the label's bottom-right corner. Unmatched indexes fall through to the page-arrow
     * checks, which work in either tag.
     */
    protected void onWidgetEvent(Widget src) {
        int i = src.getIndex();
        switch (this.tag) {
            case 0:
                if (i == this.listId) {
                    int idx = ((ListView) this.getWidget(this.listId)).getSelectedIndex() / 4;
                    if (this.gameState.entries != null && this.gameState.entries.size() > 0 && idx < this.gameState.entries.size()) {
                        this.settings.showPopup(-1, -1, (byte) 1, -1, (byte) 0, new String[]{"购买", "查看", "联系", "加友"}, this);
                        return;
                    }
                    return;
                } else if (i == this.levelLabel) {
                    String[] s = GameText.gradeFilters;
                    // The anchor is the label's right and bottom edge; left 10, width 40, top 60
                    // and height 20 give (50, 80).
                    int m_x2 = this.getWidget(this.levelLabel).left + this.getWidget(this.levelLabel).getWidth();
                    int m_y2 = this.getWidget(this.levelLabel).top + this.getWidget(this.levelLabel).getHeight();
                    NetworkManager.getInstance().showPopup(m_x2, m_y2, (byte) 1, -1, (byte) 0, s, this);
                    return;
                } else if (i == this.tabButton) {
                    String[] s2 = GameText.rangeLabels;
                    int m_x3 = this.getWidget(this.tabButton).left + this.getWidget(this.tabButton).getWidth();
                    int m_y3 = this.getWidget(this.tabButton).top + this.getWidget(this.tabButton).getHeight();
                    NetworkManager.getInstance().showPopup(m_x3, m_y3, (byte) 1, -1, (byte) 0, s2, this);
                    return;
                } else if (i == this.refreshButton) {
                    // Entries are cleared before the request so stale rows are not reused. Until
                    // the reply arrives, code that reads entries treats null as no rows.
                    this.gameState.entries = null;
                    ((ListView) this.getWidget(this.listId)).clear();
                    ((ListView) this.getWidget(this.listId)).setSelectedIndex(0);
                    requestPetList();
                    break;
                }
                break;
            case 1:
                if (i == this.sideList) {
                    int idx = ((ListView) this.getWidget(this.sideList)).getSelectedIndex() / 3;
                    if (this.gameState.entries != null && this.gameState.entries.size() > 0 && idx < this.gameState.entries.size()) {
                        this.settings.showPopup(-1, -1, (byte) 1, -1, (byte) 0, new String[]{"购买", "查看", "联系", "加友"}, this);
                        return;
                    }
                    return;
                } else if (i == this.typeLabel) {
                    String[] s = new String[]{"野外宠", "宝宝宠", "所有"};
                    int m_x5 = this.getWidget(this.typeLabel).left + this.getWidget(this.typeLabel).getWidth();
                    int m_y5 = this.getWidget(this.typeLabel).top + this.getWidget(this.typeLabel).getHeight();
                    NetworkManager.getInstance().showPopup(m_x5, m_y5, (byte) 1, -1, (byte) 0, s, this);
                    return;
                } else if (i == this.priceField) {
                    // Opens a text input prefilled with the field's current text, with this screen
                    // receiving the result.
                    TextInputForm.show("", 10, (byte) 2, ((TextInputField) this.getWidget(this.priceField)).getText(), this);
                    break;
                } else if (i == this.tabButton) {
                    String[] s3 = GameText.rangeLabelsDecile;
                    int m_x6 = this.getWidget(this.tabButton).left + this.getWidget(this.tabButton).getWidth();
                    int m_y6 = this.getWidget(this.tabButton).top + this.getWidget(this.tabButton).getHeight();
                    NetworkManager.getInstance().showPopup(m_x6, m_y6, (byte) 1, -1, (byte) 0, s3, this);
                    return;
                } else if (i == this.refreshButton) {
                    // In tag 1, refresh sends the sendPetPurchase query. sendPetPurchase clears
                    // entries itself, so nothing is cleared here.
                    sendPetPurchase();
                    break;
                }
                break;
        }
        if (i == this.prevButton) {
            changePage(-1);
            return;
        } else if (i == this.nextButton) {
            changePage(1);
            return;
        } else {
            return;
        }
    }

    /**
     * Builds the tag 1 query from three widgets. The type is its index in the fixed list plus one,
     * or 0 with no match. The number typed in priceField is sent, or -1 when the field is empty.
     * The range is (i+1)*10 for a rangeLabelsDecile match, -1 with none, and the last label is
     * never tested. Type and the fixed 9 are packed as type*10+9, so 宝宝宠 at index 1 gives 2, which
     * packs to 29.
     */
    public void sendPetPurchase() {
        int i;
        int minPrice = 0;
        int maxPrice = 9;
        int level = -1;
        int price = -1;
        String[] s = new String[]{"野外宠", "宝宝宠", "所有"};
        for (i = 0; i < s.length; i++) {
            if (this.getWidget(this.typeValue).getText().equals(s[i])) {
                minPrice = i + 1;
            }
        }


        if (!((TextInputField) this.getWidget(this.priceField)).getText().equals("")) {
            // Integer.parseInt throws NumberFormatException if the field holds anything other than
            // an integer.
            level = Integer.parseInt(((TextInputField) this.getWidget(this.priceField)).getText());
        }

        for (i = 0; i < GameText.rangeLabelsDecile.length - 1; i++) {
            if (this.getWidget(this.statusValue).getText().equals(GameText.rangeLabelsDecile[i])) {
                price = (i + 1) * 10;
            }
        }

        i = (minPrice * 10) + maxPrice;
        // Entries are cleared before sending, so isPageEnd treats the list as empty until new rows
        // are set.
        this.gameState.entries = null;
        MessageSender.getInstance().send(1138, new ByteItem((byte) 22), new IntValue(GameScene.pendingId), new ShortValue((short) i), new ShortValue((short) level), new ShortValue((short) price), new ShortValue((short) this.currentPage), new ByteItem(Config.pageSize));
    }

    /**
     * True when there are no entries, or when currentPage times pageSize reaches the loaded count.
     * For example, page 2 with a page size of 10 and 15 entries gives 20 >= 15.
     */
    boolean isPageEnd() {
        return this.gameState.entries == null || this.currentPage * Config.pageSize >= this.gameState.entries.size();
    }

    /**
     * Sets currentPage from totalPages and lets turnPage apply del against pageCount using the two
     * arrow widgets. When turnPage returns true, the page is either requested from the server
     * according to tag, or redrawn from the loaded entries.
     */
    public void changePage(int del) {
        this.currentPage = (short) this.totalPages;
        if (turnPage(del, this.prevButton, this.nextButton, this.pageCount)) {
            // pages beyond the loaded entries are requested from the server
            if (isPageEnd()) {
                switch (this.tag) {
                    case 0:
                        requestPetList();
                        return;
                    case 1:
                        sendPetPurchase();
                        return;
                    default:
                        return;
                }
            }
            onRefresh();
        }
    }
}
