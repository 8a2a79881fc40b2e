/*
 * Shows server-provided topics, topic entries and entry text for request 1531, and can move the
 * player to an entry's place. handleMessage fills the list and stores each row's id and name in
 * gameState.strings at 2*row and 2*row+1. onWidgetEvent reads the id from there: it sends sub 2
 * while 118001 is enabled, otherwise sub 4 for a non-zero id. A text reply with a place stores it
 * in pendingResults and shows 118003, and selecting 118003 uses that place. onBackKey steps back
 * according to which widgets are enabled, and from the list levels it requests the topics again.
 */
package unnamed;

import java.util.Vector;

public class ResultWindow extends WidgetScreen {

	public static Vector pendingResults;

	protected void onCreate() {
		super.onCreate();
		showTip(0);
		getWidget(118001).setFlag(512, true);
		getWidget(118002).setFlag(772, true);
		getWidget(118003).color = GameText.colorValues[9];
	}

	protected void onWidgetEvent(Widget widget) {
		if(getFocusId() == 118002) {
			int selected = ((ListView)getWidget(118002)).getSelectedIndex();
			if(((ListView)getWidget(118002)).getCell(selected) == null) return;
			if(getWidget(118001).isEnabled()) {
				MessageSender.getInstance().send(1531, new ByteItem((byte)2), new IntValue(((IntValue)gameState.strings.elementAt(2 * selected)).value));
			} else if(((IntValue)gameState.strings.elementAt(2 * selected)).value != 0) {
				MessageSender.getInstance().send(1531, new ByteItem((byte)4), new IntValue(((IntValue)gameState.strings.elementAt(2 * selected)).value));
			}
		} else if(getFocusId() == 118003 && pendingResults.size() > 0) {
			MainCanvas.setNetWaiting(false, false);
			Record2[] records = (Record2[])pendingResults.elementAt(0);
			UiManager.getInstance().dismiss();
			// On the current stage the player moves directly. For another stage, 1145 is sent with
			// the stage id and with col and row as bytes, and the wait indicator stays on.
			if(records[0].getCount() == GameMap.getInstance().getStageId()) {
				gameState.moveTo(records[0].getCount(), records[1].getCount(), records[2].getCount());
			} else {
				MainCanvas.setNetWaiting(true, false);
				MessageSender.getInstance().send(1145, new ByteItem((byte)0), (IntValue)records[0], new ByteItem((byte)records[1].getCount()), new ByteItem((byte)records[2].getCount()));
			}
		}
	}

	/**
	 * Replies to 1531: sub 0 the topics {S intro, B n, n x {I id, S name}}, shown under the intro;
	 * sub 2 the entries of a topic {S title, B n, n x {I id, S name}}; sub 4 an entry {S title,
	 * S text, B 1 when it has a place, then I stage, B col, B row}, whose place 118003 goes to.
	 */
	public void handleMessage(MessageSender m) {
		int sub = m.getByte(0);
		ItemPanel text = (ItemPanel) getWidget(118001);
		text.updateFlags();
		getWidget(118004).setText(m.getString(1));
		hideWidget(118003);
		if (sub == 4) {
			text.setText2(m.getString(2));
			// A new vector is made on every text reply, so only the latest place is kept. When the
			// flag byte is 0 it stays empty and 118003 does nothing.
			pendingResults = new Vector();
			hideWidget(118002);
			showWidget(118001);
			showWidget(118004);
			if (m.getByte(3) != 0) {
				pendingResults.addElement(new Record2[] {m.getObject(4), m.getObject(5), m.getObject(6)});
				setWidgetShown(118003, true);
			}
			return;
		}
		ListView list = (ListView) getWidget(118002);
		list.clear();
		list.expandToFit(m.getByte(2));
		gameState.strings.removeAllElements();
		// Row i's id and name sit at indices 3+2i and 4+2i; row 1, for example, reads 5 and 6.
		for (int i = 0; i < m.getByte(2); ++i) {
			gameState.strings.addElement(m.getObject(3 + 2 * i));
			gameState.strings.addElement(m.getObject(4 + 2 * i));
			list.setCell(new TextItem(m.getString(4 + 2 * i), GameText.colorValues[0]), i);
		}
		if (sub == 0) {
			text.setText2(m.getString(1));
			showWidget(118001);
			hideWidget(118004);
		} else {
			hideWidget(118001);
			showWidget(118004);
		}
		showWidget(118002);
		setFocus(118002);
	}

	public void onBackKey() {
		// With both 118001 and 118002 enabled (topic level) the screen closes. With only the text
		// enabled it goes back to the list. In the remaining cases it asks for the topics again
		// and shows the wait indicator.
		if(getWidget(118001).isEnabled() && getWidget(118002).isEnabled()) {
			UiManager.getInstance().removeScreen(118);
		} else if(getWidget(118001).isEnabled() && !getWidget(118002).isEnabled()) {
			((ItemPanel)getWidget(118001)).updateFlags();
			hideWidget(118001);
			setWidgetShown(118002, true);
			hideWidget(118003);
		} else if(!getWidget(118001).isEnabled() && getWidget(118002).isEnabled()
                || !getWidget(118001).isEnabled() && !getWidget(118002).isEnabled()) {
			hideWidget(118004);
			getWidget(118002).resetScroll();
			MessageSender.getInstance().send(1531, new ByteItem((byte)0));
			MainCanvas.setNetWaiting(true, false);
		}
	}
}
