/*
 * Builds a two-pane screen: an outer grid whose first slot holds a menu grid, which itself hosts
 * an announcement panel, and whose second slot holds a member list panel. onRefresh copies the
 * screen's public fields into those panels. It picks disciple or partner data by the member
 * panel's listMode. refresh asks the member panel to drop the member identified by refreshCode.
 * The fields are set from outside, and onRefresh must run after onCreate has registered both
 * panels.
 */
package unnamed;

import java.util.Vector;

public class MentorPanel extends WidgetScreen {
    ItemGrid menu;
    public byte menuMode;
    public byte subMode;
    public Vector discipleList;
    public Vector discipleItems;
    public Vector partnerItems;
    public int selectedIndex;
    public int refreshCode;
    public String targetName;
    public byte counter;
    public byte flag;
    public AnnouncementMenu infoView;

    protected void onCreate() {
        super.onCreate();
        showTip(7);
        // The outer grid must report at least two items and the menu grid at least one, because
        // the child arrays below are sized by those counts and slots 0 and 1 are written.
        ItemGrid outerGrid = (ItemGrid) getWidget(34001);
        outerGrid.setFlag(67108872, true);
        int outerCount = outerGrid.getItemCount();
        this.discipleList = new Vector(5);

        this.menu = (ItemGrid) getWidget(34002);
        this.menu.setFlag(67108880, true);

        MemberListPanel2 memberPanel = new MemberListPanel2();
        memberPanel.loadUi(54);
        memberPanel.listMode = 0;
        memberPanel.setFocus(-1);
        registerWidget(memberPanel);

        int count = this.menu.getItemCount();
        AnnouncementMenu infoPanel = new AnnouncementMenu();
        this.infoView = infoPanel;
        infoPanel.loadUi(52);
        infoPanel.setFocus(-1);
        registerWidget(infoPanel);

        Widget[] children = new Widget[count];
        children[0] = infoPanel;
        this.menu.setChildWidgets(children);

        // This passes whatever discipleItems holds at creation time; onRefresh later refills the
        // rows from the current field.
        memberPanel.setMembers(this.discipleItems);

        Widget[] outerChildren = new Widget[outerCount];
        outerChildren[0] = this.menu;
        outerChildren[1] = memberPanel;
        outerGrid.setChildWidgets(outerChildren);

        outerGrid.setFlag(512, true);
        outerGrid.setFlag(32, true);
    }

    public void onRefresh() {
        MemberListPanel2 memberPanel = (MemberListPanel2) getWidget(54000);
        // Mode 0 shows disciples with menuMode and flag, and mode 1 shows partners with subMode
        // and counter. Any other mode leaves the rows as they are and only updates the title.
        if (memberPanel.listMode == 0) {
            memberPanel.tabIndex = this.menuMode;
            memberPanel.selectedValue = this.flag;
            memberPanel.fillMemberRows(this.discipleItems);
            memberPanel.adjustCount(0);
        } else if (memberPanel.listMode == 1) {
            memberPanel.tabIndex = this.subMode;
            memberPanel.selectedValue = this.counter;
            memberPanel.fillMemberRows(this.partnerItems);
            memberPanel.adjustCount(0);
        }
        memberPanel.title = this.targetName;

        AnnouncementMenu infoPanel = (AnnouncementMenu) getWidget(52000);
        infoPanel.lineCount = this.selectedIndex;
        infoPanel.fillRecords(this.discipleList);
    }

    public void refresh() {
        MemberListPanel2 memberPanel = (MemberListPanel2) getWidget(54000);
        memberPanel.removeMember(memberPanel, this.refreshCode);
    }
}
