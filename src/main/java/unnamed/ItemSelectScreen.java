/*
 * Shows the player's titles in a list, marks the one in use, and lets a tap switch to a title or
 * hide it, using message 1133. A type-1 reply fills items and ownerId, a type-2 reply attaches a
 * text to one title, and a type-3 reply changes which title is in use. Each path ends in
 * onRefresh, which rebuilds every cell from items and shows the selected row's text once it has
 * one.
 */
package unnamed;

import java.util.Vector;

public class ItemSelectScreen extends WidgetScreen {
	TextItem currentTip;
	/**
	 * Rows are Record2 arrays: [0] is an IntValue title id, [1] is the name, and [2] is a text
	 * that exists only after a type-2 reply.
	 */
	Vector items=new Vector(10);
    /**
     * Scratch slot for the row being read; loops and handlers overwrite it, so its value holds
     * only within one call.
     */
    Record2[] selectedRow=new Record2[10];
    int ownerId;
	public ListView listView;

	public void onCreate() {
		super.onCreate();
		listView=(ListView)getWidget(83005);
		
		showTip(18);
		getWidget(83003).setFlag(4,true);
		getWidget(83005).setFlag(4,true);
		getWidget(83005).setFlag(132672, true);
		getWidget(83005).saveBounds();
		getWidget(83067).setFlag(2,true);
		getWidget(83066).setFlag(4,true);
		getWidget(83008).setFlag(4,true);
	}
	
	public void onRefresh() {
		// With no rows nothing is drawn, and the elementAt calls below would throw.
		if(items.size()<=0) 
			return;
		// one cell a row for each title (a pixel height here gave rows with no title, whose fire threw)
		listView.expandToFit(items.size());
		for(int i=0;i<items.size();i++){
			selectedRow=(Record2[])items.elementAt(i);
			if(((IntValue)selectedRow[0]).getCount()==ownerId){
				currentTip = new TextItem(selectedRow[1].toString()+ "　　(使用中,点击隐藏)", GameText.colorValues[3]);
			}else{
				currentTip = new TextItem(selectedRow[1].toString()+ "　　(点击使用)", GameText.colorValues[0]);
			}
			listView.setCell(currentTip,i);
		}
		int idx=((ListView)getWidget(83005)).getSelectedIndex();
		selectedRow=((Record2[])items.elementAt(idx));
		if(selectedRow.length>2){
			((ItemPanel)getWidget(83008)).updateFlags();
            ((ItemPanel)getWidget(83008)).setText2(selectedRow[2].toString());
		}
    }      

	public void onWidgetOpen(Widget w) {
		int idx=((ListView)getWidget(83005)).getSelectedIndex();
		if(w.getIndex() ==83005) {
			if(idx>=items.size()) return;
			
			selectedRow=(Record2[])items.elementAt(idx);
            // A row's text is requested only once; after the type-2 reply stores it, reopening the
            // row sends nothing.
            if(selectedRow.length<=2){
            	MessageSender.getInstance().send(1133, new ByteItem((byte) 2), new IntValue(selectedRow[0].getCount()));
            }
			onRefresh();
		}
	}
	
	public void onWidgetEvent(Widget w) {
		int selected;
		switch (w.getIndex()) {
		case 83005: {
			selected=((ListView)getWidget(83005)).getSelectedIndex();
			selectedRow=(Record2[])items.elementAt(selected);
			// Tapping the title in use sends 0 to hide it, and any other row sends its id. The
			// labels change only when the type-3 reply updates ownerId.
			if(((IntValue)selectedRow[0]).getCount()==ownerId){
				MessageSender.getInstance().send(1133, new ByteItem((byte) 3), new ByteItem((byte) 0));
			}else{
				MessageSender.getInstance().send(1133, new ByteItem((byte) 3), new IntValue(selectedRow[0].getCount()));
			}
			break;
		}
		}
		onRefresh();
	}

	public void onEvent(int eventType, Widget w) {
		super.onEvent(eventType, w);
	}

	public void handleMessage(MessageSender mSender) {
        MainCanvas.setNetWaiting(false, false);
     // [返回訊息類型,[...]]
		byte pType = mSender.getByte(0);
 		switch (pType) {
		case 1: { 
 			ownerId=mSender.getIntAt(1);
			byte len = mSender.getByte(2);
			// An empty title list shows a notice and returns before any refresh.
			if(len==0){
				UiManager.getInstance().showMessage("", "对不起，您还没有任何称号！", 112, 0, 160, 1000);
			    return ;
		    }
			for(int i=0;i<len;i++){
			    // Each title takes two fields after the three header fields (type, owner id,
			    // count), so row 0 starts at 3 and row 1 at 5.
			    Record2[] row=StringUtil.readRecords(2, 3+i*2, mSender);
			    items.addElement(row);
			}
			onRefresh();
			// After the list is built, the first title's text is requested.
			selectedRow=(Record2[])items.elementAt(0);
			MessageSender.getInstance().send(1133, new ByteItem((byte) 2), new IntValue(selectedRow[0].getCount()));
			break;
		}
		case 2: {
			// titleid,string
			int titleid=mSender.getIntAt(1);
			String desc=mSender.getString(2);
			for(int i=0;i<items.size();i++){
			    selectedRow=(Record2[])items.elementAt(i);
			    // Every row with this id is replaced by a new three-element copy that holds the
			    // text.
			    if ((selectedRow[0].getCount()==titleid)) {
				   Record2[] updated=new Record2[3]; 
				   updated[0]=new IntValue(selectedRow[0].getCount());
				   updated[1]=new StringValue(selectedRow[1].toString());
				   updated[2]=new StringValue(desc);
				   items.setElementAt(updated,i);
			    }
		    }
			onRefresh();
			break;
		}
		case 3: {
		    // titleid
 			ownerId=mSender.getIntAt(1);
			onRefresh();
 			break;
		}		
		}
	}
}
