package unnamed;

import java.util.Vector;

/**
 * Friend chat screen: tabs for newest messages, recent contacts, history and font colour, with
 * message lists for the current friend.
 */
public class FriendScreen2 extends WidgetScreen {
   public final int idScreen = 22000;
   public final int idInput = 22001;
   public final int idCancel = 22002;
   public final int idBack = 22003;
   public final int idStatusLabel = 22004;
   public final int idTabs = 22006;
   public final int idRecentList = 22012;
   public final int idHistoryList = 22013;
   int listMode;
   ListView tabs;
   ListView recentList;
   ListView historyList;
   TextItem statusLabel;
   public String currentFriend;

   protected void onCreate() {
      super.onCreate();
      this.showTip(16);
      this.statusLabel = (TextItem)this.getWidget(22004);
      this.statusLabel.setFlag(4, true);
      this.tabs = (ListView)this.getWidget(22006);
      // These flag values are set on the lists as a group; the meaning of individual bits lives in
      // the widget classes.
      this.tabs.setFlag(832, true);
      this.recentList = (ListView)this.getWidget(22012);
      this.recentList.setFlag(772, true);
      this.historyList = (ListView)this.getWidget(22013);
      this.historyList.setFlag(772, true);
      String[] tabNames = new String[]{"最新消息", "最近联系", "历史记录", "字体颜色"};

      // tabNames has four entries, so tabs must not report more than four items.
      for(int i = 0; i < this.tabs.getCellCount(); ++i) {
         TextItem tabItem = new TextItem("", GameText.colorValues[9]);
         tabItem.setText(tabNames[i]);
         this.tabs.setCell(tabItem, i);
      }

      this.getWidget(22003).saveBounds();
   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 22001:
         TextInputForm.show("请输入信息", 80, 0, ((TextInputField)this.getWidget(22001)).getText(), this);
         break;
      case 22002:
         this.gameState.kindEleven = 6;
         this.gameState.refresh();
         break;
      case 22003:
         // With fewer than 5 items the button only moves focus to the input field.
         if(((ItemPanel)this.getWidget(22003)).getItemCount() < 5) {
            this.setFocus(22001);
            return;
         }

         this.gameState.kindEleven = 6;
         String[] menuItems = null;
         if(RichText.getSelectedKind() == 0) {
            menuItems = new String[]{"复制", "加黑"};
         } else if(RichText.getSelectedKind() == 1) {
            // The selected text must be numeric, or parseInt throws.
            int targetId = Integer.parseInt(RichText.getSelectedText());
            // Selection codes are compared after dropping their last two decimal digits, which
            // picks one of two request kinds.
            if(RichText.getSelectedCode() / 100L == 5881616L) {
               MessageSender.getInstance().send(1127, new ByteItem((byte)16), new IntValue(RichText.getSelectedId()), new IntValue(targetId));
            } else {
               MessageSender.getInstance().send(1032, new ByteItem((byte)3), new IntValue(targetId), new IntValue(RichText.getSelectedId()));
            }
            return;
         }

         this.settings.showPopup(10, 280, 1, 34, 0, menuItems, this);
         break;
      case 22006:
         switch(this.tabs.getSelectedIndex()) {
         case 0:
            int count = this.gameState.kindZero.prepareIteration();
            if(count <= 0) {
               UiManager.getInstance().showMessage("", "无最新消息", 96, 0, 120, 0L);
               return;
            }

            this.setWidgetShown(22013, true);
            // Each sender takes two rows: the name and the number of messages.
            this.historyList.expandToFit(count * 2);
            this.historyList.setSelectedIndex(0);

            // each sender takes two rows: the name and the number of messages
            for(int i = 0; i < count; ++i) {
               String sender = (String)this.gameState.kindZero.nextKey();
               Vector messages = (Vector)this.gameState.kindZero.nextValue();
               TextItem senderItem = new TextItem(sender, GameText.colorValues[9]);
               this.historyList.setCell(senderItem, 2 * i);
               TextItem countItem = new TextItem(messages.size() + "", GameText.colorValues[9]);
               this.historyList.setCell(countItem, 2 * i + 1);
            }
            break;
         case 1:
            this.showRecentContacts();
            break;
         case 2:
            if(this.currentFriend.equals("")) {
               UiManager.getInstance().showMessage("", "请选择好友", 96, 0, 120, 0L);
            } else {
               String[] choices = new String[]{"打开", "关闭"};
               this.settings.showPopup(-1, -1, 1, 72, 0, choices, this);
            }
            break;
         case 3:
            this.setWidgetShown(22012, true);
            // Clears bit 2, so selections in this list are read as colour choices.
            this.listMode &= -3;
            this.recentList.setSelectedIndex(0);
            // Only 10 rows are made, so colorNames must not have more than 10 entries.
            this.recentList.expandToFit(10);

            for(int i = 0; i < GameText.colorNames.length; ++i) {
               TextItem colorItem = new TextItem(GameText.colorNames[i], GameText.colorValues[i]);
               this.recentList.setCell(colorItem, i);
            }
         // Case 3 falls through into default, which does nothing.
         default:
            break;
         }
         break;
      case 22012:
         int selected = this.recentList.getSelectedIndex();
         // listMode bit 2: the list shows recent contacts instead of colours
         if((this.listMode & 2) != 0) {
            // Indexes listeners directly, so the list contents must still match the rows shown by
            // showRecentContacts.
            this.selectFriend((String)GameState.listeners.elementAt(selected));
         } else {
            this.gameState.kindTwelve = this.recentList.getSelectedIndex();
         }

         this.hideWidget(22012);
         this.setFocus(22006);
         break;
      case 22013:
         this.selectFriend(((TextItem)this.historyList.getCell(this.historyList.getSelectedIndex())).getText());
         this.setFocus(22006);
      }

   }

   public void onEvent(int eventId, Widget widget) {
      super.onEvent(eventId, widget);
      if(1789450000 == eventId) {
         this.onFriendMenuChoice();
      }

   }

   /**
    * Runs when menu event 1789450000 arrives; the first two choices open or close the history, any
    * other label is handed to promptInput.
    */
   public void onFriendMenuChoice() {
      String choice = this.settings.getPopupText(10);
      if(choice.equals("打开")) {
         GameState.listenersC.removeAllElements();
         MessageSender.getInstance().send(1065, new ByteItem((byte)1), new IntValue(this.gameState.getFriendId(this.currentFriend)));
      } else if(choice.equals("关闭")) {
         GameState.listenersC.removeAllElements();
         this.gameState.bindField(22003, this.gameState.kindNine, this);
      } else {
         this.gameState.bindText(this, choice, 22001, 22003);
      }

   }

   public void onBackKey() {
      if(this.recentList.isEnabled()) {
         this.recentList.setVisible(false);
         this.setFocus(22006);
      } else if(this.historyList.isEnabled()) {
         this.historyList.setVisible(false);
         this.setFocus(22006);
      } else {
         this.gameState.kindNine.removeAllElements();
         this.closeScreen();
      }

   }

   public void selectFriend(String friend) {
      this.statusLabel.setText(friend);
      Vector messages = (Vector)this.gameState.kindZero.get(friend);
      // Unread messages are removed from kindZero as soon as the friend is selected, even when
      // none exist.
      this.gameState.kindZero.remove(friend);
      // Choosing the current friend again appends only the first unread message; another friend
      // replaces kindNine with all of that friend's messages.
      if(friend.equals(this.currentFriend)) {
         if(messages != null) {
            this.gameState.kindNine.addElement(messages.elementAt(0));
         }
      } else {
         this.currentFriend = friend;
         // With no unread messages the list is cleared and the method returns before recording the
         // friend as a recent contact or sending 1065.
         if(messages == null) {
            this.gameState.kindNine.removeAllElements();
            ((ItemPanel)this.getWidget(22003)).updateFlags();
            return;
         }

         this.gameState.kindNine = messages;
      }

      this.gameState.bindField(22003, this.gameState.kindNine, this);
      MessageSender.getInstance().send(1065, new ByteItem((byte)2), new IntValue(this.gameState.getFriendId(friend)));

      // move the friend to the end of the recent contacts
      for(int i = 0; i < GameState.listeners.size(); ++i) {
         String contact = (String)GameState.listeners.elementAt(i);
         if(contact.equals(friend)) {
            GameState.listeners.removeElement(contact);
            break;
         }
      }

      GameState.listeners.addElement(friend);
      // Adding first and then dropping the oldest once the size reaches 10 caps the list at 9
      // contacts.
      if(GameState.listeners.size() >= 10) {
         GameState.listeners.removeElementAt(0);
      }

      this.hideWidget(22013);
      GameState.listenersC.removeAllElements();
   }

   public void showHistory() {
      this.gameState.bindField(22003, GameState.listenersC, this);
   }

   public void showRecentContacts() {
      if(GameState.listeners.size() <= 0) {
         UiManager.getInstance().showMessage("", "无最近联系好友", 96, 0, 120, 0L);
      } else {
         this.setWidgetShown(22012, true);
         // Set to exactly 2, clearing any other bits of listMode.
         this.listMode = 2;
         int count = GameState.listeners.size();
         this.recentList.expandToFit(count);
         this.recentList.clear();

         for(int i = 0; i < count; ++i) {
            String contact = (String)GameState.listeners.elementAt(i);
            TextItem contactItem = new TextItem(contact, 16777215);
            this.recentList.setCell(contactItem, i);
         }

      }
   }

   public boolean handleEvent(int key) {
      // Keys go straight to a focused list except the tab list, which uses the screen's normal
      // handling.
      return this.focusWidget instanceof ListView && this.focusWidget.getIndex() != 22006?this.focusWidget.handleEvent(key):super.handleEvent(key);
   }
}
