/*
 * Keeps one registry of open windows, each under an integer key, on top of UnitList. openWidget
 * returns the open window for a key or builds the class that key maps to and registers it through
 * addUnit, which also counts in liveCount each window whose key isRemovable rejects. Message and
 * choice dialogs are windows 50 and 1, opened through openWidget and filled through GameState2.
 * The other methods forward a message to a window, refresh it, close it or close all but a few,
 * and openPendingWindows puts a chat window back over the game scene.
 */
package unnamed;

public class UiManager extends UnitList {

   private static UiManager instance;
   public static boolean enabled;
   /** Set while the game scene is on top with no widget focused: a tap then goes to the map. */
   public static boolean modal;


   /**
    * Builds the single instance lazily on the first call; the constructor is private, so no other
    * instance is made.
    */
   public static UiManager getInstance() {
      if(instance == null) {
         instance = new UiManager();
      }

      return instance;
   }

   /**
    * Returns the window already registered under windowKey if there is one; otherwise builds the
    * class mapped to the key, and any unmapped key gets a plain WidgetScreen. Key 3 takes
    * GameScene's own instance. addUnit runs in both cases, so reopening a window under a key
    * isRemovable rejects raises liveCount again.
    */
   public WidgetScreen openWidget(int windowKey) {
      WidgetScreen unit = this.getScreen(windowKey);
      if(null == unit) {
         switch(windowKey) {
         case 2:
            unit = new LoginScreen2();
            break;
         case 3:
            unit = GameScene.getInstance();
            break;
         case 4:
            unit = new StoragePanel();
            break;
         case 6:
            unit = new MemberListPanel();
            break;
         case 7:
            unit = new ShopPanel();
            break;
         case 9:
            unit = new ResultPanel();
            break;
         case 10:
            unit = new ServerListScreen();
            break;
         case 11:
            unit = new CraftPanel();
            break;
         case 12:
            unit = new FriendScreen();
            break;
         case 14:
            unit = new RoleSelectScreen();
            break;
         case 15:
            unit = new FriendPanel();
            break;
         case 18:
            unit = new SectPanel();
            break;
         case 19:
            unit = new GiftScreen();
            break;
         case 20:
            unit = new TradeScreen();
            break;
         case 21:
            unit = new ChatPanel();
            break;
         case 22:
            unit = new FriendScreen2();
            break;
         case 23:
            unit = new OptionsScreen();
            break;
         case 24:
            unit = new PetBattleScreen();
            break;
         case 25:
            unit = new CharacterCreateScreen();
            break;
         case 26:
            unit = new ConsumeListScreen();
            break;
         case 31:
            unit = new SkillPanel();
            break;
         case 32:
            unit = new ToolbarScreen();
            break;
         case 34:
            unit = new MentorPanel();
            break;
         case 35:
            unit = new PetFeedScreen();
            break;
         case 36:
            unit = new CategoryScreen();
            break;
         case 39:
            unit = new DecomposeMenu();
            break;
         case 45:
            unit = new ItemListScreen();
            break;
         case 47:
            unit = new FeedPanel();
            break;
         case 48:
            unit = new PagedPetListScreen();
            break;
         case 49:
            unit = new ExchangeScreen();
            break;
         case 52:
            unit = new AnnouncementMenu();
            break;
         case 53:
            unit = new DonatePanel();
            break;
         case 54:
            unit = new MemberListPanel2();
            break;
         case 55:
            unit = new PlayerMenuPanel();
            break;
         case 60:
            break;
         case 70:
            unit = new SellItemScreen();
            break;
         case 71:
            unit = new PetShopPanel();
            break;
         case 73:
            unit = new TaskScreen();
            break;
         case 74:
            unit = new TaskPanel();
            break;
         case 80:
            unit = new TeamPanel();
            break;
         case 81:
            unit = new SellListWindow();
            break;
         case 82:
            unit = new QuestScreen();
            break;
         case 83:
            unit = new ItemSelectScreen();
            break;
         case 101:
            unit = new ItemUsePanel();
            break;
         case 103:
            unit = new EquipWindow();
            break;
         case 104:
            unit = new MailPanel();
            break;
         case 105:
            unit = new PetFusionPanel();
            break;
         case 108:
            unit = new CombatPanel();
            break;
         case 109:
            unit = new NoticePanel();
            break;
         case 111:
            unit = new PetSalePage();
            break;
         case 113:
            unit = new GuildPanel();
            break;
         case 118:
            unit = new ResultWindow();
            break;
         case 119:
            unit = new ConfigScreen();
            break;
         case 120:
            unit = new MenuScreen();
            break;
         case 122:
            unit = new ListPanel();
            break;
         case 128:
            unit = new BankScreen();
            break;
         case 136:
            unit = new GameContext();
            break;
         case 139:
            unit = new PetFusionResultPanel();
            break;
         case 200:
            unit = new DataScreen();
            break;
         case 204:
            unit = new CraftListScreen();
            break;
         case 205:
            unit = new StallNameScreen();
            break;
         case 208:
            unit = new PriceInputPage();
            break;
         case 209:
            unit = new PriceEditPanel();
            break;
         case 210:
            unit = new TabbedPanelWindow();
            break;
         case 215:
            unit = new TaskEventPanel();
            break;
         case 216:
            unit = new NewsScreen();
            break;
         case 217:
            unit = new TowerUpgradePanel();
            break;
         case 218:
            unit = new ScrollIntro();
            break;
         case 219:
            unit = new ImagePopup();
            break;
         case 301:
            unit = new MapScene();
            break;
         case 302:
            unit = new RepairScreen();
            break;
         case 400:
            unit = new LoginScreen();
            break;
         case 401:
            unit = new HorseScreen();
            break;
         case 402:
            unit = new GemDestroyMenu();
            break;
         case 403:
            unit = new GuildRankPage();
            break;
         case 404:
            unit = new RechargeScreen();
            break;
         case 405:
            unit = new RechargePage();
            break;
         case 406:
            unit = new PointCardPanel();
            break;
         case 420:
            unit = new DigitPicker();
            break;
         case 430:
            unit = new TradePanel();
            break;
         default:
            unit = new WidgetScreen();
         }
      }

      this.addUnit(windowKey, unit);
      return unit;
   }

   private UiManager() {}

   /**
    * With createIfNeeded a missing window is built first; without it a closed window gets no
    * message, since handleMessage runs only on a window found.
    */
   public void openWindow(int windowKey, MessageSender messageSender, boolean createIfNeeded) {
      WidgetScreen screen;
      if(createIfNeeded) {
         screen = this.openWidget(windowKey);
      } else {
         screen = this.getScreen(windowKey);
      }

      if(null != screen) {
         screen.handleMessage(messageSender);
      }

   }

   /**
    * True for 15 keys; addUnit and openPendingWindows raise liveCount only for keys not listed
    * here.
    */
   public boolean isRemovable(int windowKey) {
      switch(windowKey) {
      case 1:
      case 3:
      case 6:
      case 24:
      case 26:
      case 28:
      case 29:
      case 30:
      case 50:
      case 93:
      case 108:
      case 109:
      case 119:
      case 128:
      case 420:
         return true;
      default:
         return false;
      }
   }

   /**
    * Removes every window except those with keys getIdBase(3), 0 and k.
    */
   public void closeScreens(int k) {
      super.removeExcept(new int[]{this.getIdBase(3), 0, k});
   }

   /**
    * Passing 0 keeps only windows getIdBase(3) and 0.
    */
   public void dismiss() {
      this.closeScreens(0);
   }

   public WidgetScreen showMessage(String s) {
      return this.showMessage("", s, 96, 0, 120, 0L);
   }

   /**
    * Reuses window 50 when it is open, so every message goes to the same window; text is set
    * before the position.
    */
   public WidgetScreen showMessage(String label, String dialogMessage, int displayTime, int tag, int timeout, long isConfirmation) {
      WidgetScreen dlg = this.openWidget(50);
      GameState2.getInstance().showText(label, dialogMessage, displayTime, isConfirmation, dlg);
      GameState2.getInstance().setPosition(tag, timeout, dlg);
      return dlg;
   }

   /**
    * Returns null when window 1 is already open and the last result equals getIdBase(3) + '#' ('#' is
    * 35), so callers must allow for null.
    */
   public WidgetScreen showChoiceDialog(String title, String description, int iconIndex, int mode, boolean showIcon, String[] choices, WidgetScreen parentWindow) {
      WidgetScreen dlg_screen = null;
      if(this.getScreen(1) != null && GameState2.getInstance().currentIndex == this.getIdBase(3) + '#') {
         return null;
      }

      // Window 1 is reused if open and its parent becomes parentWindow; FeedPanel passes its event
      // keys as iconIndex and mode.
      dlg_screen = this.openWidget(1);
      dlg_screen.setParent(parentWindow);
      GameState2.getInstance().showChoice(title, description, iconIndex, mode, showIcon, dlg_screen, choices);
      // Clears the canvas's current and held keys so no key state from before the dialog opened
      // stays set.
      MainCanvas.getInstance().currentKey = 0;
      MainCanvas.getInstance().heldKey = 0;
      return dlg_screen;
   }

   /**
    * Scans windows in order and, when the last window is of type 3, moves only the first chat
    * window found (type 21 or 22, the index divided by 1000, so 21004 gives 21) to the end of
    * items, then stops.
    */
   public void openPendingWindows() {
      int index = 0;

      while(index < this.items.size()) {
         WidgetScreen window = (WidgetScreen)this.items.elementAt(index);
         // a chat window goes back over the game scene when the scene was brought to the top; the
         // popups, messages and windows opened over it stay above it and take the keys
         if((window.index / 1000 == 21 || window.index / 1000 == 22) && ((WidgetScreen)this.items.lastElement()).index / 1000 == 3) {
            this.removeById(this.getIdBase(window.index / 1000), false, false);
            // Re-adding bypasses addUnit, so its count is repeated here; types 21 and 22 are not
            // in isRemovable, so the count rises.
            if(!this.isRemovable(window.index / 1000)) {
               ++this.liveCount;
            }

            this.items.addElement(window);
            return;
         }

         ++index;
      }

   }

   public WidgetScreen addUnit(int tag, WidgetScreen unit) {
      WidgetScreen newUnit = super.addUnit(tag, unit);
      // Keys 2 and 10, the login and server-list windows in openWidget, also reset
      // NetworkManager.loginStep to 0, then fall through to the count kept for every key.
      switch(tag) {
      case 2:
      case 10:
         NetworkManager.loginStep = 0;
      default:
         if(!this.isRemovable(tag)) {
            ++this.liveCount;
         }

         return newUnit;
      }
   }

   /**
    * Calls onRefresh only on a window already open; a closed window is left alone rather than
    * created.
    */
   public void updateWindow(int windowKey) {
      WidgetScreen e = getInstance().getScreen(windowKey);
      if(null == e) {
         return;
      } else {
         e.onRefresh();
      }
   }

   /**
    * Only when a window really was removed while getMode() is 3 are the game scene's two title
    * texts reset; a failed removal changes nothing here.
    */
   public boolean removeScreen(int widgetType) {
      boolean removed = super.removeScreen(widgetType);
      if(removed && 3 == this.getMode()) {
         GameScene.getInstance().setTitles("\u83dc\u5355", "\u83dc\u5355");
      }

      return removed;
   }


}
