package unnamed;

import java.util.Vector;

/**
 * First page of the mentor window (layout 52, embedded by MentorPanel): panel 52001 shows the
 * lines MentorPanel keeps in its discipleList. A standalone instance only sends the list request
 * that opens the mentor window.
 */
public class AnnouncementMenu extends WidgetScreen {
    /**
     * The methods use the literal 52001 rather than this field, so a new id must be changed in
     * both places.
     */
    public final int textPanelId = 52001;
    /** How many of the records are shown; MentorPanel sets it before fillRecords. */
    public int lineCount;

    /**
     * Keeps the panel's place, to which resetScroll brings it back (as the chat panel does).
     */
    protected void onCreate() {
        super.onCreate();
        // This runs after super.onCreate so that the panel exists; resetScroll in fillRecords
        // brings the panel back to these saved bounds.
        getWidget(52001).saveBounds();
    }

    /**
     * Shows the first lineCount records, one line each (each record's own text).
     */
    public void fillRecords(Vector records) {
        ItemPanel panel = (ItemPanel) getWidget(52001);
        panel.updateFlags();
        // Null records count as an empty list, and lineCount caps the count, so a lineCount of 0
        // shows nothing.
        int count = records == null ? 0 : records.size();
        if (this.lineCount < count) {
            count = this.lineCount;
        }
        for (int i = 0; i < count; ++i) {
            panel.addItem(records.elementAt(i).toString());
        }
        panel.resetScroll();
    }

    /**
     * Asks for a page of the list: 1137 {B sub, B page, B page size}, the same request that
     * MemberListPanel2 sends when the page turns.
     */
    public void sendRequest(byte sub, byte page) {
        // The page size sent is Config.pageIndex, the row count of the member lists, not
        // Config.pageSize.
        MessageSender.getInstance().send(1137, new ByteItem(sub), new ByteItem(page), new ByteItem(Config.pageIndex));
    }
}
