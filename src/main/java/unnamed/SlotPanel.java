package unnamed;

/**
 * Fourth tab of the character toolbar (layout 16, embedded by ToolbarScreen): three choice rows,
 * 16001 to 16003. Changing a row starts editing (tag 1); 16004 confirms the rows and ends it, and
 * back in ToolbarScreen rolls the changed rows back.
 */
public class SlotPanel extends WidgetScreen {
    public final int gridAId = 16001;
    public final int gridBId = 16002;
    public final int gridCId = 16003;
    public final int confirmId = 16004;
    SlotGrid gridA;
    SlotGrid gridB;
    SlotGrid gridC;

    protected void onCreate() {
        super.onCreate();
        this.gridA = new SlotGrid((ItemGrid) getWidget(16001));
        this.gridB = new SlotGrid((ItemGrid) getWidget(16002));
        this.gridC = new SlotGrid((ItemGrid) getWidget(16003));
        // the rows are drawn as cells (ItemGrid.paint draws a grid only with a style flag)
        getWidget(16001).setFlag(8, true);
        getWidget(16002).setFlag(8, true);
        getWidget(16003).setFlag(8, true);
    }

    /**
     * ToolbarScreen calls it when the tab opens: the rows show their confirmed choices and editing
     * ends.
     */
    public void onRefresh() {
        // Unconfirmed choices are dropped here, so leaving the tab without 16004 loses them.
        this.gridA.reset();
        this.gridB.reset();
        this.gridC.reset();
        setTag(0);
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 16001:
            case 16002:
            case 16003:
                // Tag 1 stays set even if the player changes the rows back; only confirm or
                // onRefresh clears it.
                if (this.gridA.isChanged() || this.gridB.isChanged() || this.gridC.isChanged()) {
                    setTag(1);
                }
                return;
            case 16004:
                // All three rows are confirmed, changed or not, before editing ends.
                this.gridA.confirm();
                this.gridB.confirm();
                this.gridC.confirm();
                setTag(0);
                return;
        }
    }
}
