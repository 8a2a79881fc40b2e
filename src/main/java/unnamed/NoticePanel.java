/*
 * Shows a scrolling text from the shared game state with a confirm button, in two views chosen by
 * tag: tag 0 shows the message text with the button, tag 1 the detail text without it. setTag
 * relies on the widgets captured in onCreate. The back key steps from view 1 to view 0 before
 * closing, and closing empties both text buffers.
 */
package unnamed;

public class NoticePanel extends WidgetScreen
{
	public final int titleId = 109000;
	public final int inputId = 109001;
	public final int buttonId = 109002;
	public ListView confirmButton;
	public ItemPanel messageBox;

	protected void onCreate()
	{
		super.onCreate();
		addFlag((byte) 8);
		this.messageBox = ((ItemPanel) getWidget(109001));
		this.messageBox.setFlag(67108864, true);
		this.messageBox.saveBounds();
		this.confirmButton = ((ListView) getWidget(109002));
		this.confirmButton.setFlag(772, true);
		setFocus(109001);
		onRefresh();
	}

	public void resetPanelRect()
	{
		super.resetPanelRect();
		this.panelY = 36;
		this.panelH = 260;
	}

	public void onWidgetEvent(Widget widget)
	{
		switch (widget.getIndex())
		{
		case 109002:
			// Only the first cell sends the request; any other selection does nothing.
			if (this.confirmButton.getSelectedIndex() == 0) {
				MessageSender.getInstance().send(1533, new ByteItem((byte) 5));
			}
			break;
		}
	}

	public void setTag(int tag)
	{
		super.setTag(tag);
		switch (this.tag) {
		case 0:
			this.confirmButton.setVisible(true);
			this.messageBox.resetScroll();
			this.messageBox.updateFlags();
			this.messageBox.setText2(this.gameState.messageText.toString());
			break;
		case 1:
			this.messageBox.updateFlags();
			this.confirmButton.setVisible(false);
			this.messageBox.resetScroll();
			this.messageBox.setText2(this.gameState.detailText.toString());
		}
	}

	protected void onBackKey()
	{
		switch (this.tag) {
		case 0:
			closeScreen();
			break;
		case 1:
			setTag(0);
		}
	}

	public void closeScreen()
	{
		super.closeScreen();
		this.gameState.messageText.setLength(0);
		this.gameState.detailText.setLength(0);
	}

	public void onRefresh()
	{
		// The button's single cell is rebuilt from the current confirm label on each refresh.
		TextItem textItem = new TextItem(this.gameState.confirmLabel, GameText.colorValues[6]);
		this.confirmButton.setCell(textItem, 0);
		this.confirmButton.setFlag(528, true);
	}
}
