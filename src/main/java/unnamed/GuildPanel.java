/*
 * Drives a PK match screen (id 113) from server replies, which handleMessage dispatches on their
 * first byte. The button grid 113016 picks a query in onWidgetOpen and sends message 1518. A case
 * 2 reply carries a level that starts a CountdownTimer, and layout redraws that timer into 113006
 * on every pass. A case 3 reply fills a paged list of pairings in 113009 and a bye line in 113010.
 * mode, currentPage3 and state go back with every page request, so the pager in onWidgetEvent and
 * the grid share them; cases 4 to 6 only write match state into gameState.
 */
package unnamed;

public class GuildPanel extends WidgetScreen {
    /**
     * Set from server replies in cases 2 and 3; layout draws the timer only while this is
     * positive.
     */
    public short level;
    /**
     * Countdown built from level in case 2; it stays null until such a message arrives.
     */
    public CountdownTimer stats;
    /**
     * Sent with every list request; onCreate sets it to 5 and nothing here changes it afterwards.
     */
    public byte state;
    /**
     * List type taken from the grid selection: indexes 1, 2 and 3 give 0, 1 and 2.
     */
    public byte mode;
    /**
     * Page count from the last case 3 reply; it caps the next-page button.
     */
    public byte maxPage;
    /**
     * The page requested; each new query starts it at 1.
     */
    public byte currentPage3;

    public void onCreate() {
        super.onCreate();

        showTip(22);


        ItemGrid grid = (ItemGrid) getWidget(113016);
        grid.setFlag(67108880, true);


        getWidget(113017).setFlag(2, true);

        getWidget(113018).setFlag(2, true);

        setFocus(113016);

        // The pager widgets and both lists stay hidden until a case 3 reply calls for them.
        hideWidget(113011);
        hideWidget(113012);
        hideWidget(113013);

        hideWidget(113009);
        hideWidget(113010);

        this.state = 5;
    }

    public void handleMessage(MessageSender msg) {
        switch (msg.getByte(0)) {
            case 0:
                // In mode 3 the player is asked right away; otherwise the invitation is only
                // recorded in joinPending.
                if (UiManager.getInstance().getMode() == 3) {
                    UiManager.getInstance().showChoiceDialog("PK赛号角已吹响，您是否愿意加入？", "", UiManager.getIdBase(3) + 41, UiManager.getIdBase(3) + 42, false,
                            null, GameScene.getInstance());
                } else {
                    this.gameState.joinPending = true;
                }
                return;
            case 2:
                // Cases 2 and 3 are ignored unless screen 113 is open, since they write into its
                // widgets.
                if (UiManager.getInstance().getScreen(113) == null)
                    return;
                short newLevel = msg.getShort(2);
                // A zero level keeps the previous level and timer.
                if (newLevel == 0) {
                    return;
                }
                level = newLevel;
                this.stats = new CountdownTimer(level);
                short killedTeams = msg.getShort(3);
                ((TextItem) getWidget(113007)).setText("当前击杀队伍数量：" + killedTeams);
                setWidgetShown(113007, false);
                hideWidget(113009);
                hideWidget(113010);
                return;
            case 3:
                if (UiManager.getInstance().getScreen(113) == null)
                    return;
                this.maxPage = msg.getByte(2);
                // The pager shows only when there is more than one page, for example "1/3" on page
                // 1 of 3.
                if (msg.getByte(2) > 1) {
                    ((TextItem) getWidget(113013)).setText(currentPage3 + "" + "/" + this.maxPage);
                    setWidgetShown(113011, false);
                    setWidgetShown(113012, false);
                } else {
                    hideWidget(113011);
                    hideWidget(113012);
                }
                // Entry count. Zero returns before level is updated and leaves the list hidden.
                int num = msg.getByte(3);
                if (num == 0) {
                    return;
                }
                level = msg.getShort(4);
                setWidgetShown(113009, false);
                setWidgetShown(113010, false);
                ((ListView) getWidget(113009)).setFlag(580, true);
                ((ListView) getWidget(113009)).expandToFit(num * 3);
                // The list goes at the left edge of 113007 and just below 113017, and 113010 is
                // stacked directly under it.
                int nX = ((TextItem) getWidget(113007)).left;
                ((ListView) getWidget(113009)).setPosition(nX, getWidget(113017).top + 3);

                ((ListView) getWidget(113010)).setFlag(580, true);
                ((ListView) getWidget(113010)).setPosition(((ListView) getWidget(113009)).left, ((ListView) getWidget(113009)).top + ((ListView) getWidget(113009)).height);

                hideWidget(113007);
                hideWidget(113008);

                // Each entry uses two strings, at 5+2i and 6+2i, and three cells: name, "VS",
                // name. With num 2 the strings are 5 to 8 and the cells 0 to 5.
                for (int i = 0; i < num; i++) {
                    TextItem atkName = new TextItem(msg.getString(5 + 2 * i), GameText.colorValues[9]);
                    TextItem space = new TextItem(msg.getString(6 + 2 * i), GameText.colorValues[9]);

                    TextItem vsMes = new TextItem("VS", GameText.colorValues[9]);


                    ((ListView) getWidget(113009)).setCell(atkName, 3 * i);
                    ((ListView) getWidget(113009)).setCell(vsMes, 3 * i + 1);
                    ((ListView) getWidget(113009)).setCell(space, 3 * i + 2);
                }

                // The string after the pairs (index 2*num+5, so 9 when num is 2) names the team
                // with a bye; an empty string hides the bye list.
                if (msg.getString(2 * num + 5).equals("")) {
                    hideWidget(113010);
                    return;
                }
                ((ListView) getWidget(113010)).setCell(new TextItem(msg.getString(2 * num + 5), GameText.colorValues[9]), 0);
                ((ListView) getWidget(113010)).setCell(new TextItem("轮空，直接晋级", GameText.colorValues[9]), 1);
                return;
            case 4:
                this.gameState.matchActive = true;
                // Both side panels are created anew on every case 4 message.
                this.gameState.leftPanel = new ItemPanel(100, 100, 1000);
                this.gameState.rightPanel = new ItemPanel(100, 100, 1000);
                // The remaining time is overwritten only when the reply carries a positive value;
                // the two scores are set either way.
                if (msg.getShort(3) > 0) {
                    this.gameState.ownScore = msg.getShort(1);
                    this.gameState.rivalScore = msg.getShort(2);
                    this.gameState.remainingTime = msg.getShort(3);
                    return;
                }
                this.gameState.ownScore = msg.getShort(1);
                this.gameState.rivalScore = msg.getShort(2);
                return;
            case 5:
                this.gameState.matchActive = true;
                this.gameState.remainingTime = msg.getShort(1);
                return;
            case 6:
                this.gameState.matchActive = false;
                return;
            default:
                break;
        }
    }

    /**
     * Every pass writes the timer's consumeTick() value, formatted as a duration, into 113006 in
     * colorValues[2].
     */
    public void layout(int types, int x, int y, int type) {
        super.layout(types, x, y, type);
        // The timer exists only after a nonzero level arrives through case 2, so both level and
        // stats guard the stats access.
        if (level > 0 && this.stats != null) {
            ((TextItem) getWidget(113006)).color = GameText.colorValues[2];
            ((TextItem) getWidget(113006)).setText(StringUtil.formatDuration(this.stats.consumeTick()));
        }
    }

    protected void onWidgetOpen(Widget widget) {
        // The kill-count line is hidden on every open; grid index 0 below shows it again.
        hideWidget(113007);

        ItemGrid buttonGrid = (ItemGrid) getWidget(113016);

        switch (getFocusId()) {
            case 113016:
                hideWidget(113009);
                hideWidget(113010);
                // Index 0 asks for the kill count with sub byte 2 and returns. The other indexes
                // set mode and fall through to a list request, and an index outside 0 to 3 keeps
                // the previous mode.
                switch (buttonGrid.getSelectedIndex()) {
                    case 0:
                        setWidgetShown(113007, false);
                        MessageSender.getInstance().send(1518, new ByteItem((byte) 2));
                        return;
                    case 1:
                        this.mode = 0;
                        break;
                    case 2:
                        this.mode = 1;
                        break;
                    case 3:
                        this.mode = 2;
                        break;
                }

                // A new query always starts at page 1.
                this.currentPage3 = 1;

                MessageSender.getInstance().send(1518, new ByteItem((byte) 3), new ByteItem(this.mode), new ByteItem(this.currentPage3), new ByteItem(this.state));

                return;
        }
    }

    public void onWidgetEvent(Widget event) {
        switch (getFocusId()) {
            case 113011:
                // The page stays within 1..maxPage; at either end the button sends nothing.
                if (this.currentPage3 > 1) {
                    this.currentPage3 = (byte) (this.currentPage3 - 1);
                    MessageSender.getInstance().send(1518, new ByteItem((byte) 3), new ByteItem(this.mode), new ByteItem(this.currentPage3), new ByteItem(this.state));
                }
                break;
            case 113012:
                if (this.currentPage3 < this.maxPage) {
                    this.currentPage3 = (byte) (this.currentPage3 + 1);
                    MessageSender.getInstance().send(1518, new ByteItem((byte) 3), new ByteItem(this.mode), new ByteItem(this.currentPage3), new ByteItem(this.state));
                }
                break;
        }
    }
}
