/*
 * Shows a list of the player's items of one type, filtered by the screen that opened it, and turns
 * a pick into an action for that parent screen. refresh resets the list size, lays out the title,
 * message and list, then populateList filters the cards and has gameState.fillList fill the list
 * widget. A pick either sends a message right away, hands the item back through closeOrReturn, or
 * opens a popup of menuOptions; the popup's choice returns through onEvent to onActionSelected.
 * The chosen item is looked up again in each handler with gameState.findItem((byte) 0, 0, true)
 * rather than stored here. The parent's base id divided by 1000 picks the branch in both
 * filterItems and onWidgetEvent.
 */
package unnamed;

import java.util.Vector;

public class ItemActionWindow extends WidgetScreen {
	/**
	 * Widget ids of the list, title and message in the loaded layout; layout and list events find
	 * the widgets through getWidget with these.
	 */
	public final int listId = 93005;
	public final int titleId = 93003;
	public final int messageId = 93004;

	/**
	 * Picks the sub-filter in filterItems for parents 103, 302, 401 and 402, and the message sent
	 * in onWidgetEvent for parent 103.
	 */
	byte actionType;
	public int petId;
	/**
	 * When false, filterItems returns at once and leaves visibleItems as it was.
	 */
	boolean filterEnabled;
	boolean readOnly;
	byte itemType;
	/**
	 * Popup labels offered on a pick when no parent-specific branch applies; when null, the pick
	 * goes straight back through closeOrReturn.
	 */
	String[] menuOptions;
	/**
	 * Items that passed filterItems, kept in GameState.cards order; it starts with capacity 5 and
	 * grows as needed.
	 */
	public Vector visibleItems = new Vector(5);

	public ItemActionWindow(byte itemType, boolean readOnly, String[] menuOptions, boolean filterEnabled, byte actionType) {
		this.itemType = itemType;
		this.filterEnabled = filterEnabled;
		this.menuOptions = menuOptions;
		this.readOnly = readOnly;
		this.actionType = actionType;
		addFlag((byte) 8);
	}

	protected void onCreate() {
		super.onCreate();
	}

	/**
	 * Places the panel 8 units left of the list and 15 wider, so a list at left 20 with width 200
	 * gives panelX 12 and panelW 215; the vertical bounds are set in layoutComponents.
	 */
	public void resetPanelRect() {
		panelX = getWidget(listId).left - 8;
		panelW = getWidget(listId).getWidth() + 15;
		panelColor = Config.defaultPanelColor;
		panelMode = 0;
	}

	/**
	 * The order matters: the list is resized first, layout then reads its height, and only after
	 * that is the filtered content loaded and the tip shown.
	 */
	public void refresh() {
		resetListItems();
		layoutComponents();
		populateList();
	}

	/**
	 * Checks run in order: flag bit 16 shows a refusal, then a non-zero bind state shows a
	 * refusal, then a stackable item with more than one in the stack opens a quantity dialog. The
	 * dialog's confirm id getBaseId()+1 comes back to onEvent and then confirmSellQuantity; any
	 * other item is stored in gameState.selectedItem and handed back at once.
	 */
	private void sellItem(Item2 item) {
		if ((item.getFlags() & 16) != 0) {
			UiManager.getInstance().showMessage("", StringUtil.append(StringUtil
					.append((StringBuffer) null, "此物品不可"), "交易").toString(), 112, 0, 120, 2000L);
		} else if (item.getBindState() != 0) {
			UiManager.getInstance().showMessage("", "绑定的物品无法寄售", 112, 0, 120, 2000L);
		} else if (item.getCount() > 1 && item.isStackable()) {
			// 'e' is char 101, so the cancel id is getBaseId()+101.
			UiManager.getInstance().showChoiceDialog("寄售物品添加", "请输入数量", getBaseId() + 1, getBaseId() + 'e', true, null,
					this);
		} else {
			gameState.selectedItem = item;
			closeOrReturn();
			closeScreen();
		}
	}

	/**
	 * Reads the count from field 1003 of screen 1, the dialog that sellItem opened; if that screen
	 * is gone the count stays 1. A valid count stores both the item and the count in gameState
	 * before handing back, and an invalid one shows a retry message and keeps the window open.
	 */
	void confirmSellQuantity() {
		WidgetScreen dialog = UiManager.getInstance()
				.getScreen(1);
		int num = 1;
		if (dialog != null) {
			num = ((TextInputField) dialog
					.getWidget(1003)).getIntValue();
		}
		Item2 item = gameState.findItem((byte) 0, 0, true);
		// The count must be 1..item count.
		if (num > 0 && num <= item.getCount()) {
			gameState.selectedItem = item;
			gameState.selectCount = num;
			closeOrReturn();
			closeScreen();
		} else {
			UiManager.getInstance().showMessage("", "请重新输入数量", 96, 0, 120, 0L);
		}
	}

	/**
	 * Dispatches on the label text of the chosen popup entry, not on its index, so the labels in
	 * menuOptions must match these literals exactly. One label sends a 1032 request for the item
	 * and another feeds the horse shown in screen 401. A third hands the item back, going through
	 * sellItem when the parent's base id is in the 70000 to 70999 range. The last uses the item on
	 * the current pet of screen 47, with the branch chosen by the item's bank.
	 */
	void onActionSelected() {
		String selectedText = NetworkManager.getInstance()
				.getPopupText(10);
		Item2 selectedItem = gameState.findItem((byte) 0, 0, true);
		if (selectedText.equals("查看")) {
			MessageSender.getInstance().send(1032,
					new ByteItem((byte) 1), new IntValue(
							selectedItem.getId()));
		} else if (selectedText.equals("喂食")) {
			// Assumes screen 401 is open; the count of its first currentHorse entry is sent as the
			// third value.
			HorseScreen petPanel = (HorseScreen) UiManager.getInstance()
					.getScreen(401);
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 4), new IntValue(
							selectedItem.getId()), new IntValue(
							petPanel.currentHorse[0].getCount()));
			closeScreen();
		} else if (selectedText.equals("添加")) {
			if (parent.getBaseId() / 1000 == 70) {
				sellItem(selectedItem);
			} else {
				closeOrReturn();
				closeScreen();
			}
		} else if (selectedText.equals("使用")) {
			FeedPanel feedPanel = (FeedPanel) UiManager
					.getInstance().getScreen(47);
			// Banks 321306000 to 321306999 go through the use panel, screen 101, which is opened
			// if absent; it is given the item, the feed panel's current pet and tag 1.
			if (selectedItem.getBank() >= 321306000
					&& selectedItem.getBank() <= 321306999) {
				ItemUsePanel itemUsePanel = (ItemUsePanel) UiManager
						.getInstance().getScreen(101);
				if (itemUsePanel == null) {
					itemUsePanel = (ItemUsePanel) UiManager
							.getInstance().openWidget(101);
				}
				itemUsePanel.setItem(selectedItem);
				itemUsePanel.setPet((Overlay) feedPanel.currentPet);
				itemUsePanel.setTag(1);
				closeScreen();
			} else if ((selectedItem.getFlags() & 8) != 0) {
				if (GameState.units.size() != 0) {
					if (selectedItem.getCount() > 0) {
						MessageSender.getInstance().send(
								1009, new ShortValue(
										(short) 4),
								new IntValue(
										selectedItem
												.getId()),
								new IntValue(
										feedPanel.currentPet
												.getFlags()));
					} else {
						UiManager.getInstance()
								.showMessage(
										"",
										"物品不足，请检查背包！",
										112,
										0,
										160,
										2000L);
					}
				}
			} else if (selectedItem.getBank() >= 321315000
					&& selectedItem.getBank() <= 321315999) {
				// Banks 321315000 to 321315999 only ask for confirmation here. The confirm id is
				// getIdBase(93)+3 and the cancel id is getIdBase(93)+'f', which is +102; onEvent
				// matches the confirm as getBaseId()+3 when this window's base equals
				// getIdBase(93).
				UiManager uiManager = UiManager.getInstance();
				UiManager.getInstance();
				int i = uiManager.getIdBase(93) + 3;
				UiManager.getInstance();
				uiManager.showChoiceDialog("使用后您宠物的属性点将重置，是否使用？", "", i,
						UiManager.getInstance().getIdBase(93) + 'f',
						false, null, this);
			}
		}
	}

	/**
	 * The selected item is looked up before the dispatch, so each send acts on the item still
	 * selected in gameState. The ids handled are the popup choice, the quantity confirm at base+1,
	 * the charm-bind confirm from the 204 dialog, which sends subcommand 140 with petId, and the
	 * reset confirm at base+3.
	 */
	public void onEvent(int id, Widget source) {
		super.onEvent(id, source);
		Item2 selectedItem = gameState.findItem((byte) 0, 0, true);
		if (id == 1789450000) {
			onActionSelected();
		} else if (id == this.getBaseId() + 1) {
			confirmSellQuantity();
		} else if (id == UiManager.getInstance().getIdBase(204)
				+ 2) {
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 140), new IntValue(
							selectedItem.getId()), new IntValue(
							petId));
		} else if (id == this.getBaseId() + 3) {
			MessageSender.getInstance().send(1009,
					new ShortValue((short) 4), new IntValue(
							selectedItem.getId()));
		}
	}

	/**
	 * Runs for list events and from populateList. It shows the selected item's name and tip, or
	 * clears the tip and the message when nothing is selected, as happens with an empty list.
	 */
	protected void onWidgetOpen(Widget widget) {
		if (listId == widget.getIndex()) {
			Item2 selectedItem = gameState
					.findItem((byte) 0, 0, true);
			if (selectedItem != null) {
				updateMessage();
				showItemTip(selectedItem, null);
			} else {
				popup = null;
				getWidget(messageId).setText("");
			}
		}
	}

	/**
	 * Handles a pick on the list and does nothing when no item is selected. The parent's base id /
	 * 1000 picks the branch: 302 repair, 402 gem, 103 equip, 202 action 5, 137 attribute panel,
	 * 204 charm bind and 39 decompose. Any other parent gets the menuOptions popup, or a direct
	 * handback when menuOptions is null.
	 */
	protected void onWidgetEvent(Widget widget) {
		if (listId == widget.getIndex()) {
			Item2 selectedItem = gameState.findItem((byte) 0, 0, true);
			if (selectedItem != null) {
				if (this.parent.getBaseId() / 1000 == 302) {
					RepairScreen repairScreen = (RepairScreen) UiManager
							.getInstance().getScreen(302);
					// The item is placed first and both slots are read back afterwards; the 1031
					// request goes out only when both slots hold items, so a pick that leaves a
					// slot empty sends nothing.
					repairScreen.setItem(selectedItem);
					TextItem firstSlot = (TextItem) repairScreen
							.getWidget(302002);
					Item2 firstItem = firstSlot.getItem();
					Item2 secondItem = ((TextItem) repairScreen
							.getWidget(302003)).getItem();
					repairScreen.selectedStats = null;
					repairScreen.onRefresh();
					if (firstItem != null && secondItem != null) {
						MessageSender.getInstance().send(1031,
								new ByteItem((byte) 7),
								new IntValue(
										firstItem.getId()),
								new IntValue(secondItem.getId()));
					}
					closeScreen();
				} else if (this.parent.getBaseId() / 1000 == 402) {
					GemDestroyMenu gemMenu = (GemDestroyMenu) UiManager
							.getInstance().getScreen(402);
					gemMenu.setSelectedGem(selectedItem);
					gemMenu.onRefresh();
					if (selectedItem != null) {
						MessageSender.getInstance().send(
								1050,
								new ByteItem((byte) 23),
								new IntValue(selectedItem
										.getId()));
					}
					closeScreen();
				} else if (this.parent.getBaseId() / 1000 == 103) {
					EquipWindow ew = (EquipWindow) UiManager
							.getInstance().getScreen(103);
					ew.setEquipItem(selectedItem);
					// actionType picks the subcommand byte. Types 1, 19, 10 and 32 send only the
					// picked item, and type 2 sends only the equip window's own selectedItem.
					// Types 4, 6, 8 and 12 send both items. The types that need ew.selectedItem
					// send nothing while it is null, and any other type sends nothing but still
					// closes the window.
					if (actionType == 1) {
						MessageSender.getInstance().send(
								1050,
								new ByteItem((byte) 6),
								new IntValue(selectedItem
										.getId()));
					} else if (actionType == 19) {
						MessageSender.getInstance().send(
								1050,
								new ByteItem((byte) 16),
								new IntValue(selectedItem
										.getId()));
					} else if (actionType == 2) {
						if (ew.selectedItem != null) {
							MessageSender.getInstance().send(
									1050,
									new ByteItem(
											(byte) 6),
									new IntValue(
											ew.selectedItem
													.getId()));
						}
					} else if (actionType == 4) {
						if (ew.selectedItem != null) {
							MessageSender.getInstance().send(
									1050,
									new ByteItem(
											(byte) 8),
									new IntValue(
											ew.selectedItem
													.getId()),
									new IntValue(
											selectedItem
													.getId()));
						}
					} else if (actionType == 6) {
						if (ew.selectedItem != null) {
							MessageSender.getInstance().send(
									1050,
									new ByteItem(
											(byte) 7),
									new IntValue(
											ew.selectedItem
													.getId()),
									new IntValue(
											selectedItem
													.getId()));
						}
					} else if (actionType == 8) {
						if (ew.selectedItem != null) {
							MessageSender.getInstance().send(
									1050,
									new ByteItem(
											(byte) 9),
									new IntValue(
											ew.selectedItem
													.getId()),
									new IntValue(
											selectedItem
													.getId()));
						}
					} else if (actionType == 12) {
						if (ew.selectedItem != null) {
							MessageSender.getInstance().send(
									1050,
									new ByteItem(
											(byte) 20),
									new IntValue(
											ew.selectedItem
													.getId()),
									new IntValue(
											selectedItem
													.getId()));
						}
					} else if (actionType == 10) {
						MessageSender.getInstance().send(
								1050,
								new ByteItem((byte) 18),
								new IntValue(selectedItem
										.getId()));
					} else if (actionType == 32) {
						MessageSender.getInstance().send(
								1050,
								new ByteItem((byte) 25),
								new IntValue(selectedItem
										.getId()));
					}
					closeScreen();
				} else if (this.parent.getBaseId() / 1000 == 202) {
					// Sends action 5 with the item's id, quality and durability, with the quality
					// narrowed to short.
					PacketHandler.sendAction((short) 5, selectedItem.getId(), 0, (short) selectedItem.getQuality(), selectedItem.getDurability(), (short) 0, 0);
					closeScreen();
				} else if (this.parent.getBaseId() / 1000 == 137) {
					// The cast relies on the parent being an AttributePanel whenever its base id
					// is in the 137 range.
					AttributePanel attrPanel = (AttributePanel) this.parent;
					MessageSender.getInstance().send(1009, new ShortValue((short) 5), new IntValue(selectedItem.getId()), new IntValue(attrPanel.getStats().getFlags()));
					closeScreen();
				} else if (this.parent.getBaseId() / 1000 == 204) {
					// Only asks for confirmation and leaves this window open; the bind request is
					// sent from onEvent once the getIdBase(204)+2 confirm comes back.
					UiManager
							.getInstance()
							.showChoiceDialog(
									"您确定要绑定此符咒吗？",
									"",
									UiManager
											.getInstance()
											.getIdBase(204)
											+ 2,
									UiManager
											.getInstance()
											.getIdBase(204)
											+ 'f',
									false, null, this);
				} else if (this.parent.getBaseId() / 1000 == 39) {
					MessageSender.getInstance()
							.send(1009,
									new ShortValue((short) 142),
									new IntValue(selectedItem.getId()));

					DecomposeMenu dm = (DecomposeMenu) UiManager
							.getInstance().getScreen(39);
					dm.setSelectedItem(selectedItem);
					closeScreen();
				} else if (menuOptions != null) {
					NetworkManager.getInstance()
							.showPopup(-1, -1, 1, 40, 0,
									menuOptions, this);
				} else {
					closeOrReturn();
					closeScreen();
				}
			}
		}
	}

	protected void onBackKey() {
		closeScreen();
		PetBattleScreen gs = (PetBattleScreen) UiManager.getInstance().getScreen(
				24);
		if (gs != null) {
			gs.attackAll();
		}
	}

	/**
	 * Without a parent nothing can receive the pick, so the window only closes.
	 */
	void closeOrReturn() {
		if (parent == null) {
			closeScreen();
		} else {
			// hands the selection back to the screen that opened this window
			parent.onEvent(1930000000, parent);
		}
	}

	/**
	 * The height is the title height plus the list height plus 16, centred in 320: titles of 20
	 * and lists of 200 give a height of 236, and top is (320 - 236) >> 1 = 42, since minus binds
	 * tighter than the shift. Title and message share one spot, and the list sits right under the
	 * title. The panel runs from 3 above the title to 10 below the list: title at 50 and list at
	 * 70 give panelY 47 and panelH 70+200+10-47 = 233.
	 */
	private void layoutComponents() {
		setSize(0,
				getWidget(titleId).height
						+ getWidget(listId).height + 16);
		top = (short) (320 - height >> 1);
		getWidget(titleId).setPosition(0, top + 8);
		getWidget(messageId).setPosition(0, top + 8);
		getWidget(listId).setPosition(
				0,
				getWidget(titleId).top
						+ getWidget(titleId).height);
		panelY = getWidget(titleId).top - 3;
		panelH = getWidget(listId).top + getWidget(listId).getHeight() + 10 - panelY;
	}

	/**
	 * filterItems runs first so visibleItems is current before the list is filled for itemType;
	 * onWidgetOpen then updates the message and tip for the current selection.
	 */
	public void populateList() {
		filterItems();
		gameState.fillList((ListView) getWidget(
				listId), itemType, true);
		onWidgetOpen(getWidget(listId));
	}

	private void updateMessage() {
		getWidget(messageId).setText("");
		Item2 item = gameState.findItem((byte) 0, 0, true);
		if (item != null) {
			getWidget(messageId).setText(item.getName());
		}
	}

	/**
	 * Sizes the list to the count from gameState.findRegisteredCard(itemType) and selects index 0,
	 * so each refresh starts at the top.
	 */
	void resetListItems() {
		((ListView) getWidget(listId))
				.expandToFit(gameState.findRegisteredCard(itemType));
		((ListView) getWidget(listId)).setSelectedIndex(0);
	}

	// collects the items of the current type that the parent screen accepts
	void filterItems() {
		// filterItems clears visibleItems before refilling it, so repeated calls do not add the
		// same items again.
		int types = GameState.cards.size();
		if (!filterEnabled) {
			return;
		}
		visibleItems.removeAllElements();
		// An item is kept only if its type equals itemType, the parent does not already hold its
		// id, and it passes the test for that parent; each continue skips the item. Parents with
		// no case keep every item that passes the first two checks.
		for (int iter = 0; iter < types; iter++) {
			Item2 selectedItem = (Item2) GameState.cards.elementAt(iter);
			if (selectedItem.getTypeId() == itemType) {
				if (!parent.containsId(selectedItem.getId())) {
					switch (parent.getBaseId() / 1000) {
						case 7:
							if (selectedItem.getBindState() != 0
									|| !selectedItem.isCategory((byte) 0)) {
								continue;
							}
							break;
						case 24:
							if (!selectedItem.hasFlag(1)) {
								continue;
							}
							switch (actionType) {
								case 30:
									if (!selectedItem.hasFlag(4)) {
										continue;
									}
									break;
								case 31:
									if (!selectedItem.hasFlag(8)) {
										continue;
									}
									break;
							}
							break;
						case 39:
							if (selectedItem.getMaxDurability() < 1
									|| Item2.getCategory(selectedItem
									.getBank()) < 1
									|| Item2.getCategory(selectedItem
									.getBank()) > 11) {
								continue;
							}
							break;
						case 47:
							if ((selectedItem.getFlags() & 8) == 0) {
								continue;
							}
							break;
						case 70:
							if (selectedItem.getBindState() != 0) {
								continue;
							}
							break;
						case 103:
							// Types 2, 4, 6, 8, 11, 13 and 20 test fitsSlot with a slot number.
							// Types 1, 3, 5, 7, 10 and 12 need the right kind of item with an
							// equip state other than 1. Types 32 and 33 test inlay and extract,
							// and any other type keeps the item.
							switch (actionType) {
								case 1:
									if (selectedItem.isBasic()
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 2:
									if (!selectedItem
											.fitsSlot((byte) 1)) {
										continue;
									}
									break;
								case 3:
									if (selectedItem.isWeapon()
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 4:
									if (!selectedItem
											.fitsSlot((byte) 3)) {
										continue;
									}
									break;
								case 5:
									if (selectedItem.isWeapon()
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 6:
									if (!selectedItem
											.fitsSlot((byte) 2)) {
										continue;
									}
									break;
								case 7:
									if (selectedItem.isArmor()
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 8:
									if (!selectedItem
											.fitsSlot((byte) 4)) {
										continue;
									}
									break;
								case 10:
									// A bank category from 1 to 11, the same range the decompose
									// parent (case 39) accepts.
									if (Item2
											.getCategory(selectedItem
													.getBank()) >= 1 && Item2
											.getCategory(selectedItem
													.getBank()) <= 11
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 11:
									if (!selectedItem
											.fitsSlot((byte) 5)) {
										continue;
									}
									break;
								case 12:
									if (Item2
											.getCategory(selectedItem
													.getBank()) >= 1 && Item2
											.getCategory(selectedItem
													.getBank()) <= 11
											&& selectedItem.getEquipState() != 1) {
										break;
									}
									continue;
								case 13:
									if (!selectedItem
											.fitsSlot((byte) 6)) {
										continue;
									}
									break;
								case 20:
									if (!selectedItem
											.fitsSlot((byte) 7)) {
										continue;
									}
									break;
								case 32:
									if (!selectedItem.canInlay()) {
										continue;
									}
									break;
								case 33:
									if (!selectedItem.canExtract()) {
										continue;
									}
									break;
								default:
									break;
							}
							break;
						case 105:
							if (!selectedItem.isSpecialItem()) {
								continue;
							}
							break;
						case 137:
							// The last digit of the parent's focus id picks the kind: 1 attack, 2
							// defense and 3 support, so focus 137012 keeps only defense items; any
							// other digit keeps everything.
							switch (parent.getFocusId() % 10) {
								case 1:
									if (!selectedItem.isAttackItem()) {
										continue;
									}
									break;
								case 2:
									if (!selectedItem.isDefenseItem()) {
										continue;
									}
									break;
								case 3:
									if (!selectedItem.isSupportItem()) {
										continue;
									}
									break;
							}
							break;
						case 202:
							// The last two digits of the focused id must equal the item's bank
							// category, so focus 202005 keeps only category 5.
							int subType = parent.getFocusId() % 100;
							if (Item2.getCategory(selectedItem
									.getBank()) != subType) {
								continue;
							}
							break;
						case 204:
							if (!selectedItem.isCharm()) {
								continue;
							}
							break;
						case 302:
							switch (actionType) {
								case 14:
									if (!selectedItem.isArea322250()) {
										continue;
									}
									break;
								case 15:
									if (!selectedItem.isArea322101()) {
										continue;
									}
									break;
								case 16:
									if (!selectedItem.isArea322102()) {
										continue;
									}
									break;
								case 17:
									if (!selectedItem.isArea322103()) {
										continue;
									}
									break;
								case 18:
									if (!selectedItem.isCategory((byte) 0)) {
										continue;
									}
									break;
							}
							break;
						case 401:
							switch (actionType) {
								case 22:
									if (!selectedItem
											.fitsSlot((byte) 10)) {
										continue;
									}
									break;
							}
							break;
						case 402:
							switch (actionType) {
								case 21:
									if (!selectedItem
											.fitsSlot((byte) 9)) {
										continue;
									}
									break;
							}
							break;
					}
					visibleItems.addElement(selectedItem);
				}
			}
		}
	}
}
