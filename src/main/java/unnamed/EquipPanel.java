/*
 * Shows the player's equipment. Twelve slot widgets, ids 202001 to 202012, hold the items in
 * GameState.cardQueue, each placed by its getSlot(), and text widgets and a grid show player
 * properties. A widget event on a slot stores the slot's two low digits in selectedSlot, and
 * findEquipped then looks that slot up in the queue. onMenuChoice acts on the popup pick, which
 * reaches it through onEvent. onRefresh redraws the hint for the focused slot, the slot icons and
 * the stats, and onWidgetOpen runs it only while screen 200 exists.
 */
package unnamed;

public class EquipPanel extends WidgetScreen {
    final int slotsBaseId = 202000;
    final int slot1Id = 202001;
    final int slot2Id = 202002;
    final int slot3Id = 202003;
    final int slot4Id = 202004;
    final int slot5Id = 202005;
    final int slot6Id = 202006;
    final int slot7Id = 202007;
    final int slot8Id = 202008;
    final int slot9Id = 202009;
    final int slot10Id = 202010;
    final int slot11Id = 202011;
    final int slot12Id = 202012;
    final int slot13Id = 202013;
    final int slot14Id = 202014;
    final int attackStatId = 202101;
    final int statTableId = 202102;
    final int statPanelId = 202103;
    final int textIdOne = 202104;
    final int textIdTwo = 202105;
    final int slotCount = 12;

    /**
     * Slot number of the last touched widget, taken as its index modulo 100. It stays -1 until
     * setSelectedSlot runs.
     */
    private int selectedSlot = -1;

    protected void onCreate() {
        super.onCreate();

        addFlag((byte) 16);
        ((TextItem) getWidget(202101)).setFlag(2, true);

        getWidget(202103).setFlag(1600, true);

        getWidget(202102).setFlag(1600, true);

        // Covers slotCount (12) widgets starting at slot1Id, so ids 202001 through 202012;
        // slot13Id and slot14Id are not flagged here.
        for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            getWidget(slot1Id + slotIndex)
                    .setFlag(8, true);
        }
    }

    protected void onWidgetEvent(Widget widget) {
        // Must come before findEquipped, which compares each item's slot with selectedSlot.
        setSelectedSlot(widget.getIndex());

        // Passing false only looks the item up; nothing is sent to the server here.
        Item2 item = findEquipped(false);
        if (item != null) {
            // onMenuChoice compares these labels verbatim, so they must match the strings tested
            // there: unequip, replace and view.
            String[] actionLabels = { "卸下", "更换", "查看" };
            NetworkManager.getInstance().showPopup(-1, -1, 1, 68, 0, actionLabels, this);
        } else {
            // An empty slot skips the menu and goes straight to the same selector that the replace
            // choice opens.
            this.gameState.openSelector(50, this, true, null, true);
        }
    }

    protected void onWidgetOpen(Widget widget) {
        if (UiManager.getInstance().getScreen(200) != null)
            onRefresh();
    }

    public void onEvent(int event, Widget widget) {
        super.onEvent(event, widget);

        // The popup's answer arrives as this event; other events get only the base handling.
        if (event == 1789450000) {
            onMenuChoice();
        }
    }

    public void onMenuChoice() {
        // The label picked in the popup that onWidgetEvent showed.
        String menu = this.settings.getPopupText(10);
        Item2 item;
        if (menu.equals("查看")) {

            item = findEquipped(false);
            MainCanvas.setNetWaiting(true, false);
            // Asks the server, with message 1032 and sub byte 1, for the selected item's details
            // by its id.
            MessageSender.getInstance().send(1032, new ByteItem((byte) 1), new IntValue(item.getId()));
        }
        else if (menu.equals("卸下")) {
            MainCanvas.setNetWaiting(true, false);
            // Passing true makes findEquipped send the unequip action (type 6) for the item in the
            // selected slot; the returned item is not used further.
            item = findEquipped(true);
        }
        else if (menu.equals("更换")) {
            this.gameState.openSelector(50, this, true, null, true);
        }
    }

    public void showSlotMenu() {
        // Focus ids are 2020xx, so modulo 100 gives the slot number: 202003 gives 3.
        int slotIndex = getFocusId() % 100;

        if (focusWidget == null) {
            return;
        }

        int cardCount = GameState.cardQueue.size();

        Item2 matchedCard = null;

        // The loop has no break, so if two items claim the same slot, the later one in the queue
        // is shown.
        for (int i = 0; i < cardCount; i++) {

            Item2 card = (Item2) GameState.cardQueue.elementAt(i);
            int equippedPosition = card.getSlot();

            if (equippedPosition == slotIndex) {
                matchedCard = card;
            }
        }

        if (matchedCard != null) {
            showItemTip(matchedCard, (StringBuffer) null);
        } else {

            // Entry 0 is the heading, and entries 1 to 12 name the item type for that slot number.
            String[] choices = { "*0该位置可装备", "头盔类", "肩甲类", "铠甲类", "腰带类", "裤子类", "项链类", "披风类", "护腕类", "鞋子类", "武器类", "戒指类", "外套类" };

            StringBuffer editText = new StringBuffer(choices[0]);
            // The bound keeps the index inside the 13 entries. Slot 3 appends "铠甲类" after the
            // heading.
            if (slotIndex < 13) {
                StringUtil.append(editText, choices[slotIndex]);
            }

            showItemTip(null, editText);
        }
    }

    /**
     * Puts the item into widget 202000 plus its slot, so an item in slot 5 lands on 202005; a null
     * item is ignored.
     */
    public void updateSlot(Item2 item) {
        if (item == null)
            return;
        ((TextItem) getWidget(202000 + item.getSlot())).setItem(item);
    }

    public void onRefresh() {
        showSlotMenu();

        refreshSlotIcons();

        refreshStats();
    }

    public void refreshSlotIcons() {
        // Each slot first gets its placeholder icon (an IconRef carrying the slot index), so a
        // slot whose item has left the queue is cleared before the occupied slots are drawn over.
        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {

            ((TextItem) getWidget(slot1Id + slotIndex))
                    .setIcon(new IconRef(5241616, slotIndex));
        }

        int itemCount = GameState.cardQueue.size();

        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {

            Item2 item = (Item2) GameState.cardQueue.elementAt(itemIndex);
            updateSlot(item);
        }
    }

    public void refreshStats() {
        TextItem textPanel = (TextItem)getWidget(textIdOne);

        // Three player properties joined with slashes, such as 120/30/200; the second panel uses
        // the same pattern with two values.
        String text = String.valueOf(GameState.player.getIntProperty((byte)40)) + "/" + GameState.player.getIntProperty((byte)61) + "/" + GameState.player.getIntProperty((byte)41);

        textPanel.setFlag(4, true);

        textPanel.setFlag(67108864, false);

        // Each panel gets its label and then its value through two setText calls on the same
        // widget.
        textPanel.setText("气血:");
        textPanel.setText(text);

        TextItem textPanelTwo = (TextItem)getWidget(textIdTwo);

        String textTwo = String.valueOf(GameState.player.getIntProperty((byte)42)) + "/" + GameState.player.getIntProperty((byte)43);

        textPanelTwo.setFlag(67108864, false);

        textPanelTwo.setFlag(4, true);

        textPanelTwo.setText("魔法:");
        textPanelTwo.setText(textTwo);

        // Rows 0 and 1 of this list get new TextItems for physical and magic attack on every
        // refresh, replacing the earlier cells.
        ListView statsList = (ListView)getWidget(statPanelId);

        String physicalAttack = String.valueOf(GameState.player.getIntProperty((byte)44));
        TextItem physicalAttackPanel = new TextItem("物攻:", 16777215);

        physicalAttackPanel.setText(physicalAttack);
        statsList.setCell(physicalAttackPanel, 0);

        String magicAttack = String.valueOf(GameState.player.getIntProperty((byte)46));

        TextItem magicAttackPanel = new TextItem("魔攻:", 16777215);

        magicAttackPanel.setText(magicAttack);
        statsList.setCell(magicAttackPanel, 1);

        String[] statNames = { "物防:", "魔防:", "命中:", "暴击:", "速度:", "闪避:" };

        // Values line up by index with statNames, but the property bytes do not run in name order:
        // speed reads 48 and hit reads 49.
        String[] statValues = new String[6];
        statValues[0] = String.valueOf(GameState.player.getIntProperty((byte)45));
        statValues[1] = String.valueOf(GameState.player.getIntProperty((byte)47));
        statValues[2] = String.valueOf(GameState.player.getIntProperty((byte)49));
        statValues[3] = String.valueOf(GameState.player.getIntProperty((byte)51));
        statValues[4] = String.valueOf(GameState.player.getIntProperty((byte)48));
        statValues[5] = String.valueOf(GameState.player.getIntProperty((byte)50));

        this.gameState.showGrid(statNames, statValues, statTableId, this, true);

        // slot14Id is used here as a text widget that holds the player's tag string.
        TextItem pointsTextPanel = (TextItem)getWidget(slot14Id);

        String pointsText = GameState.player.getTag();
        pointsTextPanel.setText(pointsText);
    }

    public Item2 findEquipped(boolean unequip) {
        // A null or empty queue returns null without looping.
        if ((GameState.cardQueue != null) && (GameState.cardQueue.size() > 0))
        {
            int queueSize = GameState.cardQueue.size();

            for (int i = 0; i < queueSize; i++) {

                Item2 card = (Item2) GameState.cardQueue.elementAt(i);
                int equippedIndex = card.getSlot();

                // The first item whose slot equals selectedSlot is returned. When unequip is set,
                // the action sends the item's id, slot and count before the item is returned.
                if (equippedIndex == selectedSlot) {
                    if (unequip) {
                        PacketHandler.sendAction((short) 6, card.getId(), 0, (short) card.getSlot(), card.getCount(), (short) 0, 0);
                    }

                    return card;
                }
            }

            return null;
        }

        return null;
    }

    public void setSelectedSlot(int slotIndex) {
        // Keeps the two low digits, so widget index 202007 selects slot 7.
        this.selectedSlot = (slotIndex % 100);
    }
}
