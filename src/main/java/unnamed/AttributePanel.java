/*
 * Shows one character's five base stats, a pending allocation of free points, derived combat
 * values and three equipment slots. Each stat row shows server property 32+i plus the points held
 * in pointPool, and the free-point label shows what pointPool reports as left of property 37. The
 * point widgets change the pool through spendPoint, and submit sends the five counts in message
 * 1128 and then empties the pool. The tag picks the source for the slots: with tag 0 they are
 * filled from GameState.cards, with tag 1 from the records that handleMessage stores in itemRows.
 * Most handlers reach the character through getStats, which reads it from the listener.
 */
package unnamed;

import java.util.Vector;

public class AttributePanel extends WidgetScreen {
    /**
     * Each element is a Record2[] of six fields read by handleMessage; onRefresh reads them only
     * while the tag is 1.
     */
    Vector itemRows;
    /**
     * The five stat labels, one per stat row, also used as the cells of the idStrengthBar list.
     */
    final String[] names;
    /**
     * Points the player has allocated but not yet sent; onRefresh adds its counts to the base
     * stats.
     */
    SlotCounter pointPool;
    final byte indexStrength = 0;
    final byte indexConstitution = 1;
    final byte indexSpirit = 2;
    final byte indexEndurance = 3;
    final byte indexAgility = 4;
    final byte indexSix = 5;
    public final int idTitle = 137005;
    public final int idStrengthBar = 137008;
    public final int idSubmit = 137009;
    public final int idSlotEdit = 137010;
    public final int idSlotUnequip = 137011;
    public final int idPointSlot = 137014;
    public final int idPointSlot2 = 137015;
    public final int idPointLabel = 137016;
    public final int idPointLabel2 = 137021;
    public final int idCombatLabel = 137023;
    public final int idStatLabel = 137030;
    public final int idStatLabel2 = 137031;
    public final int idStatLabel3 = 137032;
    public final int idStatRowBase = 137101;
    public final int idSideFrame = 137017;
    public final int idEquipA = 137031;
    public final int idEquipB = 137032;
    public final int idEquipC = 137033;

    /**
     * Only builds the label array, the empty pool and the row store; widget setup waits for
     * onCreate.
     */
    public AttributePanel() {
        String[] strArr = new String[5];
        strArr[0] = "力量";
        strArr[1] = "体质";
        strArr[2] = "灵力";
        strArr[3] = "耐力";
        strArr[4] = "敏捷";
        this.names = strArr;
        this.pointPool = new SlotCounter();
        this.itemRows = new Vector(3);
    }

    protected void onCreate() {
        super.onCreate();
        // Stat rows are five consecutive ids starting at idStatRowBase, a layout that handleEvent,
        // spendPoint and onRefresh all rely on.
        for (int i = 0; i < 5; i++) {
            getWidget(idStatRowBase + i).setFlag(12, true);
        }
        getWidget(idCombatLabel).setFlag(4, true);
        getWidget(idPointLabel2).setFlag(4, true);
        getWidget(idPointLabel).setFlag(4, true);
        // The two point grids get the same flags, and setMirrored then sets them to opposite
        // values.
        getWidget(idSlotEdit).setFlag(67108900, true);
        ((ItemGrid) getWidget(idSlotEdit)).setMirrored(false);
        getWidget(idPointSlot).setFlag(67108900, true);
        ((ItemGrid) getWidget(idPointSlot)).setMirrored(true);
        ((ListView) getWidget(idStrengthBar)).setFlag(256, true);
        // Fills the list cell by cell in the order of names, so cell i carries label i.
        for (int i = 0; i < this.names.length; i++) {
            ((ListView) getWidget(idStrengthBar)).setCell(new TextItem(this.names[i], GameText.colorValues[9]), i);
        }
        getWidget(idEquipA).setFlag(512, true);
        getWidget(idEquipB).setFlag(512, true);
        getWidget(idEquipC).setFlag(512, true);
    }

    /**
     * Returns null when no listener is set; the other methods call getStats and use the result
     * directly.
     */
    Overlay getStats() {
        GameContext context = (GameContext) this.listener;
        if (null == context) {
            return null;
        }
        return context.getOverlay();
    }

    protected void onWidgetClose(Widget widget) {
        switch (widget.getIndex()) {
            // Only the first stat row's id matches, so leaving any other row leaves the grids'
            // highlight as it was.
            case idStatRowBase /* 137101 */:
                ((ItemGrid) getWidget(idSlotEdit)).setHighlighted(false);
                ((ItemGrid) getWidget(idPointSlot)).setHighlighted(false);
                return;
            default:
                return;
        }
    }

    protected void onWidgetFocus(Widget widget) {
        switch (widget.getIndex()) {
            case idStatRowBase /* 137101 */:
                ((ItemGrid) getWidget(idSlotEdit)).setHighlighted(true);
                ((ItemGrid) getWidget(idPointSlot)).setHighlighted(true);
                return;
            default:
                return;
        }
    }

    /**
     * With focus on a stat row, any key other than keyCodes[4] and [5] is taken here without
     * calling tryNavigate. Those two keys, and every key when focus is elsewhere, go through
     * tryNavigate, and a false result from it returns false. Because || short-circuits,
     * tryNavigate runs only in those cases.
     */
    public boolean handleEvent(int key) {
        // on a stat row, keys 4 and 5 are handled here instead of being used for navigation
        if (getFocusId() >= idStatRowBase && (getFocusId() < idStatRowBase || key != Config.keyCodes[4] && key != Config.keyCodes[5]) || tryNavigate(key, this.focusWidget)) {
            // Keys 3 and 2 re-lay out the increment and decrement grids, but only while a stat row
            // has focus.
            if (key != Config.keyCodes[4] && key != Config.keyCodes[5]) {
                if (key == Config.keyCodes[3]) {
                    if (getFocusId() >= idStatRowBase) {
                        ((ItemGrid) getWidget(idSlotEdit)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
                    }
                } else if (key == Config.keyCodes[2] && getFocusId() >= idStatRowBase) {
                    ((ItemGrid) getWidget(idPointSlot)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
                }
            } else if (getFocusId() >= idStatRowBase) {
                // The focus id is read again here, after tryNavigate. For ids from idStatRowBase
                // upward the modulo gives the row offset, for example 137103 % 137101 = 2, so both
                // grids select row 2.
                int index = getFocusId() % idStatRowBase;
                ((ItemGrid) getWidget(idSlotEdit)).setSelectedIndex(index);
                ((ItemGrid) getWidget(idSlotEdit)).setHighlighted(true);
                ((ItemGrid) getWidget(idPointSlot)).setSelectedIndex(index);
                ((ItemGrid) getWidget(idPointSlot)).setHighlighted(true);
            } else {
                ((ItemGrid) getWidget(idSlotEdit)).setHighlighted(false);
                ((ItemGrid) getWidget(idPointSlot)).setHighlighted(false);
            }
            // Every path that reaches this block reports the key as consumed, even one that
            // changed nothing.
            return true;
        }
        return false;
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case idPointSlot /* 137014 */:
                // The idPointSlot grid passes 1, which removes a point, and idSlotEdit passes 2,
                // which adds one.
                spendPoint(1);
                return;
            case idSlotEdit /* 137010 */:
                spendPoint(2);
                return;
            case idSubmit /* 137009 */:
                // An empty pool sends nothing, so a submit with no allocation makes no request.
                if (!this.pointPool.hasAny()) {
                    return;
                }
                short[] pointValues = this.pointPool.getCounts();
                // The character's flags go first, then the constant 2, then the five pool counts
                // in stat order.
                MessageSender.getInstance().send(1128, new IntValue(getStats().getFlags()), new ShortValue((short) 2), new ShortValue(pointValues[0]), new ShortValue(pointValues[1]), new ShortValue(pointValues[2]), new ShortValue(pointValues[3]), new ShortValue(pointValues[4]));
                // The pool is emptied right after the send, and no refresh follows here.
                this.pointPool.reset();
                return;
            case idEquipA /* 137031 */:
            case idEquipB /* 137032 */:
            case idEquipC /* 137033 */:
                // While the tag is 1, slot clicks are ignored. Otherwise a filled slot (non-zero
                // value) opens the three-option popup, and an empty one opens selector 50
                // directly.
                if (getTag() != 1) {
                    if (((TextItem) widget).getIntValue() != 0) {
                        NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, new String[]{"卸下", "更换", "查看"}, this);
                        return;
                    } else {
                        this.gameState.openSelector(50, this, true, null, true);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    public void onEvent(int event, Widget tag) {
        super.onEvent(event, tag);
        // This event value is the one that follows a popup choice, and showItemMenu reads which
        // option was picked.
        if (event == 1789450000) {
            showItemMenu();
        }
    }

    /**
     * Works on the slot that has focus and compares the picked popup text with the three labels
     * offered in onWidgetEvent. Each label leads to its own request or the selector, and any other
     * text does nothing.
     */
    private void showItemMenu() {
        Item2 item = ((TextItem) this.focusWidget).getItem();
        String option = this.settings.getPopupText(10);
        if (option.equals("卸下")) {
            MessageSender.getInstance().send(1009, new ShortValue((short) 6), new IntValue(item.getSlot()), new IntValue(getStats().getFlags()));
        } else if (option.equals("更换")) {
            this.gameState.openSelector(50, this, true, null, true);
        } else if (!option.equals("查看")) {
        } else {
            MessageSender.getInstance().send(1127, new ByteItem((byte) 20), new IntValue(getStats().getFlags()), new IntValue(item.getSlot()));
        }
    }

    /**
     * Returns at once when property 37 is zero or negative. The focused row is found by matching
     * ids, so a focus that is not a stat row changes no count but still refreshes.
     */
    public void spendPoint(int dir) {
        int available = getStats().getIntProperty((byte) 37);
        if (available <= 0) {
            return;
        }
        int remaining = this.pointPool.remainingAfter(available);
        for (int i = 0; i < 5; i++) {
            if (getFocusId() == idStatRowBase + i) {
                // Adding needs points left in the pool, and removing needs a count above zero, so
                // no count drops below zero here.
                if (dir == 2) {
                    if (remaining > 0) {
                        this.pointPool.increment(i);
                    }
                } else if (this.pointPool.getCount(i) > 0) {
                    this.pointPool.decrement(i);
                }
            }
        }
        onRefresh();
    }

    /**
     * Tag 0 makes the five rows and submit selectable, and tag 1 makes them unselectable. Any
     * other tag keeps their current state.
     */
    public void setTag(int tag) {
        super.setTag(tag);
        switch (tag) {
            case 0:
                getWidget(idSubmit).setSelectable(true);
                for (int i = 0; i < 5; i++) {
                    getWidget(idStatRowBase + i).setSelectable(true);
                }
                return;
            case 1:
                for (int i = 0; i < 5; i++) {
                    getWidget(idStatRowBase + i).setSelectable(false);
                }
                getWidget(idSubmit).setSelectable(false);
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the whole screen from the character's properties and the pool, so it must run after
     * any change to either.
     */
    public void onRefresh() {
        Overlay entity = getStats();
        TextItem equipA = (TextItem) getWidget(idSlotUnequip);
        equipA.setFlag(4, true);
        equipA.setText(entity.getName());
        short[] counts = this.pointPool.getCounts();
        for (byte i = 0; i < counts.length; i = (byte) (i + 1)) {
            // For example, with property 33 at 10 and counts[1] at 3, the second row shows 13.
            int stat = entity.getIntProperty((byte) (32 + i)) + counts[i];
            getWidget(idStatRowBase + i).setText(Integer.toString(stat));
        }
        int remaining = this.pointPool.remainingAfter(entity.getIntProperty((byte) 37));
        ((TextItem) getWidget(idPointLabel)).setText("" + remaining);
        ((ListView) getWidget(idTitle)).setFlag(1600, true);
        String[] names = {"HP:", "MP:", "物攻:", "物防:", "魔攻:", "魔防:", "速度:", "命中:", "闪避:"};
        // HP and MP are shown as property pairs 38/39 and 40/41, and the other seven labels each
        // take one property from 42 to 48, in the order of names.
        String[] values = {entity.getIntProperty((byte) 38) + "/" + entity.getIntProperty((byte) 39) + "", entity.getIntProperty((byte) 40) + "/" + entity.getIntProperty((byte) 41), entity.getIntProperty((byte) 42) + "", entity.getIntProperty((byte) 43) + "", entity.getIntProperty((byte) 44) + "", entity.getIntProperty((byte) 45) + "", entity.getIntProperty((byte) 46) + "", entity.getIntProperty((byte) 47) + "", entity.getIntProperty((byte) 48) + ""};
        this.gameState.showGrid(names, values, idTitle, this, true);
        ((TextItem) getWidget(idPointLabel2)).setText("" + entity.getIntProperty((byte) 30));
        ((TextItem) getWidget(idCombatLabel)).setText("" + entity.getIntProperty((byte) 31));
        ((TextItem) getWidget(idEquipA)).clear();
        ((TextItem) getWidget(idEquipB)).clear();
        ((TextItem) getWidget(idEquipC)).clear();
        if (getTag() == 0) {
            // Only cards whose owner equals this character's flags are used. Kinds 31, 30 and 32
            // go to slots A, B and C, and if two cards share a kind the later one overwrites the
            // earlier.
            for (int i = 0; i < GameState.cards.size(); i++) {
                Item2 item = (Item2) GameState.cards.elementAt(i);
                if (item.getOwner() == getStats().getFlags()) {
                    if (item.getKind() == 31) {
                        ((TextItem) getWidget(idEquipA)).setItem(item);
                    } else if (item.getKind() == 30) {
                        ((TextItem) getWidget(idEquipB)).setItem(item);
                    } else if (item.getKind() == 32) {
                        ((TextItem) getWidget(idEquipC)).setItem(item);
                    }
                }
            }
            return;
        } else if (getTag() != 1) {
            return;
        } else {
            // Field 1 of a record picks the slot (30 to B, 31 to A, 32 to C). Field 4 gives the
            // count, field 5 the card looked up in GameState, and field 0 the item index.
            for (int i = 0; i < this.itemRows.size(); i++) {
                Record2[] itemData = (Record2[]) this.itemRows.elementAt(i);
                int wid = 0;
                if (itemData[1].getCount() == 30) {
                    wid = idEquipB;
                } else if (itemData[1].getCount() == 31) {
                    wid = idEquipA;
                } else if (itemData[1].getCount() == 32) {
                    wid = idEquipC;
                }
                ((TextItem) getWidget(wid)).setCount(itemData[4].getCount());
                ((TextItem) getWidget(wid)).setItem(GameState.findCard(itemData[5].getCount()));
                ((TextItem) getWidget(wid)).setItemIndex(itemData[0].getCount());
            }
            return;
        }
    }

    public void handleMessage(MessageSender message) {
        // Only sub-message 19 is handled. Byte 1 holds the record count, and record i, six fields
        // long, is read from position 2 + 6*i; for example the second record starts at 8.
        switch (message.getByte(0)) {
            case 19:
                // The old records are dropped first, so each message replaces the whole set
                // instead of adding to it.
                this.itemRows.removeAllElements();
                byte count = message.getByte(1);
                int recordLength = 6;
                for (int i = 0; i < count; i++) {
                    Record2[] itemData = StringUtil.readRecords(recordLength, (recordLength * i) + 2, message);
                    this.itemRows.addElement(itemData);
                }
                onRefresh();
                return;
            default:
                return;
        }
    }
}
