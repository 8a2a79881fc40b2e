/*
 * Builds a three-page tabbed screen for one pet overlay and keeps the selected page's data
 * current. onCreate builds the three page widgets, registers them and attaches them to the tab
 * bar. Opening the tab bar, or calling onRefresh, refreshes whichever page is selected. The two
 * lower pages ask the server for their data the first time they are opened. setCurrentPet must run
 * before pages 1 and 2 open, because both read the stored overlay's flags.
 */
package unnamed;

import java.util.Vector;

/**
 * Tabbed screen with three pages. ID_ITEM_BASE holds the AttributePanel loaded from 137,
 * ID_TAB_FEED the CraftListScreen loaded from 204, and ID_TAB_TRAIN the StatPanel loaded from 138.
 */
public class GameContext extends WidgetScreen {
   public final int ID_LIST = 136001;
   public final int ID_ITEM_BASE = 137000;
   public final int ID_TAB_FEED = 204000;
   public final int ID_TAB_TRAIN = 138000;
   public Overlay currentHorse;
   ItemGrid tabBar;

   /**
    * Stores the overlay the pages work on. When this screen's tag is 1, it also sends request 1127
    * with sub-kind 19, the owner id and the flags.
    */
   public void setCurrentPet(Overlay horse) {
      this.currentHorse = horse;
      if (this.getTag() == 1) {
         MessageSender.getInstance().send(1127, new ByteItem((byte)19), new IntValue(this.currentHorse.getOwnerId()), new IntValue(this.currentHorse.getFlags()));
      }

   }

   /**
    * With tag 0 the stored overlay serves only as a key: the live unit in GameState.units with the
    * same flags is returned, or null if there is none. Tag 1 returns the stored overlay itself,
    * and any other tag returns null.
    */
   public Overlay getOverlay() {
      Overlay unit;
      switch(this.tag) {
         case 0:
            for(int i = 0; i < GameState.units.size(); ++i) {
               unit = (Overlay)GameState.units.elementAt(i);
               if (unit.getFlags() == this.currentHorse.getFlags()) {
                  return unit;
               }
            }

            return null;
         case 1:
            return this.currentHorse;
         default:
            return null;
      }
   }

   protected void onCreate() {
      super.onCreate();
      this.showTip(19);
      this.setCloseHinted(true);
      this.tabBar = (ItemGrid)this.getWidget(this.ID_LIST);
      // The pages array is sized from the tab bar's item count but filled at indexes 0 to 2, so
      // the tab bar needs at least three items.
      int pageCount = this.tabBar.getItemCount();
      this.tabBar.setFlag(67108864, true);
      this.tabBar.setFlag(16, true);
      AttributePanel attributePanel = new AttributePanel();
      attributePanel.loadUi(137);
      attributePanel.setTag(0);
      attributePanel.setFocus(-1);
      attributePanel.addFlag((byte)16);
      this.registerWidget(attributePanel);
      CraftListScreen trainScreen = new CraftListScreen();
      trainScreen.loadUi(204);
      trainScreen.setFocus(-1);
      trainScreen.setPosition(15, 58);
      trainScreen.setSize(210, 240);
      trainScreen.addFlag((byte)16);
      this.registerWidget(trainScreen);
      StatPanel statPanel = new StatPanel();
      statPanel.loadUi(138);
      statPanel.setFocus(-1);
      statPanel.addFlag((byte)16);
      this.registerWidget(statPanel);
      Widget[] pages = new Widget[pageCount];
      pages[0] = attributePanel;
      pages[1] = trainScreen;
      pages[2] = statPanel;
      this.tabBar.setChildWidgets(pages);
   }

   protected void onWidgetOpen(Widget widget) {
      switch(widget.getIndex()) {
         // 136001 equals ID_LIST, the tab bar, so opening it refreshes the page under the selected
         // tab.
         case 136001:
            switch(this.tabBar.getSelectedIndex()) {
               case 0:
                  AttributePanel attributePanel = (AttributePanel)this.getWidget(this.ID_ITEM_BASE);
                  attributePanel.onRefresh();
                  return;
               case 1:
                  CraftListScreen trainScreen = (CraftListScreen)this.getWidget(this.ID_TAB_FEED);
                  // request the skill items only the first time the page opens
                  if (trainScreen.skillItems == null) {
                     trainScreen.skillItems = new Vector(8);
                     MessageSender.getInstance().send(1103, new ByteItem((byte)30), new IntValue(this.currentHorse.getFlags()));
                  }

                  // The tag 3 is set again on every opening, whether or not the request above was
                  // sent.
                  trainScreen.setTag(3);
                  return;
               case 2:
                  StatPanel statPanel = (StatPanel)this.getWidget(this.ID_TAB_TRAIN);
                  // A null levels array means the page has not been filled yet, so sub-kind 18 is
                  // requested. The refresh below still runs at once, before any reply can arrive.
                  if (statPanel.levels == null) {
                     MessageSender.getInstance().send(1127, new ByteItem((byte)18), new IntValue(this.currentHorse.getFlags()));
                  }

                  // Case 2 falls through into default, which only returns.
                  statPanel.onRefresh();
               default:
                  return;
            }
         // 204000 is the page's own id. The open is forwarded to its child 204002 only after the
         // skill items vector exists, that is, after tab 1 has been opened once. The case then
         // falls through to default, which does nothing.
         case 204000:
            CraftListScreen trainScreen = (CraftListScreen)this.getWidget(this.ID_TAB_FEED);
            if (trainScreen.skillItems != null) {
               trainScreen.onWidgetOpen(trainScreen.getWidget(204002));
            }
         default:
      }
   }

   public void onRefresh() {
      switch(this.tabBar.getSelectedIndex()) {
         case 0:
            AttributePanel attributePanel = (AttributePanel)this.getWidget(this.ID_ITEM_BASE);
            attributePanel.onRefresh();
            // Page 0 is given this screen's tag after it refreshes, so its mode follows the tag
            // that getOverlay also uses.
            attributePanel.setTag(this.tag);
            return;
         case 1:
            CraftListScreen trainScreen = (CraftListScreen)this.getWidget(this.ID_TAB_FEED);
            trainScreen.setTag(3);
            return;
         case 2:
            StatPanel statPanel = (StatPanel)this.getWidget(this.ID_TAB_TRAIN);
            statPanel.onRefresh();
         default:
      }
   }
}
