/*
 * Shows the records in GameState.menuQueue as a list with three tabs: tab 0 shows every record,
 * and tabs 1 and 2 show records whose record[2] count is 1 or 2. onCreate binds the tab and list
 * widgets, splits the queue once into the two sub-lists and fills the list. onRefresh rebuilds the
 * list for the current tab, using three cells per record. Choosing a row either starts a local
 * move to the record's coordinates or sends a request, then closes the screen.
 */
package unnamed;

import java.util.Vector;

public class ItemListScreen extends WidgetScreen
{
    /**
     * The switches below use these widget ids as literals, so a changed id must be changed there
     * too.
     */
    final int tabSelectorId = 45001;
    final int listId = 45002;
    ListView itemList;
    ItemGrid tabSelector;
    /**
     * Filled once in onCreate; later changes to menuQueue do not reach these sub-lists.
     */
    private Vector typeOneItems = new Vector(2);
    private Vector typeTwoItems = new Vector(2);

    protected void onCreate()
    {
        super.onCreate();
        showTip(25);
        tabSelector = (ItemGrid) getWidget(45001);
        tabSelector.setFlag(67108880, true);
        itemList = (ListView) getWidget(45002);
        itemList.setFlag(131652, true);
        itemList.saveBounds();

        // Records whose record[2] count is neither 1 nor 2 appear only on tab 0.
        for (int i=0;i<GameState.menuQueue.size();i++)
        {
            Record2[] record=(Record2[]) GameState.menuQueue.elementAt(i);
            if (record[2].getCount() == 1)
            {
                typeOneItems.addElement( record);
            }
            else if (record[2].getCount()==2 )
            {
                typeTwoItems.addElement(record);
            }
        }

        onRefresh();
    }

    protected void onWidgetOpen(Widget widget)
    {
        switch (widget.getIndex())
        {
            case 45001:
                onRefresh();
                break;

            default:
                break;
        }
    }

    protected void onWidgetEvent(Widget widget)
    {
        switch (widget.getIndex())
        {
            case 45002:

                // Ignores the selection while gameState has a selection, is not busy and the
                // player's flagD is set.
                if (this.gameState.hasSelection() && !this.gameState.busy() && GameState.player.flagD )
                {
                    return;
                }

                Record2[]record=null;
                // Each record takes three cells, so the cell index divided by 3 gives the record
                // index; for example, cell 7 is record 2.
                switch (tabSelector.getSelectedIndex())
                {
                    case 0:
                        record = (Record2[]) GameState.menuQueue.elementAt(itemList.getSelectedIndex() / 3);
                        break;
                    case 1:
                        record = (Record2[]) typeOneItems.elementAt(itemList.getSelectedIndex() / 3);
                        break;
                    case 2:
                        record = (Record2[]) typeTwoItems.elementAt(itemList.getSelectedIndex() / 3);
                        break;
                }

                int kind = record[7].getCount();

                // Kind 0 moves locally to (record[3], record[4]) on the current stage; the screen
                // closes only when moveTo produced a path and stays open otherwise.
                if (0 == kind)
                {
                    this.gameState.selectedStage = record[5].getCount();
                    this.gameState.moveTo(GameMap.getInstance().getStageId(), record[3].getCount(), record[4].getCount());

                    if (this.gameState.path != null)
                    {
                        this.closeScreen();
                    }
                }
                else
                {
                    // Any other kind goes out as message 1145 with a zero byte, the kind and both
                    // coordinate values, with the wait state shown, and the screen closes at once.
                    MainCanvas.setNetWaiting(true,false);
                    MessageSender.getInstance().send(1145, new ByteItem((byte) 0), new IntValue(kind), record[3], record[4]);
                    this.closeScreen();
                }

                break;

            default:
                break;
        }
    }

    public void onRefresh()
    {
        // An empty queue returns before touching the list, leaving its visibility as it was.
        if (GameState.menuQueue.size() <= 0)
        {
            return;
        }
        Vector realQueue=null;
        switch (tabSelector.getSelectedIndex())
        {
            case 0:
                realQueue = GameState.menuQueue;
                break;
            case 1:
                realQueue = typeOneItems;
                break;
            case 2:
                realQueue = typeTwoItems;
                break;
        }

        if (realQueue.size() <= 0)
        {
            itemList.setVisible(false);
            return;
        }

        itemList.setVisible(true);
        // Per record, cell 3i holds the bond icon, 3i + 1 the name and 3i + 2 the "x,y" text.
        itemList.expandToFit(3 * realQueue.size());

        for (int i = 0; i < realQueue.size(); i++)
        {
            Record2[] record = (Record2[]) realQueue.elementAt(i);
            TextItem textItem = new TextItem(((StringValue) record[1]).getString(), GameText.colorValues[9]);
            itemList.setCell(textItem, 3 * i + 1);
            textItem = new TextItem(new StringBuffer().append(record[3].getCount()).append(",").append(record[4].getCount()).toString(), GameText.colorValues[9]);
            itemList.setCell(textItem, 3 * i + 2);
            ItemDefinition slot = GameState.findSlotById(record[0].getCount());

            if (null != slot)
            {
                // The icon appears only for bond level 2 or more; level 3 gives frame 2, and
                // levels of 1 or below leave cell 3i unset here.
                int frame = slot.getBondLevel() - 1;

                if (frame > 0)
                {
                    IconRef icon = new IconRef(5271017, frame);
                    textItem = new TextItem("", GameText.colorValues[9]);
                    textItem.setIcon(icon);
                    itemList.setCell(textItem, 3 * i);
                }
            }
        }
    }
}
