/*
 * Lets the player choose a race, a portrait and a gender for a new character, then submit it with
 * a nickname. The left and right arrow grids (25011, 25012) step whichever of the three option
 * rows (25101–25103) has focus. handleEvent keeps both grids' selected index equal to that row,
 * and cycleOption reads that index to decide which choice to change. Every change runs
 * refreshAppearance, which turns the three indices into one appearance id and pushes it into the
 * shared Format model whose sprite the preview widget shows. The confirm widget sends that id, the
 * nickname and the slot chosen on screen 14.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterCreateScreen extends WidgetScreen {
    final int ID_RACE_TEXT = 25101;
    final int ID_AVATAR_TEXT = 25102;
    final int ID_GENDER_TEXT = 25103;
    final int ID_PREVIEW = 25004;
    final int ID_TITLE_TEXT = 25005;
    final int ID_ITEM_6 = 25006;
    final int ID_NICKNAME_INPUT = 25007;
    final int ID_CONFIRM_BUTTON = 25008;
    final int ID_LABEL_10 = 25010;
    final int ID_PREV_BUTTON = 25011;
    final int ID_NEXT_BUTTON = 25012;
    final int ID_OPTION_A = 25021;
    final int ID_OPTION_B = 25022;
    final int ID_OPTION_C = 25023;
    final int ID_OPTION_D = 25024;
    Format characterModel = new Format(0, 0, (byte) 1, 100000, 100, 0);
    int cachedRace = -1;
    boolean confirmed = false;
    int raceIndex;
    int avatarIndex;
    int genderIndex;
    ListView[] optionRows = new ListView[3];
    IconRef selectedIcon = null;
    int appearanceId;
    Sprite racePreview;
    Sprite avatarPreview;
    /**
     * Base ids passed to the model's refreshEquipment, one for each race index 0–2.
     */
    final int[] raceBaseIds = new int[]{19000, 26000, 20000};
    /**
     * Twelve ids in two gender blocks of six; within a block the order is race first, then
     * portrait (see the index formula in refreshAppearance).
     */
    final int[] appearanceIds = new int[]{100, 101, 102, 103, 104, 105, 200, 201, 202, 203, 204, 205};
    final String[] raceNames = new String[]{"人族", "仙族", "妖族"};
    final String[] avatarNames = new String[]{"头像一", "头像二"};
    final String[] genderNames = new String[]{"男", "女"};
    final byte TAB_FIRST = 0;
    final byte TAB_SECOND = 1;


    protected void onCreate() {
        super.onCreate();
        this.getWidget(25102).setFlag(67108876, true);
        this.getWidget(25103).setFlag(67108876, true);
        this.getWidget(25101).setFlag(67108876, true);
        this.getWidget(25022).setFlag(2, true);
        this.getWidget(25011).setFlag(67108900, true);
        // Both tinted panels are built once here and drawn on every paint; their sizes fit inside
        // the borders painted around them (200x76 inside 204x80, 200x146 inside 204x150).
        this.racePreview = new Sprite(StringUtil.tintImage((Image) null, 200, 76, 5, 1363));
        this.avatarPreview = new Sprite(StringUtil.tintImage((Image) null, 200, 146, 5, 1363));
        this.getWidget(25012).setFlag(67108900, true);
        ((ItemGrid) this.getWidget(25011)).setMirrored(true);
        ((ItemGrid) this.getWidget(25012)).setMirrored(false);
        ((TextItem) this.getWidget(25004)).setSprite(this.characterModel.createSprite());
        this.characterModel.refreshSlots(0);
        this.characterModel.setMorale(0);
        // At this point all three indices still hold their default 0, so the first model shown
        // uses appearance id 100 and the first race's title.
        this.refreshAppearance();
        this.setFocus(25101);
        // Focus starts on an option row, so both arrow grids start highlighted to match.
        this.getWidget(25012).setHighlighted(true);
        this.getWidget(25011).setHighlighted(true);
    }

    void applyRaceModel(int index) {
        // The bound is the description table rather than raceBaseIds; cycleOption only ever
        // produces 0–2.
        if (index < GameText.raceDescriptions.length) {
            this.characterModel.refreshEquipment(this.raceBaseIds[index]);
        }

    }

    void showRaceTitle(int index) {
        if (index < GameText.raceDescriptions.length) {
            this.getWidget(25005).setText(GameText.raceDescriptions[index]);
        }

    }

    void updateNicknameButton() {
        // Confirm is selectable only when the nickname is non-empty; onWidgetBlur calls this, so
        // the state follows the text once focus leaves a widget.
        boolean enabled = this.getWidget(25007).getText().length() > 0;
        this.getWidget(25008).setSelectable(enabled);
    }

    public void paint(Graphics g) {
        // Draw order matters: backgrounds first, then each tinted panel before its border so the
        // frame lies on top, and widgets last so they cover the panels.
        ImageLoader.drawImage(5420000, g, 0, 0);
        ImageLoader.drawImage(5430000, g, 50, 3);
        ImageLoader.drawImage(5410000, g, 189, 53);
        ImageLoader.drawImageFrame(5410000, g, 0, 53, 2);
        this.avatarPreview.draw(g, 20, 52);
        ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 20, 50, 204, 150);
        this.racePreview.draw(g, 20, 207);
        ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 20, 205, 204, 80);
        this.paintWidgets(g);
    }

    public boolean handleEvent(int keyCode) {
        // tryNavigate handles the key when focus is above the option rows or the key is
        // keyCodes[4]/[5]; if it refuses, the event is reported as unhandled. Any other key on an
        // option row skips this and reaches the arrow handling below.
        if ((this.getFocusId() < 25101 || keyCode == Config.keyCodes[4] || keyCode == Config.keyCodes[5]) && !this.tryNavigate(keyCode, this.focusWidget)) {
            return false;
        } else {
            if (keyCode != Config.keyCodes[4] && keyCode != Config.keyCodes[5]) {
                // On an option row, keyCodes[3] is forwarded to the next grid (25012) and
                // keyCodes[2] to the previous grid (25011), each passing keyCodes[6] to the grid's
                // layout.
                if (keyCode == Config.keyCodes[3]) {
                    if (this.getFocusId() >= 25101) {
                        ((ItemGrid) this.getWidget(25012)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
                    }
                } else if (keyCode == Config.keyCodes[2]) {
                    if (this.getFocusId() >= 25101) {
                        ((ItemGrid) this.getWidget(25011)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
                    }
                }
            } else if (this.getFocusId() >= 25101) {
                // Focus is read after tryNavigate has moved it. Example: 25103 % 25101 = 2, so
                // both grids select row 2 and the next cycleOption changes the gender.
                int row = this.getFocusId() % 25101;
                ((ItemGrid) this.getWidget(25012)).setSelectedIndex(row);
                ((ItemGrid) this.getWidget(25012)).setHighlighted(true);
                ((ItemGrid) this.getWidget(25011)).setSelectedIndex(row);
                ((ItemGrid) this.getWidget(25011)).setHighlighted(true);
            } else {
                ((ItemGrid) this.getWidget(25012)).setHighlighted(false);
                ((ItemGrid) this.getWidget(25011)).setHighlighted(false);
            }

            return true;
        }
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 25007:
                // Opens the text input form filled with the field's current text, with this screen
                // as the owner.
                TextInputForm.show("请输入昵称：", 8, 0, ((TextInputField) widget).getText(), this);
                break;
            case 25008:
                String nickname = this.getWidget(25007).getText();
                // An empty nickname only shows the message below; a name with no screen 14
                // available sends nothing and shows nothing.
                if (nickname.length() > 0) {
                    RoleSelectScreen roleScreen = (RoleSelectScreen) UiManager.getInstance().getScreen(14);
                    if (null != roleScreen) {
                        byte value = roleScreen.getSelectedSlot();
                        // The overlay icon id is 11000 plus the appearance id, e.g. 11000 + 203 =
                        // 11203.
                        GameScene.overlaySprite = new IconRef(11000 + this.appearanceId);
                        // Sends message 1080 with a short 2, the nickname, the appearance id as a
                        // short and the slot byte, then marks the canvas as waiting on the
                        // network.
                        MessageSender.getInstance().send(1080, new ShortValue((short) 2), new StringValue(nickname), new ShortValue((short) this.appearanceId), new ByteItem(value));
                        MainCanvas.setNetWaiting(false, true);
                    }
                    break;
                }
                UiManager.getInstance().showMessage("请输入昵称！");
                break;
            case 25011:
                this.cycleOption((byte) 0);
                break;
            case 25012:
                this.cycleOption((byte) 1);
        }

    }

    void cycleOption(byte direction) {
        switch (direction) {
            case 0:
                switch (((ItemGrid) this.getWidget(25011)).getSelectedIndex()) {
                    case 0:
                        // Stepping back wraps around: race goes from 0 to 2, and portrait and
                        // gender each go from 0 to 1.
                        this.raceIndex = this.raceIndex - 1 < 0 ? 2 : this.raceIndex - 1;
                        this.getWidget(25101).setText(this.raceNames[this.raceIndex]);
                        break;
                    case 1:
                        this.avatarIndex = this.avatarIndex - 1 < 0 ? 1 : this.avatarIndex - 1;
                        this.getWidget(25102).setText(this.avatarNames[this.avatarIndex]);
                        break;
                    case 2:
                        this.genderIndex = this.genderIndex - 1 < 0 ? 1 : this.genderIndex - 1;
                        this.getWidget(25103).setText(this.genderNames[this.genderIndex]);
                }
                break;
            case 1:
                switch (((ItemGrid) this.getWidget(25012)).getSelectedIndex()) {
                    case 0:
                        // Stepping forward wraps with modulo, e.g. race 2 becomes (2+1)%3 = 0;
                        // each label comes from the matching names array.
                        this.raceIndex = (this.raceIndex + 1) % 3;
                        this.getWidget(25101).setText(this.raceNames[this.raceIndex]);
                        break;
                    case 1:
                        this.avatarIndex = (this.avatarIndex + 1) % 2;
                        this.getWidget(25102).setText(this.avatarNames[this.avatarIndex]);
                        break;
                    case 2:
                        this.genderIndex = (this.genderIndex + 1) % 2;
                        this.getWidget(25103).setText(this.genderNames[this.genderIndex]);
                }
        }

        // Runs on every call, even when the grid's index matches no row, so the model always
        // matches the current indices.
        this.refreshAppearance();
    }

    void refreshAppearance() {
        // Index = race*2 + portrait + 6*gender, range 0–11. Example: race 2, portrait 1, gender 1
        // gives 4+1+6 = 11, which is id 205.
        this.appearanceId = this.appearanceIds[this.raceIndex * 2 + this.avatarIndex + 6 * this.genderIndex];
        this.characterModel.setDefenseSound(this.appearanceId);
        // Gender 0 gives 12100 and 14100, gender 1 gives 12200 and 14200; the icon on 25024 uses
        // frame 3 or 4 in the same way.
        this.characterModel.setAttackSound(12000 + (this.genderIndex > 0 ? 200 : 100));
        this.characterModel.setArchers(14000 + (this.genderIndex > 0 ? 200 : 100));
        ((TextItem) this.getWidget(25024)).setIcon(new IconRef(5292425, 3 + this.genderIndex));
        this.showRaceTitle(this.raceIndex);
        this.applyRaceModel(this.raceIndex);
    }

    protected void onBackKey() {
        // Opens widget 14, the same index the confirm path reads RoleSelectScreen from, before the
        // base back handling runs.
        UiManager.getInstance().openWidget(14);
        super.onBackKey();
    }

    protected void onWidgetBlur(Widget widget) {
        // Rechecks whether confirm is available whenever any widget loses focus, including after
        // the nickname is edited.
        this.updateNicknameButton();
    }
}
