package unnamed;

/**
 * One choice row of SlotPanel: an ItemGrid of layout 16 together with the choice last confirmed,
 * so that an unconfirmed change can be told apart and rolled back.
 */
public class SlotGrid {
    ItemGrid grid;
    int confirmed;

    public SlotGrid(ItemGrid grid) {
        this.grid = grid;
        // Starts as the grid's current choice, so a new row reports no change until the player
        // picks another cell.
        this.confirmed = grid.getSelectedIndex();
    }

    public boolean isChanged() {
        return this.grid.getSelectedIndex() != this.confirmed;
    }

    /** Goes back to the confirmed choice. */
    public void reset() {
        this.grid.setSelectedIndex(this.confirmed);
    }

    /** Selects a choice and takes it as the confirmed one. */
    public void setSelected(int index) {
        // Moves the confirmed choice too, so a later reset comes back here, not to the earlier
        // choice.
        this.grid.setSelectedIndex(index);
        this.confirmed = index;
    }

    /** Takes the current choice as the confirmed one. */
    public void confirm() {
        this.confirmed = this.grid.getSelectedIndex();
    }
}
