/*
 * Shows two sub-screens, a BeanTradeScreen and an ItemListScreen2, as the pages of a tab bar.
 * setTag passes the mode to both and relabels the tabs: 待售/收购 for mode 0, 求购/出售 otherwise.
 * Incoming packets go through dispatchPacket, which finds the open panel by screen id 430 and
 * routes each packet by its first byte.
 */
package unnamed;

public class TradePanel extends WidgetScreen {
    public final int tabsId = 430001;
    public final int sellButtonId = 430002;
    public final int buyButtonId = 430003;
    private int mode = 0;
    private BeanTradeScreen sellView = null;
    private ItemListScreen2 buyView = null;

    protected void onCreate() {
        super.onCreate();
        setFocus(1);
        
        getWidget(sellButtonId).setFlag(8,true);
        getWidget(buyButtonId).setFlag(8,true);
        
        // Each sub-screen loads its own layout (431 or 432) and starts with no focus before being
        // registered with this screen.
        sellView = new BeanTradeScreen();
        sellView.loadUi(431);
        sellView.setFocus(-1);
        registerWidget(sellView);
        
        buyView = new ItemListScreen2();
        buyView.loadUi(432);
        buyView.setFocus(-1);
        registerWidget(buyView);
        
        ItemGrid tabs = (ItemGrid) getWidget(tabsId);
        // The array is sized by the tab count, but only the first two entries are set, one per
        // sub-screen, in tab order.
        Widget[] children = new Widget[tabs.getItemCount()];
        children[0] = ((Widget)sellView);
        children[1] = ((Widget)buyView);
        tabs.setChildWidgets(children);
        tabs.setFlag(67109424,true);
      }

    public int getMinValue() {
        // Returns the selected tab index, where 0 is the sell view's page.
        return ((ItemGrid)getWidget(tabsId)).getSelectedIndex();
    }

    public boolean handleEvent(int key) {
        return super.handleEvent(key);
    }

    public boolean containsPoint(int x, int y) {
      return super.containsPoint(x, y);
    }

    protected void onBackKey() {
      super.onBackKey();
    }

    public void onKey(int key) {
      super.onKey(key);
    }

    public void setTag(int mode) {
        this.mode = mode;
        ((BeanTradeScreen)sellView).setTag(this.mode);
        ((ItemListScreen2)buyView).setTag(this.mode);
        String[] captions = mode == 0 ? new String[]{"待售", "收购"} : new String[]{"求购", "出售"};
        ((ItemGrid)getWidget(tabsId)).setItems(captions);
    }

    public void handleMessage(MessageSender packet) {
        dispatchPacket(packet);
    }

    /**
     * Static, so a packet can be routed without a panel reference; it does nothing while screen
     * 430 is not open. Kind 0x08 or 0x0A goes to the sell view and every other kind goes to the
     * buy view.
     */
    public static void dispatchPacket(MessageSender packet) {
        TradePanel panel = (TradePanel) UiManager.getInstance().getScreen(430);
        if(null == panel)
            return;
        byte kind = packet.getByte(0);
        if(kind == 0x08 || kind == 0x0A){
            panel.sellView.handleMessage(packet);
        }else
            panel.buyView.handleMessage(packet);
    }
}
