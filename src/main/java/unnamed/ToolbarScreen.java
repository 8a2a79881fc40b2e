/*
 * Builds nested tabs: grid 32001's first tab is grid 32004 and its second a CraftListScreen, while
 * 32004's four tabs hold a PlayerInfoPanel, a StatAllocPanel, an ExchangeScreen and a SlotPanel.
 * Opening a tab in either grid refreshes only the panel that tab shows. onRefresh routes to the
 * inner grid while the outer one is on its first tab. While SlotPanel is enabled with a non-zero
 * tag, back resets its three grids and clears the tag instead of closing the screen.
 */
package unnamed;

public class ToolbarScreen extends WidgetScreen {
   public final int firstSlotId = 32001;
   public final int secondSlotId = 32004;
   public final int listBoxId = 8000;
   public final int gridId = 133000;
   public final int sideId = 49000;
   public final int sliderId = 16000;
   public final int panelId = 33000;
   public final int dialogId = 302000;
   public final int textId = 204000;
   ItemGrid firstPanel;
   ItemGrid secondPanel;
   final byte kindZero = 0;
   final byte kindOne = 1;
   /**
    * kindTwo through kindFive restart at 0, so kindTwo equals kindZero and kindThree equals
    * kindOne.
    */
   final byte kindTwo = 0;
   final byte kindThree = 1;
   final byte kindFour = 2;
   final byte kindFive = 3;

   protected void onCreate() {
      super.onCreate();
      this.showTip(18);
      this.firstPanel = (ItemGrid)this.getWidget(32001);
      this.firstPanel.setFlag(67109416, true);
      int firstCount = this.firstPanel.getItemCount();
      this.secondPanel = (ItemGrid)this.getWidget(32004);
      this.secondPanel.setFlag(67108880, true);
      int secondCount = this.secondPanel.getItemCount();
      PlayerInfoPanel infoPanel = new PlayerInfoPanel();
      infoPanel.loadUi(8);
      infoPanel.setFocus(-1);
      this.registerWidget(infoPanel);
      StatAllocPanel statPanel = new StatAllocPanel();
      statPanel.loadUi(133);
      statPanel.setFocus(-1);
      this.registerWidget(statPanel);
      ExchangeScreen sidePanel = new ExchangeScreen();
      sidePanel.loadUi(49);
      sidePanel.setFocus(-1);
      this.registerWidget(sidePanel);
      SlotPanel slotPanel = new SlotPanel();
      slotPanel.loadUi(16);
      slotPanel.setFocus(-1);
      slotPanel.valueId = 32004;
      this.registerWidget(slotPanel);
      // Each array is sized by its grid's item count, so 32004 needs at least four items and 32001
      // at least two.
      Widget[] secondChildren = new Widget[secondCount];
      secondChildren[0] = infoPanel;
      secondChildren[1] = statPanel;
      secondChildren[2] = sidePanel;
      secondChildren[3] = slotPanel;
      this.secondPanel.setChildWidgets(secondChildren);
      CraftListScreen craftScreen = new CraftListScreen();
      craftScreen.loadUi(204);
      this.registerWidget(craftScreen);
      Widget[] firstChildren = new Widget[firstCount];
      firstChildren[0] = this.secondPanel;
      firstChildren[1] = craftScreen;
      this.firstPanel.setChildWidgets(firstChildren);
      // Refreshes the tab shown at start, as opening it would.
      this.onWidgetOpen(this.firstPanel);
   }

   public int getMinValue() {
      return ((ItemGrid)this.getWidget(32001)).getSelectedIndex();
   }

   protected void onWidgetOpen(Widget widget) {
      switch(widget.getIndex()) {
      case 32001:
         switch(this.firstPanel.getSelectedIndex()) {
         // Outer tab 0 refreshes PlayerInfoPanel directly, whichever inner tab is selected.
         case 0:
            ((PlayerInfoPanel)this.getWidget(8000)).onRefresh();
            return;
         case 1:
            CraftListScreen craftScreen = (CraftListScreen)this.getWidget(204000);
            // Re-applies the craft screen's current tag; nothing else is done for outer tab 1.
            craftScreen.setTag(craftScreen.getTag());
         default:
            return;
         }
      case 32004:
         // Inner tabs 0 to 3 each refresh their own panel; ExchangeScreen uses refreshInfo rather
         // than onRefresh.
         switch(this.secondPanel.getSelectedIndex()) {
         case 0:
            ((PlayerInfoPanel)this.getWidget(8000)).onRefresh();
            return;
         case 1:
            ((StatAllocPanel)this.getWidget(133000)).onRefresh();
            return;
         case 2:
            ((ExchangeScreen)this.getWidget(49000)).refreshInfo();
            return;
         case 3:
            ((SlotPanel)this.getWidget(16000)).onRefresh();
         default:
            return;
         }
      default:
      }
   }

   /**
    * Shows the player's values again in the open tab, as opening it does (the properties message
    * calls it through UiManager.updateWindow).
    */
   public void onRefresh() {
      // E.g. outer tab 0 with inner tab 2 goes through the inner grid and refreshes
      // ExchangeScreen; outer tab 1 goes through the outer grid and re-applies the craft screen's
      // tag.
      this.onWidgetOpen(this.firstPanel.getSelectedIndex() == 0 ? this.secondPanel : this.firstPanel);
   }

   protected void onBackKey() {
      SlotPanel slotPanel = (SlotPanel)this.getWidget(16000);
      if(slotPanel.isEnabled()) {
         int tag = slotPanel.getTag();
         // With a non-zero tag, back resets each grid that reports changes, selects entry 0 in all
         // three and clears the tag, keeping the screen open; the next back then closes it.
         if(tag != 0) {
            if(slotPanel.gridA.isChanged()) {
               slotPanel.gridA.reset();
            }

            slotPanel.gridA.setSelected(0);
            if(slotPanel.gridB.isChanged()) {
               slotPanel.gridB.reset();
            }

            slotPanel.gridB.setSelected(0);
            if(slotPanel.gridC.isChanged()) {
               slotPanel.gridC.reset();
            }

            slotPanel.gridC.setSelected(0);
            slotPanel.setTag(0);
         } else {
            this.closeScreen();
         }
      } else {
         this.closeScreen();
      }
   }
}
