/*
 * Shows the player's horses and lets the player manage the selected one. A server message fills
 * the list with one 16-field record array per horse, and later messages patch or remove single
 * horses. Every change ends in onRefresh, which redraws the selected horse by selectedIndex.
 * Button events become request 1131 with a sub-kind byte and the horse id from field 0. Stat
 * points are staged in statRoller until committed, and handleEvent moves focus between the five
 * stat rows and the two button grids that add or remove a point.
 */
package unnamed;

import java.util.Vector;

public class HorseScreen extends WidgetScreen {
   public final int ID_HORSE_LIST;
   public final int ID_AGE;
   public final int ID_FEED;
   public final int ID_STAT_BASE;
   public final int ID_ACTIONS;
   public final int ID_TOOLBAR;
   public final int ID_RATING;
   public final int ID_RIDE_BUTTON;
   public final int ID_NAME;
   public final int ID_ROOT;
   public final int ID_ABANDON;
   public final int ID_AFFECTION;
   public final int ID_SATIETY;
   public final int ID_BOND;
   public final int ID_TRAIN_BUTTON;
   public final int ID_GROWTH;
   public final int CMD_VIEW_ACTION;
   public final int CMD_RIDE;
   public final int CMD_FEED_ACTION;
   public final int CMD_RELEASE;
   public final int CMD_RENAME_OR_SELECT;
   public final int CMD_RENAME;
   /**
    * Index into horses of the horse on display. onRefresh reads horses at this index, so it has to
    * stay inside the list whenever the list is not empty.
    */
   int selectedIndex;
   final String[] ATTRIBUTE_NAMES;
   final String[] STATUS_NAMES;
   public Vector horses;
   /**
    * The 16 fields of the displayed horse. Field 0 is the id sent in requests, and field 1 is the
    * text shown in the list and in the release prompt. Field 2 is passed to Display.create, and
    * field 3 is the riding state, 0 or 1. Fields 4 to 9 fill the text cells, fields 10 to 14 are
    * the five stats, and field 15 holds the points still free.
    */
   Record2[] currentHorse;
   /**
    * Taken once from statRoller.getCounts(). Its five entries are what the commit in onWidgetEvent
    * sends.
    */
   short[] baseStats;
   /**
    * Set to 1 by onRefresh when any listed horse has riding state 1. While it is 1, choosing ride
    * first asks for confirmation.
    */
   int isRiding;
   final byte TYPE_NINE;
   final byte TYPE_TEN;
   final byte TYPE_FOURTEEN;
   final byte TYPE_ELEVEN;
   final byte TYPE_SIX;
   final byte TYPE_FIVE;
   final byte TYPE_FOUR;
   final byte TYPE_THREE;
   final byte TYPE_TWO;
   final byte TYPE_FIFTEEN;
   final byte TYPE_ZERO;
   final byte TYPE_ONE;
   final byte TYPE_SEVEN;
   final byte TYPE_EIGHT;
   final byte TYPE_TWELVE;
   final byte TYPE_THIRTEEN;
   ListView itemList;
   SlotCounter statRoller;
   ListView statBars;

   public HorseScreen() {
      // Every id is an offset from 401000. For example, ID_STAT_BASE = 401000 + 0x65 = 401101, so
      // the stat rows are 401101 to 401105, and ID_ABANDON is 401064. The CMD ids 401001 to 401006
      // are the cases handled in onWidgetEvent.
      this.ID_ROOT = 401000;
      this.ID_NAME = this.ID_ROOT + 11;
      this.ID_HORSE_LIST = this.ID_ROOT + 7;
      this.ID_ABANDON = this.ID_ROOT + 0x40;
      this.ID_BOND = this.ID_ROOT + 65;
      this.ID_TOOLBAR = this.ID_ROOT + 8;
      this.ID_ACTIONS = this.ID_ROOT + 10;
      this.ID_STAT_BASE = this.ID_ROOT + 0x65;
      this.ID_RIDE_BUTTON = this.ID_ROOT + 14;
      this.ID_TRAIN_BUTTON = this.ID_ROOT + 15;
      this.ID_RATING = this.ID_ROOT + 16;
      this.ID_FEED = this.ID_ROOT + 9;
      this.ID_AGE = this.ID_ROOT + 20;
      this.ID_GROWTH = this.ID_ROOT + 21;
      this.ID_AFFECTION = this.ID_ROOT + 22;
      this.ID_SATIETY = this.ID_ROOT + 23;
      this.CMD_RENAME_OR_SELECT = this.ID_ROOT + 1;
      this.CMD_RENAME = this.ID_ROOT + 2;
      this.CMD_RIDE = this.ID_ROOT + 3;
      this.CMD_FEED_ACTION = this.ID_ROOT + 4;
      this.CMD_VIEW_ACTION = this.ID_ROOT + 5;
      this.CMD_RELEASE = this.ID_ROOT + 6;
      this.ATTRIBUTE_NAMES = new String[]{"\u529b\u91cf", "\u4f53\u8d28", "\u7075\u529b", "\u8010\u529b", "\u654f\u6377"};
      this.STATUS_NAMES = new String[]{"\u7b49\u3000\u7ea7", "\u6210\u957f\u7387", "\u597d\u611f\u5ea6", "\u9971\u98df\u5ea6"};
      this.horses = new Vector(10);
      this.currentHorse = new Record2[16];
      this.isRiding = 0;
      this.TYPE_NINE = 9;
      this.TYPE_TEN = 10;
      this.TYPE_FOURTEEN = 14;
      this.TYPE_ELEVEN = 11;
      this.TYPE_SIX = 6;
      this.TYPE_FIVE = 5;
      this.TYPE_FOUR = 4;
      this.TYPE_THREE = 3;
      this.TYPE_TWO = 2;
      this.TYPE_FIFTEEN = 15;
      this.TYPE_ZERO = 0;
      this.TYPE_ONE = 1;
      this.TYPE_SEVEN = 7;
      this.TYPE_EIGHT = 8;
      this.TYPE_TWELVE = 12;
      this.TYPE_THIRTEEN = 13;
      this.statRoller = new SlotCounter();
      this.baseStats = this.statRoller.getCounts();
   }

   public void onCreate() {
      super.onCreate();
      this.setFocus(this.CMD_RENAME_OR_SELECT);
      // The horse list stays hidden until CMD_RENAME_OR_SELECT (401001) shows it.
      this.itemList = (ListView)this.getWidget(this.ID_HORSE_LIST);
      this.statBars = (ListView)this.getWidget(this.ID_BOND);
      this.showTip(30);
      this.setCloseHinted(true);
      this.hideWidget(this.ID_HORSE_LIST);
      ((TextItem)this.getWidget(this.ID_NAME)).setFlag(4, true);
      this.itemList.setFlag(580, true);
      this.itemList.saveBounds();
      ((ListView)this.getWidget(this.ID_ABANDON)).setFlag(256, true);

      int y;
      // Label cells 0 to 3 of the ID_ABANDON list come from STATUS_NAMES. The next loop fills
      // cells 0 to 4 of the toolbar list from ATTRIBUTE_NAMES.
      for(y = 0; y < this.STATUS_NAMES.length; ++y) {
         ((ListView)this.getWidget(this.ID_ABANDON)).setCell(new TextItem(this.STATUS_NAMES[y], GameText.colorValues[9]), y);
      }

      this.statBars.setFlag(1792, true);
      ((ListView)this.getWidget(this.ID_TOOLBAR)).setFlag(256, true);

      for(y = 0; y < this.ATTRIBUTE_NAMES.length; ++y) {
         ((ListView)this.getWidget(this.ID_TOOLBAR)).setCell(new TextItem(this.ATTRIBUTE_NAMES[y], GameText.colorValues[9]), y);
      }

      // There are five stat rows, matching the five attribute labels and stat fields 10 to 14.
      for(y = 0; y < 5; ++y) {
         this.getWidget(this.ID_STAT_BASE + y).setFlag(12, true);
      }

      this.getWidget(this.ID_ACTIONS).setFlag(67108900, true);
      ((ItemGrid)this.getWidget(this.ID_ACTIONS)).setMirrored(false);
      this.getWidget(this.ID_RIDE_BUTTON).setFlag(67108900, true);
      ((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).setMirrored(true);
      this.getWidget(this.ID_SATIETY).setFlag(4, true);
      this.getWidget(this.ID_GROWTH).setFlag(4, true);
      this.getWidget(this.ID_RATING).setFlag(4, true);
   }

   // 1: horse list received, 6: fields of a horse changed, 7: a horse was removed
   public void handleMessage(MessageSender message) {
      byte count;
      switch(message.getByte(0)) {
         case 1:
            count = message.getByte(1);
            // An empty list shows a notice and returns, and the horses held before are kept.
            if (count == 0) {
               UiManager.getInstance().showMessage("对不起，", "您还没有坐骑！", 112, 0, 160, 1000L);
               return;
            }

            int fieldCount = 16;
            // The list replaces the horses held, so each refresh shows every horse once.
            this.horses.removeAllElements();

            for(int horse = 0; horse < count; ++horse) {
               // Each horse's 16 records start at offset 2 + 16 * horse, so horse 0 is read from 2
               // and horse 1 from 18.
               Record2[] fields = StringUtil.readRecords(fieldCount, 2 + fieldCount * horse, message);
               this.horses.addElement(fields);
            }

            if (this.horses.size() < 0) {
               return;
            }

            // onRefresh below reselects by selectedIndex, which is reset to 0 when it lies outside
            // the new list.
            if (this.selectedIndex < 0 || this.selectedIndex >= this.horses.size()) {
               this.selectedIndex = 0;
               this.itemList.setSelectedIndex(this.selectedIndex);
            }

            // This assignment is temporary: the onRefresh at the end of the method reselects by
            // selectedIndex.
            this.currentHorse = (Record2[])((Record2[])this.horses.elementAt(0));
            break;
         case 6:
            // The layout is: int 1 is the horse id, int 2 is the number of changed fields, then
            // pairs of (field index, value) starting at 3. For example, [6, id, 2, 4, a, 8, b]
            // sets fields 4 and 8. Field 1 holds a StringValue and every other field an IntValue.
            for(int i = 0; i < this.horses.size(); ++i) {
               this.currentHorse = (Record2[])((Record2[])this.horses.elementAt(i));
               if (this.currentHorse[0].getCount() == message.getIntAt(1)) {
                  for(int field = 0; field < message.getIntAt(2); ++field) {
                     if (message.getIntAt(3 + field * 2) == 1) {
                        this.currentHorse[message.getIntAt(3 + field * 2)] = (StringValue)message.values.elementAt(4 + field * 2);
                     } else {
                        this.currentHorse[message.getIntAt(3 + field * 2)] = (IntValue)message.values.elementAt(4 + field * 2);
                     }
                  }
               }
            }

            break;
         case 7:
            for(int i = 0; i < this.horses.size(); ++i) {
               this.currentHorse = (Record2[])((Record2[])this.horses.elementAt(i));
               if (this.currentHorse[0].getCount() == message.getIntAt(1)) {
                  this.horses.removeElementAt(i);
                  // Removing the selected last entry steps the selection back one. For example,
                  // with three horses and index 2, one removal leaves size 2 and index 1.
                  if (this.selectedIndex >= this.horses.size()) {
                     --this.selectedIndex;
                     this.itemList.setSelectedIndex(this.selectedIndex);
                  }

                  this.onRefresh();
                  return;
               }
            }

            break;
      }

      // Reached after sub-kinds 1 and 6, after a 7 that matched no horse, and after any other
      // sub-kind.
      this.onRefresh();
   }

   /**
    * Widgets below the stat rows get the key first and can use it. On a stat row only keys 4 and 5
    * move focus. The method returns false when navigation fails.
    */
   public boolean handleEvent(int keyCode) {
      if (this.getFocusId() < this.ID_STAT_BASE) {
         if (this.focusWidget.handleEvent(keyCode)) {
            return true;
         }

         if (!this.tryNavigate(keyCode, this.focusWidget)) {
            return false;
         }
      } else if (this.getFocusId() >= this.ID_STAT_BASE && (keyCode == Config.keyCodes[4] || keyCode == Config.keyCodes[5])) {
         if (!this.tryNavigate(keyCode, this.focusWidget)) {
            return false;
         }
      }

      int index;
      if (keyCode != Config.keyCodes[4] && keyCode != Config.keyCodes[5]) {
         if (keyCode == Config.keyCodes[3]) {
            // Key 3 on a stat row lays out the ACTIONS grid, and key 2 lays out the RIDE_BUTTON
            // grid. Both pass keyCodes[6].
            if (this.getFocusId() >= this.ID_STAT_BASE) {
               ((ItemGrid)this.getWidget(this.ID_ACTIONS)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
            }
         } else if (keyCode == Config.keyCodes[2] && this.getFocusId() >= this.ID_STAT_BASE) {
            ((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
         }
      } else if (this.getFocusId() >= this.ID_STAT_BASE) {
         // the focused stat row selects the matching entry in both button grids
         index = this.getFocusId() % this.ID_STAT_BASE;
         ((ItemGrid)this.getWidget(this.ID_ACTIONS)).setSelectedIndex(index);
         ((ItemGrid)this.getWidget(this.ID_ACTIONS)).setHighlighted(true);
         ((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).setSelectedIndex(index);
         ((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).setHighlighted(true);
      } else {
         ((ItemGrid)this.getWidget(this.ID_ACTIONS)).setHighlighted(false);
         ((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).setHighlighted(false);
      }

      return true;
   }

   protected void onWidgetOpen(Widget widget) {
      // Opening from the list first clears the view. A selection that lies inside the list then
      // becomes the displayed horse.
      if (this.getFocusId() == this.ID_HORSE_LIST) {
         this.clearView();
      }

      if (this.horses.size() <= 0) {
         return;
      }

      if (this.getFocusId() == this.ID_HORSE_LIST && ((ListView)this.getWidget(this.ID_HORSE_LIST)).getSelectedIndex() < this.horses.size()) {
         this.selectedIndex = ((ListView)this.getWidget(this.ID_HORSE_LIST)).getSelectedIndex();
         this.currentHorse = (Record2[])((Record2[])this.horses.elementAt(this.selectedIndex));
         this.onRefresh();
      }

   }

   // mode 1 takes a point back from the selected stat, mode 2 spends one on it
   public void useStatItem(int mode) {
      // Field 15 holds the free points, and remaining is what is left once the staged counts are
      // taken out. Mode 1 decrements at the RIDE_BUTTON grid's index only while that count is
      // above 0. Mode 2 increments at the ACTIONS grid's index only while remaining is above 0.
      // handleEvent keeps both grids on the same index.
      int points = this.currentHorse[15].getCount();
      if (points <= 0) {
         return;
      }

      int remaining = this.statRoller.remainingAfter(points);
      if (mode == 1) {
         if (this.statRoller.getCount(((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).getSelectedIndex()) > 0) {
            this.statRoller.decrement(((ItemGrid)this.getWidget(this.ID_RIDE_BUTTON)).getSelectedIndex());
         }
      } else if (mode == 2 && remaining > 0) {
         this.statRoller.increment(((ItemGrid)this.getWidget(this.ID_ACTIONS)).getSelectedIndex());
      }

      this.onRefresh();
   }

   /**
    * Tag 0 makes the feed widget and the five stat rows selectable, and tag 1 makes them
    * unselectable. Other tags only reach the superclass.
    */
   public void setTag(int tag) {
      super.setTag(tag);
      switch(tag) {
         case 0:
            this.getWidget(this.ID_FEED).setSelectable(true);

            for(int i = 0; i < 5; ++i) {
               this.getWidget(this.ID_STAT_BASE + i).setSelectable(true);
            }

            return;
         case 1:
            for(int i = 0; i < 5; ++i) {
               this.getWidget(this.ID_STAT_BASE + i).setSelectable(false);
            }

            this.getWidget(this.ID_FEED).setSelectable(false);
            return;
         default:
            return;
      }
   }

   /**
    * Dialogs report back here as getBaseId() plus an offset. Offset 65 is the ride confirmation
    * and sends sub-kind 2. Offset 1 is the release confirmation and sends sub-kind 7. Offset 2 is
    * the rename dialog and sends sub-kind 5 with the typed name.
    */
   public void onEvent(int eventId, Widget source) {
      super.onEvent(eventId, source);
      WidgetScreen dialog;
      String name;
      if (eventId == this.getBaseId() + 65) {
         MessageSender.getInstance().send(1131, new ByteItem((byte)2), new IntValue(this.currentHorse[0].getCount()));
      } else if (eventId == this.getBaseId() + 1) {
         MessageSender.getInstance().send(1131, new ByteItem((byte)7), new IntValue(this.currentHorse[0].getCount()));
      } else if (eventId == this.getBaseId() + 2) {
         dialog = UiManager.getInstance().showChoiceDialog(",", "", 0, 0, false, null, this);
         name = this.gameState.readInput(dialog);
         // An empty name shows a notice and no request is sent.
         if (name.equals("")) {
            UiManager.getInstance().showMessage("", "输入的名称不能为空", 112, 0, 120, 1000L);
            return;
         }

         MessageSender.getInstance().send(1131, new ByteItem((byte)5), new IntValue(this.currentHorse[0].getCount()), new StringValue(name));
      }

   }

   protected void onWidgetEvent(Widget widget) {
      // With no horses every button is ignored, because each case reads the current horse.
      if (this.horses.size() <= 0) {
         return;
      } else {
         int size;
         switch(widget.getIndex()) {
            case 401001:
               this.showWidget(this.ID_HORSE_LIST);
               this.setFocus(this.ID_HORSE_LIST);
               break;
            case 401002:
               // The rename dialog confirms with getBaseId() + 2, which onEvent turns into the
               // rename request.
               WidgetScreen dialog = UiManager.getInstance().showChoiceDialog("请输入一个新的名字：", "", this.getBaseId() + 2, this.getBaseId() + 102, true, null, this);
               TextInputField input = (TextInputField)dialog.getWidget(1003);
               input.setMode(2);
               break;
            case 401003:
               // While riding, the ride request waits for a confirmation whose event, getBaseId()
               // + 65, sends the same sub-kind 2.
               if (this.isRiding == 1) {
                  UiManager.getInstance().showChoiceDialog("您当前是骑乘状态，是否更换坐骑？", "", this.getBaseId() + 65, -1, false, null, this);
               } else {
                  MessageSender.getInstance().send(1131, new ByteItem((byte)2), new IntValue(this.currentHorse[0].getCount()));
               }
               break;
            case 401004:
               MessageSender.getInstance().send(1131, new ByteItem((byte)3), new IntValue(this.currentHorse[0].getCount()));
               break;
            case 401005:
               size = 50;
               MainCanvas.setNetWaiting(false, false);
               this.gameState.openSelector(size, this, true, new String[]{"喂食", "查看"}, true, (byte)22);
               break;
            case 401006:
               // A horse whose riding state is 1 cannot be released.
               if (this.currentHorse[3].getCount() == 1) {
                  UiManager.getInstance().showMessage("", "您当前是骑乘状态，无法放生！", 112, 0, 120, 1000L);
                  return;
               }

               // ask for confirmation before releasing the horse
               StringBuffer buffer = StringUtil.append((StringBuffer)null, "您确定要放弃");
               StringUtil.append(buffer, "*6" + this.currentHorse[1].toString());
               StringUtil.append(buffer, "*0？");
               UiManager.getInstance().showChoiceDialog(buffer.toString(), "", this.getBaseId() + 1, -1, false, null, this);
               break;
            case 401007:
               this.hideWidget(this.ID_HORSE_LIST);
               this.setFocus(this.CMD_RENAME_OR_SELECT);
               break;
            case 401009:
               // The commit is sent only when statRoller holds staged points. It sends the horse
               // id and five stat values, then resets the staged counts.
               if (!this.statRoller.hasAny()) {
                  return;
               }

               MessageSender.getInstance().send(1131, new ByteItem((byte)8), new IntValue(this.currentHorse[0].getCount()), new IntValue(this.baseStats[0]), new IntValue(this.baseStats[1]), new IntValue(this.baseStats[2]), new IntValue(this.baseStats[3]), new IntValue(this.baseStats[4]));
               this.statRoller.reset();
               break;
            case 401010:
               this.useStatItem(2);
               break;
            case 401014:
               this.useStatItem(1);
               break;
            default:
               break;
         }

      }
   }

   /**
    * Blanks the text cells, stat rows and image without touching the horses list or selectedIndex.
    */
   public void clearView() {
      ((ListView)this.getWidget(this.ID_BOND)).clear();

      for(int i = 0; i < 5; ++i) {
         ((TextItem)this.getWidget(this.ID_STAT_BASE + i)).setText("");
      }

      ((TextItem)this.getWidget(this.ID_RATING)).setText("");
      ((TextItem)this.getWidget(this.ID_GROWTH)).setText("");
      ((TextItem)this.getWidget(this.ID_SATIETY)).setText("");
      ((TextItem)this.getWidget(this.ID_NAME)).clear();
   }

   public void onRefresh() {
      if (this.horses.size() <= 0) {
         this.clearView();
      } else {
         // This relies on selectedIndex being inside horses, which handleMessage and onWidgetOpen
         // keep.
         this.currentHorse = (Record2[])((Record2[])this.horses.elementAt(this.selectedIndex));
         this.isRiding = 0;
         ((ListView)this.getWidget(this.ID_HORSE_LIST)).clear();
         TextItem image = (TextItem)this.getWidget(this.ID_NAME);
         Display display = Display.create(this.currentHorse[2].getCount(), false).copy();
         if (display != null && this.horses.size() > this.selectedIndex) {
            // keep only the last frame
            for(int frame = 0; frame < display.getFrameCount(); ++frame) {
               if (frame != display.getFrameCount() - 1) {
                  display.getSprites()[frame] = null;
               }
            }

            image.setSprite(display);
         }

         // With four or more horses the list is grown to columns * count cells, for example 2 * 5
         // = 10.
         if (this.horses.size() >= 4) {
            int columns = this.itemList.getColumnCount();
            int count = this.horses.size();
            this.itemList.expandToFit(columns * count);
         }

         for(int i = 0; i < this.horses.size(); ++i) {
            Record2[] fields = (Record2[])((Record2[])this.horses.elementAt(i));
            // A horse with riding state 1 is drawn with stars in another colour and sets isRiding.
            // A state other than 0 or 1 leaves its cell unset.
            if (fields[3].getCount() == 0) {
               TextItem item = new TextItem("" + fields[1], 16777215);
               this.itemList.setCell(item, i);
            } else if (fields[3].getCount() == 1) {
               TextItem item = new TextItem("☆ " + fields[1] + " ☆", 16763904);
               this.itemList.setCell(item, i);
               this.isRiding = 1;
            }
         }

         short[] counts = this.statRoller.getCounts();

         for(byte stat = 0; stat < counts.length; ++stat) {
            // The shown value is the stat field plus the staged count. For example, field 12 = 30
            // with counts[2] = 2 shows 32.
            int value = this.currentHorse[10 + stat].getCount() + counts[stat];
            this.getWidget(this.ID_STAT_BASE + stat).setText(Integer.toString(value));
         }

         // The points still free after staging are shown in the rating text.
         int remaining = this.statRoller.remainingAfter(this.currentHorse[15].getCount());
         ((TextItem)this.getWidget(this.ID_RATING)).setText("" + remaining);
         // Fields 4, 7, 5 and 6 fill statBars cells 0 to 3, in that order.
         TextItem entry = new TextItem(this.currentHorse[4].toString(), 16777215);
         this.statBars.setCell(entry, 0);
         entry = new TextItem(this.currentHorse[7].toString(), 16777215);
         this.statBars.setCell(entry, 1);
         entry = new TextItem(this.currentHorse[5].toString(), 16777215);
         this.statBars.setCell(entry, 2);
         entry = new TextItem(this.currentHorse[6].toString(), 16777215);
         this.statBars.setCell(entry, 3);
         ((TextItem)this.getWidget(this.ID_GROWTH)).setText("" + this.currentHorse[8]);
         ((TextItem)this.getWidget(this.ID_SATIETY)).setText("" + this.currentHorse[9]);
         // Ride is selectable only when this horse is not ridden, and CMD_FEED_ACTION only when it
         // is.
         if (this.currentHorse[3].getCount() == 0) {
            this.getWidget(this.CMD_RIDE).setSelectable(true);
            this.getWidget(this.CMD_FEED_ACTION).setSelectable(false);
         } else if (this.currentHorse[3].getCount() == 1) {
            this.getWidget(this.CMD_RIDE).setSelectable(false);
            this.getWidget(this.CMD_FEED_ACTION).setSelectable(true);
         }

      }
   }

   protected void onBackKey() {
      // Back with the list focused only hides the list. Otherwise it closes the screen. In both
      // cases focus returns to CMD_RENAME_OR_SELECT.
      if (this.getFocusId() == this.ID_HORSE_LIST) {
         this.hideWidget(this.ID_HORSE_LIST);
      } else {
         this.closeScreen();
      }

      this.setFocus(this.CMD_RENAME_OR_SELECT);
   }
}
