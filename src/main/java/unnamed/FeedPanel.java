/*
 * Lists the player's pets, two list cells per pet (its name, then integer property 8), shows the
 * selected pet's details in a second list, and turns the player's choices into server messages or
 * hands the pet to another open window. onCreate binds the widgets, takes GameState.units as the
 * pet vector and fills both lists through onRefresh, which calls onWidgetOpen for the details.
 * Picking a pet reaches onWidgetEvent, which acts on actionMode: modes 9, 11 and 12 act at once,
 * and any other mode opens a popup from showActionMenu if the list is enabled. The popup's result
 * reaches onEvent, which calls onMenuSelected; onEvent also checks for the keys getIdBase(47) + 1
 * and + 2 that onMenuSelected gives the release and rename dialogs.
 */
package unnamed;

import java.util.Vector;

public class FeedPanel extends WidgetScreen {

   /**
    * The pets shown, in list order; after onCreate it is the very Vector GameState.units, so one
    * index reaches the same pet here and in showActionMenu and onMenuSelected, which read
    * GameState.units directly.
    */
   Vector pets;
   /**
    * Pet list, two cells per pet: cell 2i holds pet i's name and cell 2i + 1 its property 8, so a
    * selected cell shifted right by one gives the pet index.
    */
   ListView petList;
   /**
    * Detail cells for currentPet, rewritten on every onWidgetOpen.
    */
   ListView infoList;
   /**
    * Sent along with the pet's flags in the action-mode 12 message.
    */
   public int targetId;
   public String useItemName;
   /**
    * Pet whose details are on show, set by onWidgetOpen and onWidgetEvent; onEvent returns at once
    * while it is null, and sends its flags for release and rename.
    */
   MapObject currentPet;
   TextItem titleLabel;
   /**
    * Pet the last popup choice applied to, taken from GameState.units in onMenuSelected.
    */
   public Overlay selectedPet;
   /**
    * Decides what picking a pet does in onWidgetEvent; set by setActionMode, 0 until then.
    */
   private int actionMode;

   /**
    * Widgets are looked up before setPets and onRefresh fill them; details are shown early only
    * when a pet exists, since onWidgetOpen indexes the pet vector. onRefresh with no pets removes
    * window 47, the key openWidget builds this panel for, so an empty pet vector closes the panel
    * as it opens.
    */
   protected void onCreate() {
      super.onCreate();
      this.showTip(19);
      this.petList = (ListView)this.getWidget(47003);
      this.infoList = (ListView)this.getWidget(47009);
      this.titleLabel = (TextItem)this.getWidget(47001);
      this.titleLabel.setFlag(4, true);
      this.infoList.setFlag(1792, true);
      this.getWidget(47006).setFlag(4, true);
      this.getWidget(47010).setFlag(2, true);
      this.getWidget(47011).setFlag(2, true);
      this.petList.setFlag(580, true);
      this.setPets(GameState.units);
      this.petList.saveBounds();
      if(this.pets.size() > 0) {
         this.onWidgetOpen(this.petList);
      }
      this.onRefresh();
   }

   /**
    * Every result handled here acts on currentPet, so nothing happens before a pet has been shown.
    */
   public void onEvent(int widgetKey, Widget widget) {
      super.onEvent(widgetKey, widget);
      if(this.currentPet == null) {
         return;
      }

      MapObject pet = this.currentPet;
      // The fixed key leads to onMenuSelected, which reads the label chosen in the popup.
      if(widgetKey == 1789450000) {
         this.onMenuSelected();
      } else if(widgetKey == UiManager.getInstance().getIdBase(47) + 1) {
         MessageSender.getInstance().send(1130, new ByteItem((byte)1), new IntValue(pet.getFlags()));
      } else if(widgetKey == UiManager.getInstance().getIdBase(47) + 2) {
         WidgetScreen dialog = UiManager.getInstance().showChoiceDialog(",", "", 0, 0, false, (String[])null, this);
         String text = this.gameState.readInput(dialog);
         // An empty name is refused with a message and nothing is sent; otherwise message 1130
         // goes out with action byte 15, the flags and the new name.
         if(text.equals("")) {
            UiManager.getInstance().showMessage("", "\u8f93\u5165\u7684\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", 112, 0, 120, 1000L);
            return;
         }

         MessageSender.getInstance().send(1130, new ByteItem((byte)15), new IntValue(pet.getFlags()), new StringValue(text));
      }

   }

   /**
    * Ignores its argument and reads petList's selection, whose cell shifted right by one must
    * index an existing pet. Fills six info cells out of order: 0 property 38/39, 1 property 40/41,
    * 2 a state line, 3 string property 60, 4 property 56, 5 string property 57; with property 38
    * at 120 and 39 at 200, cell 0 reads 120/200.
    */
   protected void onWidgetOpen(Widget listView) {
      this.currentPet = (MapObject)this.pets.elementAt(this.petList.getSelectedIndex() >> 1);
      Overlay overlay = (Overlay)this.currentPet;
      this.titleLabel.setSprite(overlay.createSprite());
      String lifeText = "" + overlay.getIntProperty((byte)56);
      TextItem lifeLabel = new TextItem("\u5bff\u547d:", 16777215);
      lifeLabel.setText(lifeText);
      this.infoList.setCell(lifeLabel, 4);
      lifeText = "" + overlay.getIntProperty((byte)38) + "/" + overlay.getIntProperty((byte)39);
      lifeLabel = new TextItem("\u6c14\u8840:", 16777215);
      lifeLabel.setText(lifeText);
      this.infoList.setCell(lifeLabel, 0);
      lifeText = "" + overlay.getIntProperty((byte)40) + "/" + overlay.getIntProperty((byte)41);
      lifeLabel = new TextItem("\u9b54\u6cd5:", 16777215);
      lifeLabel.setText(lifeText);
      this.infoList.setCell(lifeLabel, 1);
      StringBuffer str = StringUtil.append((StringBuffer)null, "\u72b6\u6001:");
      String[] statestr = new String[]{"\u5f85\u547d", "\u51fa\u6218", "\u865a\u5f31"};
      // The word is picked by getState(), so the state must be 0, 1 or 2 or the array index
      // throws; property 10 equal to 1 adds a further suffix.
      StringUtil.append(str, statestr[overlay.getState()]);
      if(overlay.getIntProperty((byte)10) == 1) {
         StringUtil.append(str, "/\u905b\u5ba0");
      }

      lifeLabel = new TextItem("" + str, 16777215);
      this.infoList.setCell(lifeLabel, 2);
      lifeLabel = new TextItem("\u5fc3\u60c5:" + overlay.getStringProperty((byte)60), 16777215);
      this.infoList.setCell(lifeLabel, 3);
      lifeLabel = new TextItem("\u6027\u683c:" + overlay.getStringProperty((byte)57), 16777215);
      this.infoList.setCell(lifeLabel, 5);
   }

   /**
    * Only widget 47003, the pet list, is handled, and only when the selected cell maps to an
    * existing pet: with three pets, cell 5 gives pet 2 and passes, cell 6 gives pet 3 and is
    * ignored.
    */
   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 47003:
         if(this.pets.size() > this.petList.getSelectedIndex() >> 1) {
            this.currentPet = (MapObject)this.pets.elementAt(this.petList.getSelectedIndex() >> 1);
            Overlay pet = (Overlay)this.currentPet;
            switch(this.actionMode) {
            case 9:
               if(pet == null) {
                  return;
               }

               // Fusion works only while window 105 is open.
               PetFusionPanel fusionPanel = (PetFusionPanel)UiManager.getInstance().getScreen(105);
               if(fusionPanel == null) {
                  return;
               }

               // A pet with state 1 or property 10 equal to 1 is refused with a message instead of
               // being slotted.
               if(pet.getState() != 1 && pet.getIntProperty((byte)10) != 1) {
                  fusionPanel.putPetInSlot(pet);
               } else {
                  UiManager.getInstance().showMessage("\u5904\u4e8e\u51fa\u5f81\u6216\u6e9c\u5ba0\u72b6\u6001\u7684\u5ba0\u7269\u4e0d\u80fd\u70bc\u5316");
               }

               return;
            case 11:
               ((PetBattleScreen)UiManager.getInstance().getScreen(24)).startSummon((Overlay)this.currentPet);
               return;
            case 12:
               // Sends message 1009 with subtype 109, targetId and the pet's flags.
               MessageSender.getInstance().send(1009, new ShortValue((short)109), new IntValue(this.targetId), new IntValue(this.currentPet.getFlags()));
               return;
            default:
               // A disabled list opens no menu.
               if(!this.petList.isEnabled()) {
                  return;
               }

               this.showActionMenu(this.actionMode);
            }
         }
      default:
      }
   }

   /**
    * Rebuilds the pet list from pets and then the details; with no pets it removes window 47, this
    * panel's key, and returns before onWidgetOpen could index an empty vector.
    */
   public void onRefresh() {
      this.petList.clear();
      if(this.pets.size() == 0) {
         UiManager.getInstance().removeScreen(47);
         return;
      }

      int count = this.pets.size();
      // each pet takes two cells of the list
      this.petList.expandToFit(count * 2);

      // Three pets fill cells 0 to 5, pet 1 taking cell 2 for its name and cell 3 for property 8.
      for(int i = 0; i < this.pets.size(); ++i) {
         Overlay pet = (Overlay)this.pets.elementAt(i);
         TextItem label = new TextItem(pet.getName(), 16777215);
         this.petList.setCell(label, i * 2);
         label = new TextItem("" + pet.getIntProperty((byte)8), 16777215);
         this.petList.setCell(label, i * 2 + 1);
      }

      int selected = this.petList.getSelectedIndex() >> 1;
      // Redraws the details for whatever cell is still selected after the rebuild.
      this.onWidgetOpen(this.petList);
   }

   /**
    * Keeps the given Vector itself, so later changes to it show on the next onRefresh.
    */
   public void setPets(Vector pets) {
      this.pets = pets;
   }

   /**
    * Builds the popup labels for a mode and opens them at the pet list's centre with this panel as
    * listener; onMenuSelected matches the chosen label by string, so labels here and there must
    * stay identical. Modes 4 and 5 give two labels; any mode other than 0, 4 and 5 passes a null
    * label array.
    */
   public void showActionMenu(int actionMode) {
      String[] menuItems = null;
      switch(actionMode) {
      case 0: {
         String stateText = null;
         Overlay pet = (Overlay)GameState.units.elementAt(this.petList.getSelectedIndex() >> 1);
         if(GameState.units.size() > this.petList.getSelectedIndex() >> 1) {
            // The third label offers the other state: property 9 at 0 shows the label
            // onMenuSelected answers with value 1, at 1 the label that sends 0; any other value
            // leaves that entry null.
            int state = pet.getIntProperty((byte)9);
            if(state == 0) {
               stateText = "\u51fa\u6218";
            } else if(state == 1) {
               stateText = "\u5f85\u547d";
            }

            String showText;
            // The last label toggles the same way on property 10: at 0 it offers the label that
            // sends 1, at any other value the one that sends 0.
            if(pet.getIntProperty((byte)10) == 0) {
               showText = "\u905b\u5ba0";
            } else {
               showText = "\u9690\u85cf";
            }

            menuItems = new String[] {"\u4f7f\u7528", "\u67e5\u770b", stateText, "\u66f4\u540d", "\u653e\u751f", showText};
         } else {
            menuItems = null;
         }
         break;
      }
      case 4:
         menuItems = new String[] {"\u6dfb\u52a0", "\u67e5\u770b"};
         break;
      case 5:
         menuItems = new String[] {"\u653e\u5165", "\u67e5\u770b"};
         break;
      default:
      }

      int centerX = this.petList.getCenterX();
      int centerY = this.petList.getCenterY();
      NetworkManager.getInstance().showPopup(centerX, centerY, 1, -1, 0, menuItems, this);
   }

   /**
    * Acts on the label chosen in the popup (popup text 10) for the pet at the list's selected cell
    * in GameState.units, recorded in selectedPet. Most labels send message 1130 with an action
    * byte and the pet's flags; others open a dialog whose result comes back through onEvent.
    */
   public void onMenuSelected() {
      int pet = this.petList.getSelectedIndex() >> 1;
      this.selectedPet = (Overlay)GameState.units.elementAt(pet);
      String type = NetworkManager.getInstance().getPopupText(10);
      // Viewing sends message 1127 with byte 9, then opens window 136 and hands it the pet with
      // tag 0.
      if("\u67e5\u770b".equals(type)) {
         MessageSender.getInstance().send(1127, new ByteItem((byte)9), new IntValue(this.selectedPet.getFlags()));
         GameContext gameContext = (GameContext)UiManager.getInstance().openWidget(136);
         if(null != gameContext) {
            gameContext.setTag(0);
            gameContext.setCurrentPet(this.selectedPet);
         }
      } else if("\u4f7f\u7528".equals(type)) {
         // Opens selector 50 with this panel and two labels.
         GameState2.getInstance().openSelector(50, this, true, new String[] {"\u4f7f\u7528", "\u67e5\u770b"}, true);
      } else if("\u5f85\u547d".equals(type)) {
         // The two state labels send action byte 10 with 0 or 1 as the new state.
         MessageSender.getInstance().send(1130, new ByteItem((byte)10), new IntValue(this.selectedPet.getFlags()), new ByteItem((byte)0));
      } else if("\u51fa\u6218".equals(type)) {
         MessageSender.getInstance().send(1130, new ByteItem((byte)10), new IntValue(this.selectedPet.getFlags()), new ByteItem((byte)1));
      } else if("\u66f4\u540d".equals(type)) {
         // Rename opens a dialog keyed getIdBase(47) + 2, so onEvent picks up the entered name;
         // the dialog's input field 1003 is put in mode 2.
         UiManager uiManager = UiManager.getInstance();
         int renameKey = UiManager.getInstance().getIdBase(47) + 2;
         WidgetScreen renameDialog = uiManager.showChoiceDialog("\u8bf7\u8f93\u5165\u4e00\u4e2a\u65b0\u7684\u540d\u5b57\uff1a", "", renameKey, UiManager.getInstance().getIdBase(47) + 102, true, (String[])null, this);
         ((TextInputField)renameDialog.getWidget(1003)).setMode(2);
      } else if("\u653e\u751f".equals(type)) {
         // Release asks for confirmation with the pet's name in the question; the key
         // getIdBase(47) + 1 makes onEvent send the release message.
         StringBuffer menuData = StringUtil.append((StringBuffer)null, "\u60a8\u786e\u5b9a\u8981\u653e\u5f03");
         StringUtil.append(menuData, this.selectedPet.getName());
         StringUtil.append(menuData, "\uff1f");
         UiManager uiManager = UiManager.getInstance();
         String question = menuData.toString();
         int releaseKey = UiManager.getInstance().getIdBase(47) + 1;
         uiManager.showChoiceDialog(question, "", releaseKey, UiManager.getInstance().getIdBase(47) + 101, false, (String[])null, this);
      } else if("\u905b\u5ba0".equals(type)) {
         // The show and hide labels send action byte 48 with 1 or 0.
         MessageSender.getInstance().send(1130, new ByteItem((byte)48), new IntValue(this.selectedPet.getFlags()), new ByteItem((byte)1));
      } else if("\u9690\u85cf".equals(type)) {
         MessageSender.getInstance().send(1130, new ByteItem((byte)48), new IntValue(this.selectedPet.getFlags()), new ByteItem((byte)0));
      } else if("\u6dfb\u52a0".equals(type)) {
         // Hands the pet to the sale page (window 111) if open, else to the trade screen (window
         // 20), then closes this panel; a pet with state 1 or property 10 at 1 is refused with a
         // message, though the sale page still records it as selected.
         PetSalePage salePage = (PetSalePage)UiManager.getInstance().getScreen(111);
         TradeScreen tradeScreen = (TradeScreen)UiManager.getInstance().getScreen(20);
         if(this.selectedPet.getState() != 1 && this.selectedPet.getIntProperty((byte)10) != 1) {
            if(salePage != null) {
               salePage.setSelectedPet(this.selectedPet);
               ((TextItem)salePage.getWidget(111008)).setSprite(this.selectedPet.createSprite());
               ((TextItem)salePage.getWidget(111002)).setText(new StringBuffer().append(GameText.petLabels[0]).append(this.selectedPet.getName()).toString());
            } else {
               ((TextItem)tradeScreen.getWidget(20023)).setSprite(this.selectedPet.createSprite());
               tradeScreen.selectedPet = this.selectedPet;
            }

            UiManager.getInstance().removeScreen(47);
         } else if(salePage != null) {
            salePage.setSelectedPet(this.selectedPet);
            // The char '`' is 96, the same display time showMessage(String) passes.
            UiManager.getInstance().showMessage("", "\u51fa\u5f81\u4e0e\u905b\u5ba0\u72b6\u6001\u7684\u5ba0\u7269\u65e0\u6cd5\u51fa\u552e", '`', 0, 120, 0L);
         } else if(tradeScreen != null) {
            UiManager.getInstance().showMessage("", "\u51fa\u5f81\u4e0e\u905b\u5ba0\u72b6\u6001\u7684\u5ba0\u7269\u65e0\u6cd5\u4ea4\u6613", '`', 0, 120, 0L);
         }
      } else if("\u4f7f\u7528".equals(type)) {
         UiManager uiManager = UiManager.getInstance();
         String question = new StringBuffer().append("\u786e\u8ba4\u5bf9").append(this.selectedPet.getName()).append("\u4f7f\u7528").append(this.useItemName).append("\u5417\uff1f").toString();
         int useKey = UiManager.getInstance().getIdBase(47) + 4;
         uiManager.showChoiceDialog(question, "", useKey, UiManager.getInstance().getIdBase(47) + 102, false, (String[])null, this);
      }

   }

   /**
    * Closes this panel, then calls attackAll on window 24 if it is open and sets window 108's tag
    * to 0 if it is open.
    */
   protected void onBackKey() {
      this.closeScreen();
      PetBattleScreen battleScreen = (PetBattleScreen)UiManager.getInstance().getScreen(24);
      CombatPanel combatPanel = (CombatPanel)UiManager.getInstance().getScreen(108);
      if(battleScreen != null) {
         battleScreen.attackAll();
      }

      if(combatPanel != null) {
         combatPanel.setTag(0);
      }

   }

   /**
    * Takes a pet index and selects its name cell; pet 3 selects cell 6.
    */
   public void scrollTo(int itemIndex) {
      this.petList.setSelectedIndex(itemIndex * 2);
   }

   /**
    * Set before a pet is picked to decide what the pick does: 9 fusion slot, 11 summon, 12 message
    * 1009, anything else the menu for that mode.
    */
   public void setActionMode(int mode) {
      this.actionMode = mode;
   }
}
