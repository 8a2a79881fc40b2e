/*
 * Shows tasks in one of several modes and talks to the server through message 1403, whose first
 * byte is a sub-code. Modes 1 and 5 list tasks in widget 73016 at two cells per entry, and modes
 * 2, 6 and 10 list taskRows in widget 73007 at four cells per row. Mode 4 shows the single record
 * in cells as a detail panel. updateState handles page buttons and selections, sending a request
 * and moving forward (1 to 2 to 4, 5 to 6), while advanceState steps back (4 to 2 to 1) or opens
 * widget 73. Nothing here adds to tasks or taskRows or assigns cells; refreshRows only reads them
 * to redraw.
 */
package unnamed;

import java.util.Vector;

public class TaskScreen extends WidgetScreen {
   /**
    * Entries are Record2 arrays read in modes 1 and 5: [0] an IntValue id, [1] a StringValue name,
    * [2] a ByteItem count.
    */
   public Vector tasks;
   /**
    * Entries are Record2 arrays read in modes 2, 6 and 10: [0] an IntValue id, [1] a StringValue
    * name, [2] a count, [3] a ByteItem color index into GameText.colorValuesAlt, [4] a status
    * code.
    */
   public Vector taskRows;
   /**
    * Detail record for mode 4. Indices 1 to 7 are read, with 1, 3 and 5 as StringValue text, 2 as
    * the IntValue id matched against GameState.menuQueue and sent with message 1145, 4 the map id,
    * 6 a number and 7 an animation code, so it needs at least eight entries.
    */
   public Record2[] cells;
   public byte mode;
   /**
    * In mode 1 the page buttons move minCount by one while keeping it between 1 and maxCount.
    */
   public byte minCount;
   public byte maxCount;
   public byte startValue;
   public byte stepValue;
   /**
    * minIndex and maxIndex take the place of minCount and maxCount as page value and limit in
    * modes 2, 6 and 10.
    */
   public byte minIndex;
   public byte maxIndex;
   public int taskId;
   public String taskName;
   /**
    * Set after the 73008 action in mode 2 has sent sub-code 3; from then on, mode 2 page requests
    * use sub-code 3 instead of 2.
    */
   public boolean abandoned;

   public void onCreate() {
      super.onCreate();
      this.showTip(13);
      this.tasks = new Vector();
      this.taskRows = new Vector();
      this.mode = 0;
      this.minCount = 1;
      this.maxCount = 0;
      this.startValue = Config.playerSlot;
      this.stepValue = 1;
      this.minIndex = 0;
      // Read before the next lines overwrite Config.playerRank, so maxIndex keeps the earlier
      // value; e.g. playerRank 5 and selection 0 leave maxIndex 5 and playerRank 0.
      this.maxIndex = Config.playerRank;
      this.taskId = 0;
      this.taskName = "";
      this.abandoned = false;
      // Config.playerSlot and Config.playerRank both take list 73007's selected cell index,
      // narrowed to a byte.
      Config.playerSlot = (byte)((ListView)this.getWidget(73007)).getSelectedIndex();
      Config.playerRank = (byte)((ListView)this.getWidget(73007)).getSelectedIndex();
      // Re-read so startValue matches the playerSlot just stored rather than the one read above.
      this.startValue = Config.playerSlot;
      this.getWidget(73016).setFlag(580, true);
      this.getWidget(73007).setFlag(836, true);
      this.getWidget(73013).setFlag(256, true);
      this.getWidget(73006).setFlag(4, true);
      this.getWidget(73011).setFlag(4, true);
      this.getWidget(73012).setFlag(4, true);
   }

   public void onEvent(int eventId, Widget widget) {
      super.onEvent(eventId, widget);
      int widgetId = widget.getIndex();
      // Read before the branches, but only the 1789450000 event compares it, and that compare
      // throws if it is null.
      String choice = NetworkManager.getInstance().getPopupText(10);
      // The selected cell divided by four is used as the row index, so every branch below runs
      // only while that row is one of the rows loaded.
      int row = ((ListView)this.getWidget(73007)).getSelectedIndex() / 4;
      if(row < this.taskRows.size()) {
         Record2[] record = (Record2[])((Record2[])this.taskRows.elementAt(row));
         // The 1789450000 event carries a popup choice; the two strings tested are the options
         // offered by the mode 6 popup in updateState.
         if(eventId == 1789450000) {
            if(choice.equals("\u4efb\u52a1\u8bf4\u660e")) {
               // First option: requests sub-code 15 with the row's id record and hides screen 74.
               MessageSender.getInstance().send(1403, new ByteItem((byte)15), record[0]);
               UiManager.getInstance().getScreen(74).setVisible(false);
            } else if(choice.equals("\u653e\u5f03\u4efb\u52a1")) {
               UiManager manager = UiManager.getInstance();
               // The dialog's event id is this screen's index plus 2, which the next branch
               // listens for to carry out the second option.
               int dialogId = this.getIndex() + 2;
               UiManager.getInstance();
               manager.showChoiceDialog("", "\u662f\u5426\u653e\u5f03\u8be5\u4efb\u52a1\uff1f", dialogId, UiManager.getIdBase(74) + 102, false, null, this);
            }
         } else if(eventId == this.getIndex() + 2) {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1403, new ByteItem((byte)7), new IntValue(this.taskId), record[0], new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
         } else if(widgetId == 73009) {
            this.updateState(0);
         } else if(widgetId == 73010) {
            this.advanceState();
         }
      } else {
         // With no row under the selection, 73010 closes the screen instead of stepping back.
         if(widgetId == 73010) {
            this.closeScreen();
         }

      }
   }

   /**
    * Back steps one mode back rather than closing the screen.
    */
   public void onBackKey() {
      this.advanceState();
   }

   /**
    * The widget's index is passed as the key, so updateState compares it against
    * Config.keyCodes[2] and [3].
    */
   protected void onWidgetEvent(Widget widget) {
      this.updateState(widget.getIndex());
   }

   /**
    * Either turns a page, when focus is on button 73014 or 73015, or acts on the focused widget's
    * selection for the current mode. Both paths switch net waiting on first. The selection path is
    * skipped entirely for Config.keyCodes[2] and [3].
    */
   public void updateState(int key) {
      byte currentMode = this.mode;
      int row = ((ListView)this.getWidget(73007)).getSelectedIndex() / 4;
      int listKind = 0;
      // abandoned picks sub-code 3 over 2 for mode 2 page requests.
      if(this.abandoned) {
         listKind = 3;
      } else {
         listKind = 2;
      }

      byte limit = 0;
      byte value = 0;
      // Picks the page value and its limit for the mode; modes 2, 6 and 10 fall through to the
      // shared break, and any other mode leaves both at 0.
      switch(currentMode) {
      case 1:
      case 5:
         value = this.minCount;
         limit = this.maxCount;
         break;
      case 2:
      case 6:
      case 10:
         value = this.minIndex;
         limit = this.maxIndex;
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      default:
         break;
      }

      byte count = value;
      byte maxValue = limit;
      // 73014 steps back only while count is above 1, and 73015 steps forward only while count is
      // below the limit. E.g. count 1 on 73014 stays 1, and turnPage is not called.
      if(this.getFocusId() == 73014) {
         if(count > 1) {
            --count;
            this.turnPage(-1, 73014, 73015, maxValue);
         }
      } else if(this.getFocusId() == 73015 && count < maxValue) {
         ++count;
         this.turnPage(1, 73014, 73015, maxValue);
      }

      if(this.getFocusId() != 73015 && this.getFocusId() != 73014) {
         // Outside the page buttons, keys Config.keyCodes[2] and [3] do nothing.
         if(key == Config.keyCodes[2] || key == Config.keyCodes[3]) {
            return;
         }

         MainCanvas.setNetWaiting(true, false);
         switch(currentMode) {
         case 1:
            if(this.getFocusId() == 73016 && this.tasks.size() > 0) {
               // Each task takes two cells in 73016 (name, then count), so halving the selected
               // cell gives the task index: cell 5 is task 2.
               int selected = ((ListView)this.getWidget(73016)).getSelectedIndex() / 2;
               Record2[] record = (Record2[])((Record2[])this.tasks.elementAt(selected));
               int id = ((IntValue)record[0]).value;
               // Requests the chosen task's rows with sub-code 3, and mode changes to 2 right
               // after the send.
               MessageSender.getInstance().send(1403, new ByteItem((byte)3), new IntValue(id), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
               this.mode = 2;
            }
            break;
         case 2:
            // In mode 2, a selection in 73016 indexes taskRows with the same two-cells-per-entry
            // halving.
            if(this.getFocusId() == 73016) {
               if(this.taskRows.size() > 0) {
                  int selected = ((ListView)this.getWidget(73016)).getSelectedIndex() / 2;
                  Record2[] record = (Record2[])((Record2[])this.taskRows.elementAt(selected));
                  int id = ((IntValue)record[0]).value;
                  // Sub-code 4 asks for one task's details, which mode 4 shows from cells; the
                  // 73007 selection is reset to cell 0.
                  MessageSender.getInstance().send(1403, new ByteItem((byte)4), new IntValue(id));
                  this.mode = 4;
                  ((ListView)this.getWidget(73007)).setSelectedIndex(0);
               }

               return;
            }

            if(this.getFocusId() == 73007) {
               if(this.taskRows.size() > 0) {
                  // row is the selected cell of 73007 divided by four, since each row there takes
                  // four cells.
                  Record2[] record = (Record2[])((Record2[])this.taskRows.elementAt(row));
                  int id = ((IntValue)record[0]).value;
                  MessageSender.getInstance().send(1403, new ByteItem((byte)4), new IntValue(id));
                  this.mode = 4;
                  ((ListView)this.getWidget(73007)).setSelectedIndex(0);
               }
            } else if(this.getFocusId() == 73008) {
               // 73008 re-requests with sub-code 3 and taskId, then sets abandoned so later page
               // requests use sub-code 3, and redraws.
               MessageSender.getInstance().send(1403, new ByteItem((byte)3), new IntValue(this.taskId), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
               this.abandoned = true;
               this.refreshRows();
            }
            break;
         case 3:
         case 7:
         case 8:
         case 9:
         default:
            break;
         case 4:
            // The same-map path sends no request, so net waiting is cleared here and only switched
            // on again before message 1145.
            MainCanvas.setNetWaiting(false, false);
            if(this.getFocusId() == 73008) {
               // cells[4] holds the target map. When it matches the current map, the target is
               // found in GameState.menuQueue and reached by a local path instead of a request.
               if(GameMap.getInstance().getStageId() == this.cells[4].getCount()) {
                  // same map: locate the target locally instead of asking the server
                  for(int i = 0; i < GameState.menuQueue.size(); ++i) {
                     Record2[] entry = (Record2[])((Record2[])GameState.menuQueue.elementAt(i));
                     if(entry[0].getCount() == this.cells[2].getCount()) {
                        // moveTo gets the map from cells[4] and the values in entry[3] and
                        // entry[4]. Screens close only when a path results, the first matching
                        // entry ends the search, and with no match nothing happens.
                        this.gameState.moveTo(this.cells[4].getCount(), entry[3].getCount(), entry[4].getCount());
                        if(this.gameState.path != null) {
                           UiManager.getInstance().closeScreens(0);
                        }
                        break;
                     }
                  }
                  // Leaves the switch, so the same-map case never reaches the server request
                  // below.
                  break;
               }

               MainCanvas.setNetWaiting(true, false);
               // Other map: sends message 1145 with sub-code 1 and cells[2], which must be an
               // IntValue, then closes every screen.
               MessageSender.getInstance().send(1145, new ByteItem((byte)1), (IntValue)this.cells[2]);
               UiManager.getInstance().closeScreens(0);
            }
            break;
         case 5:
            // Mode 5 indexes tasks by the 73007 row (cell divided by four), sends sub-code 6 and
            // moves to mode 6.
            if(this.getFocusId() == 73007 && this.tasks.size() > 0) {
               Record2[] record = (Record2[])((Record2[])this.tasks.elementAt(row));
               int id = ((IntValue)record[0]).value;
               MessageSender.getInstance().send(1403, new ByteItem((byte)6), new IntValue(id), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
               this.mode = 6;
            }
            break;
         case 6:
            if(this.getFocusId() == 73007) {
               MainCanvas.setNetWaiting(false, false);
               ListView list = (ListView)this.getFocusWidget();
               // The popup opens only while the focused list's selected row is below the row count,
               // the same guard onEvent uses to index rows.
               if(list.getSelectedIndex() / 4 < this.taskRows.size()) {
                  String[] options = new String[]{"\u4efb\u52a1\u8bf4\u660e", "\u653e\u5f03\u4efb\u52a1"};
                  // The popup is given this screen, whose onEvent handles the chosen option.
                  NetworkManager.getInstance().showPopup(list.getX(), list.getY(), 1, 36, 0, options, this);
               }
            }
            break;
         case 10:
            if(this.getFocusId() == 73007 && this.taskRows.size() > 0) {
               Record2[] record = (Record2[])((Record2[])this.taskRows.elementAt(row));
               int id = ((IntValue)record[0]).value;
               // Mode 10 sends sub-code 11 with the row's id and GameScene.pendingId and leaves
               // the mode unchanged.
               MessageSender.getInstance().send(1403, new ByteItem((byte)11), new IntValue(id), new IntValue(GameScene.pendingId));
               UiManager.getInstance().getScreen(74);
            }
         }

         return;
      }

      // Page path: count now holds the page chosen by the button step above.
      MainCanvas.setNetWaiting(true, false);
      switch(currentMode) {
      case 1:
         // Mode 1 moves minCount one step toward count and requests that page. E.g. minCount 2 on
         // 73014 gives count 1, minCount 1 and a request for page 1; minCount 1 on 73014 keeps
         // count 1 and re-requests page 1.
         if(count - this.minCount > 0) {
            ++this.minCount;
         } else if(count - this.minCount < 0) {
            --this.minCount;
         }

         MessageSender.getInstance().send(1403, new ByteItem((byte)1), new ByteItem(this.minCount), new ByteItem(Config.playerRank));
         return;
      case 2:
         // Mode 2 re-requests with listKind (2, or 3 once abandoned), taskId, stepValue and
         // Config.playerRank; count is not sent.
         MessageSender.getInstance().send(1403, new ByteItem((byte)listKind), new IntValue(this.taskId), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
         break;
      case 5:
         // Modes 5, 6 and 10 send sub-codes 0, 6 and 10 with the values shown, and none of them
         // sends count.
         MessageSender.getInstance().send(1403, new ByteItem((byte)0), new ByteItem(this.minCount), new ByteItem(Config.playerSlot));
         break;
      case 6:
         MessageSender.getInstance().send(1403, new ByteItem((byte)6), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
         break;
      case 10:
         MessageSender.getInstance().send(1403, new ByteItem((byte)10), new IntValue(GameScene.pendingId), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
      }

   }

   /**
    * Redraws the list for the current mode from tasks, taskRows or cells; an empty vector leaves
    * that list's cells as they are.
    */
   public void refreshRows() {
      byte currentMode = this.mode;
      this.turnPage(0, 73014, 73015, this.maxCount);
      switch(currentMode) {
      case 1:
      case 5:
         if(this.tasks.size() > 0) {
            // Modes 1 and 5 write the name to cell 2i and the count to cell 2i+1, the layout that
            // updateState halves to get an index.
            this.gameState.setRange(this.minCount, this.maxCount);

            for(int i = 0; i < this.tasks.size(); ++i) {
               Record2[] record = (Record2[])((Record2[])this.tasks.elementAt(i));
               TextItem nameItem = new TextItem(((StringValue)record[1]).toString(), GameText.colorValues[0]);
               TextItem countItem = new TextItem(Integer.toString(((ByteItem)record[2]).value), GameText.colorValues[0]);
               ((ListView)this.getWidget(73016)).setCell(nameItem, 2 * i);
               ((ListView)this.getWidget(73016)).setCell(countItem, 1 + 2 * i);
            }
         }
         break;
      case 2:
      case 6:
      case 10:
         if(this.taskRows.size() > 0) {
            this.gameState.setRange(this.stepValue, this.minIndex);

            // Each row fills four cells of 73007: 4i a mark (mode 6 only), 4i+1 the name, 4i+2 the
            // count and 4i+3 the status, all colored through the row's color index.
            for(int i = 0; i < this.taskRows.size(); ++i) {
               Record2[] record = (Record2[])((Record2[])this.taskRows.elementAt(i));
               TextItem nameItem = new TextItem("", 80, 0);
               nameItem.setFlag(67108864, false);
               nameItem.setText(((StringValue)record[1]).toString());
               nameItem.color = GameText.colorValuesAlt[((ByteItem)record[3]).value];
               ((ListView)this.getWidget(73007)).setCell(nameItem, 1 + 4 * i);
               TextItem countItem = new TextItem("", 0);
               TextItem statusItem;
               if(currentMode == 6) {
                  statusItem = new TextItem("", 0);
                  statusItem.color = GameText.colorValuesAlt[((ByteItem)record[3]).value];
                  TextItem markItem = new TextItem("", 0);
                  // In mode 6 the mark comes from record[4]: codes 1 and 2 use colorValuesAlt[6],
                  // code 3 uses colorValuesAlt[0], and any other code leaves it blank.
                  switch(record[4].getCount()) {
                  case 1:
                     markItem.setText("\uff1f");
                     markItem.color = GameText.colorValuesAlt[6];
                     statusItem.setText("\u5b8c\u6210");
                     break;
                  case 2:
                     markItem.setText("\uff01");
                     markItem.color = GameText.colorValuesAlt[6];
                     statusItem.setText("\u53ef\u63a5");
                     break;
                  case 3:
                     markItem.setText("\uff1f");
                     markItem.color = GameText.colorValuesAlt[0];
                     statusItem.setText("\u672a\u5b8c");
                  }

                  ((ListView)this.getWidget(73007)).setCell(markItem, 4 * i);
                  ((ListView)this.getWidget(73007)).setCell(statusItem, 3 + 4 * i);
                  // Mode 6 reads the count as a ShortValue; the other modes use getCount().
                  countItem.setText(Integer.toString(((ShortValue)record[2]).value));
                  countItem.color = GameText.colorValuesAlt[((ByteItem)record[3]).value];
                  ((ListView)this.getWidget(73007)).setCell(countItem, 2 + 4 * i);
               } else {
                  int amount = record[2].getCount();
                  // A count of 0 or less shows a fixed text instead of a number.
                  if(amount <= 0) {
                     countItem.setText("\u65e0\u9650");
                  } else {
                     countItem.setText(Integer.toString(amount));
                  }

                  countItem.color = GameText.colorValuesAlt[((ByteItem)record[3]).value];
                  ((ListView)this.getWidget(73007)).setCell(countItem, 2 + 4 * i);
               }

               statusItem = new TextItem("", 0);
               // In every list mode, the status text for cell 4i+3 is chosen from record[4] codes
               // 0 to 3; any other code leaves it empty. It is colored by record[3].
               if(record[4].getCount() == 2) {
                  statusItem.setText("\u5b8c\u6210");
               } else if(record[4].getCount() == 3) {
                  statusItem.setText("\u5931\u8d25");
               } else if(record[4].getCount() == 1) {
                  statusItem.setText("\u672a\u5b8c");
               } else if(record[4].getCount() == 0) {
                  statusItem.setText("\u53ef\u63a5");
               }

               statusItem.color = GameText.colorValuesAlt[record[3].getCount()];
               ((ListView)this.getWidget(73007)).setCell(statusItem, 3 + 4 * i);
               if(currentMode == 6) {
                  ((ListView)this.getWidget(73007)).setCell(statusItem, 3 + 4 * i);
               }
            }
         }
         break;
      // Mode 4 swaps the lists for detail widget 73013: cell 0 gets an icon from cells[7], and
      // cell 1 a panel of four label-and-value lines from cells[1], cells[5], cells[3] and
      // cells[6].
      case 4:
         this.hideWidget(73007);
         this.hideWidget(73006);
         this.hideWidget(73011);
         this.hideWidget(73012);
         this.setWidgetShown(73013, false);
         ListView detailList = (ListView)this.getWidget(73013);
         ItemPanel panel = new ItemPanel(detailList.getColumnWidthAt(1), 60, 100);
         TextItem iconItem = new TextItem("", 45, 45);
         iconItem.setAnimationCode(this.cells[7].getCount(), 0);
         detailList.setCell(iconItem, 0);
         StringBuffer nameLine = StringUtil.append((StringBuffer)null, "*9\u4efb\u52a1\u540d\uff1a*0");
         StringUtil.append(nameLine, ((StringValue)this.cells[1]).toString());
         panel.addItem(nameLine.toString());
         StringBuffer placeLine = StringUtil.append((StringBuffer)null, "*9");
         StringUtil.append(placeLine, "\u6240\u5728\u5730");
         StringUtil.append(placeLine, "\uff1a*0");
         StringUtil.append(placeLine, ((StringValue)this.cells[5]).toString());
         panel.addItem(placeLine.toString());
         StringBuffer clientLine = StringUtil.append((StringBuffer)null, "*9");
         StringUtil.append(clientLine, "\u59d4\u6258\u4eba");
         StringUtil.append(clientLine, "\uff1a*0");
         StringUtil.append(clientLine, ((StringValue)this.cells[3]).toString());
         panel.addItem(clientLine.toString());
         StringBuffer levelLine = StringUtil.append((StringBuffer)null, "*9");
         StringUtil.append(levelLine, "\u7b49\u7ea7");
         StringUtil.append(levelLine, "\uff1a*0");
         StringUtil.append(levelLine, this.cells[6].getCount());
         panel.addItem(levelLine.toString());
         // The panel and 73013 both take the panel's height once all four lines are added.
         panel.setSize(0, panel.getHeight());
         detailList.setSize(0, panel.getHeight());
         detailList.setCell(panel, 1);
      }

   }

   /**
    * Back navigation: mode 4 returns to 2 and mode 2 to 1, each time restoring the header texts
    * and list widgets and re-requesting that list. Modes 1, 5, 6 and 10 open widget 73, and other
    * modes do nothing.
    */
   public void advanceState() {
      switch(this.mode) {
      case 1:
         UiManager.getInstance().openWidget(73);
         break;
      case 2:
         this.getWidget(73006).setText("\u4efb\u52a1\u5730\u56fe\u540d\u79f0");
         this.getWidget(73006).setWidth(140);
         this.hideWidget(73011);
         this.hideWidget(73007);
         this.setWidgetShown(73016, true);
         this.getWidget(73012).setText("\u6570\u91cf");
         // Reloads the mode 1 task list with sub-code 1, minCount and Config.playerSlot.
         MessageSender.getInstance().send(1403, new ByteItem((byte)1), new ByteItem(this.minCount), new ByteItem(Config.playerSlot));
         this.mode = 1;
         break;
      case 3:
      case 7:
      case 8:
      case 9:
      default:
         break;
      case 4:
         this.hideWidget(73013);
         this.setWidgetShown(73007, true);
         this.setWidgetShown(73006, false);
         this.setWidgetShown(73012, false);
         this.setWidgetShown(73014, false);
         this.setWidgetShown(73015, false);
         this.getWidget(73006).setText("\u4efb\u52a1\u540d\u79f0");
         this.getWidget(73006).setWidth(108);
         this.getWidget(73012).setText("\u60c5\u51b5");
         // Re-requests the rows with sub-code 3, using taskId as the id.
         MessageSender.getInstance().send(1403, new ByteItem((byte)3), new IntValue(this.taskId), new ByteItem(this.stepValue), new ByteItem(Config.playerRank));
         this.mode = 2;
         break;
      case 5:
         UiManager.getInstance().openWidget(73);
         break;
      case 6:
         UiManager.getInstance().openWidget(73);
         break;
      case 10:
         UiManager.getInstance().openWidget(73);
      }

   }

   /**
    * Phases 2 and 3 point widget 73008's valueId at list 73007; other phases leave it as it is.
    */
   public void onPhaseChanged(byte phase) {
      if(phase == 2 || phase == 3) {
         this.getWidget(73008).valueId = 73007;
      }

   }

   /**
    * Command 2 moves focus to 73008, the widget that updateState acts on in modes 2 and 4.
    */
   public void onCommand(byte command) {
      if(command == 2) {
         this.setFocus(73008);
      }

   }
}
