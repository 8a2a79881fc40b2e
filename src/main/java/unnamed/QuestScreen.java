package unnamed;

import java.util.Vector;

/**
 * Team list (window 82). GameScene asks for a page of teams with 1023 sub 50 {B page, B level cap}
 * and opens this window; the reply reaches handleMessage as
 * [0] sub, [1]B page count, [2]B n, then n x {I leader id, S leader name, H level, B members}.
 * List 82001 shows one team per row (name, level, members); 82002 and 82003 turn the page, and
 * activating a row asks to view that leader (1303 sub 1).
 */
public class QuestScreen extends WidgetScreen {
    public final int teamListId = 82001;
    public final int prevPageId = 82002;
    public final int nextPageId = 82003;
    /** Row that is selected when the list is next drawn. */
    public int selectedRow;
    /** One Record2[4] per team: leader id, leader name, level, members. */
    Vector rows = new Vector();
    int pageCount;

    public void handleMessage(MessageSender sender) {
        Vector values = sender.values;
        // Team fields start at record 3, four per team, so field j of team i sits at 3+4*i+j; team
        // 1's leader name is record 3+4+1 = 8.
        this.pageCount = ((Record2) values.elementAt(1)).getCount();
        int n = ((Record2) values.elementAt(2)).getCount();
        // The page replaces the rows; teams are never kept across pages.
        this.rows.removeAllElements();
        for (int i = 0; i < n; ++i) {
            Record2[] row = new Record2[4];
            for (int j = 0; j < 4; ++j) {
                row[j] = (Record2) values.elementAt(3 + 4 * i + j);
            }
            this.rows.addElement(row);
        }
        refreshView();
    }

    /**
     * Rebuilds the list from the rows and selects selectedRow.
     */
    public void refreshView() {
        ListView list = (ListView) getWidget(82001);
        list.clear();
        // An empty page keeps one row: a list expanded to no rows has no row height to copy.
        list.expandToFit((this.rows.size() == 0 ? 1 : this.rows.size()) * 3);
        for (int i = 0; i < this.rows.size(); ++i) {
            Record2[] row = (Record2[]) this.rows.elementAt(i);
            list.setCell(new TextItem(row[1].toString(), GameText.colorValues[9]), 3 * i);
            list.setCell(new TextItem(row[2].getCount() + "级", GameText.colorValues[9]), 3 * i + 1);
            list.setCell(new TextItem(row[3].getCount() + "人", GameText.colorValues[9]), 3 * i + 2);
        }
        // A shorter page can leave selectedRow past the end; then nothing is selected.
        if (this.selectedRow < this.rows.size()) {
            list.setSelectedIndex(3 * this.selectedRow);
        }
        turnPage(0, 82002, 82003, this.pageCount);
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 82001:
                // Three cells per team, so cell 7 belongs to team 2.
                this.selectedRow = ((ListView) getWidget(82001)).getSelectedIndex() / 3;
                // The placeholder row on an empty page has no team and sends nothing.
                if (this.selectedRow < this.rows.size()) {
                    Record2[] row = (Record2[]) this.rows.elementAt(this.selectedRow);
                    MessageSender.getInstance().send(1303, new ByteItem((byte) 1), new IntValue(row[0].getCount()));
                }
                return;
            case 82002:
                // A page is only requested when turnPage returns true.
                if (turnPage(-1, 82002, 82003, this.pageCount)) {
                    requestPage();
                }
                return;
            case 82003:
                if (turnPage(1, 82002, 82003, this.pageCount)) {
                    requestPage();
                }
                return;
        }
    }

    private void requestPage() {
        // A new page starts with its first team selected.
        this.selectedRow = 0;
        // The page goes out as a byte, so page numbers above 127 wrap to negative values.
        MessageSender.getInstance().send(1023, new ShortValue((short) 50), new ByteItem((byte) getCurrentPage()), new ByteItem(Config.playerLevelCap));
    }
}
