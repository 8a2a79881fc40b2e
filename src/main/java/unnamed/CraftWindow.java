/*
 * Lets the player pick a skill from gameState.kindFive, a level and a price, and sends that choice
 * as message 1731 with subtype byte 5; for a selected kindFour row, it sends that row's key with
 * subtype byte 6. onWidgetEvent checks the inputs and opens popups. The chosen entry returns
 * through onEvent into handleServerReply, which reads it and branches on the widget that has
 * focus. A skill and level pair is keyed as age * 1000 + level in hasRecipe and in both messages.
 * handleMessage fills kindFive from message type 21, and onRefresh lays out kindFour as three list
 * cells per row.
 */
package unnamed;

public class CraftWindow extends WidgetScreen {

    /**
     * Widget ids used with getWidget and compared with widget.getIndex() and
     * focusWidget.getIndex(); as final ints set from constants they can serve as case labels.
     */
    final int skillListButtonId = 213001;
    final int skillNameFieldId = 213002;
    final int levelButtonId = 213003;
    final int levelFieldId = 213004;
    final int spareButtonId = 213006;
    final int priceFieldId = 213007;
    final int confirmButtonId = 213008;
    final int removeButtonId = 213009;
    final int editButtonId = 213010;
    final int resetButtonId = 213011;
    final int recipeListId = 213012;

    public final byte categoryNone = 0;
    public final byte categoryOne = 1;
    public final byte categoryTwo = 2;
    public final byte categoryThree = 3;
    private int selectedLevel;
    /**
     * Skill chosen from kindFive; it is null until the skill popup returns, and both the level
     * button and confirm stop while it is null.
     */
    private PetData selectedSkill;
    /**
     * Age, name, level and price from the last confirmed choice, in that order; takeIngredients
     * hands them out and empties the slots.
     */
    private Record2[] ingredients = new Record2[4];

    @Override
    protected void onCreate() {
        super.onCreate();
        addFlag((byte)16);
        getWidget(skillNameFieldId).setFlag(4, true);
        getWidget(levelFieldId).setFlag(4, true);
        getWidget(removeButtonId).setFlag(4, true);
        getWidget(editButtonId).setFlag(4, true);
        getWidget(resetButtonId).setFlag(4, true);
        getWidget(recipeListId).setFlag(580, true);
        getWidget(recipeListId).saveBounds();
    }

    @Override
    public void resetPanelRect() {
        panelMode = -1;
    }

    @Override
    protected void onWidgetEvent(Widget widget) {
        Object options = null;
        switch (widget.getIndex()) {
            case skillListButtonId: // 生活技能列表按键
                // With no skills loaded there is nothing to choose, so a message is shown instead
                // of an empty popup.
                if (gameState.kindFive.size() <= 0) {
                    UiManager.getInstance().showMessage("", "\u6682\u65e0\u751f\u6d3b\u6280\u80fd\uff01", 112, 0, 120, 1000L);
                    return;
                }
                // Names are added in kindFive order, so the popup index read in handleServerReply
                // is also the kindFive index.
                String options2[] = new String[gameState.kindFive.size()];
                for (int index = 0; index < gameState.kindFive.size(); index++) {
                    options2[index] = ((PetData)gameState.kindFive.elementAt(index)).getName();
                }
                NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, options2, this);
                break;
            case levelButtonId:
                if (selectedSkill == null) {
                    UiManager.getInstance().showMessage("", "\u8bf7\u9009\u62e9\u6280\u80fd", 144, 0, 120, 1000L);
                    return;
                }
                // Offers the skill's type / 10 + 1 levels: type 25 gives 25 / 10 + 1 = 3 entries,
                // levelNames[0] to levelNames[2].
                options = new String[selectedSkill.getType() / 10 + 1];
                for (int i = 0; i < ((String[])options).length; i++) {
                    ((String[])options)[i] = GameText.levelNames[i];
                }
                NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, (String[])options, this);
                break;
            case priceFieldId:
                // Opens text input prefilled with the current price text, passing this window
                // along.
                TextInputForm.show("\u8bf7\u8f93\u5165\u4ef7\u683c", 9, 2, ((TextInputField)getWidget(priceFieldId)).getText(), this);
                break;
            case confirmButtonId:
                if (selectedSkill == null) {
                    UiManager.getInstance().showMessage("", "\u8bf7\u9009\u62e9\u6280\u80fd", 144, 0, 120, 1000L);
                    return;
                }
                if (selectedLevel == -1) {
                    UiManager.getInstance().showMessage("", "\u8bf7\u9009\u62e9\u7b49\u7ea7", 144, 0, 120, 1000L);
                    return;
                }
                // A getIntValue of -1 counts as no price entered.
                if (((TextInputField)getWidget(priceFieldId)).getIntValue() == -1) {
                    UiManager.getInstance().showMessage("", "\u8bf7\u8f93\u5165\u4ef7\u683c", 144, 0, 120, 1000L);
                    return;
                }
                // Refuses a skill and level pair that already has a kindFour row, using the same
                // key as hasRecipe; age 7 and level 20 give 7020.
                if (hasRecipe(selectedSkill.getAge() * 1000 + selectedLevel)) {
                    UiManager.getInstance().showMessage("", "\u8be5\u7c7b\u578b\u5df2\u6446\u644a", 144, 0, 120, 1000L);
                    return;
                }
                // The four values are stored for takeIngredients before the message goes out.
                ingredients[0] = new IntValue(selectedSkill.getAge());
                ingredients[1] = new StringValue(selectedSkill.getName());
                ingredients[2] = new IntValue(selectedLevel);
                ingredients[3] = new IntValue(((TextInputField)getWidget(priceFieldId)).getIntValue());
                int id = selectedSkill.getAge() * 1000 + selectedLevel;
                // Subtype byte 5 carries the key and the price parsed from the field's text; the
                // trailing byte 2 also ends the subtype 6 message in handleServerReply.
                MessageSender.getInstance().send(
                        1731,
                        new ByteItem((byte)5),
                        new IntValue(id),
                        new IntValue(Integer.parseInt(((TextInputField)getWidget(priceFieldId)).getText())),
                        new ByteItem((byte)2));
                break;
            case recipeListId:
                // Rows past the end of kindFour have no record, so they get no popup.
                if (((ListView)getWidget(recipeListId)).getSelectedRowNumber() < gameState.kindFour.size()) {
                    NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, new String[]{"\u4e0b\u67b6","\u8fd4\u56de"}, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(int n, Widget eventSource) {
        super.onEvent(n, eventSource);
        // All codes reach the base class first; only this code also reads the popup choice.
        if (n == 1789450000) {
            handleServerReply();
        }
    }

    public void handleServerReply() {
        String type = null;
        int n = -1;
        // The result is routed by the widget that opened the popup, which still holds focus.
        switch (focusWidget.getIndex()) {
            case skillListButtonId:
                // The index maps straight into kindFive because the option list was built in that
                // order.
                n = settings.getPopupIndex(10);
                selectedSkill = (PetData) gameState.kindFive.elementAt(n);
                ((TextItem) getWidget(skillNameFieldId)).setText(selectedSkill.getName());
                color = GameText.colorValues[9];
                break;
            case levelButtonId:
                n = settings.getPopupIndex(10);
                ((TextItem) getWidget(levelFieldId)).setText(GameText.levelNames[n]);
                color = GameText.colorValues[9];
                // Stored as index * 10, so index 2 becomes level 20.
                selectedLevel = n * 10;
                break;
            case recipeListId:
                type = settings.getPopupText(10);
                // Only the first of the two options sends a message; the other does nothing here.
                if (type.equals("\u4e0b\u67b6")) {
                    int index = ((ListView)getWidget(recipeListId)).getSelectedRowNumber();
                    // Guards against a selected row beyond kindFour's current size.
                    if (index >= gameState.kindFour.size()) {
                        return;
                    }
                    Record2[] ingredientRecords = (Record2[]) (Record2[]) gameState.kindFour.elementAt(index);
                    // Rebuilds the age * 1000 + level key from record fields 0 and 2 and sends it
                    // with subtype byte 6.
                    int id = ingredientRecords[0].getCount() * 1000 + ingredientRecords[2].getCount();
                    MessageSender.getInstance().send(1731,
                            new ByteItem((byte)6),
                            new IntValue(id),
                            new ByteItem((byte)2));
                }
            default:
                break;
        }
    }

    /**
     * Returns the four stored values and nulls each slot, so a second call before the next confirm
     * returns four nulls.
     */
    public Record2[] takeIngredients() {
        Record2[] result = new Record2[4];
        for (int i = 0; i < ingredients.length; i++) {
            result[i] = ingredients[i];
            ingredients[i] = null;
        }
        return result;
    }

    /**
     * Blanks the skill name, level and price fields; selectedSkill and selectedLevel keep their
     * values.
     */
    public void clearInputs() {
        ((TextItem)getWidget(skillNameFieldId)).setText("");
        ((TextItem)getWidget(levelFieldId)).setText("");
        ((TextInputField)getWidget(priceFieldId)).setText4("");
    }

    /**
     * Scans kindFour for a record whose field 0 times 1000 plus field 2 equals value; with an
     * empty kindFour it returns false.
     */
    private boolean hasRecipe(int value) {
        for (int i = 0; i < gameState.kindFour.size(); i++) {
            Record2[] ingredientRecords = (Record2[])(Record2[]) gameState.kindFour.elementAt(i);
            int id = ingredientRecords[0].getCount() * 1000 + ingredientRecords[2].getCount();
            if (id == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        ((ListView)getWidget(recipeListId)).clear();
        // Grows the list only when it has fewer than three cells per kindFour row; 4 rows need 12
        // cells.
        if (((ListView)getWidget(recipeListId)).getCellCount() < gameState.kindFour.size() * 3) {
            ((ListView)getWidget(recipeListId)).expandToFit(gameState.kindFour.size() * 3);
        }
        // Row i fills cells 3i, 3i+1 and 3i+2 with record fields 1, 2 and 3; field 0 only appears
        // in keys.
        for (int i = 0; i < gameState.kindFour.size(); i++) {
            Record2[] ingredientRecords = (Record2[])(Record2[]) gameState.kindFour.elementAt(i);
            TextItem item0 = new TextItem(ingredientRecords[1].toString(), GameText.colorValues[9]);
            ((ListView)getWidget(recipeListId)).setCell(item0, 3 * i);
            TextItem item1 = new TextItem(ingredientRecords[2].getCount() + "" , GameText.colorValues[9]);
            ((ListView)getWidget(recipeListId)).setCell(item1, 3 * i + 1);
            TextItem item2 = new TextItem(ingredientRecords[3].getCount() + "" , GameText.colorValues[9]);
            ((ListView)getWidget(recipeListId)).setCell(item2, 3 * i + 2);
        }
    }

    @Override
    public void handleMessage(MessageSender message) {
        // Only message type 21 is handled; it appends skills after any already in kindFive.
        switch (message.getByte(0)) {
            case 21:
                // The count comes from byte 1, and each skill takes three consecutive fields from
                // index 2 on (int, string, byte), so skill 1 reads indices 5, 6 and 7.
                int count = message.getByte(1);
                int i = 3;
                for (int index = 0; index < count; ++index) {
                    PetData p = new PetData();
                    p.setAge(message.getIntAt(2 + index * i));
                    p.setName(message.getString(3 + index * i));
                    p.setType(message.getByte(4 + index * i));
                    gameState.kindFive.addElement(p);
                }
                break;
            default:
                break;
        }
    }
}
