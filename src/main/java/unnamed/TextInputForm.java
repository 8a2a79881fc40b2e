/*
 * Wraps a MIDP Form holding one TextField and OK/Back commands to collect text for a UiListener.
 * show builds a size-limit label, constructs the form and makes it the displayed screen, and the
 * constructor records the form in the static current so other code can end it through finish. OK
 * passes the entered string to the listener's onText, and either command switches the display back
 * to MainCanvas and clears current. When the listener is screen 21 or 22, the form also gets 25
 * emoticon images, and each one's insert command appends a code to the text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import work.main.MyMidlet;

public class TextInputForm extends Form implements CommandListener, ItemCommandListener {
   private Command okCommand;
   private Command backCommand;
   private TextField inputField;
   private ImageItem[] emojiItems;
   private UiListener callback;
   private int maxLength;
   public static TextInputForm current = null;

   public TextInputForm(String title, String label, String text, int maxSize, int constraints, UiListener listener) {
      super(title);
      // Holds the constraints argument, not maxSize; this value is what onText receives as its
      // second argument.
      this.maxLength = constraints;
      this.callback = listener;
      // Types 4 and 2 are MIDP's Command.OK and Command.BACK.
      this.okCommand = new Command("确定", 4, 0);
      this.backCommand = new Command("返回", 2, 0);
      this.inputField = new TextField(label, text, maxSize, constraints);
      this.append(this.inputField);
      // Only forms opened for screens 21 or 22 get the emoticon grid.
      if(listener.equals(UiManager.getInstance().getScreen(21)) || listener.equals(UiManager.getInstance().getScreen(22))) {
         this.addEmojiItems();
      }

      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      current = this;
   }

   public static void show(String title, int maxSize, int constraints, String text, UiListener listener) {
      MainCanvas.resetPointer();
      // With maxSize 9 the label reads 不能超过9个字！, and the title gets a trailing colon.
      StringBuffer label = StringUtil.append((StringBuffer)null, "不能超过");
      StringUtil.append(label, maxSize);
      StringUtil.append(label, "个字！");
      MyMidlet.setDisplayable(new TextInputForm((new StringBuffer()).append(title).append(":").toString(), label.toString(), text, maxSize, constraints, listener));
   }

   public void commandAction(Command command, Displayable displayable) {
      boolean closed = false;
      if(this.okCommand == command) {
         this.callback.onText(this.inputField.getString(), this.maxLength);
         closed = true;
      } else if(this.backCommand == command) {
         closed = true;
      }

      // Any other command leaves the form shown and current still set.
      if(closed) {
         MyMidlet.setDisplayable(MainCanvas.getInstance());
         current = null;
      }

   }

   /**
    * Lets other code end the open form as if OK or Back had been pressed.
    */
   public void finish(boolean confirm) {
      if(confirm) {
         this.commandAction(this.okCommand, MainCanvas.getInstance());
      } else {
         this.commandAction(this.backCommand, MainCanvas.getInstance());
      }

   }

   public void addEmojiItems() {
      this.emojiItems = new ImageItem[25];
      Image strip = ImageLoader.getImage(5251515).getImage();

      // 25 emoticons of 15x15 cut from one strip; every fifth one ends a row
      for(int i = 0; i < 25; ++i) {
         // Icon i is the square at x = 15*i, so icon 24 needs the strip to be at least 375 pixels
         // wide.
         Image icon = Image.createImage(strip, 15 * i, 0, 15, 15, 0);
         ImageItem item;
         // Layout 512 is Item.LAYOUT_NEWLINE_AFTER.
         if(i % 5 == 4) {
            item = new ImageItem("", icon, 512, "");
         } else {
            item = new ImageItem("", icon, 0, "");
         }

         this.emojiItems[i] = item;
         this.emojiItems[i].setPreferredSize(22, 22);
         // Type 8 is Command.ITEM; the item handler recognizes the insert action by this type, not
         // by the command object.
         Command insertCommand = new Command("插入表情", 8, 0);
         this.emojiItems[i].addCommand(insertCommand);
         this.emojiItems[i].setItemCommandListener(this);
         this.append(this.emojiItems[i]);
      }
   }

   public void commandAction(Command command, Item item) {
      if(this.okCommand == command) {
         this.commandAction(this.okCommand, MainCanvas.getInstance());
      } else if(command.getCommandType() == 8) {
         for(int i = 0; i < this.emojiItems.length; ++i) {
            // Selecting icon 12 appends b12; setString throws IllegalArgumentException if the
            // result exceeds the field's size or breaks its constraints.
            if(item.equals(this.emojiItems[i])) {
               // emoticons are written into the text as "b" followed by their index
               StringBuffer buffer = StringUtil.append((StringBuffer)null, this.inputField.getString());
               StringUtil.append(buffer, "b");
               StringUtil.append(buffer, i);
               this.inputField.setString(buffer.toString());
            }
         }
      }

   }
}
