/*
 * Shows the pet list one page at a time, six rows per page, and turns row choices into server
 * requests. setTag picks the data source. Tag 0 works out the page count from GameState.units and
 * draws the pages locally. Tag 1 asks the server for the current page with message 1130.
 * rebuildView fills a ListView with four cells per row, and actionMode chooses between live unit
 * objects and the three-field records built in onCreate. Choosing a row opens a popup, and
 * onActionSelected then sends a deposit, retrieve or view request based on the label that was
 * picked.
 */
package unnamed;

import java.util.Vector;

// ----------------------------------------------------------------------------

/**
 * 分页连续显示，只显示一页数据
 */
public class PagedPetListScreen extends WidgetScreen {

	/**
	 * Widget indices in this screen's layout. selectorId is the list that holds the rows, and the
	 * two button ids step between pages.
	 */
	final int listId = 48001;
	final int prevButtonId = 48013;
	final int nextButtonId = 48014;
	final int selectorId = 48005;
	final int actionButtonId1 = 48015;
	final int actionButtonId2 = 48016;
	final int titleId = 48009;
	final int menuId = 48008;
	final int countLabelId = 48010;
	final int pageLabelId = 48011;
	final int promptId = 48003;

	/**
	 * Rows per page, which is also the step used for page offsets in fillVisibleItems and
	 * onActionSelected.
	 */
	final int pageSize = 6;
	final int rootId = 48000;
	final int columnCount = 3;
	/**
	 * Copy of the last tag handled by setTag (0 or 1). onActionSelected uses it to choose which
	 * view request to send.
	 */
	int viewMode;
	/**
	 * Number of pages, never less than 1 once set, and set only by setTag with tag 0.
	 */
	public int pageCount;

	/**
	 * Row count of the current source, reset by each rebuildView before fillVisibleItems reads it.
	 */
	int itemCount;

	/**
	 * 0 lists live units from GameState.units and 1 lists the records in allItems. The value also
	 * picks the popup labels.
	 */
	public short actionMode;
	public Vector visibleItems;
	/**
	 * Holds Record2 triples built in onCreate, but rebuildView in mode 0 replaces it with
	 * GameState.units itself, so its element type depends on actionMode.
	 */
	public Vector allItems;

	/**
	 * Sets up the widgets and copies every unit into allItems as a record before any tag is given,
	 * so pageCount is not yet known here.
	 */
	protected void onCreate() {
		super.onCreate();

		showTip(10);
		actionMode = 0;
		visibleItems = new Vector(pageSize);
		allItems = new Vector();
		getWidget(selectorId).setFlag(131652, true);
		// the view that rebuildView's resetScroll returns the list to
		getWidget(selectorId).saveBounds();

		getWidget(actionButtonId1).setFlag(2, true);
		getWidget(actionButtonId2).setFlag(2, true);
		getWidget(menuId).setFlag(67109888, true);

		// Each record keeps unit properties 1, 4 and 8 at indices 0, 1 and 2. Indices 1 and 2 are
		// the same values that mode 0 draws straight from the unit, and index 0 is sent back as
		// the id on retrieve and view.
		for (int i = 0; i < GameState.units.size(); i++) {
			Record2[] allItem = new Record2[3];
			Overlay uits = (Overlay) GameState.units.elementAt(i);
			allItem[0] = uits.getProperty((byte) 1);
			allItem[1] = uits.getProperty((byte) 4);
			allItem[2] = uits.getProperty((byte) 8);
			allItems.addElement(allItem);
		}
		((ListView) getWidget(selectorId))
		.setFlag(4, true);
		// Passing page number 0 makes each button unselectable while currentPage is 1.
		setNavEnabled(0, prevButtonId);
		setNavEnabled(0, nextButtonId);
	}

	// 判断是否有上一页
	public boolean canGoPrev() {
		// Pages are 1-based, so only page 2 and later have a previous page.
		return (currentPage - 1) > 0;
	}

	// 跳到上一页
	public boolean prevPage() {
		if (!canGoPrev()) {
			return false;
		}
		currentPage--;
		return true;
	}

	public boolean canGoNext() {
		// True on every page before pageCount. With pageCount 3, the last allowed step is from
		// page 2 to page 3.
		return currentPage < pageCount;
	}

	// 跳到下一页
	public boolean nextPage() {
		if (!canGoNext()) {
			return false;
		}
		currentPage++;
		return true;
	}

	/**
	 * Loads the current page into visibleItems and returns the number of rows to draw, which
	 * rebuildView uses for its cell count.
	 */
	private int fillVisibleItems() {
		int rowIndex;
		int rows;
		int pageRows;

		// Steps back by one page only, which pulls currentPage back after the item count shrinks
		// by up to one page.
		if (currentPage > pageCount) {
			prevPage();
		}
		rowIndex = 0;
		rows = 0;
		// Only tag 0 offsets the start by whole pages, so page 3 starts at index 12. With tag 1,
		// reading starts at index 0.
		if (this.tag == 0) {
			rowIndex = (currentPage - 1) * pageSize;
		}
		// Determine how many rows we need to fill
		pageRows = 0;

		// Fill the temporary cell list with the proper items
		visibleItems.removeAllElements();
		// On the last page the row count is the remainder, with 0 meaning a full page. For
		// example, 13 items give 13 % 6 = 1 row, read from index 12, while 12 items give 6 rows.
		if (isLastPage()) {
			pageRows = this.allItems.size() % pageSize;
			rows = this.allItems.size();
			if (pageRows == 0) {
				pageRows = pageSize;
			}

			for (; rowIndex < rows; rowIndex++) {
				visibleItems.addElement(this.allItems.elementAt(rowIndex));
			}

		} else {
			// Other pages draw a full page, or every item when fewer than six exist.
			if (itemCount >= pageSize) {
				pageRows = pageSize;
			} else {
				pageRows = itemCount % pageSize;
			}
			rows = itemCount;

			for (; rowIndex < rows; rowIndex++) {
				visibleItems.addElement(this.allItems.elementAt(rowIndex));
			}

		}

		return pageRows;
	}

	// set the status of page
	private void setNavEnabled(int pageNumber, int id) {

		if (itemCount == 0) {
			getWidget(id).setSelectable(false);

		}

		// Disables the button when currentPage - 1 equals pageNumber. Passing 0 therefore blocks
		// it on page 1, and passing pageCount - 1 blocks it on the last page.
		if ((currentPage - 1) == pageNumber) {

			getWidget(id).setSelectable(false);
		} else {
			getWidget(id).setSelectable(true);
		}

	}

	public void onRefresh() {
		rebuildView();
	}

	public void setTag(int tag) {
		super.setTag(tag);
		switch (tag) {
		case 0:
			// A count that divides exactly, such as 12, gives exactly that many full pages.
			if (GameState.units.size() > 0 && GameState.units.size() % pageSize == 0) {
				pageCount = GameState.units.size() / pageSize;
			} else {
				// Any remainder adds a page, and zero units also give one page. For example, 13
				// units give 13 / 6 + 1 = 3 pages.
				pageCount = GameState.units.size() / pageSize + 1;

			}

			// pageCount must be set first, because rebuildView uses it for the next button and
			// fillVisibleItems compares against it.
			rebuildView();
			viewMode = 0;
			break;
		case 1:
			// In tag 1 the page contents come from the server instead of being drawn from local
			// data.
			MessageSender.getInstance().send(1130,
					new ByteItem((byte) 2),
					new IntValue(GameScene.pendingId),
					new ShortValue((short) currentPage), 
					new ByteItem((byte) 6));
			viewMode = 1;
			break;
		default:
			break;
		}

	}

	// -----------------------------------------------------------------------
	// Widget Overrides
	// -----------------------------------------------------------------------
	protected void onWidgetEvent(Widget widget) {
		switch (widget.getIndex()) {
		case selectorId:
			showActionMenu(this);
			break;

		case prevButtonId:
			// The page changes only when the move is allowed. Tag 1 then fetches the new page from
			// the server, and tag 0 redraws from local data.
			if (prevPage()) {
				if (tag == 1) {
					MessageSender.getInstance().send(1130,
							new ByteItem((byte) 2),
							new IntValue(GameScene.pendingId),
							new ShortValue((short) currentPage), 
							new ByteItem((byte) 6));
				} else {
					onRefresh();
				}
			}
			break;
		case nextButtonId:
			if (nextPage()) {
				if (tag == 1) {
					MessageSender.getInstance().send(
                            1130,
							new ByteItem((byte) 2),
							new IntValue(GameScene.pendingId),
							new ShortValue((short) currentPage),
							new ByteItem((byte) 6));
				} else {
					onRefresh();
				}
			}
			break;
		default:
			break;
		}
	}

	public void layout(int x, int y, int width, int height) {
		super.layout(x, y, width, height);

	}

	private boolean isLastPage() {
		return pageCount - currentPage == 0;
	}

	public void onEvent(int event, Widget source) {

		super.onEvent(event, source);
		// This event code triggers onActionSelected, which reads the popup label that was chosen.
		if (event == 1789450000) {
			onActionSelected();
		}
	}

	public void rebuildView() {
		int rows = 0;
		// Returns early when called before onCreate has created visibleItems, or when the list
		// widget is absent.
		if (getWidget(selectorId) == null || visibleItems == null) {
			return;
		}
		ListView list = (ListView) getWidget(selectorId);
		list.clear();
		list.resetScroll();
		TextItem title = (TextItem) getWidget(titleId);

		title.setText("");

		if (this.actionMode == 0) {
			// Counts the units in GameState.units so that fillVisibleItems can size the page.
			this.itemCount = GameState.units.size();
			if (GameState.units.size() == 0)
			{
				setNavEnabled(0, prevButtonId);
				setNavEnabled(0, nextButtonId);
				return;
			}
			else 
			{
				// Passing 1 enables both buttons except on page 2, and the calls at the end of the
				// method then set the final state.
				setNavEnabled(1, prevButtonId);
				setNavEnabled(1, nextButtonId);
			}
			// From here on, allItems is the unit vector itself, so fillVisibleItems and
			// onActionSelected index units directly.
			allItems = GameState.units;
			rows = fillVisibleItems();
			list.setSelectedIndex(0);
			// Each row takes four cells, but only cells 1 and 2 get text, so row 2 fills cells 9
			// and 10.
			list.expandToFit(rows * 4);

			// Build the items from the visible cells
			for (int i = 0; i < rows; i++) {
				Overlay unit = (Overlay) visibleItems.elementAt(i);
				// Add data values
				TextItem item;
				item = new TextItem(unit.getProperty((byte) 4) + "",
						84, 0);
				item.color = GameText.colorValues[0];
				list.setCell(item, (i * 4) + 1);

				item = new TextItem(unit.getProperty((byte) 8) + "",
						36, 0);
				item.color = GameText.colorValues[0];
				list.setCell(item, (i * 4) + 2);

			}

		} else if (this.actionMode == 1) {
			((TextItem) getWidget(promptId)).setText("您要取回哪只宠物？");
			((ItemGrid) getWidget(menuId)).setItem("取回", 0);
			this.itemCount = allItems.size();
			if (allItems == null || allItems.size() == 0)
			{
				setNavEnabled(0, prevButtonId);
				setNavEnabled(0, nextButtonId);
				return;
			}
			else
			{
				setNavEnabled(1, prevButtonId);
				setNavEnabled(1, nextButtonId);
			}
			rows = fillVisibleItems();
			list.setSelectedIndex(0);
			list.expandToFit(rows * 4);

			for (int i = 0; i < rows; i++) {
				Record2[] item2 = (Record2[]) allItems.elementAt(i);
				// Add data values
				TextItem item;
				item = new TextItem(((StringValue) item2[1]).toString(), 84, 0);
				item.color = GameText.colorValues[0];
				list.setCell(item, (i * 4) + 1);

				item = new TextItem(item2[2].getCount() + "", 36, 0);
				item.color = GameText.colorValues[0];
				list.setCell(item, (i * 4) + 2);

			}

		}
		// Sets the final button state: prev is blocked on page 1 and next is blocked on page
		// pageCount.
		setNavEnabled(0, prevButtonId);
		setNavEnabled(pageCount - 1, nextButtonId);
	}

	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------
	public void showActionMenu(WidgetScreen parent) {
		// No popup is shown for a missing parent or an empty list.
		if (parent == null || allItems == null || allItems.size() == 0) {
			return;
		}

		String[] actions = null;
		int iWidth = -1;
		int iOffsetX = 0;
		int x;
		int y;
		// The popup opens at the list's top-left corner.
		x = ((ListView) getWidget(selectorId)).getX();
		y = ((ListView) getWidget(selectorId)).getY();

		// Mode 0 offers deposit and view, and mode 1 offers retrieve and view. onActionSelected
		// matches on these exact strings.
		switch (actionMode) {
		case 0:
			actions = new String[] { "寄存", "查看" };
			break;

		case 1:
			actions = new String[] { "取回", "查看" };
			break;

		}
		NetworkManager.getInstance().showPopup(x, y, 1,
				iWidth, iOffsetX, actions, parent);

	}

	public void onActionSelected() {
		int idx;

		// Shifting the cell index right by 2 gives the row, since each row has four cells; cell 9,
		// for example, is row 2.
		idx = ((ListView) getWidget(selectorId)).getSelectedIndex() >> 2;
		Record2[] item2 = null;
		Overlay unit = null;
		if (tag == 0) {
			// Adds the page offset, so row 1 on page 2 maps to unit 7.
			int index = (((ListView) getWidget(selectorId)).getSelectedIndex() >> 2)
					+ (currentPage - 1) * pageSize;
			unit = (Overlay) GameState.units.elementAt(index);
		} else {

			item2 = (Record2[]) allItems.elementAt(idx);
		}

		// The chosen popup label decides which request is sent.
		String s = settings.getPopupText(10);
		// Set before any of the requests below is sent.
		MainCanvas.setNetWaiting(true, false);
		if (s.equals("寄存")) {
			// Deposit sends subcode 3 with the unit's flags and the pending id.
			MessageSender.getInstance().send(1130,
					new ByteItem((byte) 3),
					new IntValue(unit.getFlags()),
					new IntValue(GameScene.pendingId));
		} else if (s.equals("取回")) {
			// Retrieve sends subcode 4 with the record's index 0 value and the pending id.
			MessageSender.getInstance().send(1130,
					new ByteItem((byte) 4),
					(IntValue) item2[0], new IntValue(GameScene.pendingId));
		} else if (s.equals("查看")) {
			Object target = null;
			// viewMode 0 sends 1127 for the local unit, opens screen 136 with tag 0 and hands it
			// the unit. viewMode 1 sends 1130 subcode 5 with the record id and opens the same
			// screen with tag 1.
			switch (viewMode) {
			case 0:
				MessageSender.getInstance().send(
						1127,
						new ByteItem((byte) 9),
						new IntValue(unit.getFlags()));
				GameContext gcontext = (GameContext) UiManager.getInstance()
						.openWidget(136);
				gcontext.setTag(0);
				if (null != gcontext) {
					gcontext.setCurrentPet(unit);
				}
				break;
			case 1:
				MessageSender.getInstance().send(
						1130,
						new ByteItem((byte) 5),
						(IntValue) item2[0]);
				GameContext gc = (GameContext) UiManager.getInstance()
						.openWidget(136);
				gc.setTag(1);
				break;
			}
		}
	}

	/**
	 * Selects the first cell of the given row, which is the inverse of the shift in
	 * onActionSelected.
	 */
	public void scrollToIndex(int index) {

		((ListView) getWidget(selectorId)).setSelectedIndex(index * 4);
	}

}
