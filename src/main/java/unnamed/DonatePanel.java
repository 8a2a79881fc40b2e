/*
 * Runs a screen whose byte state, 0 to 4, decides which widgets show and what gets filled in.
 * State 1 edits and sends a message text, state 2 lists entries, state 3 takes an amount in field
 * 53006 and sends it, and state 4 renders details from the data vector. Widget events go to
 * onClick or refreshButtons, and checkLimit then runs to clamp the typed amount. Callers set
 * state, message, data or entries and then call refreshAll, refreshDetails or showEntries to
 * render them. The busy flag makes onClick ignore input once an amount has been sent.
 */
package unnamed;

import java.util.Vector;

public class DonatePanel extends WidgetScreen {  //D 捐献面板
    /**
     * Screen mode, 0 to 4, that updateButtons, updateValue, refreshText, refreshDetails,
     * showEntries and onClick all switch on; any other value renders nothing special.
     */
    public byte state;
    public String message;
    /**
     * Set after the state 3 amount is sent; while true, onClick returns at once, and no method
     * here sets it back to false.
     */
    public boolean busy;
    /**
     * Read by fixed index in refreshDetails: elements 2 to 9 feed the text lines and 11 to 17 feed
     * the Format sprite, so a non-empty vector needs at least 18 elements.
     */
    public Vector data;
    /**
     * StringValue items that showEntries lists in state 2, one numbered line each.
     */
    public Vector entries;

    public DonatePanel() {
        data = null;
        entries = null;
    }

    public void onCreate() {
        super.onCreate();
        showTip(7);
        // Each creation resets to state 0 with an empty message and input enabled, so a state set
        // before onCreate is overwritten.
        state = 0;
        message = "";
        busy = false;
        getWidget(53003).setFlag(67108872, true);
    }

    public void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 53001:
                onClick(this, 0);
                break;
            case 53002:
                refreshButtons(this);
                break;
            case 53006:
                // fire on the amount: onClick opens its text form for the fire key
                onClick(this, Config.keyCodes[6]);
                break;
        }
        // Runs after every widget event whatever its index, so a state 3 amount is clamped again
        // after each one.
        checkLimit(this);
    }

    public void onEvent(int i, Widget widget) {
        super.onEvent(i, widget);
    }

    public void refreshButtons(WidgetScreen screen) {
        // Leaving from state 3 also removes screen 52 and sets GameState2 slot 0 to 0; every other
        // state removes only screen 53.
        if (state == 3) {
            UiManager.getInstance().removeScreen(53);
            UiManager.getInstance().removeScreen(52);
            GameState2.getInstance().setState(0, (byte) 0);
        } else {
            UiManager.getInstance().removeScreen(53);
        }
    }

    /**
     * Order matters: updateButtons sets visibility, refreshText fills panel 53005 and resizes it,
     * and only then can updateValue place widgets from 53005's new height.
     */
    public void refreshAll(WidgetScreen screen) {
        updateButtons(screen, state);
        refreshText(screen);
        updateValue(state);
    }

    public void updateButtons(WidgetScreen screen, byte mode) {
        switch (mode) {
            default:
                break;

            case 0:
                setWidgetShown(53004, false);
                setWidgetShown(53005, false);
                break;

            case 1:
                setWidgetShown(53004, false);
                setWidgetShown(53005, false);
                // Button grid 53003 only appears when the player guild rank is 1 to 4 or exactly 6;
                // rank 5 and ranks above 6 never show it.
                if (GameState.player.getRank() >= 1 && GameState.player.getRank() <= 4 || GameState.player.getRank() == 6) {
                    setWidgetShown(53003, true);
                }
                break;

            case 2:
                setWidgetShown(53004, false);
                setWidgetShown(53005, false);
                break;

            case 3: // '\003'
                setWidgetShown(53005, false);
                setWidgetShown(53006, true);
                ((TextInputField) getWidget(53006)).setText4("");
                // Clears the amount field and adds a prompt line to panel 53005, even though 53005
                // was just hidden.
                StringBuffer buffer = StringUtil.append((StringBuffer) null, "*4");
                StringUtil.append(buffer, "\u8BF7\u8F93\u5165\u60A8\u8981\u6350\u732E\u7684\u94F6\u4E24");
                StringUtil.append(buffer, "\uFF1A");
                ((ItemPanel) getWidget(53005)).addItem(buffer.toString());
                break;

            case 4: // '\004'
                setWidgetShown(53005, false);
                setWidgetShown(53007, false);
                setWidgetShown(53008, false);
                break;
        }
    }

    /**
     * In states 0 and 1, resets panel 53005, adds the message indented by six spaces, then resizes
     * the panel to width 0 and its current height; other states leave the panel untouched.
     */
    public void refreshText(WidgetScreen screen) {
        if (screen == null) {
            return;
        }
        if (state == 0 || state == 1) {
            ItemPanel panel = (ItemPanel) getWidget(53005);
            panel.updateFlags();
            panel.addItem((new StringBuffer()).append("      ").append(message).toString());
            panel.setSize(0, panel.getHeight());
        }
    }

    /**
     * Only acts in state 4. Both panels are reset before the empty-data check, so null or empty
     * data leaves them blank and leaves the 53008 sprite as it was.
     */
    public void refreshDetails() {
        if (state != 4) {
            return;
        }
        ItemPanel infoPanel = (ItemPanel) getWidget(53005);
        infoPanel.updateFlags();
        ItemPanel statsPanel = (ItemPanel) getWidget(53007);
        statsPanel.updateFlags();
        if (data == null || data.size() == 0) {
            return;
        }
        int i = ((IntValue) data.elementAt(11)).getCount();
        int j = ((IntValue) data.elementAt(12)).getCount();
        int k = ((IntValue) data.elementAt(13)).getCount();
        int attackSound = ((IntValue) data.elementAt(14)).getCount();
        int archers = ((IntValue) data.elementAt(15)).getCount();
        int morale = ((IntValue) data.elementAt(16)).getCount();
        int slots = ((IntValue) data.elementAt(17)).getCount();
        // Builds a Format from elements 11 to 13 plus four setters, and its sprite becomes widget
        // 53008's image.
        Format garrison = new Format(0, 0, (byte) 0, i, j, k);
        garrison.setAttackSound(attackSound);
        garrison.setArchers(archers);
        garrison.setMorale(morale);
        garrison.refreshSlots(slots);
        ((TextItem) getWidget(53008)).setSprite(garrison.createSprite());
        StringBuffer buffer = StringUtil.append((StringBuffer) null, "");
        StringUtil.append(buffer, GameText.attrLabels[0]);
        StringUtil.append(buffer, ((StringValue) data.elementAt(2)).toString());
        statsPanel.addItem(buffer.toString());
        buffer = StringUtil.append((StringBuffer) null, GameText.attrLabels[1]);
        StringUtil.append(buffer, ((ShortValue) data.elementAt(3)).toString());
        statsPanel.addItem(buffer.toString());
        // One count holds two values: for example 1203 gives levelName(12) for the level line and
        // countName(3) for the next line.
        int levelAndSect = ((Record2) data.elementAt(4)).getCount();
        buffer = StringUtil.append((StringBuffer) null, GameText.attrLabels[4]);
        StringUtil.append(buffer, Format.levelName(levelAndSect / 100));
        statsPanel.addItem(buffer.toString());
        buffer = StringUtil.append((StringBuffer) null, "*9");
        StringUtil.append(buffer, "\u95E8\u6D3E");
        StringUtil.append(buffer, "\uFF1A*0");
        StringUtil.append(buffer, Format.countName(levelAndSect % 100));
        statsPanel.addItem(buffer.toString());
        statsPanel.setSize(0, statsPanel.getHeight());
        // date packed as a six-digit number, shown as two-digit groups joined by "-"
        int date = ((IntValue) data.elementAt(5)).value;
        buffer = StringUtil.append((StringBuffer) null, GameText.guildLabels[14]);
        // Worked example: 90502 gives 9, padded to "09", then remainder 502 gives 5, padded to
        // "05", then 2, padded to "02", for "09-05-02".
        if (date / 10000 < 10) {
            StringUtil.append(buffer, "0");
        }
        StringUtil.append(buffer, date / 10000);
        StringUtil.append(buffer, "-");
        int remainder = date % 10000;
        if (remainder / 100 < 10) {
            StringUtil.append(buffer, "0");
        }
        StringUtil.append(buffer, remainder / 100);
        StringUtil.append(buffer, "-");
        remainder %= 100;
        if (remainder < 10) {
            StringUtil.append(buffer, "0");
        }
        StringUtil.append(buffer, remainder);
        infoPanel.addItem(buffer.toString());
        buffer = StringUtil.append((StringBuffer) null, GameText.guildLabels[15]);
        // The byte is 1-based: a value of 1 selects guildTitles[0].
        StringUtil.append(buffer, GameText.guildTitles[((ByteItem) data.elementAt(6)).value - 1]);
        infoPanel.addItem(buffer.toString());
        buffer = StringUtil.append((StringBuffer) null, GameText.guildLabels[16]);
        // Two short values shown as "a/b".
        StringUtil.append(buffer, ((ShortValue) data.elementAt(7)).value);
        StringUtil.append(buffer, "/");
        StringUtil.append(buffer, ((ShortValue) data.elementAt(8)).value);
        infoPanel.addItem(buffer.toString());
        buffer = StringUtil.append((StringBuffer) null, GameText.guildLabels[17]);
        StringUtil.append(buffer, ((Record2) data.elementAt(9)).getCount());
        infoPanel.addItem(buffer.toString());
        infoPanel.setSize(0, infoPanel.getHeight());
    }

    /**
     * In state 1 the grid 53003 goes 60 units below the bottom of panel 53005, for example top 40
     * and height 100 put it at 200; in state 4 panel 53005 is stacked directly under 53007.
     */
    public void updateValue(byte mode) {
        switch (mode) {
            case 1: // '\001'
                ((Widget) getWidget(53003)).top = (short) (((Widget) getWidget(53005)).top + getWidget(53005).height + 60);
                break;

            case 4: // '\004'
                ((Widget) getWidget(53005)).top = (short) (((Widget) getWidget(53007)).top + getWidget(53007).height);
                break;

            case 2: // '\002'
            case 3: // '\003'
            default:
                break;
        }
    }

    /**
     * Only acts in state 2. Each entry becomes a line such as "1.   name", numbered from 1, and
     * the panel is resized after the loop.
     */
    public void showEntries(WidgetScreen screen) {
        if (screen == null) {
            return;
        }
        if (state != 2) {
            return;
        }
        ItemPanel panel = (ItemPanel) getWidget(53005);
        panel.updateFlags();
        if (entries == null || entries.size() == 0) {
            return;
        }
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            StringBuffer buffer = StringUtil.append((StringBuffer) null, "");
            StringUtil.append(buffer, i + 1);
            StringUtil.append(buffer, ".   ");
            StringUtil.append(buffer, ((StringValue) entries.elementAt(i)).getString());
            panel.addItem(buffer.toString());
        }

        panel.setSize(0, panel.getHeight());
    }

    /**
     * All input is ignored while busy. Only states 3 and 1 act; focusId is read once before the
     * switch.
     */
    public void onClick(WidgetScreen screen, int key) {
        if (screen == null) {
            return;
        }
        if (busy) {
            return;
        }
        byte currentState = state;
        int focusId = getFocusId();
        switch (currentState) {
            case 3: // '\003'
                if (MainCanvas.keyBuffer == Config.keyCodes[14]) {
                    return;
                }
                // With the amount field focused, the fire key opens a text form seeded with the
                // current text instead of sending.
                if (getFocusId() == 53006 && key == Config.keyCodes[6]) {
                    TextInputForm.show("\u8BF7\u8F93\u5165\u94F6\u4E24", 9, 2, ((TextInputField) getWidget(53006)).getText(), screen);
                    return;
                }
                int amount = ((TextInputField) getWidget(53006)).getIntValue();
                // A zero or negative amount only shows a warning; busy stays false, so another try
                // is possible.
                if (amount <= 0) {
                    UiManager.getInstance().showMessage("\u8BF7\u8F93\u5165\u60A8\u8981\u6350\u732E\u7684\u94F6\u4E24\uFF01", "", 176, 0, 120, 1000L);
                    break;
                }
                MessageSender.getInstance().send(1107, new ByteItem((byte) 10), new IntValue(amount));
                // Set right after sending so that further presses send nothing.
                busy = true;
                break;

            case 1: // '\001'
                if (focusId == 53003) {
                    // In state 1 with the grid focused, cell 0 opens an editor seeded with message
                    // and cell 1 sends message under code 20; other cells do nothing.
                    switch (((ItemGrid) getWidget(53003)).getSelectedIndex()) {
                        case 0: // '\0'
                            TextInputForm.show("\u8BF7\u8F93\u5165\u4FE1\u606F", 50, 0, message, screen);
                            break;

                        case 1: // '\001'
                            MessageSender.getInstance().send(1107, new ByteItem((byte) 20), new StringValue(message));
                            break;
                    }
                }
                break;

            case 2: // '\002'
            default:
                break;
        }
    }

    /**
     * Only in state 3, and only when field 53006 exists, the amount is capped at the sum of player
     * properties 56 and 57: with 300 and 200, a typed 750 is rewritten to 500.
     */
    public void checkLimit(WidgetScreen screen) {
        if (screen == null) {
            return;
        }
        if (getWidget(53006) == null) {
            return;
        }
        if (state != 3) {
            return;
        }
        int amount = ((TextInputField) getWidget(53006)).getIntValue();
        int limit = GameState.player.getIntProperty((byte) 56) + GameState.player.getIntProperty((byte) 57);
        if (amount > limit) {
            ((TextInputField) getWidget(53006)).setText4(Integer.toString(limit));
        }
    }

    /**
     * The left soft key is 53001 (确定), as the scene's is its 3002; the focus stays where it is.
     */
    protected void onOpen() {
        onEvent(2, getWidget(53001));
    }

    /**
     * The notice typed through 编辑 (state 1) is the one 发布 sends, and shows at once.
     */
    public void onText(String text, int inputMode) {
        super.onText(text, inputMode);
        if (state == 1) {
            message = text;
            refreshText(this);
        }
    }

    /**
     * Ignores state: it stores element 1 of the message as GameState.currentMenu and shows a
     * confirm dialog titled by string 1, passing bytes 27 and 28.
     */
    public void handleMessage(MessageSender sender) {
        GameState.currentMenu = (StringValue) sender.values.elementAt(1);
        StringBuffer buffer = StringUtil.append((StringBuffer) null, "    \u60F3\u4E0E\u672C\u5E2E\u7ED3\u76DF");
        StringUtil.append(buffer, "\u662F\u5426\u540C\u610F\u63A5\u53D7\uFF1F");
        GameScene.getInstance().showConfirm(sender.getString(1), buffer.toString(), (byte) 27, (byte) 28);
    }
}
