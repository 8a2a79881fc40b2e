/*
 * Shows the item-use panel for the player (tag 0) or for the pet passed to setPet (tag 1). It
 * displays the subject's name, sprite and level, the item in selectedItem, and a use button whose
 * label and selectability come from comparing two integer properties of the subject. Call setItem
 * and setPet before setTag, which reads selectedItem in both modes and selectedPet in pet mode.
 * Showing or refreshing sends message 1009 with sub-code 50, and pressing the button sends
 * sub-code 51.
 */
package unnamed;

public class ItemUsePanel extends WidgetScreen {

	/**
	 * Widget ids: nameId shows the subject's name, descId the item name, iconId the item itself,
	 * useCountId the subject's sprite (a tap target in pet mode), levelId the level list and
	 * listId the message area.
	 */
	final int nameId = 101001;

	final int descId = 101002;

	final int useCountId = 101003;

	final int iconId = 101004;

	final int levelId = 101005;

	final int useButtonId = 101006;

	final int listId = 101007;

	Item2 selectedItem;

	public Overlay selectedPet;

	/**
	 * These final fields have constant initializers, so they are constant variables and can serve
	 * as case labels against tag.
	 */
	public final int MODE_ITEM = 0;

	public final int MODE_PET = 1;

	public ItemPanel messageBox;

	TextItem useButton;

	int lastUseCount;

	boolean isBusy = false;

	protected void onCreate() {
		super.onCreate();
		showTip(15);
		// Cached here and used by setTag and both label helpers, so onCreate must run before
		// setTag.
		useButton = (TextItem) getWidget(useButtonId);
		((TextItem) getWidget(iconId)).setFlag(512, true);
		((TextItem) getWidget(useCountId)).setFlag(8, true);
		useButton.setText("使用");
		messageBox = (ItemPanel) getWidget(listId);
	}

	public void onWidgetEvent(Widget widget) {
		int widgetId = widget.getIndex();
		switch (widgetId) {
		case useCountId:
			// Only in pet mode: with at least one entry in GameState.units this sets screen 47 to
			// action mode 8; otherwise it shows a timed message.
			if (tag == 1) {
				if (GameState.units.size() != 0) {
					FeedPanel feedPanel = (FeedPanel) UiManager.getInstance().getScreen(47);
					feedPanel.setActionMode(8);
				} else {
					UiManager.getInstance().showMessage("", "您目前暂无宠物", 112, 0, 120, 3000L);
				}
			}
			break;
		case useButtonId:
			// Both modes send sub-code 51, the item's bank number and lastUseCount. Any other tag
			// sends nothing, yet messageBox is still updated.
			switch (tag) {
			case 0:
				MessageSender.getInstance().send(1009, new ShortValue((short) 51), new IntValue(selectedItem.getBank()), new IntValue(lastUseCount));
				break;
			case 1:
				MessageSender.getInstance().send(1009, new ShortValue((short) 51), new IntValue(selectedItem.getBank()), new IntValue(lastUseCount));
				break;
			}
			messageBox.updateFlags();
			break;
		}
	}

	public void setTag(int tag) {
		super.setTag(tag);
		// Reset first, so a button disabled by an earlier setCannotLabel becomes usable again
		// unless the checks below disable it.
		useButton.setText("使用");
		useButton.setSelectable(true);
		((TextItem) getWidget(descId)).setText(selectedItem.getName());
		switch (tag) {
		case MODE_ITEM:
			((TextItem) getWidget(nameId)).setText(GameState.player.getName());
			TextItem textItem = (TextItem) getWidget(useCountId);
			textItem.setFlag(0, true);
			textItem.setSprite(GameState.player.createSprite());
			updateLevel(GameState.player);
			// 当前使用次数大于0且小于可用次数，可继续使用
			if (GameState.player.getIntProperty((byte) 70) > 0 && GameState.player.getIntProperty((byte) 70) < GameState.player.getIntProperty((byte) 71)) {
				// Worked cases, property 70 against 71: 3 and 10 take this branch and show the
				// continue label; 0 and 10 match neither branch, so the plain label set above
				// stays; 10 and 10 take the else-if and disable the button.
				setContinueLabel();
				messageBox.updateFlags();

			} else if (GameState.player.getIntProperty((byte) 70) >= GameState.player.getIntProperty((byte) 71)) {
				// 当前使用次数大于等于可用次数，无法使用
				setCannotLabel();
				messageBox.setText2("今日使用次数已达到10次，请改日再用！");
			}
			// Saved here so that a later press of the use button sends the same flags as this
			// sub-code 50 request.
			lastUseCount = GameState.player.getFlags();
			MessageSender.getInstance().send(1009, new ShortValue((short) 50), new IntValue(selectedItem.getBank()), new IntValue(GameState.player.getFlags()));
			break;
		case MODE_PET:
			((TextItem) getWidget(nameId)).setText(selectedPet.getName());
			textItem = (TextItem) getWidget(useCountId);
			textItem.setFlag(4, true);
			textItem.setSprite(selectedPet.createSprite());
			updateLevel(selectedPet);
			if (selectedPet.getIntProperty((byte) 58) > 0 && selectedPet.getIntProperty((byte) 58) < selectedPet.getIntProperty((byte) 59)) {
				setContinueLabel();
				messageBox.updateFlags();
			} else if (selectedPet.getIntProperty((byte) 58) >= selectedPet.getIntProperty((byte) 59)) {
				setCannotLabel();
				messageBox.setText2("今日使用次数已达到10次，请改日再用！");
			}
			lastUseCount = selectedPet.getFlags();
			MessageSender.getInstance().send(1009, new ShortValue((short) 50), new IntValue(selectedItem.getBank()), new IntValue(selectedPet.getFlags()));
			break;
		}
		((TextItem) getWidget(iconId)).setItem(selectedItem);
	}

	public void onRefresh() {
		// Clears the selection, then the loop overwrites it on each match, so the last card whose
		// bank number lies in the mode's range wins; in item mode 321305012 matches and 321306012
		// does not.
		setItem((Item2) null);
		// 按模式在道具列表中查找对应编号范围的道具
		for (int i = 0; i < GameState.cards.size(); i++) {
			Item2 item = (Item2) GameState.cards.elementAt(i);
			switch (tag) {
			case MODE_ITEM:
				if (item.getBank() >= 321305000 && item.getBank() <= 321305999) {
					selectedItem = item;
				}
				break;
			case MODE_PET:
				if (item.getBank() >= 321306000 && item.getBank() <= 321306999) {
					selectedItem = item;
				}
				break;
			}
		}
		// Only the failure path changes the button; on success its label and selectability stay as
		// setTag left them.
		switch (tag) {
		case MODE_ITEM:
			if (selectedItem != null && GameState.player.getIntProperty((byte) 70) < GameState.player.getIntProperty((byte) 71)) {
				((TextItem) getWidget(iconId)).setItem(selectedItem);
				((TextItem) getWidget(descId)).setText(selectedItem.getName());
				MessageSender.getInstance().send(1009, new ShortValue((short) 50), new IntValue(selectedItem.getBank()), new IntValue(GameState.player.getFlags()));
			} else {
				setCannotLabel();
				((TextItem) getWidget(iconId)).clear();
				// A missing item is reported before the daily-limit message.
				if (selectedItem == null) {
					messageBox.setText2("无对应物品，请检查背包！");
				} else if (GameState.player.getIntProperty((byte) 70) >= GameState.player.getIntProperty((byte) 71)) {
					messageBox.setText2("今日使用次数已达到10次，请改日再用！");
				}
			}
			break;
		case MODE_PET:
			if (selectedItem != null && selectedPet.getIntProperty((byte) 58) < selectedPet.getIntProperty((byte) 59)) {
				((TextItem) getWidget(iconId)).setItem(selectedItem);
				((TextItem) getWidget(descId)).setText(selectedItem.getName());
				MessageSender.getInstance().send(1009, new ShortValue((short) 50), new IntValue(selectedItem.getBank()), new IntValue(selectedPet.getFlags()));
			} else {
				setCannotLabel();
				((TextItem) getWidget(iconId)).clear();
				if (selectedItem == null) {
					messageBox.setText2("无对应物品，请检查背包！");
				} else if (selectedPet.getIntProperty((byte) 58) >= selectedPet.getIntProperty((byte) 59)) {
					messageBox.setText2("今日使用次数已达到10次，请改日再用！");
				}
			}
			break;
		}
	}

	public void setItem(Item2 item) {
		selectedItem = item;
	}

	public void setPet(Overlay pet) {
		selectedPet = pet;
	}

	private void setContinueLabel() {

		StringBuffer message = StringUtil.append((StringBuffer) null, "继续");
		message = StringUtil.append(message, "使用");
		useButton.setText(message.toString());
	}

	private void setCannotLabel() {

		StringBuffer message = StringUtil.append((StringBuffer) null, "无法");
		message = StringUtil.append(message, "使用");
		useButton.setText(message.toString());
		// Unlike setContinueLabel, this also disables the button and calls setFocus(-1); in this
		// class only setTag makes the button selectable again.
		useButton.setSelectable(false);
		setFocus(-1);
	}

	public void updateLevel(MapObject obj) {
		((ItemPanel) getWidget(levelId)).updateFlags();
		StringBuffer message = StringUtil.append((StringBuffer) null, "等级:");
		// The player branch is chosen by type and reads GameState.player's tile index; the other
		// branch reads selectedPet's level, not obj.
		if (obj instanceof MainCanvas2) {
			message = StringUtil.append(message, GameState.player.getTileIndex());
		} else {
			message = StringUtil.append(message, selectedPet.getLevel());
		}
		((ItemPanel) getWidget(levelId)).addItem(message.toString());
	}
}
