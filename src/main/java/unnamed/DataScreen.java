/*
 * Builds a two-tab grid whose first child is a BagScreen list and second an EquipPanel, then
 * refreshes both. While the list reports a pending move, it takes key events and hit tests, the
 * back key cancels the move and plain onKey is dropped. Otherwise the screen's own handling runs.
 */
package unnamed;

public class DataScreen extends WidgetScreen {
   public final int tableId = 200001;
   public final int listId = 201000;
   public final int detailId = 202000;
   BagScreen listPanel;

   protected void onCreate() {
      super.onCreate();
      this.showTip(15);
      this.setCloseHinted(true);
      ItemGrid grid = (ItemGrid)this.getWidget(200001);
      grid.setFlag(67108872, true);
      int count = grid.getItemCount();
      EquipPanel equipPanel = new EquipPanel();
      equipPanel.loadUi(202);
      equipPanel.setTag(0);
      this.registerWidget(equipPanel);
      this.listPanel = new BagScreen();
      this.listPanel.loadUi(201);
      this.registerWidget(this.listPanel);
      // The array is sized by the grid's item count, so the grid's layout must have at least two
      // items for both slots to be filled.
      Widget[] children = new Widget[count];
      children[0] = this.listPanel;
      children[1] = equipPanel;
      grid.setChildWidgets(children);
      grid.setFlag(512, true);
      grid.setFlag(32, true);
      this.listPanel.onRefresh();
      equipPanel.onRefresh();
   }

   /**
    * Returns the grid's selected tab, 0 for the list and 1 for the equipment panel.
    */
   public int getMinValue() {
      return ((ItemGrid)this.getWidget(200001)).getSelectedIndex();
   }

   public boolean handleEvent(int key) {
      return this.listPanel.hasPendingMove()?this.listPanel.handleEvent(key):super.handleEvent(key);
   }

   public boolean containsPoint(int x, int y) {
      return this.listPanel.hasPendingMove()?this.listPanel.containsPoint(x, y):super.containsPoint(x, y);
   }

   protected void onBackKey() {
      if(this.listPanel.hasPendingMove()) {
         this.listPanel.clearPendingMove();
      } else {
         super.onBackKey();
      }

   }

   public void onKey(int key) {
      if(!this.listPanel.hasPendingMove()) {
         super.onKey(key);
      }

   }

   /**
    * Reaches the same two panels by id, casting 201000 to BagScreen and 202000 to EquipPanel.
    */
   public void onRefresh() {
      EquipPanel equipPanel = (EquipPanel)this.getWidget(202000);
      ((BagScreen)this.getWidget(201000)).onRefresh();
      equipPanel.onRefresh();
   }
}
