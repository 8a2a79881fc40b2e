/*
 * Storage screen with two grids: itemGrid (4003) is filled by gameState.fillList from bank 50, and
 * takeGrid (4001) shows the items vector one page at a time. Storage holds 27 + 9 × property 69
 * slots, split into pages of itemsPerPage cells. setPage recomputes the page count and redraws
 * through layoutItems. Tapping a cell in either grid records selectedItem and opens a popup whose
 * choice onMenuSelect handles. The two money buttons open a number dialog whose confirm event
 * sends action 11 or 10.
 */
package unnamed;

import java.util.Vector;

public class StoragePanel extends WidgetScreen {
	TextItem countLabel;

	ListView takeGrid;

	ListView itemGrid;

	TextItem storeLabel;

	TextItem withdrawLabel;

	int scrollOffset3 = 0;

	/**
	 * Properties 56 and 57 as last read by refreshLabels; 4009 labels 56 as the amount that can be
	 * deposited, and 4007 labels 57 as the amount that can be withdrawn.
	 */
	int storableCount;

	int withdrawableCount;

	/**
	 * Cells per page of takeGrid, set to 18 in onCreate; all the paging arithmetic divides by it,
	 * so it must be set before setPage or findSelectedItem runs.
	 */
	byte itemsPerPage;

	// 基础格子数
	private final int baseSlots = 27;

	// 每行格子数
	private final int slotsPerRow = 9;

	int lastPage = 1;

	public Vector items;

	public Item2 selectedItem;

	protected void onCreate() {
		super.onCreate();
		showTip(10);
		itemsPerPage = 18;

		countLabel = (TextItem) getWidget(4002);
		itemGrid = (ListView) getWidget(4003);
		takeGrid = (ListView) getWidget(4001);

		itemGrid.saveBounds();
		itemGrid.clear();
		itemGrid.expandToFit(gameState.getCapacity(50));
		storeLabel = (TextItem) getWidget(4033);
		withdrawLabel = (TextItem) getWidget(4034);
		countLabel.setFlag(4, true);
		storeLabel.setFlag(4, true);
		withdrawLabel.setFlag(4, true);
		getWidget(4032).color = GameText.colorValues[6];
		getWidget(4031).color = GameText.colorValues[6];
		getWidget(4031).setFlag(4, true);
		getWidget(4032).setFlag(4, true);
		getWidget(4041).setFlag(0x2, true);
		getWidget(4042).setFlag(0x2, true);
		// Created before onRefresh and setPage, whose layout and lookup read it.
		items = new Vector();
		onRefresh();
		setPage(0);
	}

	protected void onWidgetEvent(Widget widget) {
		int widgetId = widget.getIndex();
		// Recomputed on every widget event, without the exact-multiple correction that setPage
		// applies: with property 69 at 1, the 36 slots give 3 here but 2 in setPage. The 4011
		// check uses this value.
		lastPage = (27 + GameState.player.getIntProperty((byte) 69) * 9) / itemsPerPage + 1;
		switch (widgetId) {
		case 4007:
			int balance1 = GameState.player.getIntProperty((byte) 57);

			StringBuffer buffer1 = StringUtil.append(StringUtil.append((StringBuffer) null, "可取银两："), balance1);

			UiManager.getInstance().showChoiceDialog(buffer1.toString(), "请输入银两数量", UiManager.getInstance().getIdBase(4) + 1, -1, true, null, this);

			break;
		case 4009:
			int balance2 = GameState.player.getIntProperty((byte) 56);

			StringBuffer buffer2 = StringUtil.append(StringUtil.append((StringBuffer) null, "可存银两："), balance2);

			UiManager.getInstance().showChoiceDialog(buffer2.toString(), "请输入银两数量", UiManager.getInstance().getIdBase(4) + 1, -1, true, null, this);

			break;
		case 4003:
			selectedItem = gameState.findItem((byte) 50, itemGrid.getSelectedIndex(), false);
			if (selectedItem != null) {
				// onMenuSelect later reads the chosen entry back through getPopupText(10) and acts
				// on selectedItem.
				NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"存放", "查看"}, this);
			}
			break;
		case 4001:
			selectedItem = findSelectedItem();
			if (selectedItem != null) {
				NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"提取", "查看"}, this);
			}
			break;
		case 4010:
			if (currentPage > 1)
			{
				setPage(-1);
			}
			break;

		case 4011:
			if (currentPage < lastPage)
			{
				setPage(1);
			}
			break;

		}
	}

	protected void onWidgetOpen(Widget widget) {
		int widgetIndex = widget.getIndex();
		if (widgetIndex == 4001 || widgetIndex == 4003) {
			switch (widgetIndex) {
			case 4001:
				selectedItem = findSelectedItem();
				break;
			case 4003:
				selectedItem = gameState.findItem((byte) 50, itemGrid.getSelectedIndex(), false);
				break;
			}
			refreshLabels();
		} else {
			popup = null;
		}
	}

	public void onEvent(int eventId, Widget widget) {
		super.onEvent(eventId, widget);
		if (eventId == 1789450000) {
			// 处理菜单命令
			onMenuSelect();
		} else if (eventId == 4001) {
			// 操作仓库银两
			int value = ((TextInputField) UiManager.getInstance().getScreen(1).getWidget(1003)).getIntValue();

			// Both money buttons share one dialog, so the focused widget decides: 4007 sends
			// action 11 and anything else sends action 10. Each carries pendingId and the amount
			// typed into widget 1003 of screen 1.
			int widgetIndex = getFocusId();
			if (widgetIndex == 4007) {
				PacketHandler.sendAction((short) 11, GameScene.pendingId, value, (short) 0, (short) 0, (short) 0, 0);
			} else {
				PacketHandler.sendAction((short) 10, GameScene.pendingId, value, (short) 0, (short) 0, (short) 0, 0);
			}
		}

	}

	public void onRefresh() {
		refreshLabels();
		gameState.fillList(itemGrid, (byte) 50, false);
		// The previous-page button is disabled while on page 1.
		if (currentPage == 1) {

			((TextItem) getWidget(4010)).setSelectable(false);
		}
	}

	public void refreshLabels() {
		String descLabel = "";
		if (selectedItem != null) {
			descLabel = selectedItem.getName();
			showItemTip(selectedItem, null);
		} else {
			popup = null;
		}
		countLabel.setText(descLabel);
		storableCount = GameState.player.getIntProperty((byte) 56);
		withdrawableCount = GameState.player.getIntProperty((byte) 57);
		gameState.attach(this, 4033, storableCount, 5340000);
		gameState.attach(this, 4034, withdrawableCount, 5340000);
	}

	public void onMenuSelect() {
		String text = NetworkManager.getInstance().getPopupText(10);
		if (text.equals("查看")) {
			// 查看选中物品
			MessageSender.getInstance().send(1032, new ByteItem((byte) 1), new IntValue(selectedItem.getBank()));

		} else if (text.equals("存放")) {
			// 存放：标志位1表示不可存入
			if ((selectedItem.getFlags() & 0x1) != 0) {
				UiManager.getInstance().showMessage("", "物品无法存入仓库", 112, 0, 120, 1000L);
			} else {
				// Store (29) and withdraw (30) send the same fields: bank number, pendingId and
				// type id. These branches dereference selectedItem, which the grid handlers check
				// for null before opening the popup.
				PacketHandler.sendAction((short) 29, selectedItem.getBank(), GameScene.pendingId, selectedItem.getTypeId(), (short) 0, (short) 0, 0);
			}
		} else if (text.equals("提取")) {
			// 取出物品
			PacketHandler.sendAction((short) 30, selectedItem.getBank(), GameScene.pendingId, selectedItem.getTypeId(), (short) 0, (short) 0, 0);
		}
	}

	// 重新计算上下页面
	public void setPage(int delta) {
		int currentRows = GameState.player.getIntProperty((byte) 69);
		// Worked: with property 69 at 2 there are 45 slots, so 45 / 18 + 1 = 3 pages and page 3
		// holds 45 % 18 = 9 cells. At 1, the 36 slots divide evenly and the correction below gives
		// 2 pages of 18.
		lastPage = (27 + currentRows * 9) / itemsPerPage + 1;
		// 最大页面值
		if ((27 + currentRows * 9) % itemsPerPage == 0) {
			lastPage = (27 + currentRows * 9) / itemsPerPage;
		}
		boolean pageChanged = turnPage(delta, 4010, 4011, lastPage);
		// The full page size is set first, so leaving a short last page restores 18 cells. On the
		// last page the grid then shrinks to the remainder, and clampSelection keeps the cursor
		// inside it.
		takeGrid.expandToFit(itemsPerPage);
		// 最后一页不满时只显示剩余格子
		if ((27 + currentRows * 9) % itemsPerPage != 0 && currentPage == lastPage) {
			takeGrid.expandToFit((27 + currentRows * 9) % itemsPerPage);
			takeGrid.clampSelection();
		}

		if (pageChanged)
			layoutItems();
	}

	// 通过界面中的位置查找Item2 对象
	public Item2 findSelectedItem() {
		Item2 result = null;
		if (items == null) {
			return null;
		} else {
			int count = items.size();
			// The selected cell becomes an absolute slot: on page 2, cell 4 is slot 22. The result
			// is null when the vector, the widget or a matching item is missing.
			int offset = itemsPerPage * (getCurrentPage() - 1);
			if (getWidget(4001) != null) {
				int selectedIndex = ((ListView) getWidget(4001)).getSelectedIndex();
				for (int i = 0; i < count; i++) {
					Item2 item = (Item2) items.elementAt(i);
					if (item.getSlot() == selectedIndex + offset) {
						// 位置一致且类型是201
						if ((byte) 201 == item.getTypeId()) {
							return item;
						}
					}
				}
			}
		}
		return result;
	}

	// 显示翻页物品
	public void layoutItems() {
		takeGrid.clear();

		int count = items.size();
		// With an empty vector, takeGrid is left cleared.
		if (count <= 0)
			return;
		int displayedCount = GameState.player.getIntProperty((byte) 69);
		// Base is the first storage slot on the current page, taking the page size in rows of the
		// grid's column count (nine cells a row).
		int base = 9 * (currentPage - 1) * itemsPerPage / takeGrid.getColumnCount();
		// Worked with 9 columns and property 69 at 2: page 2 gives base 9 × 1 × 18 / 9 = 18 and
		// max 9 × (2 + 2) = 36, so slot 20 lands in cell 2.
		int max = 9 * (itemsPerPage / takeGrid.getColumnCount() + displayedCount);
		TextItem sprite = null;
		for (int i = 0; i < count; i++) {
			Item2 item = (Item2) items.elementAt(i);

			if ((item.getSlot() >= base) && ((item.getSlot() - base) < max)) {
				sprite = new TextItem("", 0);
				sprite.setItem(item);
				takeGrid.setCell(sprite, item.getSlot() - base);
				// A count is shown only for stackable items with more than one unit.
				if (item.getCount() > 1 && item.isStackable()) {
					takeGrid.setCellFlag(item.getSlot() - base, item.getCount());
				}
			}
		}

	}

	public void addItem(Item2 item) {
		items.addElement(item);
	}

	public void removeItem(int index) {
		int count = items.size();
		// Matches on bank number, not position, and removes only the first match. The break also
		// stops the loop from reading past the shortened vector with the cached count.
		for (int i = 0; i < count; i++) {
			Item2 item = (Item2) items.elementAt(i);
			if (item.getBank() == index) {
				items.removeElementAt(i);
				break;
			}
		}
	}

	public Vector getItems() {
		return items;
	}

	public ListView getItemGrid() {
		return itemGrid;
	}
}
