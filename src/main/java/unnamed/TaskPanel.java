/*
 * Shows one task from a server message: header and summary text, up to seven positive reward
 * amounts, and two pickable lists of entries. handleMessage fills the fields and lists. setTag
 * picks which action buttons show and then calls onRefresh, which lays out the amounts and hides
 * empty sections. Buttons and popup choices send accept, abandon, submit or view requests that
 * carry serverTaskId, and a countdown started by the message is redrawn on each layout.
 */
package unnamed;

import java.util.Vector;

public class TaskPanel extends WidgetScreen
{
	final int headerId = 74001;
	final int summaryId = 74002;
	final int rewardTabId = 74003;
	final int itemTabId = 74004;
	final int abandonId = 74005;
	final int submitId = 74006;
	final int actionBarId = 74009;
	final int rewardListId = 74011;
	final int emptyRewardId = 74015;
	final int emptyItemId = 74016;
	final int spareId = 74017;
	final int footerId = 74100;

	ListView dailyCounts;
	ListView rewardPicker;
	ListView itemPicker;
	ItemPanel actionButton;
	ItemPanel summaryText;
	Vector participantNames = new Vector();
	Vector rewardEntries = new Vector(4);
	Vector itemEntries = new Vector(4);
	Record2[] selectedEntry;
	/**
	 * Holds one amount per label in dailyCountLabels, in the same order; amounts of zero or less
	 * are not shown.
	 */
	int[] dailyCountValues = new int[7];
	int serverTaskId;
	boolean rewardMode;
	CountdownTimer countdownTimer;
	public int groupIndex;
	public int groupSlot;
	/**
	 * Sent on submit in reward mode in place of the pending id.
	 */
	private int rewardChoice;
	final byte kindOne = 1;
	final byte kindTwo = 2;
	final byte kindThree = 3;
	final byte kindFour = 4;
	final byte kindFive = 5;
	final byte kindSix = 6;
	final byte kindSeven = 7;
	final byte kindEight = 8;
	final byte kindNine = 9;
	final byte kindTen = 10;
	final byte kindEleven = 11;
	final byte kindTwelve = 12;
	final byte kindThirteen = 13;
	final byte kindFourteen = 14;
	final byte kindFifteen = 15;
	final byte kindSixteen = 16;
	final byte modeZero = 0;
	final byte modeOne = 1;
	final String[] dailyCountLabels = { "银两", "经验", "修为", "人气值", "门派贡献", "帮派贡献", "储备金：" };
	final byte slotZero = 0;
	final byte slotOne = 1;
	final byte slotTwo = 2;
	final byte slotThree = 3;

	/**
	 * Must be set before submit, since the submit handler reads both fields.
	 */
	public void setRewardMode(boolean mode, int reward) {
		this.rewardMode = mode;
		this.rewardChoice = reward;
	}

	protected void onCreate()
	{
		super.onCreate();
		showTip(13);
		this.dailyCounts = (ListView) getWidget(74003);
		this.actionButton = ((ItemPanel) getWidget(74009));
		this.rewardPicker = ((ListView) getWidget(74011));
		this.itemPicker = ((ListView) getWidget(74004));
		this.summaryText = ((ItemPanel) getWidget(74002));
		this.summaryText.saveBounds();
		this.dailyCounts.setFlag(832, true);
		this.itemPicker.setFlag(2048, true);
	}

	protected void onWidgetEvent(Widget widget)
	{
		switch (widget.getIndex())
		{
		case 74004:
			// Under tag 14 the item list offers a choose-or-view popup, and only for rows that
			// hold an entry; under any other tag a tap goes straight to the view request.
			if (14 == getTag()) {
				if (this.itemPicker.getSelectedIndex() < this.itemEntries.size()) {
					
					String[] ss = { "选择", "查看" };
					
					
					NetworkManager.getInstance().showPopup(this.itemPicker.getX(), this.itemPicker.getY(), 1, 36, 0, ss, this);
				}
			}
			else
				sendViewRequest();
			break;
		case 74005:
			// Tag 12 sends the accept request at once; tag 15 asks for confirmation, and onEvent
			// handles its yes id getIndex() + 2.
			switch (getTag()) {
			case 12:
				MessageSender.getInstance().send(1403, new ByteItem((byte) 8), new IntValue(GameScene.pendingId), new IntValue(this.serverTaskId));
				closeScreen();
				return;
			case 15:
				UiManager.getInstance().showChoiceDialog("", "是否放弃该任务？", getIndex() + 2, getIndex() + 102, false, null, this);
				return;
			}
			break;
		
		case 74006:
			if (this.rewardMode)
			{
				// When items exist one must be chosen first, and with no items the index sent is
				// 0. Both branches differ only in the last value: rewardChoice in reward mode, the
				// pending id otherwise.
				if ((this.itemEntries.size() > 0) && (this.itemPicker.getChosenIndex() == -1)) {
					UiManager.getInstance().showMessage("", "请选择奖励物品", 96, 0, 120, 0L);
					return;
				}
				byte rewardIndex = this.itemEntries.size() > 0 ? this.itemPicker.getChosenIndex() : (byte)0;
				MessageSender.getInstance().send(1403, new ByteItem((byte) 16), new IntValue(this.serverTaskId), new IntValue(rewardIndex), new IntValue(this.rewardChoice));
				closeScreen();
			}
			else
			{
				if ((this.itemEntries.size() > 0) && (this.itemPicker.getChosenIndex() == -1)) {
					UiManager.getInstance().showMessage("", "请选择奖励物品", 96, 0, 120, 0L);
					return;
				}
				byte rewardIndex = this.itemEntries.size() > 0 ? this.itemPicker.getChosenIndex() : (byte)0;
				MessageSender.getInstance().send(1403, new ByteItem((byte) 16), new IntValue(this.serverTaskId), new IntValue(rewardIndex), new IntValue(GameScene.pendingId));
				closeScreen();
			}
			break;
		case 74011:
			int selected = this.rewardPicker.getSelectedIndex();
			// The byte 0 marks the reward list; sendViewRequest sends 1 for the item list in the
			// same layout.
			MessageSender.getInstance().send(1032, new ByteItem((byte) 10), new IntValue(this.serverTaskId), new ByteItem((byte) 0), new ByteItem((byte) selected));
			break;
		}
	}

	protected void onWidgetOpen(Widget widget)
	{
		// Cleared first, so a selection past the end of either list dismisses the tip.
		this.selectedEntry = null;
		switch (widget.getIndex()) {
		case 74004:
			if (this.itemPicker.getSelectedIndex() < this.itemEntries.size()) {
				this.selectedEntry = ((Record2[]) (Record2[]) this.itemEntries.elementAt(this.itemPicker.getSelectedIndex()));
			}
			break;
		case 74011:
			if (this.rewardPicker.getSelectedIndex() < this.rewardEntries.size()) {
				this.selectedEntry = ((Record2[]) (Record2[]) this.rewardEntries.elementAt(this.rewardPicker.getSelectedIndex()));
			}
			break;
		}
		if (this.selectedEntry != null) {
			StringBuffer buffer = StringUtil.append((StringBuffer) null, this.selectedEntry[1].toString());
			// Field 3 adds a marker after the name: 1 appends (男), 2 appends (女), and other values
			// add nothing.
			if (this.selectedEntry[3].getCount() == 1) {
				StringUtil.append(buffer, "(男");
				StringUtil.append(buffer, ")");
			} else if (this.selectedEntry[3].getCount() == 2) {
				StringUtil.append(buffer, "(女");
				StringUtil.append(buffer, ")");
			}
			showItemTip(null, buffer);
		} else {
			this.popup = null;
		}
	}

	public void onEvent(int id, Widget widget)
	{
		super.onEvent(id, widget);
		if (id == getIndex() + 2) {
			// Abandons the task with its group index, slot and client type, then removes screen
			// 74.
			MessageSender.getInstance().send(1403, new ByteItem((byte) 7), new IntValue(this.groupIndex), new IntValue(this.serverTaskId), new ByteItem((byte) this.groupSlot), new ByteItem(Config.clientType));
			UiManager.getInstance().removeScreen(74);
		}
		else if (1789450000 == id) {
			handleMenuChoice();
		}
	}

	void handleMenuChoice() {
		// The popup text decides the action: the view label requests details, and the choose label
		// marks the highlighted row as the chosen reward item.
		String s = NetworkManager.getInstance().getPopupText(10);
		if (s.equals("查看"))
			sendViewRequest();
		else if (s.equals("选择"))
			this.itemPicker.setChosenIndex((byte)this.itemPicker.getSelectedIndex());
	}

	public void layout(int x, int y, int width, int height)
	{
		super.layout(x, y, width, height);
		if (null != this.countdownTimer) {
			this.actionButton.setPartIndex(1);
			this.actionButton.updateFlags();
			// consumeTick is called once, and the shown text comes from that call.
			int remaining = (int) this.countdownTimer.consumeTick();
			// A positive remainder shows as a formatted duration; zero or less shows the timeout
			// text.
			if (remaining > 0) {
				this.actionButton.addItem(new StringBuffer().append("*2").append(StringUtil.formatDuration(remaining)).toString());
			} else {
				this.actionButton.addItem("*2已超时");
			}
		}
	}

	public void handleMessage(MessageSender message) {
		// Values are read by position: kind byte 0, task id 1, header 2, summary 3, participants 4
		// for kind 15, counts 5 and 6, amounts 7 to 13, countdown 14, list sizes 15 and 16, and
		// entries from 17.
		this.serverTaskId = message.getIntAt(1);
		((ItemPanel) getWidget(74001)).updateFlags();
		((ItemPanel) getWidget(74001)).appendText(message.getString(2));
		if (message.getByte(0) == 15) {
			this.summaryText.addItem("*9完成情况：");
			this.summaryText.setText2(StringUtil.splitInto(message.getString(4), this.participantNames));
		}
		this.summaryText.setText2(StringUtil.splitInto(message.getString(3), (Vector) null));
		// The daily round and count line is added only when both values are positive.
		if ((message.getIntAt(5) > 0) && (message.getIntAt(6) > 0)) {
			StringBuffer buffer = StringUtil.append((StringBuffer) null, "当前每日任务次数：");
			StringUtil.append(buffer, "第");
			StringUtil.append(buffer, message.getIntAt(6));
			StringUtil.append(buffer, "轮");
			StringUtil.append(buffer, "第");
			StringUtil.append(buffer, message.getIntAt(5));
			StringUtil.append(buffer, "次");
			this.summaryText.setText2(buffer.toString());
		}
		for (int i = 7; i <= 13; i++) {
			this.dailyCountValues[(i - 7)] = message.getIntAt(i);
		}
		// A positive value starts the countdown that layout draws; otherwise countdownTimer stays
		// null.
		if (message.getIntAt(14) > 0) {
			setWidgetShown(74009, false);
			this.countdownTimer = new CountdownTimer(message.getIntAt(14));
		}
		// Each entry takes four consecutive values, with items following rewards: with two
		// rewards, item entries start at index 25.
		int i = 17;
		for (int row = 0; row < message.getIntAt(15); row++) {
			Record2[] djs = new Record2[4];
			djs[0] = ((Record2) message.values.elementAt(i++));
			djs[1] = ((Record2) message.values.elementAt(i++));
			djs[2] = ((Record2) message.values.elementAt(i++));
			djs[3] = ((Record2) message.values.elementAt(i++));

			this.rewardEntries.addElement(djs);
			TextItem textItem = new TextItem("", 0);
			// Each cell shows the icon found from field 2 and the count from field 0.
			textItem.setIcon(Item2.findIcon(djs[2].getCount()));
			textItem.setCount(djs[0].getCount());
			this.rewardPicker.setCell(textItem, row);
		}
		for (int row = 0; row < message.getIntAt(16); row++) {
			Record2[] djs = new Record2[4];
			djs[0] = ((Record2) message.values.elementAt(i++));
			djs[1] = ((Record2) message.values.elementAt(i++));
			djs[2] = ((Record2) message.values.elementAt(i++));
			djs[3] = ((Record2) message.values.elementAt(i++));

			this.itemEntries.addElement(djs);
			TextItem textItem = new TextItem("", 0);
			textItem.setIcon(Item2.findIcon(djs[2].getCount()));
			textItem.setCount(djs[0].getCount());
			this.itemPicker.setCell(textItem, row);
		}
	}

	void sendViewRequest() {
		int index = this.itemPicker.getSelectedIndex();
		MessageSender.getInstance().send(1032, new ByteItem((byte) 10), new IntValue(this.serverTaskId), new ByteItem((byte) 1), new ByteItem((byte) index));
	}

	public void setTag(int tag) {
		super.setTag(tag);
		// Tag 12 relabels the abandon button as accept, tags 13 and 21 hide it, and tag 14 swaps
		// it for the submit button and focuses that; every tag then refreshes.
		switch (tag) {
		case 12:
			getWidget(74005).setText("接受");
			break;
		case 13:
		case 21:
			getWidget(74005).setVisible(false);
			break;
		case 14:
			getWidget(74005).setVisible(false);
			getWidget(74006).setVisible(true);
			setFocus(74006);
			break;
		}
		onRefresh();
	}

	public void onRefresh()
	{
		int count = 0;
		for (int k = 0; k < this.dailyCountValues.length; k++) {
			if (this.dailyCountValues[k] > 0)
				count++;
		}
		// The amounts list gets one row per positive amount.
		this.dailyCounts.expandToFit(count);
		if (this.dailyCounts.getRowCount() > 1) {
			if ((this.rewardEntries.size() > 0) || (this.itemEntries.size() > 0)) {
				// With several rows and a list below, the amounts list moves up by the extra rows
				// and the summary shrinks by the same amount: three 18-pixel rows give an offset
				// of 36.
				int offset = this.dailyCounts.getRowHeight(0) * (this.dailyCounts.getRowCount() - 1);

				this.dailyCounts.setPosition(0, this.dailyCounts.getY() - offset);
				this.summaryText.setHeight(this.summaryText.getHeight() - offset);
			}
			this.summaryText.saveBounds();
		}
		int slot = 0;

		// Positive amounts fill consecutive cells and zeros are skipped, so amounts 100, 0 and 50
		// give the cells "100银两" and "50修为".
		for (int slotIndex = 0; slotIndex < this.dailyCountValues.length; slotIndex++) {
			if (this.dailyCountValues[slotIndex] > 0) {
				TextItem textItem = new TextItem(new StringBuffer().append(this.dailyCountValues[slotIndex]).append(this.dailyCountLabels[slotIndex]).toString(), GameText.colorValues[0]);

				this.dailyCounts.setCell(textItem, slot);
				slot++;
			}
		}
		// An empty section hides its label widget along with its picker.
		if (this.rewardEntries.size() <= 0) {
			getWidget(74015).setVisible(false);
			this.rewardPicker.setVisible(false);
		}
		if (this.itemEntries.size() <= 0) {
			getWidget(74016).setVisible(false);
			this.itemPicker.setVisible(false);
		}
	}
}
