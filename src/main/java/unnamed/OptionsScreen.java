/*
 * Builds an eight-row settings list in widget 23003. Cells alternate between a label and its
 * current value, so row r uses cells 2r and 2r+1. Selecting a cell runs onWidgetEvent, which first
 * rewrites every value cell through refreshMenu and then opens a popup with that row's choices,
 * passing this screen. onEvent handles event 1789450000 by reading the chosen text, setting the
 * matching static field and writing the text into the row's value cell. Event 2 on widget 23002
 * opens widget 122 and saves all eight settings.
 */
package unnamed;

public class OptionsScreen extends WidgetScreen {
    protected void onCreate() {
        super.onCreate();
        addFlag((byte) 16);

        // 初始化列表的属性
        getWidget(23003).setFlag(580, true);

        ListView list = (ListView) getWidget(23003);
        list.clear();

        // 存储项目名称
        String[] labels = {"聊天行数", "切磋开关", "战斗名字", "系统帮助", "显示设置", "走路方向", "自动抓宝宝", "画面风格"};
        // Sizes the list for two cells per row, 16 cells for the eight labels.
        list.expandToFit(labels.length * 2);

        // Row i puts its label in cell 2i and its value in cell 2i+1; for example, the
        // walk-direction row (i = 5) fills cells 10 and 11.
        for (int i = 0; i < labels.length; ++i) {
            TextItem temp = new TextItem(labels[i], ((ListView) getWidget(23003)).getColumnWidthAt(0), 0);
            // Label cells use colour 0 with flag 67108864 off; value cells use colour 9 with that
            // flag on, the same style refreshMenu reapplies.
            temp.color = GameText.colorValues[0];
            temp.setFlag(67108864, false);
            list.setCell(temp, i * 2);

            TextItem value = null;

            switch (i) {
                case 0:
                    // A pageSize above 4 comes only from the full-screen choice and shows as 全屏;
                    // smaller values show the count with 行, so 3 becomes 3行.
                    value = GameScene.pageSize > 4 ? new TextItem("全屏", list.getColumnWidthAt(1), 0) : new TextItem(new StringBuffer().append(GameScene.pageSize).append("行").toString(), list.getColumnWidthAt(1), 0);
                    break;
                case 1:
                    value = GameState2.sparEnabled ? new TextItem("[开]", list.getColumnWidthAt(1), 0) : new TextItem("[关]", list.getColumnWidthAt(1), 0);
                    break;
                case 2:
                    value = BattleUnit.showName ? new TextItem("[开]", list.getColumnWidthAt(1), 0) : new TextItem("[关]", list.getColumnWidthAt(1), 0);
                    break;
                case 3:
                    value = GameScene.enabled ? new TextItem("[开]", list.getColumnWidthAt(1), 0) : new TextItem("[关]", list.getColumnWidthAt(1), 0);
                    break;
                case 4:
                    // displayMode values 0 to 3 map to the same four texts, in the same order,
                    // that refreshMenu uses and the row-4 popup offers.
                    if (GameScene.displayMode == 0) {
                        value = new TextItem("全部显示", list.getColumnWidthAt(1), 0);
                    } else if (GameScene.displayMode == 1) {
                        value = new TextItem("不显名字", list.getColumnWidthAt(1), 0);
                    } else if (GameScene.displayMode == 2) {
                        value = new TextItem("不显角色", list.getColumnWidthAt(1), 0);
                    } else if (GameScene.displayMode == 3) {
                        value = new TextItem("全部屏蔽", list.getColumnWidthAt(1), 0);
                    }
                    MainCanvas.startMusic = true;
                    break;
                case 5:
                    if (MainCanvas2.flagC) {
                        value = new TextItem("斜方向走", list.getColumnWidthAt(1), 0);
                    } else {
                        value = new TextItem("直方向走", list.getColumnWidthAt(1), 0);
                    }
                    break;
                case 6:
                    if (GameScene.active) {
                        value = new TextItem("[开]", list.getColumnWidthAt(1), 0);
                    } else {
                        value = new TextItem("[关]", list.getColumnWidthAt(1), 0);
                    }
                    break;
                case 7:
                    // tickCount is the index of the chosen entry in colorNamesExtra.
                    value = new TextItem(GameText.colorNamesExtra[GameScene.tickCount], list.getColumnWidthAt(1), 0);
                    break;
            }

            value.color = GameText.colorValues[9];
            value.setFlag(67108864, true);
            list.setCell(value, i * 2 + 1);
        }

        // Starts the selection on cell 1, the value cell of the first row.
        list.setSelectedIndex(1);
    }

    public void onEvent(int eventId, Widget widget) {
        super.onEvent(eventId, widget);
        int widgetIndex = widget.index;
        if (eventId == 1789450000) {

            String option = settings.getPopupText(10);
            // selected is a cell index, not a row, so selected / 2 gives the row: cell 7 and cell
            // 6 both mean row 3.
            int selected = ((ListView) getWidget(23003)).getSelectedIndex();
            if (option.equals("1行")) {
                GameScene.pageSize = 1;
            } else if (option.equals("2行")) {
                GameScene.pageSize = 2;
            } else if (option.equals("3行")) {
                GameScene.pageSize = 3;
            } else if (option.equals("4行")) {
                GameScene.pageSize = 4;
            } else if (option.equals("全屏")) {
                // Full screen derives the row count from the line height. A height of 15 gives 300
                // / 15 = 20 rows, which is above 4, so both list builders display it as 全屏.
                GameScene.pageSize = 300 / RichText.getLineHeight();
            } else if (option.equals("[开]")) {
                if (selected / 2 == 1) {
                    GameState2.getInstance();
                    GameState2.sparEnabled = true;
                } else if (selected / 2 == 2) {
                    BattleUnit.showName = true;
                } else if (selected / 2 == 3) {
                    GameScene.enabled = true;
                    GameState2.setMenuVisible(6, false);
                } else if (selected / 2 == 6) {
                    GameScene.active = true;
                }
            } else if (option.equals("[关]")) {
                if (selected / 2 == 1) {
                    GameState2.getInstance();
                    GameState2.sparEnabled = false;
                } else if (selected / 2 == 2) {
                    BattleUnit.showName = false;
                } else if (selected / 2 == 3) {
                    GameScene.enabled = false;
                    GameState2.setMenuVisible(6, true);
                } else if (selected / 2 == 6) {
                    GameScene.active = false;
                }
            } else if (option.equals("全部显示")) {
                GameScene.displayMode = 0;
            } else if (option.equals("不显名字")) {
                GameScene.displayMode = 1;
            } else if (option.equals("不显角色")) {
                GameScene.displayMode = 2;
            } else if (option.equals("全部屏蔽")) {
                GameScene.displayMode = 3;
            } else if (option.equals("斜方向走")) {
                MainCanvas2.flagC = true;
            } else if (option.equals("直方向走")) {
                MainCanvas2.flagC = false;
            } else if (option.equals(GameText.colorNamesExtra[0])) {
                GameScene.tickCount = 0;
            } else if (option.equals(GameText.colorNamesExtra[1])) {
                GameScene.tickCount = 1;
            } else if (option.equals(GameText.colorNamesExtra[2])) {
                GameScene.tickCount = 2;
            } else if (option.equals(GameText.colorNamesExtra[3])) {
                GameScene.tickCount = 3;
            } else if (option.equals(GameText.colorNamesExtra[4])) {
                GameScene.tickCount = 4;
            } else if (option.equals(GameText.colorNamesExtra[5])) {
                GameScene.tickCount = 5;
            }

            // Replaces the row's value cell with a coloured item without the width or flag used
            // elsewhere. selected / 2 * 2 + 1 maps either cell of a row to its value cell, so 6
            // and 7 both give 7. refreshMenu restores the usual style on the next widget event.
            TextItem item = new TextItem(option, GameText.colorValues[9]);
            ((ListView) getWidget(23003)).setCell(item, selected / 2 * 2 + 1);
            return;
        } else {
            // Saving opens widget 122 and then stores the eight settings in row order, from
            // pageSize through tickCount.
            if (eventId == 2 && widgetIndex == 23002) {
                UiManager.getInstance().openWidget(122);
                StringUtil.saveSettings(GameScene.pageSize, GameState2.sparEnabled, BattleUnit.showName, GameScene.enabled, GameScene.displayMode, MainCanvas2.flagC, GameScene.active, GameScene.tickCount);
            }
        }
    }

    protected void onWidgetEvent(Widget widget) {
        Object o = null;
        // Runs before any popup opens, so the value cells already match the current static
        // settings.
        refreshMenu();

        int selected = ((ListView) getWidget(23003)).getSelectedIndex();
        switch (widget.getIndex()) {
            case 23003: {
                // Each row's popup offers exactly the texts that onEvent compares against. Rows 1,
                // 2, 3 and 6 share the on/off pair, and onEvent tells them apart by row.
                switch (selected / 2) {
                    case 0: {
                        String[] lineOptions = new String[]{"1行", "2行", "3行", "4行", "全屏"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 36, 0, lineOptions, this);
                        return;
                    }
                    case 1: {
                        String[] switchOptions = new String[]{"[开]", "[关]"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, switchOptions, this);
                        return;
                    }
                    case 2: {
                        String[] switchOptions = new String[]{"[开]", "[关]"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, switchOptions, this);
                        return;
                    }
                    case 3: {
                        String[] switchOptions = new String[]{"[开]", "[关]"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, switchOptions, this);
                        return;
                    }
                    case 4: {
                        String[] displayOptions = new String[]{"全部显示", "不显名字", "不显角色", "全部屏蔽"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, displayOptions, this);
                        return;
                    }
                    case 5: {
                        String[] walkOptions = new String[]{"斜方向走", "直方向走"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, walkOptions, this);
                        return;
                    }
                    case 6: {
                        String[] switchOptions = new String[]{"[开]", "[关]"};
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, switchOptions, this);
                        return;
                    }
                    case 7: {
                        // Row 7 offers the whole colorNamesExtra array, so a choice's text matches
                        // its index in tickCount.
                        NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, GameText.colorNamesExtra, this);
                        return;
                    }
                }

                break;
            }
        }

    }

    /**
     * Writes the value column (cell 2*i+1) again from the current settings, with the texts and
     * cell style onCreate gives it, so a row changed through the popup shows like the others.
     */
    void refreshMenu() {
        ListView list = (ListView) getWidget(23003);
        String[] displayNames = {"全部显示", "不显名字", "不显角色", "全部屏蔽"};
        String[] values = new String[8];
        // Builds the same value texts as onCreate, in row order.
        values[0] = GameScene.pageSize > 4 ? "全屏" : new StringBuffer().append(GameScene.pageSize).append("行").toString();
        values[1] = GameState2.sparEnabled ? "[开]" : "[关]";
        values[2] = BattleUnit.showName ? "[开]" : "[关]";
        values[3] = GameScene.enabled ? "[开]" : "[关]";
        // displayMode must be 0 to 3 to index displayNames.
        values[4] = displayNames[GameScene.displayMode];
        values[5] = MainCanvas2.flagC ? "斜方向走" : "直方向走";
        values[6] = GameScene.active ? "[开]" : "[关]";
        values[7] = GameText.colorNamesExtra[GameScene.tickCount];
        for (int i = 0; i < values.length; ++i) {
            TextItem value = new TextItem(values[i], list.getColumnWidthAt(1), 0);
            value.color = GameText.colorValues[9];
            value.setFlag(67108864, true);
            list.setCell(value, i * 2 + 1);
        }
    }
}
