/*
 * Shows a bag screen whose tab bar selects one of three lists: tabs 0 and 1 fill the left grid
 * from lists 50 and 51, and tab 2 fills the right grid from the 52 list and reads its items from
 * gameState.resources. Selecting an item opens a popup menu built from that item's state. The
 * chosen label is later read back in handleAction, which sends the matching request or opens
 * another panel. A "移动" choice records pendingSlot, and until the next left-grid selection swaps
 * the two slots, key and pointer input goes only to the left grid.
 */
package unnamed;

public class BagScreen extends WidgetScreen
{

	/**
	 * -1 is the "nothing pending" value tested by hasPendingMove; any value of 0 or more is a
	 * left-grid index taken from the selection when "移动" was chosen.
	 */
	int          pendingSlot = -1; // 待移动物品所在格子索引
	ListView     leftGrid, rightGrid; // 左侧/右侧物品格子
	ItemGrid     tabBar; // 标签栏

	/**
	 * Both fields are read only when onEvent sends the base+1 item-use packet; no code in this
	 * class assigns them.
	 */
	public int mode;
	public int slotCount;

	// 物品栏界面控件 ID
	public final int  idFrame        = 201000;
	/**
	 * These IDs must stay final with constant initializers, because onWidgetEvent and onWidgetOpen
	 * use them as switch case labels.
	 */
	public final int  idTabBarId     = 201001;
	public final int  idLeftGrid     = 201002;
	public final int  idMoneyLabel   = 201003;
	public final int  idCurrencyLabel= 201005;
	public final int  idButtonA      = 201008;
	public final int  idRightGrid    = 201009;
	public final int  idFooterLabel  = 201011;
	public final int  idTitleBar     = 201101;
	public final int  idActionButton = 201007;
	public final int  idSideButton   = 201010;
	public final int  idSwitchCurrency = 201050;  // 货币切换按钮

	@Override
	protected void onCreate()
	{
		super.onCreate();
		addFlag((byte) 16);
		showTip(15);

		// The layout must hold a ListView at both grid IDs and an ItemGrid at the tab bar ID, or
		// these casts throw.
		leftGrid = (ListView) getWidget(idLeftGrid);
		rightGrid= (ListView) getWidget(idRightGrid);
		tabBar   = (ItemGrid) getWidget(idTabBarId);
		// the grids scroll inside their boxes of the layout
		leftGrid.saveBounds();
		rightGrid.saveBounds();

		ItemGrid grid = (ItemGrid) getWidget(idTabBarId);
		grid.setFlag(16, true);
		grid.setFlag(67108864, true);
		getWidget(idTitleBar).setFlag(2, true);
		getWidget(idMoneyLabel).setFlag(4, true);
		getWidget(idMoneyLabel).setFlag(67108864, true);

		// This must run after the three widget fields are assigned, because refreshTabs and
		// updateSelection dereference them.
		onRefresh();

		for (int i = 0; i < activeWidgets.size(); i++)
		{
			Widget widget = (Widget) activeWidgets.elementAt(i);
		}
	}

	// 是否有待移动物品
	public boolean hasPendingMove() { return pendingSlot != -1; }
	// 取消待移动物品
	public void clearPendingMove() { pendingSlot = -1; }
	// 根据当前标签更新格子文本
	public void updateButtons()
	{
		// Tabs 0 and 1 caption the left grid and tab 2 captions the right grid; any other index
		// leaves both unchanged.
		switch(tabBar.getSelectedIndex()){
		case 0:
			leftGrid.setText(gameState.getString(50));
			break;
		case 1:
			leftGrid.setText(gameState.getString(51));
			break;
		case 2:
			rightGrid.setText(gameState.getString(52));
			break;
		}
	}

	public void refreshTabs()
	{
		updateButtons();
		// 隐藏不需要的格子
		if (getMinValue() == 2) {
			hideWidget(idLeftGrid);
			hideWidget(idButtonA);
			setWidgetShown(idRightGrid, false);
			setWidgetShown(idSideButton, false);
		} else {
			hideWidget(idRightGrid);
			hideWidget(idSideButton);
			setWidgetShown(idLeftGrid, false);
		}

		// Each tab refills its own grid, lists 50 and 51 into the left grid and 52 into the right.
		// Only tab 0 shows the action button, and an index above 2 fills nothing.
		switch (getMinValue()) {
		case 0:
			setWidgetShown(idButtonA, false);
			showWidget(idActionButton);
			gameState.fillList(leftGrid, (byte) 50, false);
			break;
		case 1:
			hideWidget(idButtonA);
			hideWidget(idActionButton);
			gameState.fillList(leftGrid, (byte) 51, false);
			break;
		case 2:
			hideWidget(idActionButton);
			gameState.fillList(rightGrid, (byte) 52, false);
			break;
		}
	}

	public void updateSelection()
	{
		Item2 selected = (Item2) null;
		// The focused grid only decides which selected index is used. getItemAt resolves it
		// against the current tab's list, and on tab 2 it ignores the index entirely.
		if (focusWidget != null && focusWidget.getIndex() == idLeftGrid)
			selected = getItemAt(leftGrid.getSelectedIndex());
		else if (focusWidget != null && focusWidget.getIndex() == idRightGrid)
			selected = getItemAt(rightGrid.getSelectedIndex());
		if (selected != null)
			showItemTip(selected, null);
		else
			popup = null; // 无物品则关闭弹出框
	}

	public void onRefresh()
	{
		// Tabs are refilled before the selection lookup, so the tip is built from the refreshed
		// lists.
		refreshTabs();
		updateSelection();
		gameState.attach(this, idMoneyLabel, MainCanvas2.getInstance().getIntProperty((byte) 56), 5340000);
		gameState.attach(this, idFooterLabel, MainCanvas2.getInstance().getIntProperty((byte) 58), 5320000);
		// Resetting the label to the first currency keeps it in step with the money label, which
		// was just attached to property 56, the same value that currency shows in onWidgetEvent.
		TextItem switchText = (TextItem) getWidget(idCurrencyLabel);
		switchText.setText("银两");  // 默认显示银两
	}

	public boolean handleEvent(int key)
	{
		// While a move is pending, keys reach only the left grid, so the user can do nothing but
		// pick the target cell.
		return hasPendingMove() ? leftGrid.handleEvent(key) : super.handleEvent(key);
	}

	public boolean containsPoint(int x, int y)
	{
		// While a move is pending, a touch outside the left grid is refused. A touch inside is
		// always consumed, and layout runs only when applyWidgetAction reports true.
		if (hasPendingMove()) {
			if (leftGrid.containsPoint(x, y)) {
				if (applyWidgetAction(leftGrid, x, y))
					layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
				return true;
			}
			return false;
		}
		return super.containsPoint(x, y);
	}

	protected void onWidgetEvent(Widget widget)
	{
		// The left grid's origin anchors the left-grid menus below; the right-grid menu passes -1,
		// -1 instead.
		int baseX = leftGrid.getX();
		int baseY = leftGrid.getY();
		switch (widget.getIndex())
		{
		// The label cycles 银两 (property 56) to 存储金 (57) to 储备金 (62) and back to 银两 (56), and the
		// money label is updated each time. Any other label text changes nothing.
		case idSwitchCurrency:  //货币名字切换
		TextItem text = (TextItem) getWidget(idCurrencyLabel);
		TextItem value= (TextItem) getWidget(idMoneyLabel);
		if (text.getText().equals("银两")){
			text.setText("存储金");
			value.setCount(MainCanvas2.getInstance().getIntProperty((byte) 57));
		}else if (text.getText().equals("存储金")){
			text.setText("储备金");
			value.setCount(MainCanvas2.getInstance().getIntProperty((byte) 62));
		}else if(text.getText().equals("储备金")){
			text.setText("银两");
			value.setCount(MainCanvas2.getInstance().getIntProperty((byte) 56));
		}
		break;

		case idLeftGrid:

			Item2 item = getItemAt(leftGrid.getSelectedIndex());
			switch (getMinValue()){
			case 0:
				// A pending move treats this selection as the target. A locked target is refused
				// and pendingSlot is kept, so another cell can be tried; an empty target (null
				// item) is swapped into directly.
				if (pendingSlot >= 0) {
					// 移动物品到目标格
					if (item != null) {
						if (item.isLocked()) {
							// 锁定格子不可放置
							UiManager.getInstance().showMessage("", "不能移动到该位置",
									96, 0, 120, 0L);
						} else {
							swapSlots(pendingSlot, leftGrid.getSelectedIndex());
							pendingSlot = -1;
						}
					} else {
						swapSlots(pendingSlot, leftGrid.getSelectedIndex());
						pendingSlot = -1;
					}
					break;
				}
				// Menus: time-limited items that are not yet activated get "激活" first. Category 0
				// items depend on status, lock and binding, and items with flag bit 4 get "使用"
				// unless expired. Any other locked item may only be viewed.
				if (item != null) {
					String[] menuItems = null;
					if (item.isTimeLimited() && !item.isActivated()) {
						menuItems = new String[]{"激活", "查看", "移动", "丢弃"};
					} else if (item.isCategory((byte) 0)) {
						if (item.getStatus() == 0) {
							if (!item.isLocked()) {
								if (!item.isBoundToPlayer()) {
									menuItems = new String[]{"装备", "喂食", "查看", "移动", "丢弃"};
								} else {
									menuItems = new String[]{"喂食", "查看", "移动", "丢弃"};
								}
							} else {
								menuItems = new String[]{"查看"};
							}
						} else if (!item.isBoundToPlayer()) {
							menuItems = new String[]{"装备", "查看", "移动", "丢弃"};
						} else {
							menuItems = new String[]{"查看", "移动", "丢弃"};
						}
					} else if ((item.getFlags() & 4) != 0) {
						if (!item.isLocked()) {
							if (item.isExpired()) {
								menuItems = new String[]{"查看", "移动", "丢弃"};
							} else {
								menuItems = new String[]{"使用", "查看", "移动", "丢弃"};
							}
						} else {
							menuItems = new String[]{"查看"};
						}
					} else if (!item.isLocked()) {
						menuItems = new String[]{"查看", "移动", "丢弃"};
					} else {
						menuItems = new String[]{"查看"};
					}

					// 特殊物品覆盖菜单
					if (item.isRecipe()) {
						menuItems = new String[]{"使用", "记录", "查看", "移动", "丢弃"};
					} else if (item.isPackage()) {
						menuItems = new String[]{"使用", "查看", "移动", "丢弃"};
					}

					if (menuItems != null) {
						NetworkManager.getInstance().showPopup(
								baseX, baseY, 1, -1, 0, menuItems, this);
					}
				}
				break;
			// Tab 1 items offer only view and discard.
			case 1:
				if (item != null) {
					String[] menuItems = new String[]{"查看", "丢弃"};
					NetworkManager.getInstance().showPopup(
							baseX, baseY, 1, -1, 0, menuItems, this);
				}
				break;
			case 2:
				break;
			}
			break;

		case idRightGrid: // 右侧列表选择
			// The index is checked against the resources size before elementAt, so a selection
			// past the end opens nothing.
			int selIdx = rightGrid.getSelectedIndex();
			if (selIdx < gameState.resources.size()) {
				Item2 recycleItem = (Item2) gameState.resources.elementAt(selIdx);
				if (recycleItem != null) {
					String[] popupItems = new String[]{"查看", "提取", "丢弃"};
					NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, popupItems, this);
				}
			}
			break;

		case idButtonA:
			// Unlike the action button's request, this one also switches the net-waiting state on.
			MessageSender.getInstance().send(1009, new ShortValue((short) 56), new ByteItem((byte) 50));
			MainCanvas.setNetWaiting(true, false);
			break;

		case idActionButton:
			MessageSender.getInstance().send(1009, new ShortValue((short) 65));
			break;
		}
	}

	protected void onWidgetOpen(Widget widget)
	{
		int index = widget.getIndex();
		// Any widget but the left grid drops the popup first; for the left grid, its own case
		// decides whether the popup stays.
		if (index != idLeftGrid)
			popup = null;

		switch (index)
		{
		case idTabBarId:
			refreshTabs();
			break;

		case idLeftGrid:
			if (getItemAt(leftGrid.getSelectedIndex()) != null)
				updateSelection();
			else
				popup = null;
			break;

		case idRightGrid:
			if (getItemAt(rightGrid.getSelectedIndex()) != null)
				updateSelection();
			else
				popup = null;
			break;
		}
	}

	public void onEvent(int type, Widget widget)
	{
		super.onEvent(type, widget);
		// 获取当前选中物品（根据当前标签）
		int selIdx;
		// Tab 3 reads the right grid's index and every other tab reads the left grid's; getItemAt
		// then interprets that index by the current tab.
		if (tabBar.getSelectedIndex() == 0) {
			selIdx = leftGrid.getSelectedIndex();
		} else if (tabBar.getSelectedIndex() == 3) {
			selIdx = rightGrid.getSelectedIndex();
		} else {
			selIdx = leftGrid.getSelectedIndex();
		}
		Item2 selectedItem = getItemAt(selIdx);
		if (type == 1789450000) {
			handleAction();
		} else if (type == getBaseId() + 2 && (selectedItem.getFlags() & 0x80) != 0) {
			// 确认丢弃贵重物品
			settings.useItem(selectedItem, selectedItem.getCount());
		} else if (type == getBaseId() + 1) {
			PacketHandler.sendItemUse((short) 120, slotCount, (short) 0,
					(short) 0, (short) 0, mode);
		} else if (type == getBaseId() + 3) {
			MessageSender.getInstance().send(1009, new ShortValue((short) 4), new IntValue(selectedItem.getId()));
		} else if (type == getBaseId() + 4) {
			MessageSender.getInstance().send(1009, new ShortValue((short) 63));
		}
	}

	void handleAction()
	{
		// Dispatch is by label text, so these strings must match the menu entries built in
		// onWidgetEvent exactly.
		String actionName = settings.getPopupText(10); // 获取当前执行的按钮文本
		Item2 selectedItem = null;

		if (getFocusId() == idRightGrid) {
			int idx = rightGrid.getSelectedIndex();
			selectedItem = (Item2) gameState.resources.elementAt(idx);
		} else if (getFocusId() == idLeftGrid) {
			selectedItem = getItemAt(leftGrid.getSelectedIndex());
		}

		if (actionName.equals("查看")) {
			MainCanvas.setNetWaiting(true, false);
			MessageSender.getInstance().send(1032, new ByteItem((byte) 1),
					new IntValue(selectedItem.getId()));
		} else if (actionName.equals("移动")) {
			// The lock test uses list 50 at the left grid's index. A second "移动" while a move is
			// already pending does nothing.
			if (gameState.findItem(
					(byte) 50, leftGrid.getSelectedIndex(), false).isLocked())
				UiManager.getInstance().showMessage(
						"", "摆摊物品不能移动", 96, 0, 120, 0L);
			else if (pendingSlot < 0)
				markPendingSlot(false);
		} else if (actionName.equals("绑定") || actionName.equals("解绑")) {
			// 绑定/解绑不做处理
		} else if (actionName.equals("提取")) {
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 141),
					new IntValue(selectedItem.getId()));
		} else if (actionName.equals("丢弃")) {
			UiManager ui = UiManager.getInstance();
			// Flag 0x40 refuses the discard, flag 0x80 defers it to a confirmation dialog, and
			// anything else is discarded at once with its whole count. onRefresh runs in all three
			// cases, so in the dialog case it runs before the answer.
			if ((selectedItem.getFlags() & 0x40) != 0) {
				UiManager.getInstance().showMessage("",
						StringUtil.append(
								StringUtil.append((StringBuffer) null, "此物品不可"),
								"丢弃").toString(),
						112, 0, 120, 1000L);
			} else if ((selectedItem.getFlags() & 0x80) != 0) {
				StringBuffer sb = StringUtil.append((StringBuffer) null, "*2");
				StringUtil.append(sb, selectedItem.getName());
				StringUtil.append(sb, "此物品为贵重物品，确定要丢弃吗？");
				ui.showChoiceDialog(sb.toString(), "",
						getBaseId() + 2, -1, false, null, this);
			} else {
				settings.useItem(selectedItem, selectedItem.getCount());
			}
			onRefresh();
		} else if (actionName.equals("装备")) {
			PacketHandler.sendAction((short) 5, selectedItem.getId(), 0,
					(short) selectedItem.getDurability(),
					selectedItem.getSlot(), (short) 0, 0);
		} else if (actionName.equals("记录")) {
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 150),
					new IntValue(selectedItem.getId()));
		} else if (actionName.equals("使用")) {
			// 各种特殊物品使用逻辑
			if (selectedItem.isUseTask()) {
				CraftPanel cp = (CraftPanel) UiManager.getInstance().openWidget(11);
				cp.materialId = selectedItem.getId();
				cp.setTag(2);
				MessageSender.getInstance().send(1050,
						new ByteItem((byte) 84),
						new IntValue(selectedItem.getId()));
			} else if (selectedItem.isFriendItem()) {
				FriendScreen fs = (FriendScreen) UiManager.getInstance().openWidget(12);
				fs.setTag(0);
				fs.teleportOnly = true;
				fs.playerInfo = selectedItem;
			} else if (selectedItem.isStatReset()) {
				UiManager ui = UiManager.getInstance();
				UiManager.getInstance();
				int confirmType = UiManager.getIdBase(201) + 3;
				UiManager.getInstance();
				ui.showChoiceDialog("使用后，您的属性点将重置，是否使用？", "",
						confirmType, UiManager.getIdBase(201) + 102,
						false, null, this);
			} else if (selectedItem.isRecipe()) {
				MessageSender.getInstance().send(1009,
						new ShortValue((short) 151),
						new IntValue(selectedItem.getId()));
			} else if (selectedItem.isPackage()) {
				MapScene ms = (MapScene) UiManager.getInstance().openWidget(301);
				ms.setTargetPartner(selectedItem);
			} else if (selectedItem.getBank() >= 321305000 &&
					selectedItem.getBank() <= 321305999) {
				ItemUsePanel up = (ItemUsePanel) UiManager.getInstance().openWidget(101);
				up.setItem(selectedItem);
				up.setTag(0);
			} else if (selectedItem.isRepairable()) {
				RepairScreen rs = (RepairScreen) UiManager.getInstance().openWidget(302);
				rs.setTag(0);
				rs.secondaryId = selectedItem.getId();
			} else if ((selectedItem.getFlags() & 4) != 0) {
				// The request is sent if the count is above zero or the bank value is exactly
				// 331310000; otherwise only a warning is shown.
				if (selectedItem.getCount() > 0 || selectedItem.getBank() == 331310000) {
					MessageSender.getInstance().send(1009,
							new ShortValue((short) 4),
							new IntValue(selectedItem.getId()),
							new IntValue(GameState.player.getFlags()));
				} else {
					UiManager.getInstance().showMessage("",
							"物品不足，请检查背包！", 112, 0, 160, 2000L);
				}
			}
		} else if (actionName.equals("激活")) {
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 4),
					new IntValue(selectedItem.getId()),
					new IntValue(GameState.player.getFlags()));
		} else if (actionName.equals("喂食")) {
			// With no units in GameState.units, the method returns before opening the feed panel.
			if (GameState.units.size() == 0) {
				UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！", 112, 0, 120, 3000L);
				return;
			}
			FeedPanel fp = (FeedPanel) UiManager.getInstance().openWidget(47);
			fp.setActionMode((byte) 12);
			fp.targetId = selectedItem.getId();
		}
	}

	void swapSlots(int srcSlot, int dstSlot)
	{
		markPendingSlot(true);
		int seenSrc = 0;
		int seenDst = 0;
		int count = GameState.cards.size();
		// Only type-50 items are scanned. The else-if stops one item from being tested twice, so
		// with src equal to dst an item keeps its slot. Example: A in slot 3 and B in slot 7,
		// swapped from 3 to 7, ends with A in 7 and B in 3, and packet 28 carries A's id, B's id,
		// 50, 7 and 3.
		for (int i = 0; i < count; ++i) {
			Item2 item = (Item2) GameState.cards.elementAt(i);
			if (item.getTypeId() == 50) {
				if (item.getSlot() == srcSlot) {
					item.setSlot((short) dstSlot);
					// seenSrc and seenDst stay 0 when no item holds that slot, so a move into an
					// empty cell sends 0 as the second id.
					seenSrc = item.getId();
				} else if (item.getSlot() == dstSlot) {
					item.setSlot((short) srcSlot);
					seenDst = item.getId();
				}
			}
		}
		// The grid is refilled from the changed slots before the packet is sent.
		gameState.fillList(leftGrid, (byte) 50, false);
		PacketHandler.sendAction((short) 28, seenSrc, seenDst,
				(short) 50, (short) dstSlot, (short) srcSlot, 0);
	}

	void markPendingSlot(boolean moved)
	{
		// Only false records the current left-grid selection; true leaves pendingSlot unchanged.
		if (!moved)
			pendingSlot = leftGrid.getSelectedIndex();
	}

	protected Item2 getItemAt(int idx)
	{
		Item2 item = null;
		// Tabs 0 and 1 look up idx in lists 50 and 51. Tab 2 ignores idx and reads resources at
		// the right grid's selection, guarding null, empty and out-of-range cases; any other tab
		// yields null.
		switch (getMinValue())
		{
		case 0:
			item = gameState.findItem((byte) 50, idx, false);
			break;
		case 1:
			item = gameState.findItem((byte) 51, idx, false);
			break;
		case 2:
			if (gameState.resources != null && gameState.resources.size() > 0
					&& rightGrid.getSelectedIndex() < gameState.resources.size())
				item = (Item2) gameState.resources.elementAt(rightGrid.getSelectedIndex());
			break;
		}
		return item;
	}

	// 获取标签索引
	public int getMinValue()
	{
		return ((ItemGrid) getWidget(idTabBarId)).getSelectedIndex();
	}

	// 设置标签索引
	public void setTabIndex(int idx)
	{
		((ItemGrid) getWidget(idTabBarId)).setSelectedIndex(idx);
	}
}
