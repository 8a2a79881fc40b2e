/*
 * Shows other players' bean trade listings page by page and lets the player act on one. setTag
 * picks the mode (0 for sell listings, 1 for buy listings) and sends query 1091 with sub-code 8 or
 * 10 for page 1. The server reply reaches handleMessage, which stores the page numbers and
 * records, then onRefresh redraws the list. The paging buttons request the adjacent page. Picking
 * a filled row opens a popup, and its confirmation in onEvent checks the player's funds before
 * sending sub-code 5 or 6.
 */
package unnamed;

import java.util.Vector;

public class BeanTradeScreen extends WidgetScreen {
    /** 模式：0：出售信息页面 1：求购信息页面. */
    private int mode = 0;

    /** Index of the current page(2). */
    private byte currentPage2 = 0;

    /** 总共页数. */
    private byte totalPages = 0;

    /** 每页的子单元数量. */
    private byte itemCount = 0;

    /** 从列表读取，随每次查询请求发送. */
    public byte selectedRow = 6;

    /** 当前页的交易记录. */
    private Vector items = new Vector();

    /**
     * Compile-time constant widget ids, which is what lets onWidgetEvent use them as case labels.
     */
    public final int panelId = 431000; // 根Id
    public final int listId = 431004; // 列表Id
    public final int infoLabelId = 431005; // 提示Id
    public final int prevButtonId = 431006; // 向前翻页按钮Id
    public final int nextButtonId = 431007; // 向后翻页按钮Id
    public final int pageLabelId = 431008; // 页码索引Id
    public final int tradeButtonId = 431010; // 购买按钮Id
    public final int cancelButtonId = 431011; // 取消按钮Id
    public final int closeButtonId = 431012; // 关闭按钮Id

    protected void onCreate() {
        int color = GameText.colorValues[9]; // 白色粉字
        super.onCreate();
        addFlag((byte) 8);
        getWidget(listId).setFlag(836, true); // 不能跳过空的子单元
        getWidget(listId).saveBounds(); // 储存位置大小
        getWidget(infoLabelId).setFlag(2, true); // 多行文本
        // 以下使标签变色
        getWidget(prevButtonId).setColor(color);
        getWidget(nextButtonId).setColor(color);
        getWidget(tradeButtonId).setColor(color);
        getWidget(cancelButtonId).setColor(color);
        getWidget(closeButtonId).setColor(color);
        
        
        // From here on, every query sends the list's visible row count as its last byte.
        selectedRow = (byte) ((ListView) getWidget(listId)).getRowCount();
        onRefresh();
    }

    public void onWidgetEvent(Widget e) {
        switch (e.getIndex()) {
        case listId:
            // Rows past the stored items are empty, so only filled rows open the popup; its labels
            // follow the mode.
            if (((ListView) e).getSelectedRowNumber() < items.size())
                NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, mode == 0 ? new String[] { "购买", "取消"}:new String[] { "出售", "取消"}, this);
            break;
        case prevButtonId:
            // The request goes out only if turnPageLimited allows it; currentPage2 itself changes
            // only when the reply reaches handleMessage. From page 3, page 2 is asked for.
            if (turnPageLimited(-1, prevButtonId, nextButtonId, currentPage2, totalPages)) {
            	MessageSender.getInstance().send(1091, new ByteItem(mode == 0 ? (byte)8:(byte)10), new ByteItem((byte) (currentPage2 - 1)), new ByteItem(selectedRow));
            }
            break;
        case nextButtonId:
            if (turnPageLimited(1, prevButtonId, nextButtonId, currentPage2, totalPages)) {
            	MessageSender.getInstance().send(1091, new ByteItem(mode == 0 ? (byte)8:(byte)10), new ByteItem((byte) (currentPage2 + 1)), new ByteItem(selectedRow));
            }
            break;
        }
    }

    public void onEvent(int event, Widget param) {
    	super.onEvent(event, param);
        // Popup confirmation event; the popup text at index 10 decides whether this is a purchase
        // or a sale.
        if (event == 1789450000) {
            try {
                ListView g = (ListView) getWidget(listId);
                Record2[] temp = (Record2[]) items.elementAt(g.getSelectedRowNumber());
                int value = temp[0].getCount();
                // Total cost is the product of the second and third records' counts: 5 × 100 gives
                // 500.
                int buycount = temp[1].getCount() * temp[2].getCount();
                String tag = settings.getPopupText(10);
                
                if(tag.equals("购买")){
	                // Purchases are affordable when properties 56 and 57 together cover the total.
	                if (GameState.player.getIntProperty((byte) 56) + GameState.player.getIntProperty((byte) 57) < buycount)
	    				UiManager.getInstance().showMessage("", "对不起，阁下你身上没有足够的银两！", 112, 0, 160, 2000);
	    			else
	    				MessageSender.getInstance().send(1091, new ByteItem((byte)5), new IntValue(value), new ByteItem(currentPage2), new ByteItem(selectedRow));
                } else if (tag.equals("出售")){
                	// Sales need property 58 alone to cover the total.
                	if (GameState.player.getIntProperty((byte) 58) < buycount)
	    				UiManager.getInstance().showMessage("", "对不起，阁下你身上没有足够的搜豆！", 112, 0, 160, 2000);
	    			else
	    				MessageSender.getInstance().send(1091, new ByteItem((byte)6), new IntValue(value), new ByteItem(currentPage2), new ByteItem(selectedRow));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close this screen.
     */
    protected void onBackKey() {
        closeScreen();
    }

    public void setTag(int tag) {
        this.mode = tag;
        super.setTag(tag);
        
        // Reads this.tag as set by super.setTag, not mode.
        switch (this.tag) {
        case 0:
            getWidget(infoLabelId).setText("*9在这里你能看到其他玩家出售搜豆的信息。*3注意：每袋=" + 100 + "豆。");
            MessageSender.getInstance().send(1091, new ByteItem((byte)8), new ByteItem((byte)1), new ByteItem(selectedRow));
            break;
        case 1:
            getWidget(infoLabelId).setText("*9在这里你能看到其他玩家求购搜豆的信息。*3注意：每袋=" + 100 + "豆。");
            MessageSender.getInstance().send(1091, new ByteItem((byte)10), new ByteItem((byte)1), new ByteItem(selectedRow));
            break;
        }
        onRefresh();
    	
    }

    /**
     * Close this screen.
     */
    public void closeScreen() {
        super.closeScreen();
    }

    /**
     * Refresh the list of items.
     */
    public void onRefresh() {
        ListView g = (ListView) getWidget(listId);
        Widget t;
        int color = GameText.colorValues[9]; // 白色粉字

        // Clearing first keeps cells from a longer earlier page from remaining.
        g.clear();

        // Each row takes three consecutive cells (quantity, unit, total): row 2 fills cells 6, 7
        // and 8.
        for (byte i = 0; i < itemCount; i++) {
            Record2[] temp = (Record2[]) items.elementAt(i);
            t = new TextItem(temp[1].toString(), color);
            g.setCell(t, 3 * i);
            t = new TextItem(temp[2].toString(), color);
            g.setCell(t, i * 3 + 1);
            t = new TextItem(Integer.toString(temp[1].getCount() * temp[2].getCount()), color);
            g.setCell(t, i * 3 + 2);// Price
        }

        // 页码标签
        if (items.isEmpty()) {
            hideWidget(pageLabelId);
        } else {
            showWidget(pageLabelId);
            TextItem label = (TextItem) getWidget(pageLabelId);
            label.setText(new StringBuffer().append(currentPage2).append("/").append(totalPages).toString()); // 标签
        }
        // A delta of 0 only updates the paging buttons for the current page.
        turnPageLimited(0, prevButtonId, nextButtonId, currentPage2, totalPages);
    }

    /**
     * Read the query results.
     */
    public void handleMessage(MessageSender msg) {
        ListView g = (ListView) getWidget(listId);
        // Byte 1 is the total pages, 2 the current page, 3 the item count.
        totalPages = msg.getByte(1);
        currentPage2 = msg.getByte(2);
        itemCount = msg.getByte(3);

        // Old records are dropped so that only the new page's items fill items.
        items.removeAllElements();
        Record2[] temp;

        for (byte i = 0; i < itemCount; i++) {
            // Records start at index 4, three per item: item 2 begins at 10.
            temp = StringUtil.readRecords(3, (4) + (3 * i), msg);
            items.addElement(temp);
        }
        onRefresh();
    }
}
