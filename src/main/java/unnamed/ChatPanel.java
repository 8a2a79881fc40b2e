/*
 * Runs a chat window made of a channel menu (choiceMenu), a message panel, an input row and a
 * shared pop-up list. Picking a channel goes through applyMode, which stores it as
 * gameState.chatTarget, binds that channel's field to the message panel and calls setLayoutMode to
 * show or hide the input row. Taps on panel text, on the channel menu or on list rows open
 * pop-ups, and their choices come back through onEvent to onPanelSelected. pendingMode decides
 * whether refreshList fills the list with names or colours, and a tap on a list row reads it to
 * apply the choice.
 */
package unnamed;

public class ChatPanel extends WidgetScreen {
    public final int backgroundId = 21000;
    public final int inputFieldId = 21001;
    public final int copyOptionId = 21002;
    public final int menuId = 21003;
    public final int firstSlotId = 21008;
    public final int secondSlotId = 21009;
    public final int thirdSlotId = 21010;
    public final int listId = 21012;
    public final int choiceId = 21015;
    ItemGrid choiceMenu;
    /**
     * Tells what list 21012 currently holds: 0 for contact names, 1 for colours. It is set before
     * each refreshList call and read when a row is tapped, so the two must agree.
     */
    private int pendingMode;
    
    
    /**
     * 设置或清除频道屏蔽位，并保存到记录
     * @param Value 频道
     * @param set 是否屏蔽
     */
    public void setOnlineFlag(int Value, boolean set){
    	// One bit per channel: channel 3 gives the mask 1<<3 = 8, which is ORed in to block and
    	// cleared with its complement to unblock.
    	if(set){
    		GameState2.getInstance().flagBits |= 1<<Value;
    	} else {
    		GameState2.getInstance().flagBits &= (~(1<<Value));
    	}
    	GameState2.setFlag(Value, set);
    	try {
			// The whole mask is stored as a decimal string in record 2. A failed write is only
			// printed, so the in-memory bits and GameState2.setFlag stay changed.
			RecordStoreUtil.writeRecordString("sou_OL_Login", 2, GameState2.getInstance().flagBits+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * The channel menu is cached before applyMode(-1), because that call reads its selected index
     * to pick the starting channel and layout.
     */
    protected void onCreate() {
        super.onCreate();
        showTip(16);
        getWidget(21012).setFlag(772, true);
        getWidget(21003).saveBounds();
        choiceMenu = (ItemGrid) getWidget(21015);
        choiceMenu.setFlag(67108880, true);
        applyMode(-1);
    }
    
    protected void onWidgetEvent(Widget widget) {
        switch(widget.getIndex()) {
        case 21001: 
            TextInputForm.show("请输入信息", 80, 0, ((TextInputField)getWidget(21001)).getText(), this);
            break;
        case 21002: 
            gameState.copySelected();
            break;
        case 21003: {
            // A message panel with height under 5 counts as empty, so a tap on it just moves focus
            // to the input field.
            if(((ItemPanel)getWidget(21003)).getHeight() < 5) {
                setFocus(21001);
                return;
            }

            else {
                String[] options = null;
                // Kind 0 is a name in a line. The fourth option reads 解除 when that name is already
                // blocked, and no menu is built while chatTarget is 0.
                if(RichText.getSelectedKind() == 0) {
                    String label = "屏蔽";
                    if(gameState.isBlocked(RichText.getSelectedText())) label = "解除";
                    if(gameState.chatTarget != 0) options = new String[] { "复制", "私聊", "加友", label, "加黑"};
                }
                else if(RichText.getSelectedKind() == 1) {
                    // Kind 1 carries a numeric id as its text. The player's own name and empty
                    // text are dropped before parsing, and the request sent depends on the
                    // selected code with its last two decimal digits removed.
                    String name = RichText.getSelectedText();
                    if(name.equals(GameState.player.getName()) || name.equals("")) return;
                    int contactId = Integer.parseInt(name);
                    if(RichText.getSelectedCode() / 100L == 5881616L) MessageSender.getInstance().send(1127, new ByteItem((byte)16), new IntValue(RichText.getSelectedId()), new IntValue(contactId));
                    else MessageSender.getInstance().send(1032, new ByteItem((byte)3), new IntValue(contactId), new IntValue(RichText.getSelectedId()));
                    return;
                }
                if(options != null) NetworkManager.getInstance().showPopup(20, 280, 1, 34, 0, options, this);
                break;
            }
        }
        case 21010: 
            pendingMode = 0;
            refreshList();
            break;
        case 21012: {
            // Row 0 is the "输入名字" entry added by refreshList, so row i maps to nameList element i
            // - 1; for example, row 2 puts nameList.elementAt(1) into the name field.
            if(pendingMode == 0) {
                int index = ((ListView)getWidget(21012)).getSelectedIndex();
                if(index == 0) {
                    TextInputForm.show("请输入信息", 10, 0, ((TextInputField)getWidget(21010)).getText(), this);
                } else {
                    String name = "";
                    name = (String) gameState.nameList.elementAt(index - 1);
                    ((TextInputField)getWidget(21010)).setText4(name);
                }
                setFocus(21010);
            } else if(pendingMode == 1) {
                // In colour mode the row index is stored as gameState.prefix, in the same order as
                // GameText.colorNames in refreshList.
                gameState.prefix = ((ListView)getWidget(21012)).getSelectedIndex();
                setFocus(21015);
            }
            hideWidget(21012);
            break;
        }
        // For channel 0 the second option reads 返回 instead of 字色, so no colour can be picked
        // there. The first option flips between 屏蔽 and 接收 with the channel's block state.
        case 21015: {
            String[] options = new String[2];
            options[0] = "屏蔽";
            if(GameState2.getInstance().isChannelBlocked(choiceMenu.getSelectedIndex())) options[0] = "接收";
            options[1] = "字色";
            if(choiceMenu.getSelectedIndex() == 0) options[1] = "返回";
            NetworkManager.getInstance().showPopup(choiceMenu.getCenterX(), choiceMenu.getCenterY(), 1, 34, 0, options, this);
            break;
        }
        }
    }
    protected void onBackKey() {
        // Back first closes an open list and returns focus to the channel menu; only a second back
        // closes the chat.
        if(getWidget(21012).isEnabled()) {
            hideWidget(21012);
            setFocus(21015);
        }
        else {
            closeScreen();
            // After closing, screen 24 gets attackAll and screen 108 is reopened with tag 0, each
            // only if it is currently present.
            PetBattleScreen battle = (PetBattleScreen) UiManager.getInstance().getScreen(24);
            WidgetScreen panel = UiManager.getInstance().getScreen(108);
            if(battle != null) battle.attackAll();
            if(panel != null) ((CombatPanel) UiManager.getInstance().openWidget(108)).setTag(0);
        }
    }
    protected void onWidgetOpen(Widget widget) {
        switch(widget.getIndex()) {
        // Reopening the channel menu re-applies whatever channel is selected in it.
        case 21015: 
            applyMode(-1);
            break;
        }
    }

    public void onRefresh() {
        // a line came in: the panel shows the lines of the channel the window is on
        gameState.bindField(21003, gameState.channelLines(gameState.chatTarget), this);
    }
    public void onEvent(int code, Widget widget) {
        super.onEvent(code, widget);
        // 弹出菜单已选择
        if(1789450000 == code) onPanelSelected(UiManager.getInstance().getScreen(21));
    }
    public void onKey(int key) {
        super.onKey(key);
        handleScroll(key);
    }

    /**
     * Block and receive toggle the selected channel's bit, and 字色 switches the list to colours.
     * Any other choice, such as the name-menu options or 返回, is handed to gameState.bindText
     * together with the pop-up screen.
     */
    public void onPanelSelected(WidgetScreen panel) {
        String choice = NetworkManager.getInstance().getPopupText(0x0A);
        if(choice.equals("屏蔽")) setOnlineFlag(choiceMenu.getSelectedIndex(), true);
        else if(choice.equals("接收")) setOnlineFlag(choiceMenu.getSelectedIndex(), false);
        else if(choice.equals("字色")) {
            pendingMode = 1;
            refreshList();
        } else {
            gameState.bindText(panel, choice, 21001, 21003);
        }
    }
    /**
     * Mode -1 means take the channel from choiceMenu. The input text is read before the layout
     * changes and written back for channels 1 to 3, so a half-typed message survives the switch.
     * Channel 0 links 21015 and 21003 to each other; the other channels link both to input field
     * 21001.
     */
    public void applyMode(int mode) {
        int index = -1;
        if(mode != -1) index = mode;
        else index = choiceMenu.getSelectedIndex();
        String text = ((TextInputField)getWidget(21001)).getText();
        if(index == 0) {
            getWidget(21015).unitId = 21003;
            getWidget(21003).valueId = 21015;
        } else {
            getWidget(21015).unitId = 21001;
            getWidget(21003).valueId = 21001;
        }
        // This is set for any index, even one that falls to default and changes no layout or
        // binding.
        gameState.chatTarget = index;
        switch(index) {
        case 0:
            setLayoutMode(0);
            gameState.bindField(21003, gameState.defaultField, this);
            break;
        case 1:
            ((TextInputField)getWidget(21001)).setText4(text);
            setLayoutMode(2);
            gameState.bindField(21003, gameState.prefixField, this);
            break;
        case 2: {
            ((TextInputField)getWidget(21010)).setText4(GameScene.lastSelectedName);
            ((TextInputField)getWidget(21001)).setText4(text);
            setLayoutMode(1);
            gameState.bindField(21003, gameState.lastNameField, this);
            break;
        }
        case 3: {
            ((TextInputField)getWidget(21001)).setText4(text);
            setLayoutMode(2);
            gameState.bindField(21003, gameState.numberField, this);
            break;
        }
        case 4:
            setLayoutMode(2);
            gameState.bindField(21003, gameState.textField, this);
            break;
        case 5:
            setLayoutMode(2);
            gameState.bindField(21003, gameState.mixedField, this);
            break;
        default:
            break;
        }
    }

    /**
     * Keys from 27 upward select every second row, and only while the focused list is shown. Key
     * 29 gives 29 - 27 = 2, which passes when the list has at least 6 cells (6 / 2 = 3), and
     * selects row 4. The row is then handled as if it had been tapped.
     */
    public void handleScroll(int x) {
        if(getFocusId() == 21012 && getWidget(21012).isEnabled()) {
            ListView list = (ListView)getWidget(21012);
            if(x - 27 < list.getCellCount() / 2) {
                list.setSelectedIndex((x - 27) * 2);
                onWidgetEvent(getWidget(21012));
            }
            return;
        }
    }
    
    /**
     * Mode 0 hides the whole input row. Mode 1 shows name field 21010 and places the input right
     * after slot 21009, ending 2 short of button 21002: with 21009 at left 40, width 30 and 21002
     * at left 200, the input starts at 70 with width 128. Mode 2 hides the slots and the name
     * field, and runs the input from 21008.left + 2 to 2 short of the button.
     */
    public void setLayoutMode(int mode) {
        if(mode == 0) {
            hideWidget(21001);
            hideWidget(21002);
            hideWidget(21008);
            hideWidget(21009);
            hideWidget(21010);
        }
        else if(mode == 1) {
            showWidget(21001);
            showWidget(21002);
            // The loop also covers 21010, which is shown again below when it is not enabled.
            for(int i = 0; i < 3; i++) setWidgetShown(21008 + i, false);
            Widget widget = (Widget)getWidget(21002);
            // labelId and hintId link 21002, 21001 and 21010 to each other; mode 2 leaves 21010
            // out of these links.
            widget.labelId = 21001;
            ((Widget)getWidget(21010)).hintId = 21001;
            widget = (Widget)getWidget(21001);
            widget.labelId = 21010;
            getWidget(21001).hintId = 21002;
            if(!getWidget(21010).isEnabled()) showWidget(21010);
            getWidget(21001).setPosition(getWidget(21009).left + getWidget(21009).getWidth(), 0);
            getWidget(21001).setSize(getWidget(21002).left - (getWidget(21009).left + getWidget(21009).getWidth()) - 2, 0);
        }
        else if(mode == 2) {
            showWidget(21001);
            showWidget(21002);
            for(int i = 0; i < 3; i++) hideWidget(21008 + i);
            Widget widget = (Widget)getWidget(21002);
            widget.labelId = 21001;
            getWidget(21001).hintId = 21002;
            if(getWidget(21010).isEnabled()) hideWidget(21010);
            getWidget(21001).setPosition(getWidget(21008).left + 2, 0);
            getWidget(21001).setSize(getWidget(21002).left - getWidget(21008).left - 4, 0);
        }
    }
    /**
     * This repeats the setup of applyMode case 2, but the name field gets the given text and
     * focus. choiceMenu's selection is not touched, so a later applyMode(-1) still follows that
     * selection.
     */
    public void openChat(String text) {
        gameState.chatTarget = 2;
        setLayoutMode(1);
        gameState.bindField(21003, gameState.lastNameField, this);
        setFocus(21010);
        ((TextInputField)getWidget(21010)).setText4(text);
    }
    
    /**
     * Clears and shows list 21012, then fills it by pendingMode. Mode 0 gives nameList.size() + 1
     * rows in colour 9, with "输入名字" first. Mode 1 gives one row per colour name, drawn in its own
     * colour. Any other mode leaves the list empty.
     */
    public void refreshList() {
        ((ListView)getWidget(21012)).clear();
        setWidgetShown(21012, true);
        switch(pendingMode) {
        case 0: {
            int count = gameState.nameList.size() + 1;
            ((ListView)getWidget(21012)).expandToFit(count);
            for(int i = 0; i < count; i++) {
                TextItem item = new TextItem("", 0);
                item.color = GameText.colorValues[9];
                if(i == 0) {
                    item.setText("输入名字");
                    ((ListView)getWidget(21012)).setCell(item, i);
                } else {
                    item.setText((String) gameState.nameList.elementAt(i - 1));
                    ((ListView)getWidget(21012)).setCell(item, i);
                }
            }
            break;
        }
        case 1: {
            ((ListView)getWidget(21012)).expandToFit(GameText.colorNames.length);
            for(int i = 0; i < GameText.colorNames.length; i++) {
                TextItem item = new TextItem(GameText.colorNames[i], 0);
                item.color = GameText.colorValues[i];
                ((ListView)getWidget(21012)).setCell(item, i);
            }
            break;
        }
        }
    }
    /**
     * A focused ListView takes keys itself, bypassing the screen's own key handling.
     */
    public boolean handleEvent(int key) {
        if(focusWidget instanceof ListView) return focusWidget.handleEvent(key);
        else return super.handleEvent(key);
    }
}
