/*
 * Runs a two-mode trading screen. setTag picks the mode, relabels the fields and sends a listing
 * request; handleMessage rebuilds, prepends or removes rows from the replies, and onRefresh
 * redraws three list cells per row. The submit button goes through submitOrder, which parses price
 * and quantity and opens a confirmation dialog; its answer comes back to onEvent as 432001, and
 * buy checks player properties before sending command 1091. Selecting a row opens a popup whose
 * answer leads to takeDown, which sends the row's id for removal. mode, unitPrice and quantity are
 * shared between these steps, so submitOrder must run before buy uses them.
 */
package unnamed;

import java.util.Vector;

public class ItemListScreen2 extends WidgetScreen
{
    /**
     * Root widget id; onEvent only acts on events addressed to it.
     */
    public final int ID_ROOT = 432000;
    public final int ID_ITEM_LIST = 432004;    
    public final int ID_HINT = 432005;
    public final int ID_UNIT_LABEL = 432009;
    public final int ID_UNIT_INPUT = 432010;
    public final int ID_PRICE_UNIT_LABEL = 432011;
    public final int ID_PRICE_LABEL = 432013;
    public final int ID_PRICE_FIELD = 432014;
    public final int ID_QTY_LABEL = 432015;
    public final int ID_QTY_FIELD = 432016;
    public final int ID_SUBMIT_BUTTON = 432019;
    
    // the min row number (it will blank for update when number of row is little)
    private byte fixedRows = 5;
    
    /**
     * Added to every order, shown in both confirmation texts and checked by buy against player
     * properties 56 and 57.
     */
    private int fee = 50000;
    
    // 0-buy, 1-sell
    private int mode = 0;
    
    /**
     * Set by submitOrder before the confirmation dialog and read by buy once the dialog is
     * confirmed.
     */
    private int quantity = 0;
    private int unitPrice = 0;
    
    /**
     * Row count from the replies; onRefresh sizes the list from the larger of it and fixedRows,
     * but fills cells from rows.size().
     */
    private short rowCount = 0;
    /**
     * Each element is a Record2[] from StringUtil.readRecords(4, ...). Index 0's getCount is the
     * id used for removal, indexes 1 and 3 are shown as text, and index 2 holds the hours.
     */
    private Vector rows = new Vector();
      
    protected void onCreate()
    {        
        super.onCreate();
        
        this.addFlag((byte)8);
        
        getWidget(ID_ITEM_LIST).setFlag(836, true);    
        getWidget(ID_ITEM_LIST).saveBounds();
        
        getWidget(ID_HINT).setFlag(2, true);
        
        getWidget(ID_PRICE_LABEL).setColor(GameText.colorValues[0]);
        getWidget(ID_QTY_LABEL).setColor(GameText.colorValues[0]);
        
        getWidget(ID_UNIT_LABEL).setColor(GameText.colorValues[9]);
        getWidget(ID_UNIT_INPUT).setColor(GameText.colorValues[9]);
        getWidget(ID_PRICE_UNIT_LABEL).setColor(GameText.colorValues[9]);
        
        // set min row number
        fixedRows = (byte)((ListView) getWidget(ID_ITEM_LIST)).getRowCount();  
    }        

    public void onWidgetEvent(Widget widget)
    {
      int idx = widget.getIndex();
      switch (idx)
      {
        case ID_ITEM_LIST :
        {            
            ListView lv = ((ListView) widget);            
            // Blank padding rows lie at or past rows.size(), so selecting one opens no popup.
            if (lv.getSelectedRowNumber() < rows.size())
            {                
                String[] options = new String[]{ "下架", "返回" };
                NetworkManager.getInstance().showPopup(-1, -1, 1, 72, 0, options, this);
            }
            break;
        }        
        case ID_PRICE_FIELD :
        {
            // Opens a text-entry form seeded with the field's max length and current text, with
            // this screen passed as the last argument.
            TextInputForm.show("请输入单价：", ((TextInputField)getWidget(ID_PRICE_FIELD)).getMaxLength(), 2, ((TextInputField)getWidget(ID_PRICE_FIELD)).getText(), this);
            break;
        }
        case ID_QTY_FIELD :
        {
            TextInputForm.show("请输入数量：", ((TextInputField)getWidget(ID_QTY_FIELD)).getMaxLength(), 2, ((TextInputField)getWidget(ID_QTY_FIELD)).getText(), this);
            break;
        }        
        case ID_SUBMIT_BUTTON :
        {
            submitOrder();
            break;
        }        
      }
    }    
    
    private void submitOrder() {
        String priceStr = ((TextInputField)getWidget(ID_PRICE_FIELD)).getText();
	String qtyStr = ((TextInputField)getWidget(ID_QTY_FIELD)).getText();
        
        // One flag serves both checks; it is still false at the quantity step only because a bad
        // price already returned.
        boolean inValid = false;
        
        try
        {
            // A non-numeric or zero entry rejects the price; any other integer, negative included,
            // is kept.
            unitPrice = Integer.parseInt(priceStr);
            
            if (0 == unitPrice)
            {
                inValid = true;
            }
        }
        catch (Exception e)
        {
            inValid = true;
        }
        
        if (inValid)
        {
            UiManager.getInstance().showMessage("", "请输入单价！", 112, 0, 160, 2000L);        
            return;
        }
        
        try
        {
            quantity = Integer.parseInt(qtyStr);
            
            if (0 == quantity)
            {
                inValid = true;
            }
        }
        catch (Exception e)
        {
            inValid = true;
        }
        
        if (inValid)
        {
            UiManager.getInstance().showMessage("", "请输入数量！", 112, 0, 160, 2000L);        
            return;
        }                
        
        // In mode 0 the dialog shows the total, unitPrice * quantity * 10000 + fee: price 3 and
        // quantity 2 give 60000 + 50000 = 110000.
        if (0 == mode)
        {
            // Both dialogs use event 432001, which onEvent turns into a call to buy.
            UiManager.getInstance().showChoiceDialog("您确定以单价" + this.unitPrice + "万求购数量" + this.quantity + "袋搜豆，系统将收取" + this.fee + "担保费，共" + (this.unitPrice * this.quantity * 10000 + this.fee) +  "两。", "", 432001, -1, false, null, this);
        }
        else
        {            
            UiManager.getInstance().showChoiceDialog("您确定以单价" + this.unitPrice + "万出售数量" + this.quantity + "袋搜豆，系统将收取" + this.fee + "担保费。", "", 432001, -1, false, null, this);
        }
    }
    
    public void onEvent(int event, Widget widget)
    {
        super.onEvent(event, widget);
       
        // Only ID_ROOT events are handled: 432001 is the confirmation from submitOrder, and
        // 1789450000 leads to takeDown, which still checks the chosen popup text.
        switch(widget.getIndex())
        {
            case ID_ROOT :
            {
                if (event == 432001)
                {                    
                    buy();                 
                }
                else if (event == 1789450000)
                {                    
                    takeDown();
                }
                break;
            }
        }
    }
    
    private void takeDown()
    {
        // Proceeds only when popup text 10 equals the first option offered in onWidgetEvent; the
        // row acted on is the list's current selection.
        if (this.settings.getPopupText(10).equals("下架"))
        {            
            ListView lv = (ListView) getWidget(ID_ITEM_LIST);
            // Index 0 of the selected row holds the id sent in the request.
            int selectedRowId = ((Record2[])rows.elementAt(lv.getSelectedRowNumber()))[0].getCount();
            // Sends sub-command 4 in mode 0 and 2 otherwise; handleMessage removes the matching
            // row when a reply starting with 2 or 4 arrives.
            MessageSender.getInstance().send(1091, new ByteItem(mode == 0 ? (byte)4 : (byte)2), new IntValue(selectedRowId));
        }        
    }

    private void buy()
    {        
        if (0 == mode)
        {
            // Properties 56 and 57 are summed and compared with the same total the mode 0 dialog
            // showed.
            if ((GameState.player.getIntProperty((byte)56) + GameState.player.getIntProperty((byte)57)) < this.unitPrice * this.quantity * 10000 + this.fee)
            {
                UiManager.getInstance().showMessage("", "对不起，阁下你身上没有足够的银两！", 112, 0, 160, 2000L);
            }
            else
            {
                // Sends sub-command 3 with price and quantity; handleMessage prepends a row for a
                // reply starting with 1 or 3.
                MessageSender.getInstance().send(1091, new ByteItem((byte)3), new IntValue(this.unitPrice), new IntValue(this.quantity));
            }
        }
        else
        {
            // Selling only needs the fee in properties 56 plus 57, and property 58 must reach
            // quantity * 100; for example, quantity 3 needs 300.
            if ((GameState.player.getIntProperty((byte)56) + GameState.player.getIntProperty((byte)57)) < this.fee)
            {
                UiManager.getInstance().showMessage("", "对不起，阁下你身上没有足够的银两！", 112, 0, 160, 2000L);
            }
            else if (GameState.player.getIntProperty((byte)58) < this.quantity * 100)
            {
                UiManager.getInstance().showMessage("", "对不起，阁下你身上没有足够的搜豆！", 112, 0, 160, 2000L);
            }
            else
            {
                MessageSender.getInstance().send(1091, new ByteItem((byte)1), new IntValue(this.unitPrice), new IntValue(this.quantity));
            }
        }        
    }

    public void setTag(int tag)
    {
        super.setTag(tag);
        
        // mode mirrors the tag, so any tag other than 0 behaves as mode 1 in submitOrder, buy and
        // takeDown, while only tags 0 and 1 relabel the widgets and send a request.
        this.mode = tag;
        
        switch (this.tag)
        {
            case 0:
                getWidget(ID_PRICE_LABEL).setText("收购单价：");
		getWidget(ID_QTY_LABEL).setText("收购数量：");
                getWidget(ID_UNIT_LABEL).setText("数量/袋");
                getWidget(ID_PRICE_UNIT_LABEL).setText("单价/万");
                getWidget(ID_HINT).setText("*9收购以袋为单位,*3每袋=100豆*9,单笔交易24小时未完成系统撤销.");

                // Sends sub-command 9; handleMessage rebuilds all rows from a reply starting with
                // 9 or 7.
                MessageSender.getInstance().send(1091, new ByteItem((byte)9));                
                
                break;
            case 1:
                getWidget(ID_PRICE_LABEL).setText("出售单价：");
		getWidget(ID_QTY_LABEL).setText("出售数量：");
                getWidget(ID_UNIT_LABEL).setText("数量/袋");
                getWidget(ID_PRICE_UNIT_LABEL).setText("单价/万");
                getWidget(ID_HINT).setText("*9出售以袋为单位,*3每袋=100豆*9,单笔交易24小时未完成系统撤销.");

                MessageSender.getInstance().send(1091, new ByteItem((byte)7));      
                
                break;
        }
    }

    protected void onBackKey()
    {        
        closeScreen();               
    }

    public void closeScreen()
    {
        super.closeScreen();
    }        
            
    public void onRefresh()
    {      
        ListView lv = ((ListView) getWidget(ID_ITEM_LIST));
        int color = GameText.colorValues[9];
       
        // At least fixedRows rows are laid out, so a short list is padded with blank cells: 2 rows
        // with fixedRows 5 expand to 15 cells.
        short rc = rowCount < fixedRows ? fixedRows : rowCount;           
        int realCount = rows.size();
        
        // update flag
        lv.clear();
        lv.expandToFit(rc * 3);

        for (short i = 0; i < realCount; ++i)
        {
            Record2[] meta = (Record2[]) rows.elementAt(i);
            
            int th = 0;
            
            String durStr;
            
            // meta[2] must print as an integer, or parseInt throws.
            th = Integer.parseInt(meta[2].toString());
            
	    TextItem textSpacer = new TextItem(meta[1].toString(), color);
            
            // hours left; non-positive values are shown with a "<" prefix
            durStr = th > 0 ? "" : "<";
            durStr += Integer.toString(th);
            
            TextItem tth2 = new TextItem(durStr + "小时", color);            
            
            TextItem tnum2 = new TextItem(meta[3].toString(), color);
            
            // Cells are row-major, three per row: meta[3], then meta[1], then the hours.
            lv.setCell(tnum2, i * 3);
            lv.setCell(textSpacer, i * 3 + 1);
            lv.setCell(tth2, i * 3 + 2);
        }
    }   
         
    public void handleMessage(MessageSender message)
    {        
        switch (message.getByte(0))
        {
            case 1:
            case 3 :
            {     
                ++rowCount;
                // New rows go to the top; their records are read from offset 1, right after the
                // reply type.
                rows.insertElementAt(StringUtil.readRecords(4, 1, message), 0);
                       
                break;
            }                
            case 2: 
            case 4: 
            {
                // The id read at offset 1 is matched against index 0 of each row. The first match
                // is removed and redrawn; with no match, the code falls through to the final
                // refresh.
                int meta0 = message.getIntAt(1);
                int realCount = rows.size();
                
                for (int i = 0; i < realCount; ++i)
                {            
                    Record2[] meta = (Record2[]) rows.elementAt(i);
                    
                    if (meta[0].getCount() == meta0)
                    {   
                        --rowCount;
                        rows.removeElementAt(i);                               
                        onRefresh();                     
                        return;
                    }                    
                }

                break;
            }                
            case 7 :
            case 9:
            {                
                ListView lv = ((ListView) getWidget(ID_ITEM_LIST));
            
                // The row count is read from byte 1, and row i is read from offset 2 + 4 * i, so
                // row 2 starts at offset 10.
                rowCount = (short) message.getByte(1);

                rows.removeAllElements();
                
                for (short i = 0; i < rowCount; ++i)
                {
                    rows.addElement(StringUtil.readRecords(4, 2 + 4 * i, message));
                }
                
                break;
            }
        }
        
        // Every reply type ends in a redraw here except a successful removal, which has already
        // refreshed and returned.
        onRefresh();        
    }   
}
