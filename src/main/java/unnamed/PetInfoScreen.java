/*
 * Lists service entries held as Record2 arrays, three cells per row. Selecting a valid row opens
 * screen 302 as a RepairScreen, sets its tag from the entry's code in field 2, and copies fields 0
 * and 1 into the screen's itemId and strength.
 */
package unnamed;

import java.util.Vector;

public class PetInfoScreen extends WidgetScreen{
	// -----------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------	
	final int bannerId = 214001;
	final int labelId2 = 214002;
	final int statusId = 214003;
	final int listWidgetId = 214004;
	final int actionId = 214005;
	final int backId = 214006;
	
	final int modeNone = 0;
	final int modeRegister = 1;
	final int modeRetrieve = 2;
	final int modeView = 3;
	final int modeDetail = 4;
	private ListView listView;
	 /**
	  * Public so it can be filled from outside; onRefresh draws whatever it holds.
	  */
	 public Vector entries;
	// -----------------------------------------------------------------------
	// Screen Overrides
	// -----------------------------------------------------------------------
	protected void onCreate() {
		super.onCreate();

		addFlag((byte) 16);
		Widget banner = getWidget(bannerId);
		banner.setFlag(4, true);
		getWidget(labelId2).setFlag(4, true);
		this.getWidget(statusId).setFlag(4, true);
		getWidget(statusId).setFlag(4, true);
		listView = (ListView)getWidget(listWidgetId);
		listView.setFlag(580, true);
		listView.saveBounds();
		entries = new Vector(2);
	}	
	
	protected void onWidgetEvent(Widget widget) {
		switch (widget.getIndex()) {
		case listWidgetId:
			// Ignores selections outside the entries, such as -1 when nothing is selected.
			if (listView.getSelectedRowNumber() < 0 || listView.getSelectedRowNumber() >= entries.size()) break;
			Record2[] service = (Record2[])entries.elementAt(listView.getSelectedRowNumber());
			RepairScreen repairScreen = (RepairScreen)UiManager.getInstance().openWidget(302);
			// Codes 105, 106, 109 and 110 map to tags 3, 1, 5 and 7. Any other code leaves the tag
			// unset, but itemId and strength are still copied.
			if(service[2].getCount() == 105){
				repairScreen.setTag(3);
			} else if(service[2].getCount() == 106){
				repairScreen.setTag(1);
			} else if(service[2].getCount() == 109){
				repairScreen.setTag(5);
			} else if(service[2].getCount() == 110){
				repairScreen.setTag(7);
			}
			repairScreen.itemId = service[0].getCount();
			repairScreen.strength = service[1].getCount();
			break;
		}
	}
	
	protected void onWidgetOpen(Widget widget) {

	}
	
	public void onRefresh() {
	TextItem item;
	// Each row shows field 3 as text and fields 1 and 4 as counts, so row 2 fills cells 6, 7 and
	// 8.
	for (int i = 0; i < entries.size(); i++) {
			Record2[] listEntry = (Record2[]) entries.elementAt(i);
			item = new TextItem(listEntry[3].toString(),
					GameText.colorValues[9]);
			listView.setCell(item, i * 3);
			item = new TextItem(listEntry[1].getCount() + "",
					GameText.colorValues[9]);
			listView.setCell(item, i * 3 + 1);
			item = new TextItem(listEntry[4].getCount() + "",
					GameText.colorValues[9]);
			listView.setCell(item, i * 3 + 2);
		}
	}
	}
