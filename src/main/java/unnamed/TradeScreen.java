/*
 * Runs a trade window with one partner. One side holds the player's offered items (at most six) or
 * pet, plus silver; the other holds the partner's offer, filled from server messages. Message 1056
 * sub 2 picks the partner and the tag: tag 0 is an item trade with the bag grid shown, and tag 1
 * is a pet trade that hides the bag widgets and restacks the rest. Popups opened from the lists
 * return through onEvent to onActionSelected, which adds, removes or views. Offered items are
 * unregistered from GameState and registered again when they are removed or the trade ends.
 */
package unnamed;

import java.util.Vector;

public class TradeScreen extends WidgetScreen {
   public final int BASE_ID = 20000;
   public final int BTN_VIEW = 20004;
   public final int BTN_SELL = 20005;
   public final int LIST_BAG = 20008;
   public final int ITEM_GRID = 20013;
   public final int CHAT_INPUT = 20014;
   public final int REFRESH_BTN = 20015;
   public final int PET_PANEL = 20016;
   public final int LOCK_BTN = 20017;
   public final int CONFIRM_BTN = 20018;
   public final int CANCEL_BTN = 20019;
   public final int SILVER_INPUT = 20021;
   public final int SILVER_LABEL = 20022;
   public final int ADD_BTN = 20023;
   public final int FEE_BTN = 20024;
   public final int FEE_FIELD = 20032;
   public final int AMOUNT_FIELD = 20031;
   public final int TOTAL_FIELD = 20036;
   public final int DETAIL_FIELD = 20039;
   public final int TAB_BAG = 0;
   public final int TAB_PET = 1;
   public Vector bagItems;
   public Vector sellItems;
   public boolean locked;
   public Overlay selectedPet;
   public int feeAmount;
   /**
    * Silver typed for the offer; set to 0 after a failed parse or check, and sent by submitTrade.
    */
   private int pendingSilver;
   ListView itemGrid;
   public Vector extraItems;

   public void onCreate() {
      super.onCreate();
      this.showTip(17);
      this.itemGrid = (ListView)this.getWidget(ITEM_GRID);
      // setTag puts the bag back at its saved place (resetScroll), so its place is saved here.
      this.itemGrid.saveBounds();
      this.getWidget(TOTAL_FIELD).setFlag(4, true);
      this.getWidget(SILVER_INPUT).setFlag(12, true);
      this.getWidget(SILVER_LABEL).setFlag(12, true);
      this.getWidget(AMOUNT_FIELD).setFlag(2, true);
      this.getWidget(DETAIL_FIELD).setFlag(2, true);
      this.getWidget(ADD_BTN).setFlag(12, true);
      this.getWidget(FEE_BTN).setFlag(12, true);
      this.getWidget(PET_PANEL).saveBounds();
      this.getWidget(LIST_BAG).setFlag(4, true);
      this.getWidget(FEE_FIELD).setFlag(2, true);
      this.bagItems = new Vector(6);
      this.sellItems = new Vector(6);
      this.extraItems = new Vector(2);
   }

   public void onEvent(int action, Widget w) {
      super.onEvent(action, w);
      // Answer from the valuable-item choice dialog that onActionSelected opens: the selected item
      // is added to the offer.
      if (action == UiManager.getInstance().getIdBase(20) + 2) {
         Item2 item = this.getSelectedItem();
         this.addItem(item);
         this.refreshView();
      } else if (1789450000 == action) {
         this.onActionSelected();
      } else if (action == UiManager.getInstance().getIdBase(20) + 1) {
         WidgetScreen screen = UiManager.getInstance().getScreen(1);
         if (!this.locked) {
            try {
               // Text that is not a whole number leaves the amount at 0.
               this.pendingSilver = Integer.parseInt(((TextInputField)screen.getWidget(1003)).getText());
            } catch (Exception e) {
               this.pendingSilver = 0;
            }

            int playerSilver = GameState.player.getIntProperty((byte)56);
            // 90000000 itself is accepted; anything above it is refused and the amount reset.
            if (90000000 < this.pendingSilver) {
               UiManager.getInstance().showMessage("", "无法交易，单次交易最大金额为9千万", 96, 0, 120, 0L);
               this.pendingSilver = 0;
               return;
            }

            // The amount may not exceed the player's property 56, the value setTag shows in 20036.
            // When it does, the input is cleared and the current balance is reported.
            if (playerSilver < this.pendingSilver) {
               ((TextInputField)screen.getWidget(1003)).setText4("");
               StringBuffer sb = StringUtil.append((StringBuffer)null, "银两不足，您当前余额：");
               StringUtil.append(sb, playerSilver);
               UiManager.getInstance().showMessage("", sb.toString(), 96, 0, 120, 0L);
               this.pendingSilver = 0;
               return;
            }

            // Only an accepted amount is shown in 20021; submitTrade sends it later.
            this.gameState.attach(this, 20021, this.pendingSilver, 5340000);
         }
      }

   }

   protected void onWidgetEvent(Widget w) {
      int action = w.getIndex();
      Object target = null;
      switch(action) {
      case 20004:
         if (this.getSelectedItem() != null) {
            NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"查看", "卸下"}, this);
         }
         break;
      case 20005:
         Item2 item = this.getSelectedItem();
         if (item != null) {
            // Sends 1032 sub 3 with the id of the partner's item under focus and the partner
            // tile's flags.
            MessageSender.getInstance().send(1032, new ByteItem((byte)3), new IntValue(item.getId()), new IntValue(GameState.activeTile.getFlags()));
         }
         break;
      case 20013:
         // A popup opens only when the focused slot of container 50 holds an item.
         if (this.gameState.findItem((byte)50, this.itemGrid.getSelectedIndex(), false) != null) {
            NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"查看", "添加"}, this);
         }
         break;
      case 20014:
         TextInputForm.show("请输入聊天信息", 100, 0, ((TextInputField)this.getWidget(20014)).getText(), this);
         break;
      case 20015:
         // Clears GameState2 and puts panel 20016 back at the place saved for it by saveBounds.
         GameState2.getInstance().clearAll();
         ((ItemPanel)this.getWidget(20016)).resetScroll();
         break;
      case 20017:
         // Locking runs only while unlocked, and locked is cleared only by a new sub-2 message.
         if (!this.locked) {
            this.submitTrade();
         }
         break;
      case 20018:
         // Confirmation (1056 sub 10) is sent only after this side has locked.
         if (this.locked) {
            MessageSender.getInstance().send(1056, new ByteItem((byte)10), new IntValue(GameState.activeTile.getFlags()));
         } else {
            UiManager.getInstance().showMessage("", "交易未锁定", 96, 0, 120, 0L);
         }
         break;
      case 20019:
         // Every offered item is returned to GameState before the cancel (1056 sub 4) goes out;
         // the message is sent only when a partner tile is set.
         this.releaseItems();
         if (GameState.activeTile != null) {
            MessageSender.getInstance().send(1056, new ByteItem((byte)4), new IntValue(GameState.activeTile.getFlags()));
         }
         break;
      case 20021:
         UiManager.getInstance().showChoiceDialog("", "请输入银两数量", UiManager.getInstance().getIdBase(20) + 1, -1, true, null, this);
         break;
      case 20023:
         // Remove is offered only when a pet is already chosen.
         if (this.selectedPet != null) {
            NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"添加", "卸下"}, this);
         } else {
            NetworkManager.getInstance().showPopup(-1, -1, 1, 34, 0, new String[]{"添加"}, this);
         }
         break;
      case 20024:
         // Nothing is sent while feeAmount is 0, as handleMessage leaves it when the partner's pet
         // has no flags.
         if (this.feeAmount != 0) {
            MessageSender.getInstance().send(1127, new ByteItem((byte)16), new IntValue(GameState.activeTile.getFlags()), new IntValue(this.feeAmount));
         }
      }

   }

   public void onBackKey() {
      // Backing out releases the offered items and sends the cancel message (1056 sub 4).
      this.releaseItems();
      MessageSender.getInstance().send(1056, new ByteItem((byte)4), new IntValue(GameState.activeTile.getFlags()));
   }

   public void setTag(int t) {
      super.setTag(t);
      switch(t) {
      case 0:
         // The bag grid goes back to its saved place and is sized to the capacity of container 50
         // before it is filled.
         this.itemGrid.resetScroll();
         this.itemGrid.expandToFit(this.gameState.getCapacity(50));
         this.gameState.fillList(this.itemGrid, (byte)50, false);
         break;
      case 1:
         // In a pet trade the bag widgets are hidden and the rest are stacked from 20023 down,
         // each a fixed gap below the one above. With 20023 at top 100 and height 20, 20031 moves
         // to 122 and the lock, confirm and cancel widgets move to 125.
         this.getWidget(20016).valueId = -1;
         this.hideWidget(20013);
         this.hideWidget(20004);
         this.hideWidget(20005);
         this.setWidgetShown(20023, false);
         this.setWidgetShown(20024, false);
         this.getWidget(20031).setTop(((Widget)this.getWidget(20023)).top + this.getWidget(20023).height + 2);
         this.getWidget(20017).setTop(((Widget)this.getWidget(20023)).top + this.getWidget(20023).height + 5);
         this.getWidget(20018).setTop(((Widget)this.getWidget(20023)).top + this.getWidget(20023).height + 5);
         this.getWidget(20019).setTop(((Widget)this.getWidget(20023)).top + this.getWidget(20023).height + 5);
         this.getWidget(20032).height = ((Widget)this.getWidget(20031)).top - 63;
         this.getWidget(20008).setTop(((Widget)this.getWidget(20017)).top + this.getWidget(20017).height + 5);
         this.getWidget(20036).setTop(((Widget)this.getWidget(20017)).top + this.getWidget(20017).height + 5);
         this.getWidget(20039).setTop(((Widget)this.getWidget(20008)).top + this.getWidget(20008).height + 1);
         this.getWidget(20016).setTop(((Widget)this.getWidget(20039)).top + this.getWidget(20039).height + 3);
         // Panel 20016 fills the space down to 3 pixels above 20014, and that place is saved for
         // resetScroll.
         this.getWidget(20016).height = ((Widget)this.getWidget(20014)).top - ((Widget)this.getWidget(20016)).top - 3;
         this.getWidget(20016).saveBounds();
      }

      // Both tags then reset the silver fields 20021 and 20022 to 0 and show the player's property
      // 56 in 20036.
      GameState2.getInstance().displayState = 7;
      this.gameState.attach(this, 20021, 0, 5340000);
      this.gameState.attach(this, 20022, 0, 5340000);
      this.gameState.attach(this, 20036, GameState.player.getIntProperty((byte)56), 5340000);
   }

   protected void onWidgetOpen(Widget w) {
      int action = w.getIndex();
      // Only the five widgets that open popups keep the current popup; focusing any other widget
      // drops it.
      if (action != 20004 && action != 20005 && action != 20013 && action != 20023 && action != 20024) {
         this.popup = null;
      }

      switch(action) {
      case 20004:
      case 20005:
      case 20013:
         // For the two offer lists and the bag grid, a slot with no item drops the popup;
         // otherwise the item's tip is shown.
         Item2 item = this.getSelectedItem();
         if (item == null) {
            this.popup = null;
         } else {
            this.showItemTip(item, null);
         }
      default:
      }
   }

   public void onActionSelected() {
      // The chosen entry's text decides the action: "查看" views, "添加" adds and "卸下" removes. Tag 0
      // acts on the selected item, tag 1 on the pet.
      String command = this.settings.getPopupText(10);
      Item2 item = this.getSelectedItem();
      if (command.equals("查看")) {
         switch(this.tag) {
         case 0:
            MessageSender.getInstance().send(1032, new ByteItem((byte)1), new IntValue(item.getId()));
            break;
         case 1:
            // Viewing the pet sends 1127 sub 9 with its flags and, when widget 136 opens, passes
            // the pet to it.
            MessageSender.getInstance().send(1127, new ByteItem((byte)9), new IntValue(this.selectedPet.getFlags()));
            GameContext context = (GameContext)UiManager.getInstance().openWidget(136);
            if (null != context) {
               context.setTag(0);
               context.setCurrentPet(this.selectedPet);
            }
         }
      } else if (command.equals("添加")) {
         // Adding and removing do nothing while locked, and then also skip the refresh at the end.
         if (this.locked) {
            return;
         }

         StringBuffer sb;
         switch(this.tag) {
         case 0:
            // Bound items are refused, and items with flag 16 are refused unless they are
            // tradable. Items with flag 32 first need a yes in a choice dialog, whose answer comes
            // back through onEvent; all others are added at once.
            if (item.getBindState() != 0) {
               UiManager.getInstance().showMessage("", "绑定的物品无法交易", 96, 0, 120, 0L);
            } else if ((item.getFlags() & 16) == 0 || item.isTradable()) {
               if ((item.getFlags() & 32) != 0) {
                  sb = StringUtil.append((StringBuffer)null, "*2");
                  StringUtil.append(sb, item.getName());
                  StringUtil.append(sb, "为贵重物品，是否要放入交易栏？");
                  UiManager.getInstance().showChoiceDialog(sb.toString(), "", UiManager.getInstance().getIdBase(20) + 2, -1, false, null, this);
               } else {
                  this.addItem(item);
               }
            } else {
               UiManager.getInstance().showMessage("", StringUtil.append(StringUtil.append((StringBuffer)null, "此物品不可"), "交易").toString(), 112, 0, 120, 1000L);
            }
            break;
         case 1:
            // The pet is picked in widget 47, opened in mode 4, and only when GameState.units is
            // not empty.
            if (GameState.units.size() > 0) {
               ((FeedPanel)UiManager.getInstance().openWidget(47)).setActionMode(4);
            } else {
               UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！", 112, 0, 120, 3000L);
            }
         }
      } else if (command.equals("卸下")) {
         if (this.locked) {
            return;
         }

         switch(this.tag) {
         case 0:
            // The item goes back to GameState, undoing the unregister done by addItem.
            this.bagItems.removeElement(item);
            GameState.registerCard(item);
            break;
         case 1:
            this.selectedPet = null;
            ((TextItem)this.getWidget(20023)).clear();
         }
      }

      this.refreshView();
   }

   /**
    * Called after each change to either offer, so the lists and the bag grid match the vectors.
    */
   public void refreshView() {
      this.rebuildLists();
      this.popup = null;
      this.gameState.fillList(this.itemGrid, (byte)50, false);
   }

   void submitTrade() {
      // locked is set first and stays set on both branches; only a new sub-2 message clears it.
      this.locked = true;
      int playerSilver = GameState.player.getIntProperty((byte)56);
      if (this.pendingSilver > playerSilver) {
         StringBuffer sb = StringUtil.append((StringBuffer)null, "银两不足，您当前余额：");
         StringUtil.append(sb, playerSilver);
         UiManager.getInstance().showMessage("", sb.toString(), 96, 0, 120, 0L);
      } else {
         // The offer goes out as separate messages: the silver (1056 sub 6), then either the item
         // ids (sub 9) or the pet (sub 8).
         this.gameState.attach(this, 20021, this.pendingSilver, 5340000);
         this.getWidget(20017).color = GameText.colorValues[3];
         MessageSender.getInstance().send(1056, new ByteItem((byte)6), new IntValue(this.pendingSilver));
         int[] ids;
         int i;
         switch(this.tag) {
         case 0:
            // The six id slots match the limit in addItem, and unused slots stay 0: with two
            // offered items, ids[2] to ids[5] are sent as 0.
            ids = new int[6];

            for(i = 0; i < this.bagItems.size(); ++i) {
               ids[i] = ((Item2)this.bagItems.elementAt(i)).getId();
            }

            MessageSender.getInstance().send(1056, new ByteItem((byte)9), new IntValue(ids[0]), new IntValue(ids[1]), new IntValue(ids[2]), new IntValue(ids[3]), new IntValue(ids[4]), new IntValue(ids[5]));
            break;
         case 1:
            if (this.selectedPet != null) {
               MessageSender.getInstance().send(1056, new ByteItem((byte)8), new IntValue(this.selectedPet.getFlags()));
            } else {
               // Without a pet, 0 is sent in its place.
               MessageSender.getInstance().send(1056, new ByteItem((byte)8), new IntValue(0));
            }
         }

      }
   }

   Item2 getSelectedItem() {
      Item2 item = null;
      // The item comes from the focused widget. An index past the end of an offer list gives null,
      // 20013 looks the item up in container 50, and any other focus gives null.
      switch(this.getFocusId()) {
      case 20004:
         if (((ListView)this.getWidget(20004)).getSelectedIndex() >= this.bagItems.size()) {
            return null;
         }

         item = (Item2)this.bagItems.elementAt(((ListView)this.getWidget(20004)).getSelectedIndex());
         break;
      case 20005:
         if (((ListView)this.getWidget(20005)).getSelectedIndex() >= this.sellItems.size()) {
            return null;
         }

         item = (Item2)this.sellItems.elementAt(((ListView)this.getWidget(20005)).getSelectedIndex());
         break;
      case 20013:
         item = this.gameState.findItem((byte)50, this.itemGrid.getSelectedIndex(), false);
      }

      return item;
   }

   void addItem(Item2 item) {
      // The offer holds at most six items, matching the six ids that submitTrade sends.
      if (this.bagItems.size() < 6) {
         this.bagItems.addElement(item);
         // The item stays unregistered while offered; removal or releaseItems registers it again.
         GameState.unregisterCard(item.getId());
      } else {
         UiManager.getInstance().showMessage("", "物品位置已满", 96, 0, 120, 0L);
      }

   }

   public void releaseItems() {
      for(int i = 0; i < this.bagItems.size(); ++i) {
         // Only the registration is undone; bagItems keeps its items.
         GameState.registerCard((Item2)this.bagItems.elementAt(i));
      }

   }

   public void rebuildLists() {
      ((ListView)this.getWidget(20005)).clear();
      ((ListView)this.getWidget(20004)).clear();

      int i;
      TextItem tc;
      Item2 item;
      for(i = 0; i < this.bagItems.size(); ++i) {
         item = (Item2)this.bagItems.elementAt(i);
         tc = new TextItem("", 0);
         tc.setItem(item);
         ((ListView)this.getWidget(20004)).setCell(tc, i);
         // A count badge is set only on stackable items whose count is above one.
         if (item.getCount() > 1 && item.isStackable()) {
            ((ListView)this.getWidget(20004)).setCellFlag(i, item.getCount());
         }
      }

      for(i = 0; i < this.sellItems.size(); ++i) {
         item = (Item2)this.sellItems.elementAt(i);
         tc = new TextItem("", 0);
         tc.setItem(item);
         ((ListView)this.getWidget(20005)).setCell(tc, i);
         if (item.getCount() > 1 && item.isStackable()) {
            ((ListView)this.getWidget(20005)).setCellFlag(i, item.getCount());
         }
      }

   }

   /**
    * The trade from the server (1056): sub 2 opens it with the partner (I partner, B 0 items or 1
    * a pet), sub 9 is the partner's locked offer (I silver, B n, n item property lists, and in a
    * pet trade the pet's property list), sub 4
    * (cancelled) and 11 (done) close the window.
    */
   public void handleMessage(MessageSender m) {
      switch(m.getByte(0)) {
      case 2:
         // Sub 2 finds the partner tile by the id in field 1, clears the lock and uses field 2 as
         // the tag.
         GameState.activeTile = GameState.findTileById(m.getIntAt(1));
         this.locked = false;
         this.setTag(m.getByte(2));
         break;
      case 9:
         // The partner's offer is rebuilt from scratch on every sub 9.
         this.sellItems.removeAllElements();
         // Field 0 is the sub code, field 1 the silver and field 2 the item count, so item data
         // starts at field 3. Each property list is a count followed by key and value pairs: one
         // item with 2 properties reads its count at 3 and pairs at 4-5 and 6-7, leaving index at
         // 8 for the next list.
         int index = 3;
         for(int i = m.getByte(2); i > 0; --i) {
            Item2 item = new Item2(0);
            for(int k = m.getByte(index++); k > 0; --k, index += 2) {
               item.setSlotItem(m.getByte(index), m.getObject(index + 1));
            }
            this.sellItems.addElement(item);
         }
         if (this.tag == 1) {
            // a pet trade goes on with the partner's pet (its property list, empty for none): 20024
            // shows it, and its fire views it (1127 sub 16)
            Overlay pet = new Overlay();
            for(int k = m.getByte(index++); k > 0; --k, index += 2) {
               pet.setSlot(m.getByte(index), m.getObject(index + 1));
            }
            this.feeAmount = pet.getFlags();
            ((TextItem)this.getWidget(20024)).clear();
            if (this.feeAmount != 0) {
               ((TextItem)this.getWidget(20024)).setSprite(pet.createSprite());
            }
         }
         // The partner's silver is shown in 20022 before the lists are rebuilt.
         this.gameState.attach(this, 20022, m.getIntAt(1), 5340000);
         this.refreshView();
         break;
      case 4:
      // Cancelled (4) and done (11) both just close the screen.
      case 11:
         this.closeScreen();
      }
   }
}
