/*
 * Team screen: onRefresh lays out GameState.strings as four cells per member in grid 80007, and
 * getSelectedMember maps the selected row back to its record. Widget 80003 toggles team rejection
 * or asks to disband. Tapping a member opens a popup that onMenuSelect acts on; the kick and
 * promote entries first raise confirmation dialogs whose events reach swapMember and
 * promoteLeader. The swap entry stores a first member index in selectedIndex, and the next tap
 * sends both indices; until then handleEvent routes input to the grid.
 */
package unnamed;

public class TeamPanel extends WidgetScreen {
	/**
	 * Non-zero while a swap waits for its second member; 0 means no swap is pending.
	 */
	public int selectedIndex;
	public int targetId;

	protected void onCreate() {
		super.onCreate();
		showTip(2);
		getWidget(80007).setFlag(131652, true);
		getWidget(80003).setFlag(67108872, true);
		getWidget(80009).setFlag(0x2, true);
		getWidget(80010).setFlag(0x2, true);
		onRefresh();
	}

	protected void onWidgetEvent(Widget widget) {
		switch (widget.getIndex()) {
		case 80003:

			switch (((ItemGrid) widget).getSelectedIndex()) {
			case 0:
				Config.rejectTeam = !Config.rejectTeam;
				// The new setting is sent as sub-code 13 when rejecting and 14 when not, together
				// with the player's flags.
				MessageSender.getInstance().sendShortInt(1023, Config.rejectTeam ? (short) 13 : (short) 14, GameState.player.getFlags());
				UiManager.getInstance().showMessage("拒组", Config.rejectTeam ? GameText.teamRejectMessages[0] : GameText.teamRejectMessages[1], 144, 0, 120, 1000L);
				break;
			case 1:
				if (GameState2.isTeamMode())
					GameScene.getInstance().showConfirm("", "是否确定解散队伍？", (byte) 10, (byte) 11);
				break;
			}
			break;

		case 80007:
			// Selecting one's own row, matched against the player's flags, only shows a message.
			if (gameState.indexOfMember(getSelectedMember()) == GameState.player.getFlags()) {
				UiManager.getInstance().showMessage("", "您现在操作的是自己", 96, 0, 120, 0L);
			} else {
				if (selectedIndex != 0) {

					targetId = gameState.indexOfMember(getSelectedMember());
					MessageSender.getInstance().send(1023, new ShortValue((short) 23), new IntValue(selectedIndex), new IntValue(targetId));

					// Both are reset to 0 after sending, so the next tap opens the popup again.
					targetId = 0;
					selectedIndex = 0;

				} else {

					String[] options=null;

					// Team mode adds kick, leader and swap before the five common entries, and
					// blacklist after them.
					if (GameState2.isTeamMode()) {
						options = new String[]{"踢出", "队长", "换位", "查看", "私聊", "加友", "交易", "赠予", "加黑"};

					} else {
						options = new String[]{"查看", "私聊", "加友", "交易", "赠予"};
					}

					NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, options, this);
				}
			}
			break;
		}
	}

	public void onEvent(int eventId, Widget widget) {
		super.onEvent(eventId, widget);

		if (1789450000==eventId) {
			// 处理菜单命令
			onMenuSelect();
		} else if (eventId == UiManager.getInstance().getIdBase(80) + 1) {
			swapMember(getSelectedMember());

		} else if (eventId == UiManager.getInstance().getIdBase(80) + 2) {

			// 设置队长
			promoteLeader(getSelectedMember());
		}

	}

	/**
	 * Sends code 12, the kick; the team and its leader come back with the reply. It does nothing
	 * on null or when that member already leads.
	 */
	private void swapMember(Record2[] data) {
		if (data != null) {
			int newLeaderIndex = gameState.indexOfMember(data);
			if (newLeaderIndex != gameState.getLeaderIndex()) {
				MessageSender.getInstance().sendShortInt(1023, (short) 12, newLeaderIndex);
				// Redraws from GameState.strings as it stands when the request is sent.
				onRefresh();
			}
		}
	}

	public void onRefresh() {
		ListView memberGrid = (ListView) getWidget(80007);
		Record2[] member=null;
		if (memberGrid != null) {
			int teamCount = GameState.strings.size();
			// There is always at least one row: no members gives 4 cells, and three members give
			// 12.
			memberGrid.expandToFit((teamCount == 0 ? 1 : teamCount) * 4);
			for (int i = 0; i < teamCount; i++) {
				member = (Record2[]) GameState.strings.elementAt(i);
				// Cells run row by row: the member at i = 1 fills cells 4 to 7, with its name in
				// cell 5.
				memberGrid.setCell(new TextItem((i + 1) + "", GameText.colorValues[0]), i * 4);
				memberGrid.setCell(new TextItem(((StringValue) member[0]).getString(), GameText.colorValues[0]), i * 4 + 1);
				memberGrid.setCell(new TextItem(Format.countName(member[4].getCount()), GameText.colorValues[0]), i * 4 + 2);
				memberGrid.setCell(new TextItem(((ShortValue) member[5]).toString(), GameText.colorValues[0]), i * 4 + 3);
			}
		}
	}

	public Record2[] getSelectedMember() {
		// This local shadows the field, so reading the selected row never touches a pending swap.
		// A row past the end of the list gives null.
		int selectedIndex = ((ListView) getWidget(80007)).getSelectedRowNumber();
		Record2[] result=null;
		if (selectedIndex < GameState.strings.size()) {
			result = (Record2[]) GameState.strings.elementAt(selectedIndex);
		}
		return result;
	}

	public void onMenuSelect() {
		String text = settings.getPopupText(10);
		Record2[] memberData = getSelectedMember();
		StringBuffer message=null;
		// The index and name are looked up once for the selected row, before the chosen entry is
		// known.
		int memberIndex = gameState.indexOfMember(memberData);
		String memberName = gameState.getMemberName(memberData);

		if (text.equals("踢出")) {
			message = StringUtil.append(message, "您确定将    ");
			message = StringUtil.append(message, memberName);
			message = StringUtil.append(message, "    开除出队伍？");
			UiManager.getInstance().showChoiceDialog(message.toString(), "", 80001, -1, false, null, this);

		} else if (text.equals("队长")) {

			message = StringUtil.append(message, "您确认提升    ");
			message = StringUtil.append(message, memberName);
			message = StringUtil.append(message, "    为新的队长吗？");
			UiManager.getInstance().showChoiceDialog(message.toString(), "", 80002, -1, false, null, this);

		} else if (text.equals("换位")) {
			selectedIndex = memberIndex;

		} else if (text.equals("查看")) {

			MessageSender.getInstance().send(1303, new ByteItem((byte) 1), new IntValue(memberIndex));

		} else if (text.equals("私聊")) {
			ChatPanel chatPanel = (ChatPanel) UiManager.getInstance().getScreen(21);
			chatPanel.openChat(memberName);

		} else if (text.equals("加友")) {

			if (memberIndex != GameState.player.getFlags()) {
					settings.addFriend(memberIndex, memberName);
			}
		} else if (text.equals("交易")) {

			// Trade opens a second popup; its item and pet entries come back through this method
			// and send 1056 with a last byte of 0 or 1.
			NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0, new String[]{"物品", "宠物"}, this);

		} else if (text.equals("物品")) {

			MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(memberIndex), new ByteItem((byte) 0));

		} else if (text.equals("宠物")) {

			MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(memberIndex), new ByteItem((byte) 1));

		} else if (text.equals("赠予")) {

			GiftScreen giftPanel = (GiftScreen) UiManager.getInstance().openWidget(19);
			giftPanel.setItemInfo(memberIndex, memberName);
		} else if (text.equals("加黑")) {

			// Uses GameState.activeTile, not the selected member.
			MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(GameState.activeTile.getFlags()), new StringValue(GameState.activeTile.getName()));
		}
	}

	private void promoteLeader(Record2[] data) {
		// Nothing is sent for null or for the member who already leads.
		if (data != null && gameState.indexOfMember(data) != gameState.getLeaderIndex()) {
			MessageSender.getInstance().sendShortInt(1023, (short) 20, gameState.indexOfMember(data));
		}
	}

	public boolean handleEvent(int eventId) {
		// While a swap is pending, events go to the member grid instead of the screen's default
		// handling.
		if (selectedIndex != 0)
			return getWidget(80007).handleEvent(eventId);
		else
			return super.handleEvent(eventId);
	}
}
