/*
 * Lists two sets of choices in one panel and sends the player's pick to the server. Left entries
 * arrive through handleMessage as rows, and those rows also fill a text area and may enable a name
 * input. Right entries are parsed by readRightEntries into a static list, so they can be stored
 * before the panel exists. A row of kind 100 ends the stream: the panel then fills both lists,
 * stacks its widgets in layoutPanel and sizes itself. Choosing from either list sends a request
 * and closes the panel, and closeScreen empties the shared right list.
 */
package unnamed;

import java.util.Vector;

public class MemberListPanel extends WidgetScreen
{
	final int titleId = 6001;
	final int contentId = 6004;
	final int inputId = 6005;
	final int leftListId = 6006;
	final int rightListId = 6007;
	final int footerId = 6008;
	final int rightFooterId = 6009;

	Vector leftEntries = new Vector(5);
	/**
	 * Static and shared across instances; it is emptied only in closeScreen, so two reads without
	 * a close accumulate entries.
	 */
	public static Vector rightEntries = new Vector();
	ItemGrid leftList;
	ItemGrid rightList;
	TextInputField nameInput;

	protected void onCreate()
	{
		super.onCreate();
		showTip(25);
		addFlag((byte) 8);
		this.leftList = (ItemGrid) getWidget(6006);
		this.rightList = (ItemGrid) getWidget(6007);
		this.leftList.setFlag(552, true);
		this.rightList.setFlag(616, true);
		this.nameInput = (TextInputField) getWidget(6005);
		getWidget(6008).setFlag(2, true);
		getWidget(6009).setFlag(2, true);
	}

	public void resetPanelRect()
	{
		this.panelX = 20;
		this.panelY = 67;
		this.panelW = 200;
		this.panelColor = Config.defaultPanelColor;
		this.panelMode = 0;
	}

	/**
	 * The row count sits at value 2, and each row takes three consecutive values from index 3, so
	 * row 1 reads values 6, 7 and 8. Each stored triple holds the id, name and value later read by
	 * getEntryId, fillList and getEntryValue.
	 */
	public static void readRightEntries(MessageSender message)
	{
		int count = message.getIntValue(2);
		int i = 3;
		for (int row = 0; row < count; row++)
		{
			Record2[] djs = new Record2[3];

			int base = i + row * 3;
			djs[0] = message.getObject(base);
			djs[1] = message.getObject(base + 1);
			djs[2] = message.getObject(base + 2);
			rightEntries.addElement(djs);
		}
	}

	public void handleMessage(MessageSender message)
	{
		// The panel stays hidden until the closing row of kind 100 has arrived and the layout is
		// done.
		setVisible(false);
		byte count = message.getByte(0);
		int base = 1;
		// Rows are eight values wide starting at index 1, with the kind byte in field 5: row 2
		// starts at value 17 and its kind is value 22.
		for (int row = 0; row < count; row++)
		{
			int flag = 5;
			switch (message.getByte(base + row * 8 + flag))
			{
			// Text rows are indented with leading spaces before being added to the content area.
			case 1:
				((ItemPanel) getWidget(6004)).addItem(new StringBuffer().append("              ").append(StringUtil.splitInto(message.getString(base + row * 8 + 6), (Vector) null)).toString());
				break;
			case 2:
				Record2[] djs = new Record2[3];

				// Fields 4, 6 and 7 form the same id, name and value triple that fillList and
				// getEntryId expect.
				djs[0] = message.getObject(base + row * 8 + 4);
				djs[1] = message.getObject(base + row * 8 + 6);
				djs[2] = message.getObject(base + row * 8 + 7);
				this.leftEntries.addElement(djs);
				break;
			case 3:
				this.nameInput.setVisible(true);
				short length = message.getShort(base + row * 8 + 3);
				// A length of zero or less keeps the input's previous maximum.
				if (length > 0) {
					this.nameInput.setMaxLength(length);
				}
				Record2[] sxs = new Record2[3];

				sxs[0] = message.getObject(base + row * 8 + 4);
				sxs[1] = message.getObject(base + row * 8 + 6);
				sxs[2] = message.getObject(base + row * 8 + 7);
				this.leftEntries.addElement(sxs);
				break;
			case 100:
				// Clears the network wait and the screens opened while waiting, then lays out and
				// shows the panel.
				MainCanvas.setNetWaiting(false, false);
				GameScene.getInstance().hideWidget(3009);
				UiManager.getInstance().removeScreen(50);
				onRefresh();
				setVisible(true);
				break;
			}
		}
	}

	/**
	 * Returns -1 when the index is at or beyond the end of the list, which the left-list handler
	 * treats as nothing to send.
	 */
	int getEntryId(Vector entries, int index) {
		if (index >= entries.size()) {
			return -1;
		}
		Record2[] djs = (Record2[]) (Record2[]) entries.elementAt(index);
		return djs[0].getCount();
	}

	int getEntryValue(Vector entries, int index) {
		if (index >= entries.size()) {
			return -1;
		}
		Record2[] djs = (Record2[]) (Record2[]) entries.elementAt(index);
		return djs[2].getCount();
	}

	protected void onWidgetEvent(Widget widget)
	{
		switch (widget.getIndex())
		{
		case 6005:
			TextInputForm.show("请输入信息", this.nameInput.getMaxLength(), 0, this.nameInput.getText(), this);
			break;
		case 6006:
			int index = this.leftList.getSelectedIndex();
			int entryId = getEntryId(leftEntries, index);
			// The name text is sent only while the input is enabled, and the panel closes even
			// when no entry was selected.
			if (entryId >= 0) {
				String s = "";
				if (this.nameInput.isEnabled()) {
					s = this.nameInput.getText();
				}
				MessageSender.getInstance().send(2032, new ShortValue((short) 0), new ShortValue((short) 0), new IntValue(0), new ShortValue((short) 0), new ByteItem((byte) entryId), new ByteItem((byte) 101), new StringValue(s));
				
				MainCanvas.setNetWaiting(true, false);
			}
			closeScreen();
			break;
		case 6007:
			int index2 = this.rightList.getSelectedIndex();
			int id = getEntryId(rightEntries, index2);
			int value = getEntryValue(rightEntries, index2);
			MessageSender.getInstance().send(1403, new ByteItem((byte) 11), new IntValue(id), new IntValue(GameScene.pendingId));
			WidgetScreen screen = UiManager.getInstance().openWidget(74);
			if (4 == value) {
				screen.setTag(21);
			}
			MainCanvas.setNetWaiting(true, false);
			closeScreen();
			break;
		}
	}

	public void onRefresh()
	{
		ItemDefinition itemDef = GameState.findSlotById(GameScene.pendingId);
		if (null != itemDef) {
			((TextItem) getWidget(6001)).setCount(itemDef.getBondLevel());
		}
		int contentHeight = ((ItemPanel) getWidget(6004)).getHeight();
		getWidget(6004).setSize(0, contentHeight);
		fillList(this.leftList, this.leftEntries);
		fillList(this.rightList, rightEntries);
		layoutPanel();
		// The panel reaches the bottom of at most three right-list rows plus 6 pixels: a right
		// list at y 150, panelY 67, 20-pixel rows and five entries give 150 - 67 + 60 + 6 = 149.
		if (rightEntries.size() > 0) {
			if (rightEntries.size() >= 3) {
				this.panelH = (getWidget(6007).getY() - this.panelY + this.rightList.cellHeight * 3 + 6);
			} else {
				this.panelH = (getWidget(6007).getY() - this.panelY + this.rightList.cellHeight * rightEntries.size() + 6);
			}
		}
		else {
			this.panelH = (getWidget(6009).getY() - this.panelY + 6);
		}
		// The height is clamped to at most 240 and to at least the image width plus 20.
		int maxH = 240;
		if (this.panelH >= maxH)
			this.panelH = maxH;
		else if (this.panelH <= ImageLoader.getImage(5460000).getWidth() + 20)
			this.panelH = (ImageLoader.getImage(5460000).getWidth() + 20);
	}

	void fillList(ItemGrid list, Vector entries)
	{
		int size = entries.size();
		// An empty list is hidden rather than filled.
		if (size <= 0) {
			list.setVisible(false);
			return;
		}
		String[] names = new String[size];
		IconRef[] icons = new IconRef[size];
		for (int i = 0; i < size; i++) {
			Record2[] djs = (Record2[]) (Record2[]) entries.elementAt(i);
			names[i] = djs[1].toString();
			// Each row's icon is built from the entry's value field.
			icons[i] = new IconRef(5262321, djs[2].getCount());
		}
		fillListItems(list, names, icons);
	}

	void fillListItems(ItemGrid list, String[] names, IconRef[] icons)
	{
		list.setSize(0, list.cellHeight * names.length);
		list.setRowIcons(icons);
		list.setItems(names);
	}

	public void closeScreen() {
		super.closeScreen();
		rightEntries.removeAllElements();
	}

	void layoutPanel()
	{
		// Stacks widgets from the top: the footer goes under the lower of title and content, the
		// input 5 pixels below when enabled, and the left list 3 pixels below that. The second
		// footer goes 2 pixels below the left list's visible height, which is capped at three
		// rows; with 20-pixel rows, two entries and the list top at 100, it lands at 142.
		int max = Math.max(getWidget(6001).getBottom(), getWidget(6004).getBottom());
		getWidget(6008).setTop(max);
		if (this.nameInput.isEnabled()) {
			this.nameInput.setTop(max + 5);
			max = this.nameInput.getBottomEdge();
		}
		this.leftList.setTop(max + 3);
		if (this.leftEntries.size() >= 3) {
			int i = this.leftList.cellHeight * 3 + this.leftList.top;
			this.leftList.setSavedBounds(-1, -1, -1, this.leftList.cellHeight * 3);
			getWidget(6009).setTop(i + 2);
		} else {
			int i = this.leftList.cellHeight * this.leftEntries.size() + this.leftList.top;
			this.leftList.setSavedBounds(-1, -1, -1, this.leftList.cellHeight * this.leftEntries.size());
			getWidget(6009).setTop(i + 2);
		}
		int i = getWidget(6009).top + getWidget(6009).getHeight();
		// The right list also shows at most three rows; without it, focus goes to the left list.
		if (this.rightList.isEnabled()) {
			this.rightList.setTop(i);
			this.rightList.setSavedBounds(-1, -1, -1, this.rightList.cellHeight * 3);
			this.rightList.getBottomEdge();
		} else {
			setFocus(6006);
		}
	}
}
