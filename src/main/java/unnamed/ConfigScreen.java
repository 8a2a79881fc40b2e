/*
 * Sets up a widget screen that adds flag 8 and focuses widget 119002 on creation, and resets its
 * panel to a fixed 240 by 105 area at y 76.
 */
package unnamed;

public class ConfigScreen extends WidgetScreen {

    protected void onCreate() {
        super.onCreate();
        this.addFlag((byte)8);
        this.setFocus(119002);
    }

    public void resetPanelRect() {
        this.panelX = 0;
        this.panelY = 76;
        this.panelW = 240;
        this.panelH = 105;
        this.panelColor = Config.defaultPanelColor;
        this.panelMode = 1;
    }
}
