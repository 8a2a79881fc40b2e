package unnamed;

/**
 * Title screen (window 216). The intro opens it, and login (2) and registration (400) return to
 * it. Its list leads to login or to registration.
 */
public class NewsScreen extends WidgetScreen {
    public final int menuListId = 216001;
    final String[] menuLabels = {"登录游戏", "注册帐号"};

    protected void onCreate() {
        super.onCreate();
        ListView list = (ListView) getWidget(216001);
        // The list gets one row per label before setCell fills those rows by index.
        list.expandToFit(this.menuLabels.length);
        for (int i = 0; i < this.menuLabels.length; ++i) {
            list.setCell(new TextItem(this.menuLabels[i], GameText.colorValues[9]), i);
        }
        setFocus(216001);
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 216001:
                // The next screen is opened before this one closes, so a screen is always showing.
                switch (((ListView) getWidget(216001)).getSelectedIndex()) {
                    case 0:
                        UiManager.getInstance().openWidget(2);
                        closeScreen();
                        return;
                    case 1:
                        UiManager.getInstance().openWidget(400);
                        closeScreen();
                        return;
                }
                // Any other selection leaves the title screen open.
                return;
        }
    }
}
