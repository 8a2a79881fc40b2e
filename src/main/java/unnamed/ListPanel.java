/*
 * Hosts two subscreens as the pages of tab grid 122001: options (UI 23) and menu (UI 120), which
 * are later looked up by the widget ids 23000 and 120000. Opening the grid refreshes the selected
 * page, and keys and events go to the menu screen.
 */
package unnamed;

public class ListPanel extends WidgetScreen {
    ItemGrid progressBar;

    protected void onCreate() {
        super.onCreate();

        showTip(26);

        this.progressBar = (ItemGrid) getWidget(122001);

        this.progressBar.setFlag(67108872, true);
        int itemCount = this.progressBar.getItemCount();

        OptionsScreen optiosScreen = new OptionsScreen();
        optiosScreen.loadUi(23);
        registerWidget(optiosScreen);

        MenuScreen menuScreen = new MenuScreen();
        menuScreen.loadUi(120);
        registerWidget(menuScreen);


        // Sized by the grid's item count; only the first two entries are filled.
        Widget[] pages = new Widget[itemCount];
        pages[0] = optiosScreen;
        pages[1] = menuScreen;
        this.progressBar.setChildWidgets(pages);
    }

    public void onKey(int key) {
        MenuScreen menuScreen = (MenuScreen) getWidget(120000);
        if (menuScreen != null)
            menuScreen.onKey(key);
    }

    protected void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {
            case 122001:
                switch (this.progressBar.getSelectedIndex()) {
                    case 0:
                        ((OptionsScreen) getWidget(23000)).onRefresh();
                        return;
                    case 1:
                        ((MenuScreen) getWidget(120000)).onRefresh();
                        return;
                }
                return;
        }
    }

    public boolean handleEvent(int event) {
        boolean eventHandled = false;
        MenuScreen menuScreen = (MenuScreen) getWidget(120000);
        // While the menu is waiting for input, it alone handles the event and the base handler is
        // skipped.
        if (menuScreen.awaitingInput) {
            eventHandled = menuScreen.handleEvent(event);
        } else
            eventHandled = super.handleEvent(event);
        return eventHandled;
    }
}
