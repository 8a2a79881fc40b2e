/*
 * Drives a screen for spending free stat points across five stats before sending them in one
 * message. Pending additions live in a SlotCounter, and each stat row shows player property 33 to
 * 37 plus that stat's pending count. The add and subtract grids call adjustStat with the row held
 * in their selected index, and handleEvent copies the focused row into that index. The confirm
 * widget sends all five pending counts in one message and then resets the counter, and every
 * change ends in onRefresh redrawing values, remaining points and derived figures.
 */
package unnamed;

public class StatAllocPanel extends WidgetScreen {

   final int idPanel = 133000;
   final int idStatList = 133008;
   final int idAddButtons = 133010;
   final int idSubButtons = 133014;
   final int idDerivedList = 133017;
   final int idHeader = 133019;
   final int idDescLabel = 133023;
   final int idTitle = 133005;
   final int idHitList = 133016;
   final int idPointsValue = 133018;
   final int idLimitLabel = 133026;
   final int idHint = 133015;
   final int idStatBase = 133101;
   final int idConfirm = 133009;

   SlotCounter slots = new SlotCounter();
   /**
    * Order matters: index i pairs with property 33 + i and with widget 133101 + i, and the length
    * of this array bounds the widget loops in onCreate.
    */
   final String[] statNames = new String[]{"力量", "体质", "灵力", "耐力", "敏捷"};

   protected void onCreate() {
      super.onCreate();

      for(int index = 0; index < this.statNames.length; ++index) {
         this.getWidget(133101 + index).setFlag(12, true);
      }

      this.addFlag((byte)16);
      this.getWidget(133018).setFlag(4, true);
      this.getWidget(133017).setFlag(1600, true);
      this.getWidget(133016).setFlag(1600, true);
      this.getWidget(133019).setFlag(2, true);
      this.getWidget(133026).setFlag(2, true);
      // The two button grids differ only in mirroring, false for add and true for subtract.
      this.getWidget(133010).setFlag(67108900, true);
      ((ItemGrid)this.getWidget(133010)).setMirrored(false);
      this.getWidget(133014).setFlag(67108900, true);
      ((ItemGrid)this.getWidget(133014)).setMirrored(true);
      ((ListView)this.getWidget(133008)).setFlag(256, true);

      for(int index = 0; index < this.statNames.length; ++index) {
         ((ListView)this.getWidget(133008)).setCell(new TextItem(this.statNames[index], GameText.colorValues[9]), index);
      }

   }

   public void onRefresh() {
      MainCanvas2 player = MainCanvas2.getInstance();
      short[] counts = this.slots.getCounts();

      // base stats 33..37 plus the points allocated so far
      for(byte stat = 0; stat < counts.length; ++stat) {
         int v = player.getIntProperty((byte)(33 + stat)) + counts[stat];
         this.getWidget(133101 + stat).setText(Integer.toString(v));
      }

      // Uses the free-point total from property 38 and the pending counts, the same figure
      // adjustStat checks before allowing an increment.
      int remaining = this.slots.remainingAfter(player.getIntProperty((byte)38));
      ((TextItem)this.getWidget(133018)).setText("" + remaining);
      // Labels pair by position with values, and the values skip property 42, reading 41 and then
      // 43 through 48.
      String[] labels = new String[]{"HP:", "MP:", "物攻:", "物防:", "魔攻:", "魔防:", "速度:"};
      String[] values = new String[]{player.getIntProperty((byte)41) + "", player.getIntProperty((byte)43) + "", player.getIntProperty((byte)44) + "", player.getIntProperty((byte)45) + "", player.getIntProperty((byte)46) + "", player.getIntProperty((byte)47) + "", player.getIntProperty((byte)48) + ""};
      ListView derivedList = (ListView)this.getWidget(133017);

      // Bounded by the list's cell count, so the list may hold at most seven cells or
      // labels[index] runs past the array.
      for(int index = 0; index < derivedList.getCellCount(); ++index) {
         derivedList.setCell(new TextItem(labels[index] + values[index], 16777215), index);
      }

      TextItem hitItem = new TextItem("命中:" + player.getIntProperty((byte)49), 16777215);
      ListView hitList = (ListView)this.getWidget(133016);
      hitList.setCell(hitItem, 0);
      hitList.setCell(new TextItem("闪避:" + player.getIntProperty((byte)50), 16777215), 1);
   }

   protected void onWidgetOpen(Widget widget) {
      int widgetId = widget.getIndex();
      // Blanked first so that any widget other than the five stat rows leaves the description
      // empty.
      this.getWidget(133023).setText(" ");

      for(int index = 0; index < 5; ++index) {
         if (widgetId == 133101 + index) {
            this.getWidget(133023).setText("*9" + GameText.attrDescriptions[index]);
         }
      }

   }

   protected void onWidgetClose(Widget widget) {
      // Only the first stat row's id is matched, so closing or focusing rows 133102 to 133105
      // leaves the grids' highlight unchanged here.
      switch(widget.getIndex()) {
      case 133101:
         ((ItemGrid)this.getWidget(133010)).setHighlighted(false);
         ((ItemGrid)this.getWidget(133014)).setHighlighted(false);
         return;
      default:
      }
   }

   protected void onWidgetFocus(Widget widget) {
      switch(widget.getIndex()) {
      case 133101:
         ((ItemGrid)this.getWidget(133010)).setHighlighted(true);
         ((ItemGrid)this.getWidget(133014)).setHighlighted(true);
         return;
      default:
      }
   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 133009:
         // Nothing is sent when no points are pending.
         if (!this.slots.hasAny()) {
            return;
         }

         short[] counts = this.slots.getCounts();
         MessageSender sender = MessageSender.getInstance();
         MainCanvas2 player = MainCanvas2.getInstance();
         // Fields in order: player flags, the constant 1, then the five pending counts in
         // statNames order. reset follows, so counts read above are already captured.
         sender.send(1128, new IntValue(player.getFlags()), new ShortValue((short)1), new ShortValue(counts[0]), new ShortValue(counts[1]), new ShortValue(counts[2]), new ShortValue(counts[3]), new ShortValue(counts[4]));
         this.slots.reset();
         break;
      case 133010:
         this.adjustStat(2);
         break;
      case 133014:
         this.adjustStat(1);
      }

   }

   public boolean handleEvent(int key) {
      // on a stat row, keys 4 and 5 are handled here instead of by navigation
      if (this.getFocusId() >= 133101 && (this.getFocusId() < 133101 || key != Config.keyCodes[4] && key != Config.keyCodes[5]) || this.tryNavigate(key, this.focusWidget)) {
         if (key != Config.keyCodes[4] && key != Config.keyCodes[5]) {
            // Key 3 presses the add grid and key 2 the subtract grid, by passing keyCodes[6] as
            // both action and key with -1 coordinates.
            if (key == Config.keyCodes[3]) {
               if (this.getFocusId() >= 133101) {
                  ((ItemGrid)this.getWidget(133010)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
               }
            } else if (key == Config.keyCodes[2] && this.getFocusId() >= 133101) {
               ((ItemGrid)this.getWidget(133014)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
            }
         } else if (this.getFocusId() >= 133101) {
            // getFocusId is read after tryNavigate may have moved focus. The remainder turns ids
            // 133101 to 133105 into rows 0 to 4, for example 133103 % 133101 = 2, so both grids
            // point at the newly focused stat.
            int row = this.getFocusId() % 133101;
            ((ItemGrid)this.getWidget(133010)).setSelectedIndex(row);
            ((ItemGrid)this.getWidget(133010)).setHighlighted(true);
            ((ItemGrid)this.getWidget(133014)).setSelectedIndex(row);
            ((ItemGrid)this.getWidget(133014)).setHighlighted(true);
         } else {
            ((ItemGrid)this.getWidget(133010)).setHighlighted(false);
            ((ItemGrid)this.getWidget(133014)).setHighlighted(false);
         }

         return true;
      } else {
         return false;
      }
   }

   public void adjustStat(int mode) {
      MainCanvas2 player = MainCanvas2.getInstance();
      int freePoints = player.getIntProperty((byte)38);
      // With no free points nothing changes and no refresh happens.
      if (freePoints <= 0) {
         return;
      } else {
         int remaining = this.slots.remainingAfter(freePoints);
         // remaining is taken before the change. A decrement happens only on a positive count, so
         // counts never go below zero here. An increment happens only while remaining is positive,
         // and any other mode just refreshes.
         if (mode == 1) {
            if (this.slots.getCount(((ItemGrid)this.getWidget(133014)).getSelectedIndex()) > 0) {
               this.slots.decrement(((ItemGrid)this.getWidget(133014)).getSelectedIndex());
            }
         } else if (mode == 2 && remaining > 0) {
            this.slots.increment(((ItemGrid)this.getWidget(133010)).getSelectedIndex());
         }

         this.onRefresh();
      }
   }
}
