/*
 * Lists growth values read from the listener's Overlay as labelled rows in grid 138002, and paints
 * a bar at each row. A bar's filled width is the value divided by a maximum. onRefresh builds the
 * texts. handleMessage stores the maxima from a subcode 18 message, and paint draws bars only
 * after those maxima have arrived.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StatPanel extends WidgetScreen {
    /**
     * Both icons come from source 6075111: frame 1 is drawn whole as the track, and frame 0 is
     * clipped to the filled width.
     */
    IconRef fillBar;
    IconRef progressBar;
    /**
     * Per-row maximum for the bars; it stays null until a subcode 18 message arrives.
     */
    public int[] levels;
    final int slot1Id = 138001;
    final int slot3Id = 138003;
    final int slot4Id = 138004;
    final int slot2Id = 138002;

    public StatPanel() {
        this.progressBar = null;
        this.fillBar = null;
        this.progressBar = new IconRef(6075111, 1);
        this.fillBar = new IconRef(6075111, 0);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        getWidget(slot4Id).setFlag(2, true);
        getWidget(slot1Id).setFlag(4, true);
        getWidget(slot2Id).setFlag(704, true);
    }

    /**
     * Returns the Overlay of the listener, cast to GameContext; it is null when there is no
     * listener.
     */
    Overlay getPlayerState() {
        GameContext d = (GameContext) this.listener;
        if (null == d) {
            return null;
        }
        return d.getOverlay();
    }

    /**
     * Formats thousandths as a decimal with three places. 12345 gives scale 12000 and tmp 345, so
     * "12.345"; 12045 gives "12.045"; 12005 gives "12.005".
     */
    public String formatLevel(int thousandths) {
        String text;
        String result = "";
        int scale = 1000 * (thousandths / 1000);
        int tmp = thousandths - scale;
        // A negative input skips padding and gives a leading minus after "0.".
        if (thousandths >= 0) {
            if (tmp < 100) {
                if (tmp / 10 > 0) {
                    text = "" + (thousandths / 1000) + ".0" + tmp;
                } else {
                    text = "" + (thousandths / 1000) + ".00" + tmp;
                }
            } else {
                text = "" + (thousandths / 1000) + "." + tmp;
            }
            result = text;
        } else {
            result = new StringBuffer().append("0.").append(thousandths).toString();
        }
        return result;
    }

    @Override
    public void onRefresh() {
        Overlay state = getPlayerState();
        ((TextItem) getWidget(slot1Id)).setSprite(state.createSprite());
        String[] results = new String[GameText.growthNames.length];
        // Each name except the last gets property 49+i appended. The last row instead shows
        // property 54, formatted by formatLevel.
        for (int i = 0; i < GameText.growthNames.length - 1; i++) {
            StringBuffer sb = StringUtil.append((StringBuffer) null, GameText.growthNames[i]);
            StringUtil.append(sb, state.getIntProperty((byte) (49 + i)));
            results[i] = sb.toString();
        }
        String levelText = formatLevel(state.getIntProperty((byte) 54));
        results[results.length - 1] = new StringBuffer().append(GameText.growthNames[results.length - 1]).append(levelText).toString();
        this.gameState.showGrid(results, null, slot2Id, this, false);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (this.levels == null) {
            return;
        }
        Overlay state = getPlayerState();
        ListView f = (ListView) getWidget(slot2Id);
        // Fill width is the icon width times the value over the maximum: width 60, value 30 and
        // maximum 120 give 15 pixels. The clip is saved and restored so the narrowed clip does not
        // affect later drawing.
        for (int i = 0; i < f.getCellCount(); i++) {
            TextItem item = (TextItem) f.getCell(i);
            int cx = item.getX();
            int cy = item.getY() + Config.font.getBaselinePosition();
            this.progressBar.draw(g, cx, cy);
            StringUtil.saveClip(g);
            g.setClip(cx, cy, (this.fillBar.getWidth() * state.getIntProperty((byte) (49 + i))) / this.levels[i], this.fillBar.getHeight());
            this.fillBar.draw(g, cx, cy);
            StringUtil.restoreClip(g);
        }
    }

    @Override
    public void handleMessage(MessageSender m) {
        // Byte 0 is the subcode. For subcode 18, maxima are read from int slot 2 onward, one per
        // growth name.
        switch (m.getByte(0)) {
            case 18:
                this.levels = new int[GameText.growthNames.length];
                for (int i = 0; i < this.levels.length; i++) {
                    this.levels[i] = m.getIntAt(i + 2);
                }
                return;
            default:
                return;
        }
    }
}
