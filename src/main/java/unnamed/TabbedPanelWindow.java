/*
 * Builds a window whose skill-bar grid switches between three sub-screens, each loaded from its
 * own layout and registered with this screen. onCreate binds keys 28 onward to the grid, one per
 * grid item, then sets the sub-screens as the grid's child widgets. onRefresh writes nameText and
 * infoText into their fields when they are set, then refreshes each sub-screen, looking it up by
 * id.
 */
package unnamed;

public class TabbedPanelWindow extends WidgetScreen {
    public final int infoTabId = 210001;
    public final int actionTabId = 210002;
    public final int nameFieldId = 210003;
    public final int levelFieldId = 210004;
    public final int titleFieldId = 210005;
    public final int skillBarId = 210006;
    public final int itemTabId = 211000;
    public final int petTabId = 212003;
    public final int skillTabId = 212000;
    public final int bindTabId = 214000;
    public String nameText;
    public String infoText;

    protected void onCreate() {
        super.onCreate();
        setCloseHinted(true);
        showTip(14);
        ItemPanel infoPanel = (ItemPanel) getWidget(infoTabId);
        infoPanel.setFlag(2, true);
        ItemGrid grid = (ItemGrid) getWidget(skillBarId);
        int skillCount = grid.getItemCount();
        for (int iter = 0; iter < skillCount; iter++) {
            bindWidgetKey(28 + iter, skillBarId);
        }
        grid.setFlag(67108880, true);
        InfoTab unitPanel = new InfoTab();
        // Each sub-screen loads the layout numbered by its id / 1000, so 211000 gives layout 211.
        unitPanel.loadUi(itemTabId / 1000);
        registerWidget(unitPanel);
        PetListScreen actionTab = new PetListScreen();
        actionTab.loadUi(skillTabId / 1000);
        registerWidget(actionTab);
        PetInfoScreen petInfo = new PetInfoScreen();
        petInfo.loadUi(bindTabId / 1000);
        registerWidget(petInfo);
        // The array is sized by the grid's item count, but slots 0 to 2 are filled by index, so
        // the grid must hold at least three items.
        Widget[] tabs = new Widget[skillCount];
        tabs[0] = unitPanel;
        tabs[1] = actionTab;
        tabs[2] = petInfo;
        grid.setChildWidgets(tabs);
        grid.setFlag(32, true);
    }

    public void onRefresh() {
        if (nameText != null) {
            TextItem t = (TextItem) getWidget(nameFieldId);
            t.setText(nameText);
        }
        if (infoText != null) {
            TextItem t = (TextItem) getWidget(titleFieldId);
            t.setText(infoText);
        }
        ((InfoTab) getWidget(itemTabId)).onRefresh();
        ((PetListScreen) getWidget(skillTabId)).onRefresh();
        ((PetInfoScreen) getWidget(bindTabId)).onRefresh();
    }
}
