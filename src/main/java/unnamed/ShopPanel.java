/*
 * Shop screen with up to four tabs of goods, fetched from the server a page at a time, next to a
 * list of the player's bag items that can be sold. setTag and tab changes call sendBuyRequest.
 * handleMessage appends the returned goods to the tab's vector and records its page count, and
 * refreshList shows the current page. Each tab keeps its own vector and page count, and selectTab
 * points currentList and totalPages at them, so paging back over loaded pages needs no request.
 * Selecting a row opens a popup; the chosen text reaches onButton through onEvent, and the buy and
 * sell dialogs it opens send their confirm events back to onEvent.
 */
package unnamed;

import java.util.Vector;

public class ShopPanel extends WidgetScreen {

	/**
	 * Widget ids on this screen: detailCursorId is the goods list, sellCmdId the bag list,
	 * buyCmdId the info panel with the blessing price and balance, and backCmdId the page label.
	 */
	public final int detailCursorId = 7001;
	public final int prevPageCmdId = 7003;
	public final int sellCmdId = 7004;
	public final int buyCmdId = 7002;
	public final int infoNameId = 7036;
	public final int infoPriceId = 7037;
	public final int infoTypeId = 7034;
	public final int infoTradeId = 7035;
	public final int confirmCmdId = 7032;
	public final int cancelCmdId = 7033;
	public final int backCmdId = 7039;
	public final int tabCmdId = 7045;
	public final int nextPageCmdId = 7031;
		
	/**
	 * Once selectTab has run, this points at one of the tab vectors, so items added by
	 * handleMessage land directly in that tab's cache.
	 */
	Vector currentList = new Vector(5);
	Vector tabList1;
	Vector tabList2;
	Vector tabList3;
	Vector tabList4;
	
	byte itemsPerPage; // Items displayed per page
	ListView playerCursor; // Goods list of the shop (widget 7001)
	ListView itemCursor; // Bag item list (widget 7004)
	int totalPages = 1; // Total number of pages
	Item2 selectedItem; // Currently selected item
	/**
	 * Indexed by the tab value minus one.
	 */
	int[] savedPages; // Page count saved per tab
	
	public static byte TAB_1 = 1;
	public static byte TAB_2 = 2;
	public static byte TAB_3 = 3;
	public static byte TAB_4 = 4;
	
	byte currentTab; // Current tab index
	byte shopType; // 0 = silver shop, 1 = token shop

	protected void onCreate() {
		super.onCreate();
		showTip(14);
		setCloseHinted(true);
		((ItemGrid)getWidget(tabCmdId)).setFlag(67108880, true);
		getWidget(confirmCmdId).setFlag(2, true);
		getWidget(cancelCmdId).setFlag(2, true);
		playerCursor = (ListView)getWidget(detailCursorId);
		itemCursor = (ListView)getWidget(sellCmdId);
		itemCursor.saveBounds();
		// The bag list is sized to the capacity for container code 50, the same code used with
		// findItem and fillList.
		itemCursor.expandToFit(this.gameState.getCapacity(50));
		itemsPerPage = (byte) playerCursor.getColumnCount();
		tabList1 = new Vector(2);
		tabList2 = new Vector(2);
		tabList3 = new Vector(2);
		tabList4 = new Vector(2);
		savedPages = new int[4];
		updateItemInfo((Item2)null);
		switchPage(0);
	}

	public void onEvent(int eventId, Widget source) {
		super.onEvent(eventId, source);
		// Confirm of the sell dialog opened by onButton. It sells one of the selected item unless
		// the player's property 56 has reached property 53 or bit 8 of the item flags is set.
		if (eventId == getBaseId() + 2) {
			if (GameState.player.getIntProperty((byte) 56) >= GameState.player
					.getIntProperty((byte) 53)) {
				UiManager.getInstance().showMessage("银两已达上限，无法出售！");
				return;
			}
			if ((selectedItem.getFlags() & 8) != 0) {
				UiManager.getInstance().showMessage(
						"",
						StringUtil.append(
								StringUtil.append((StringBuffer) null, "此物品不可"),
								"出售").toString(), 112, 0, 120, 1000L);
				return;
			}
			PacketHandler.sendUseItem((byte) 2, GameScene.pendingId,
					selectedItem.getId(), (short) 1);
			updateItemInfo((Item2)null);
		} else if (eventId == getBaseId() + 1) {
			// Confirm of the buy dialog. The quantity comes from input widget 1003 on screen 1 and
			// must be 1..999, which matches the 3-character limit set on that field.
			String dialogTitle = ",";
			int itemInput = ((TextInputField) UiManager.getInstance()
					.getScreen(1)
					.getWidget(1003)).getIntValue();
			if (itemInput <= 0 || itemInput > 999) {
				UiManager.getInstance().showMessage("", "请您输入有效购买数量", 96, 0,
						120, 0L);
				return;
			}
			PacketHandler.sendUseItem((byte) 1, GameScene.pendingId,
					selectedItem.getBank(), (short) itemInput);
			updateItemInfo(selectedItem);
		} else if (eventId == getBaseId() + 103) {
			NetworkManager.getInstance().useItem(selectedItem,
					selectedItem.getSlot());
		} else if (eventId == 1789450000) {
			onButton();
		}
	}

	protected void onWidgetEvent(Widget src) {
		int widgetId = src.getIndex();
		if (widgetId == nextPageCmdId)
			switchPage(1);
		else if (widgetId == prevPageCmdId) {
			switchPage(-1);
		} else if (widgetId == detailCursorId) {
			selectedItem = getCurrentItem();
			if (selectedItem != null)
				showItemMenu();
		} else if (widgetId == sellCmdId) {
			selectedItem = this.gameState
					.findItem((byte) 50, itemCursor.getSelectedIndex(), false);
			if (selectedItem != null)
				showItemMenu();
		}
	}

	public void switchPage(int direction) {
		// Nothing happens unless turnPage returns true. Then a page whose first item is not loaded
		// yet is requested instead of drawn.
		if (turnPage(direction, prevPageCmdId, nextPageCmdId, totalPages)) {
			// Pages not loaded yet are requested from the server
			if (isLastPage())
				sendBuyRequest();
			else
				refreshList();
		}
	}

	public void onButton() {
		String text = NetworkManager.getInstance().getPopupText(10);
		// The branches compare against the popup texts built in showItemMenu, so these strings
		// must stay identical to those.
		if ("查看".equals(text)) {
			MessageSender.getInstance().send(1032, new ByteItem((byte) 2),
					new IntValue(selectedItem.getBank()));
			setFocus(detailCursorId);
		} else if ("购买".equals(text)) {
			MainCanvas.setNetWaiting(false, false);
			String title = new StringBuffer().append("购买*2")
					.append(selectedItem.getName()).append("*0").append("物品")
					.toString();
			WidgetScreen dlg = UiManager.getInstance().showChoiceDialog(title,
					"输入购买物品数量", getBaseId() + 1, getBaseId() + 101, true,
					null, this);
			((TextInputField) dlg.getWidget(1003)).setMaxLength(3);
			((TextInputField) dlg.getWidget(1003)).setText4("1");
		} else if ("出售".equals(text)) {
			MainCanvas.setNetWaiting(false, false);
			// Bound items stop here, and focus returns to the bag list.
			if (selectedItem.getBindState() != 0) {
				UiManager.getInstance().showMessage("", "绑定的物品无法出售", 96, 0,
						120, 0L);
				setFocus(sellCmdId);
				return;
			}
			String title = new StringBuffer().append("您确定要出售*2")
					.append(selectedItem.getName()).append("*0").append("物品")
					.toString();
			int money = this.gameState.getSellPrice(selectedItem);
			// When player property 111 equals 1, integer math adds 30%: 50 becomes 50 + 15 = 65.
			// Any result of zero or less is shown as 1.
			if (GameState.player.getIntProperty((byte) 111) == 1)
				money = this.gameState.getSellPrice(selectedItem)
						+ this.gameState.getSellPrice(selectedItem) * 3 / 10;
			if (money <= 0)
				money = 1;
			String text2 = new StringBuffer().append("售出价格:").append(money)
					.toString();
			UiManager.getInstance().showChoiceDialog(title, text2,
					getBaseId() + 2, getBaseId() + 102, false, null, this);
		} else if ("掉去".equals(text)) {
			GameState.unregisterCard(selectedItem.getId());
		}
	}

	/**
	 * Values outside 1..4 leave the current list and page count unchanged.
	 */
	void selectTab(int index) {
		if (index == TAB_1) {
			currentList = tabList1;
			totalPages = savedPages[TAB_1 - 1];
		} else if (index == TAB_2) {
			currentList = tabList2;
			totalPages = savedPages[TAB_2 - 1];
		} else if (index == TAB_3) {
			currentList = tabList3;
			totalPages = savedPages[TAB_3 - 1];
		} else if (index == TAB_4) {
			currentList = tabList4;
			totalPages = savedPages[TAB_4 - 1];
		}
	}

	public void handleMessage(MessageSender data) {
		MainCanvas.setNetWaiting(false, false);
		int eventType = data.getIntValue(1);
		// A reply whose value 1 does not match pendingId closes the screen.
		if (GameScene.pendingId != eventType) {
			closeScreen();
			return;
		}
		int itemCount = data.getIntValue(2); // 商品数量: # of items in this batch
		int tabIndex = data.getIntValue(5); // 商店类型: tab index
		selectTab(tabIndex);
		// Pages already loaded are ignored: with 5 items per page on page 2, a tab that holds 10
		// items returns here without adding anything.
		if (currentList.size() >= currentPage * itemsPerPage)
			return;
		
		int pages = data.getIntValue(4);
		totalPages = pages;
		shopType = data.getByte(6);
		
		// Item i takes 11 consecutive records starting at index 7 + 11 * i, so item 0 reads from 7
		// and item 1 from 18.
		for (short i = 0; i < itemCount; i++) {

			byte count = 11;

			Record2[] recs1 = StringUtil.readRecords(
					count, 7 + count * i, data);

			Item2 cur = new Item2(0);
			cur.setCoins(recs1[0].getCount());
			// The first value is also the goods' icon (attr 14, a cell of image 5XX1616).
			cur.setTime(recs1[0].getCount());
			cur.setBank(recs1[1].getCount());
			cur.setName(recs1[2].toString());
			cur.setKind((byte) recs1[3].getCount());
			// Record 4 feeds both level and rarity.
			cur.setLevel(((ShortValue) recs1[4]).value);
			cur.setRarity(((ShortValue) recs1[4]).value);
			cur.setPrice((int) ((ShortValue) recs1[5]).value);
			cur.setStock(((ShortValue) recs1[6]).value);
			cur.setMaxStock(((ShortValue) recs1[7]).value);
			cur.setSlot(((ShortValue) recs1[8]).value);
			cur.setDurability(((ShortValue) recs1[9]).value);
			cur.setWeight(((ShortValue) recs1[10]).value);
			cur.setFlags((short) 0);
			cur.setState((byte) 0);
			// Goods are new pieces, as the item tip reads them: full durability, plain quality,
			// identified, not bound.
			cur.setSlotItem(Item2.ATTR_MAX_DURABILITY, recs1[9]);
			cur.setTier((short) 0);
			cur.setSex((byte) 0);
			cur.setSlotItem(Item2.ATTR_BIND, new ByteItem((byte) 0));
			currentList.addElement(cur);
		}
		switchPage(0);
		// Stores the reference and the server's page count for the tab, so a later selectTab
		// restores both.
		if (data.getIntValue(5) == TAB_1) {
			tabList1 = currentList;
			savedPages[TAB_1 - 1] = totalPages;
		} else if (data.getIntValue(5) == TAB_2) {
			tabList2 = currentList;
			savedPages[TAB_2 - 1] = totalPages;
		} else if (data.getIntValue(5) == TAB_3) {
			tabList3 = currentList;
			savedPages[TAB_3 - 1] = totalPages;
		} else if (data.getIntValue(5) == TAB_4) {
			tabList4 = currentList;
			savedPages[TAB_4 - 1] = totalPages;
		}
		
		refreshList();
	}

	boolean isLastPage() {
		// True when the current page's first index lies past the loaded items, so the page must be
		// fetched. Page 3 with 5 per page starts at 10, so a list of 10 items needs a request.
		if ((currentPage - 1) * itemsPerPage >= currentList.size())
			return true;
		return false;
	}
	
	void sendBuyRequest() {
		// The request carries the shop id, a fixed 7, the page, the page size and the tab.
		// handleMessage clears the waiting state set just below when the reply arrives.
		MessageSender.getInstance().send(1033,
				new IntValue(GameScene.pendingId), new ByteItem((byte) 7),
				new ShortValue((short) currentPage),
				new ShortValue((short) itemsPerPage), new ByteItem(currentTab));
		MainCanvas.setNetWaiting(true, false);
	}

	public void setTag(int mode) {
		super.setTag(mode);
		setFocus(detailCursorId);
		// Tag 1 resets the screen to the first tab and hides the tab grid. For any tag, the bag
		// list is refilled and the current page is requested.
		if (TAB_1 == getTag()) {
			updateItemInfo((Item2)null);
			showTip(23);
			setWidgetShown(tabCmdId, false);
			currentTab = TAB_1;
			selectTab(currentTab);
		}
		this.gameState.fillList(itemCursor, (byte) 50, false);
		sendBuyRequest();
	}

	public void updateItemInfo(Item2 item) {
		String unit = "";
		String balanceLabel = "";
		int balance = 0;
		// Any other shop type leaves the unit and label empty and the balance at 0.
		switch (shopType) {
		case 0: // Silver shop
			unit = "银两";
			balanceLabel = "背包银两";
			balance = GameState.player.getIntProperty((byte) 56);
			break;
		case 1: // Token shop
			unit = "搜豆";
			balanceLabel = "剩余搜豆";
			balance = GameState.player.getIntProperty((byte) 58);
			break;
		}

		int focusId = getFocusId();
		int showItem = 0;
		// Item details appear only while focus is on one of the two lists; otherwise the panels
		// show only their labels.
		if (item != null && (focusId == sellCmdId || focusId == detailCursorId))
			showItem = 1;

		int price = 0;
		if (item != null) {
			price = item.getPrice();
			// On tag 0, a bag item shows what the shop pays for it instead of its list price.
			if (getTag() == 0 && focusId == sellCmdId)
				price = this.gameState.getSellPrice(item);
		}

		ItemPanel panel1 = (ItemPanel)getWidget(infoNameId);
		panel1.updateFlags();
		StringBuffer sb = StringUtil.append((StringBuffer) null, "*9名称：");
		if (showItem != 0) {
			StringUtil.append(sb, StringUtil.getItemName(item.getBank()));
			StringUtil.append(sb, item.getName());
		}
		panel1.addItem(sb.toString());

		ItemPanel panel2 = (ItemPanel)getWidget(infoPriceId);
		panel2.updateFlags();
		sb = StringUtil.append((StringBuffer) null, "*9价格");
		StringUtil.append(sb, "："+"*0");
		if (showItem != 0) {
			// Under any other tag, bag items show a price of 0.
			if (getTag() != 0 && focusId == sellCmdId)
				StringUtil.append(sb, 0L);
			else
				StringUtil.append(sb, price);
			StringUtil.append(sb, unit);
		}

		panel2.addItem(sb.toString());
		ItemPanel panelInfo = (ItemPanel)getWidget(buyCmdId);
		panelInfo.updateFlags();
		sb = new StringBuffer();

		// The blessing line appears only outside tag 1 and only in the silver shop. Goods show
		// their price minus 30% (100 gives 70), and bag items show the sell price plus 30% (50
		// gives 65), using integer division.
		if (1 != getTag()) {
			sb = StringUtil.append((StringBuffer) null, "*9祝福价格：*0");
			if (0 == shopType) {
				if (showItem != 0) {
					if (focusId == detailCursorId)
						StringUtil.append(sb, item.getPrice() - item.getPrice()
								* 3 / 10);
					else if (focusId == sellCmdId) {
						StringUtil.append(sb, this.gameState
								.getSellPrice(item)
								+ this.gameState.getSellPrice(item) * 3 / 10);
					}
					StringUtil.append(sb, new StringBuffer().append(" ").append(
							unit).toString());
				}
				panelInfo.addItem(sb.toString());
			}
		}

		sb = StringUtil.append((StringBuffer) null, new StringBuffer().append(
				"*9").append(balanceLabel).toString());
		StringUtil.append(sb, "：" + "*0");
		StringUtil.append(sb, balance);

		panelInfo.addItem(sb.toString());
		if (focusId == detailCursorId)
			showItemTip(item, null);
		else if (focusId == sellCmdId) {
			showItemTip(item, null);
		}

		// Shift the bag list by the height change of the info panel
		int diff = panelInfo.getHeight() - panelInfo.height;
		panelInfo.setSize(0, panelInfo.getHeight());
		getWidget(sellCmdId).top += diff;
	}

	public Item2 getCurrentItem()
	{
		if(currentList == null)
			return null;
		
		ListView detailList = (ListView)getWidget(detailCursorId);
		
		// The selected row plus the items of earlier pages: row 2 on page 3 with 5 per page gives
		// 12. Indexes beyond the loaded items return null.
		int elementIndex = detailList.getSelectedIndex() + (currentPage - 1) * itemsPerPage;
		if (elementIndex < currentList.size()) {
			return (Item2)currentList.elementAt(elementIndex);
		}
		
		return null;	
	}
	
	void refreshList() {
		int focusId = getFocusId();
		ListView detailList = (ListView)getWidget(detailCursorId);
		((ItemPanel) getWidget(backCmdId))
				.setText(new StringBuffer().append(currentPage).append("/")
						.append(totalPages).toString());

		detailList.clear();
		
		if(currentList == null)
			return;
		
		detailList.clear();
		// 商品列表不为空时
		if (focusId != prevPageCmdId && focusId != nextPageCmdId
				&& currentList.size() > (currentPage - 1) * itemsPerPage) {
			updateItemInfo((Item2) currentList.elementAt((currentPage - 1) * itemsPerPage));
		}
		
		// Fills at most itemsPerPage rows and stops at the end of the loaded items.
		for (int i = 0; i < itemsPerPage; i++) {
			int i2 = i + (currentPage - 1) * itemsPerPage;
			if (i2 >= currentList.size())
				break;
			Item2 cardDetail = (Item2)currentList.elementAt(i2);
			TextItem item = new TextItem("", 0);
			item.setItem(cardDetail);
			detailList.setCell(item, i);
		}
	}

	protected void onWidgetOpen(Widget widget) {
		int widgetId = widget.getIndex();
		if (widgetId == tabCmdId) {

			switch (((ItemGrid)getWidget(tabCmdId))
					.getSelectedIndex()) {
			// Grid index 0..3 maps to TAB_1..TAB_4. Picking the tab that is already open returns
			// before any refresh.
			case 0:
				if (currentTab == TAB_1)
					return;
				currentTab = TAB_1;
				break;
			case 1:
				if (currentTab == TAB_2)
					return;
				currentTab = TAB_2;
				break;
			case 2:
				if (currentTab == TAB_3)
					return;
				currentTab = TAB_3;
				break;
			case 3:
				if (currentTab == TAB_4)
					return;
				currentTab = TAB_4;
				break;
			}
			// A new tab always starts on page 1. An unloaded page empties the list while its
			// request is pending.
			currentPage = 1;
			selectTab(currentTab);
			if (isLastPage()) {
				((ListView)getWidget(detailCursorId)).clear();
				sendBuyRequest();
			} else {
				refreshList();
			}
		}
		onRefresh();
	}

	public void onRefresh() {
		int focusId = getFocusId();
		// The selection comes from whichever list has focus. The popup is dropped when nothing is
		// selected or focus is elsewhere.
		if (focusId == detailCursorId || focusId == sellCmdId) {
			if (focusId == detailCursorId)
				selectedItem = getCurrentItem();
			else
				selectedItem = this.gameState.findItem((byte) 50, itemCursor.getSelectedIndex(), false);
			if (selectedItem == null)
				popup = null;
			updateItemInfo(selectedItem);
			this.gameState.fillList(itemCursor, (byte) 50, false);
		} else {
			popup = null;
		}
		switchPage(0);	
	}

	void showItemMenu() {
		String[] items = null;
		// Goods offer view and buy. Bag items offer sell only outside the token shop and only when
		// their price is non-zero.
		if (focusWidget.index == detailCursorId) {
			items = new String[] { "查看", "购买" };
		} else if (focusWidget.index == sellCmdId) {
			if (1 != shopType && selectedItem.getPrice() != 0)
				items = new String[] { "查看", "出售" };
			else
				items = new String[] { "查看" };
		}
		if (items != null)
			NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, items, this);
	}
	
	public ListView getCursorList() {
		return itemCursor;
	}
}
