/*
 * Runs a stall screen made of a ListView of slot items from gameState category 50, an ItemPanel
 * showing the selected item's name and menuStack amount, and a popup menu for each slot. onCreate
 * looks up both widgets by their index constants before calling onRefresh, which needs them.
 * Choosing a slot stores the item in selectedItem and opens the popup; the choice comes back
 * through onEvent code 1789450000, and handleMenuChoice then sends a command or opens widget 208.
 * paint draws a background icon over the slot of every listed card.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShopScreen extends WidgetScreen {

	final int CMD_CODE_A = 206001;
	final int CMD_CODE_B = 206002;
	final int CMD_CODE_C = 206003;
	final int CMD_CODE_D = 206004;
	final int CMD_CODE_E = 206005;
	final int CMD_CODE_F = 206006;
	IconRef background;
	ListView stall;
	ItemPanel shelf;
	/**
	 * Static, so it is shared by every instance; it stays null until a slot is chosen, yet
	 * handleMenuChoice reads it without a check.
	 */
	private static Item2 selectedItem;

	protected void onCreate() {
		super.onCreate();

		addFlag((byte) 16);
		this.shelf = ((ItemPanel) getWidget(CMD_CODE_F));
		this.stall = ((ListView) getWidget(CMD_CODE_D));
		this.background = new IconRef(5750000, 0);
		onRefresh();
	}

	protected void onWidgetEvent(Widget widget) {
		switch (widget.getIndex()) {

		case CMD_CODE_B:
			TextInputForm.show("请输入摊位名称", 80, 0, ((TextInputField) getWidget(CMD_CODE_B)).getText(), this);

			break;

		case CMD_CODE_D:
			ListView list = (ListView) getWidget(CMD_CODE_D);
			// findItem can return null here for an empty slot, and then no menu is shown.
			Item2 item = gameState.findItem((byte) 50, list.getSelectedIndex(), false);
			if (item == null) {
				break;
			}
			String[] options;

			if (!item.isListed()) {
				options = new String[2];
				options[0] = "上架";
				options[1] = "查看";
			} else {
				options = new String[2];
				options[0] = "下架";
				options[1] = "查看";
			}

			// Stored before the popup opens so that the later menu choice acts on this item.
			this.selectedItem = item;

			int k = ((ListView) widget).getX();

			int m = ((ListView) widget).getY();

			NetworkManager.getInstance().showPopup(k, m, 1, -1, 0, options,
					this);
			break;

		case CMD_CODE_E:
			// The wait flag is set before command 1731 with byte 7 is sent; handleMenuChoice
			// reuses 1731 with byte 6 followed by an item id.
			MainCanvas.setNetWaiting(true, false);

			MessageSender.getInstance().send(1731, new ByteItem((byte) 7));
			break;

		case CMD_CODE_A:
		case CMD_CODE_C:
		}
	}

	protected void onWidgetClose(Widget widget) {
		switch (widget.getIndex()) {
		case CMD_CODE_D:
			this.popup = null;

			break;

		case CMD_CODE_A:
		case CMD_CODE_B:
		case CMD_CODE_C:
		default:
		}
	}

	protected void onWidgetOpen(Widget widget) {
		switch (widget.getIndex()) {

		case CMD_CODE_D:
			onRefresh();

			break;

		case CMD_CODE_E:
			this.popup = null;

			break;

		default:
		}
	}

	public void onRefresh() {
		this.stall.clear();

		this.shelf.updateFlags();

		gameState.fillList(this.stall, (byte) 50, false);

		gameState.findItem((byte) 50, this.stall.getSelectedIndex(),
				false);

		// Sized only once from findRegisteredCard(50); later refreshes keep this array, so
		// lastSelected must stay below its length.
		if (gameState.menuStack == null) {
			gameState.menuStack = new int[gameState
					.findRegisteredCard(50)];
		}

		if ((this.focusWidget != null)
				&& (this.focusWidget.getIndex() == CMD_CODE_D)) {
			Item2 item = gameState.findItem((byte) 50,
					this.stall.getSelectedIndex(), false);

			gameState.lastSelected = this.stall.getSelectedIndex();

			if (item != null) {
				showItemTip(item, null);

				// The shelf was cleared above, so it only shows a row when the item is listed and
				// its menuStack entry is not zero.
				if ((gameState.menuStack[gameState.lastSelected] != 0)
						&& (item.isListed())) {

					StringBuffer text = new StringBuffer();

					text.append(item.getName());

					text.append("*9售价:");

					text.append(gameState.menuStack[this.stall
							.getSelectedIndex()]);

					this.shelf.replaceWithText(text.toString());
				}
			} else {
				this.popup = null;
			}
		}
	}

	public void onEvent(int codeIndex, Widget widget) {
		super.onEvent(codeIndex, widget);
		if (codeIndex == 1789450000)
			handleMenuChoice();
	}

	public void resetPanelRect() {
		this.panelMode = -1;
	}

	public void handleMenuChoice() {
		String choice = settings.getPopupText(10);

		// The popup text decides the action: view sends command 1032 with the item id, list opens
		// widget 208 and delist sends command 1731.
		if (choice.equals("查看")) {
			MainCanvas.setNetWaiting(true, false);

			MessageSender.getInstance().send(1032, new ByteItem((byte) 1),
					new IntValue(this.selectedItem.getId()));
		} else if (choice.equals("上架")) {
			// Flag bit 0x4 blocks listing; a message shows for 1000 ms and widget 208 stays
			// closed.
			if ((this.selectedItem.getFlags() & 0x4) != 0) {
				String str = "";
				StringBuffer message = null;
				message = StringUtil.append(message, "此物品不可");
				message = StringUtil.append(message,
						"摆摊");
				UiManager.getInstance().showMessage(str,
						message.toString(), 112, 0, 120,
						1000L);
				return;
			}

			UiManager.getInstance().openWidget(208);

		} else if (choice.equals("下架")) {
			MainCanvas.setNetWaiting(true, false);

			MessageSender.getInstance().send(1731,
					new ByteItem((byte) 6),
					new IntValue(this.selectedItem.getId()), new ByteItem(
							(byte) 0));
		}
	}

	public void paint(Graphics g) {
		paintWidgets(g);

		Item2 item = null;

		for (int i = 0; i < GameState.cards.size(); i++) {
			item = (Item2) GameState.cards.elementAt(i);

			if (item.isListed()) {
				int j = this.stall.getColumnX(item.getSlot(), true);

				int k = this.stall.getRowY(item.getSlot(), false);

				this.background.draw(g, j, k);
			}
		}

		paintPopup(g, true);
	}

	public void markItemSold(int itemId) {

		Item2 item = null;
		for (int i = 0; i < GameState.cards.size(); i++) {
			item = (Item2) GameState.cards.elementAt(i);
			if (item.getId() == itemId) {
				item.setListed(true);
				break;
			}
		}
	}

	public Item2 getSelectedItem() {
		return this.selectedItem;
	}
}
