package unnamed;

/**
 * First tab of the character toolbar (layout 8, embedded by ToolbarScreen): list 8001 shows the
 * player's name, level, race and sect as the role list shows them, then life and mana, one
 * label/value pair per row.
 */
public class PlayerInfoPanel extends WidgetScreen {
    public final int infoListId = 8001;
    final String[] labels = {"昵称:", "等级:", "种族:", "门派:", "气血:", "魔法:"};

    /**
     * Re-reads the player's values; ToolbarScreen calls it each time the tab is opened.
     */
    public void onRefresh() {
        MainCanvas2 player = GameState.player;
        // Must stay in the same order as labels, one value per label.
        String[] values = {
            player.getName(),
            "" + player.getIntProperty((byte) 11),
            player.getLevelName(),
            player.getCountName(),
            player.getIntProperty((byte) 40) + "/" + player.getIntProperty((byte) 41),
            player.getIntProperty((byte) 42) + "/" + player.getIntProperty((byte) 43)
        };
        ListView list = (ListView) getWidget(8001);
        // Cleared first so cells from an earlier opening do not remain.
        list.clear();
        // Two cells per row, label at 2*i and value at 2*i+1; six labels give twelve cells.
        list.expandToFit(this.labels.length * 2);
        for (int i = 0; i < this.labels.length; ++i) {
            list.setCell(new TextItem(this.labels[i], GameText.colorValues[0]), 2 * i);
            list.setCell(new TextItem(values[i], GameText.colorValues[9]), 2 * i + 1);
        }
    }
}
