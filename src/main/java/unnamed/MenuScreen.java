/*
 * Shows one of three contents chosen by setTag. Tag 0 lists menu items in rows of three cells
 * (label, icon, bound key); tag 1 lists key rows with the skill bound to each; tag 2 shows
 * radio-style action lists for the player and the pet. Binding a key takes several steps: the list
 * popup sets awaitingInput and places a blank cell, then onKey unbinds any key already on that row
 * and sends the new binding. If an amount is needed, it first asks for one and finishes in
 * onEvent. pendingIndex carries the key index between these calls, and every change is sent as
 * message 1523 with a type byte.
 */
package unnamed;

public class MenuScreen extends WidgetScreen {
   public final int ID_BASE = 120000;
   public final int ID_TAB_MAIN = 120001;
   public final int ID_LIST_SETTINGS = 120002;
   public final int ID_LIST_SKILLS = 120003;
   public final int ID_LIST_PET = 120004;
   public final int ID_LIST_FRIENDS = 120005;
   public final int ID_LIST_PET_SKILLS = 120006;
   /**
    * The tab grid's selected index is the tag rebuilt after a tab is opened or a battle action is
    * chosen.
    */
   private ItemGrid tabs;
   public ListView itemList;
   public int menuState;
   private final String[] menuItems = new String[]{"地图", "上", "左", "右", "下", "自动导航", "聊天频道", "画质", "搜索", "背包", "任务", "选择对象", "信件", "好友", "临时背包", "回门派"};
   private final String[] battlePetItems = new String[]{"攻击", "技能", "防御", "捕捉"};
   private final String[] petItems = new String[]{"攻击", "技能", "防御"};
   public boolean awaitingInput = false;
   /**
    * Key index (0–11) waiting to be sent, or -1 when none is pending.
    */
   private byte pendingIndex;
   public final byte MODE_MAP = 0;
   public final byte MODE_BATTLE = 1;
   public final byte MODE_PET = 2;

   public void onCreate() {
      super.onCreate();
      this.addFlag((byte)16);
      this.tabs = (ItemGrid)this.getWidget(120001);
      this.tabs.setFlag(16, true);
      this.itemList = (ListView)this.getWidget(120002);
      this.itemList.saveBounds();
      this.itemList.setSelectedIndex(2);
      this.itemList.setFlag(131648, true);
      this.getWidget(120004).setFlag(580, true);
      this.getWidget(120006).setFlag(580, true);
      // No binding is pending yet: the first key bound must not clear key 0's binding.
      this.pendingIndex = -1;
      this.setTag(0);
   }

   public void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 120002:
         String[] ss = new String[]{"设置", "清空"};
         NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, ss, this);
         break;
      case 120004:
         // Each action has two cells (icon, label), so cell 5 means action 2.
         int i = ((ListView)this.getWidget(120004)).getSelectedIndex() / 2;

         int i1;
         // Sets only the chosen action's flag, so exactly one radio icon shows as selected after
         // the rebuild.
         for(i1 = 0; i1 < this.gameState.playerActionFlags.length; ++i1) {
            if (i1 == i) {
               this.gameState.playerActionFlags[i1] = 1;
            } else {
               this.gameState.playerActionFlags[i1] = 0;
            }
         }

         switch(i) {
         case 0:
            // The third argument (1, 2 or 3) selects the command; true sends it for the player,
            // and the pet branch passes false.
            this.gameState.sendBattleCommand(0, 0, 1, true);
            break;
         case 1:
            // The skill action opens skill list screen 26 (tag 0 for the player, 1 for the pet)
            // only when skills exist; otherwise it shows a message.
            if (GameState.eventsA.size() > 0) {
               ((ConsumeListScreen)UiManager.getInstance().openWidget(26)).setTag(0);
            } else {
               UiManager.getInstance().showMessage("你目前没有技能！");
            }
            break;
         case 2:
            this.gameState.sendBattleCommand(0, 0, 2, true);
            break;
         case 3:
            this.gameState.sendBattleCommand(0, 0, 3, true);
         }

         // Rebuilds the lists for the selected tab so the new flags appear.
         this.setTag(this.tabs.getSelectedIndex());
         break;
      case 120006:
         i1 = ((ListView)this.getWidget(120006)).getSelectedIndex() / 2;

         for(int i2 = 0; i2 < this.gameState.petActionFlags.length; ++i2) {
            if (i2 == i1) {
               this.gameState.petActionFlags[i2] = 1;
            } else {
               this.gameState.petActionFlags[i2] = 0;
            }
         }

         switch(i1) {
         case 0:
            this.gameState.sendBattleCommand(0, 0, 1, false);
            break;
         case 1:
            if (GameState.eventsB.size() > 0) {
               ((ConsumeListScreen)UiManager.getInstance().openWidget(26)).setTag(1);
            } else {
               UiManager.getInstance().showMessage("该宠物目前没有技能！");
            }
            break;
         case 2:
            this.gameState.sendBattleCommand(0, 0, 2, false);
         }

         this.setTag(this.tabs.getSelectedIndex());
      default:
      }
   }

   protected void onWidgetOpen(Widget widget) {
      switch(widget.getIndex()) {
      case 120001:
         // Opening the tab grid rebuilds for its selection; opening the list runs onSliderMove so
         // the selection skips the icon column.
         this.setTag(this.tabs.getSelectedIndex());
         break;
      case 120002:
         this.onSliderMove();
      }

   }

   public void setTag(int menuState) {
      super.setTag(menuState);
      // The shared list is cleared first because tags 0 and 1 both rewrite it from scratch.
      this.itemList.clear();
      this.menuState = menuState;
      byte i;
      TextItem item;
      int intValue;
      int i1;
      switch(this.tag) {
      case 0:
         this.setTabVisibility(true);
         // 16 menu items times 3 cells gives 48.
         this.itemList.expandToFit(48);

         for(i = 0; i < this.menuItems.length; ++i) {
            item = new TextItem(this.menuItems[i], GameText.colorValues[9]);
            this.itemList.setCell(item, 3 * i);
            item = new TextItem("", 0);
            item.setIcon(new IconRef(5361616, i));
            this.itemList.setCell(item, 3 * i + 1);
            // shortcutMap maps a key index to a menu row, so key i's label lands in the third cell
            // of the row it is bound to, not in row i.
            if (this.gameState.shortcutMap.containsKey(i)) {
               intValue = (Integer)this.gameState.shortcutMap.get(i);
               item = new TextItem(GameText.keyLabels[i], GameText.colorValues[9]);
               this.itemList.setCell(item, 3 * intValue + 2);
            }
         }
         break;
      case 1:
         this.setTabVisibility(true);
         // 30 cells make ten rows of three; here each row is a key index, not a menu item.
         this.itemList.expandToFit(30);

         for(i = 0; i < GameText.keyLabels.length; ++i) {
            item = new TextItem(GameText.keyLabels[i], GameText.colorValues[9]);
            ((ListView)this.getWidget(120002)).setCell(item, 3 * i);
            // The stored value is matched against each skill's getAge(); the first match supplies
            // the icon and name, and a value with no match leaves that row's other cells empty.
            if (this.gameState.skillShortcutMap.containsKey(i)) {
               intValue = (Integer)this.gameState.skillShortcutMap.get(i);
               if (GameState.eventsA.size() > 0) {
                  PetData skill = null;

                  for(i1 = 0; i1 < GameState.eventsA.size(); ++i1) {
                     PetData candidate = (PetData)GameState.eventsA.elementAt(i1);
                     if (candidate.getAge() == intValue) {
                        skill = candidate;
                        break;
                     }
                  }

                  if (skill != null) {
                     item = new TextItem("", 0);
                     item.setIcon(skill.buildCard(false));
                     ((ListView)this.getWidget(120002)).setCell(item, 3 * i + 1);
                     item = new TextItem(skill.getName(), GameText.colorValues[9]);
                     ((ListView)this.getWidget(120002)).setCell(item, 3 * i + 2);
                  }
               }
            }
         }
         break;
      case 2:
         this.setTabVisibility(false);
         // Frame 0 marks the chosen action and frame 1 marks the rest.
         IconRef selectedIcon = new IconRef(6001616, 0);
         IconRef unselectedIcon = new IconRef(6001616, 1);

         for(i1 = 0; i1 < this.gameState.playerActionFlags.length; ++i1) {
            item = new TextItem("", 0);
            if (this.gameState.playerActionFlags[i1] == 1) {
               item.setIcon(selectedIcon);
            } else {
               item.setIcon(unselectedIcon);
            }

            ((ListView)this.getWidget(120004)).setCell(item, 2 * i1);
            // Action 1 shows the current skill's name when one is set, otherwise the fixed label.
            if (i1 == 1 && this.gameState.playerSkill != null) {
               item = new TextItem(this.gameState.playerSkill.getName(), GameText.colorValues[9]);
               ((ListView)this.getWidget(120004)).setCell(item, 2 * i1 + 1);
            } else {
               item = new TextItem(this.battlePetItems[i1], GameText.colorValues[9]);
               ((ListView)this.getWidget(120004)).setCell(item, 2 * i1 + 1);
            }
         }

         for(i1 = 0; i1 < this.gameState.petActionFlags.length; ++i1) {
            item = new TextItem("", 0);
            if (this.gameState.petActionFlags[i1] == 1) {
               item.setIcon(selectedIcon);
            } else {
               item.setIcon(unselectedIcon);
            }

            ((ListView)this.getWidget(120006)).setCell(item, 2 * i1);
            if (i1 == 1 && this.gameState.petSkill != null) {
               item = new TextItem(this.gameState.petSkill.getName(), GameText.colorValues[9]);
               ((ListView)this.getWidget(120006)).setCell(item, 2 * i1 + 1);
            } else {
               item = new TextItem(this.petItems[i1], GameText.colorValues[9]);
               ((ListView)this.getWidget(120006)).setCell(item, 2 * i1 + 1);
            }
         }
      }

   }

   public void onEvent(int i, Widget widget) {
      super.onEvent(i, widget);
      // 1789450000 is handled as the popup choice; getIndex()+1 is the confirm id that onKey
      // passes to showChoiceDialog.
      if (i == 1789450000) {
         this.applyDialogChoice();
      } else if (i == this.getIndex() + 1) {
         // Completes a binding that was held back for an amount, using the key index onKey stored.
         MessageSender.getInstance().send(1523, new ByteItem((byte)2), new ByteItem(this.pendingIndex), new IntValue(this.getSelectedSlot()));
         this.pendingIndex = -1;
         this.awaitingInput = false;
      }

   }

   public void applyDialogChoice() {
      // Compares the chosen text with the two options built in onWidgetEvent: the first starts a
      // binding, the second clears one.
      String s = NetworkManager.getInstance().getPopupText(10);
      if (s.equals("设置")) {
         switch(this.tag) {
         case 0:
            this.awaitingInput = true;
            // A blank cell the size of the selected cell stands in while a key is awaited;
            // onBackKey removes it.
            TextItem item = new TextItem("", this.itemList.getColumnWidth(this.itemList.getSelectedIndex()), this.itemList.getRowHeight(this.itemList.getSelectedIndex()));
            item.setFlag(16, true);
            this.itemList.setCell(item, this.itemList.getSelectedIndex());
            break;
         case 1:
            if (GameState.eventsA.size() > 0) {
               ((ConsumeListScreen)UiManager.getInstance().openWidget(26)).setTag(0);
            } else {
               UiManager.getInstance().showMessage("你目前没有技能！");
            }
         }
      } else if (s.equals("清空")) {
         this.pendingIndex = -1;
         byte i;
         switch(this.tag) {
         case 0:
            // Finds the key bound to the selected row; if several are bound, the last one found
            // wins.
            for(i = 0; i < this.menuItems.length; ++i) {
               if (this.gameState.shortcutMap.containsKey(i) && (Integer)this.gameState.shortcutMap.get(i) == this.getSelectedSlot()) {
                  this.pendingIndex = i;
               }
            }

            MessageSender.getInstance().send(1523, new ByteItem((byte)4), new ByteItem(this.pendingIndex));
            break;
         case 1:
            // In tag 1 the rows are key indices, so the row number itself is sent with type 5.
            i = (byte)(this.itemList.getSelectedIndex() / 3);
            MessageSender.getInstance().send(1523, new ByteItem((byte)5), new ByteItem(i));
         }
      }

   }

   public void onKey(int i) {
      // Only keys 27–38 bind, and they map to key indices 0–11, e.g. 30 becomes 3.
      if (this.awaitingInput && i >= 27 && i <= 38) {
         this.pendingIndex = -1;
         for(byte i1 = 0; i1 < this.menuItems.length; ++i1) {
            if (this.gameState.shortcutMap.containsKey(i1) && (Integer)this.gameState.shortcutMap.get(i1) == this.getSelectedSlot()) {
               this.pendingIndex = i1;
            }
         }

         // Type 4 first unbinds the key already on this row, so each row holds at most one key.
         if (this.pendingIndex != -1) {
            MessageSender.getInstance().send(1523, new ByteItem((byte)4), new ByteItem(this.pendingIndex));
         }

         this.pendingIndex = (byte)(i - 27);
         // When the key needs an amount, sending waits for the dialog's confirm in onEvent, and
         // pendingIndex and awaitingInput stay set until then.
         if (this.gameState.shortcutMap.needsAmount(i - 27)) {
            UiManager.getInstance().showChoiceDialog(null, "请输入数量", this.getIndex() + 1, this.getIndex() + 101, true, null, this);
         } else {
            // Type 2 carries the key index and the row, after which the pending state is reset.
            MessageSender.getInstance().send(1523, new ByteItem((byte)2), new ByteItem(this.pendingIndex), new IntValue(this.getSelectedSlot()));
            this.pendingIndex = -1;
            this.awaitingInput = false;
         }
      }

   }

   public int getSelectedSlot() {
      // Three cells per row, so cell 7 is row 2.
      return this.itemList.getSelectedIndex() / 3;
   }

   public void onBackKey() {
      if (this.awaitingInput) {
         this.awaitingInput = false;
         // While a key is awaited, back cancels the binding and empties the placeholder cell
         // instead of closing the screen.
         this.itemList.setCell(null, this.itemList.getSelectedIndex());
      } else {
         this.closeScreen();
      }

   }

   public boolean handleEvent(int i) {
      // While waiting, base key handling is skipped, so focus and selection stay on the row being
      // bound.
      return this.awaitingInput ? false : super.handleEvent(i);
   }

   private void setTabVisibility(boolean flag) {
      // true shows only the shared list (tags 0 and 1); false hides it and shows the four battle
      // widgets.
      if (flag) {
         this.showWidget(120002);
         this.hideWidget(120003);
         this.hideWidget(120004);
         this.hideWidget(120005);
         this.hideWidget(120006);
      } else {
         this.hideWidget(120002);
         this.showWidget(120003);
         this.showWidget(120004);
         this.showWidget(120005);
         this.showWidget(120006);
      }

   }

   public void onSliderMove() {
      if (this.getFocusId() == 120002) {
         // Only a third-column cell (index%3 == 2) is recorded as shortcutCell; landing on the
         // icon cell moves on to the third cell, e.g. 4 becomes 5, and the label cell is left as
         // it is.
         if (((ListView)this.getWidget(120002)).getSelectedIndex() % 3 == 2) {
            this.gameState.shortcutCell = ((ListView)this.getWidget(120002)).getSelectedIndex();
         } else if (((ListView)this.getWidget(120002)).getSelectedIndex() % 3 == 1) {
            ((ListView)this.getWidget(120002)).setSelectedIndex(((ListView)this.getWidget(120002)).getSelectedIndex() + 1);
         }
      }

   }
}
