/*
 * Paints a fixed background and a bordered panel, then runs an account form with account, phone
 * and two password fields. Tapping a field opens a text input form seeded with that field's
 * current text. The submit widget 400040 checks the entries in a fixed order and, if all pass,
 * builds a packet with type 1400 and sub-byte 2, adds an id read from a bundled resource, and
 * sends it through settings.sendSecondary before starting the secondary channel. The back key
 * opens widget 216 and closes this screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoginScreen extends WidgetScreen {

    final int panelWidth = 200;
    final int panelHeight = 150;

    public void onCreate() {
        super.onCreate();
    }

    public void paint(Graphics g) {
        ImageLoader.drawImage(5420000, g, 0, 0);
        ImageLoader.drawImage(5430000, g, 50, 3);
        ImageLoader.drawImage(5410000, g, 189, 53);
        ImageLoader.drawImageFrame(5410000, g, 0, 53, 2);
        // The tinted 196 by 146 image is drawn at (22,142), two pixels inside the 200 by 150
        // border drawn next at (20,140).
        new Sprite(StringUtil.tintImage((Image)null, 196, 146, 5, 1363)).draw(g, 22, 142);
        ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 20, 140, 200, 150);
        // Widgets are painted last so they sit on top of the background, frames and border.
        this.paintWidgets(g);
    }

    protected void onWidgetEvent(Widget widget) {
        switch(widget.getIndex()) {
            case 400015:
                // The account input is capped at 12 characters in mode 0; the phone field below
                // uses 11 characters in mode 2.
                TextInputForm.show("请输入帐号，只能为字母数字或下划线", 12, 0, ((TextInputField)this.getWidget(400015)).getText(), this);
                break;
            case 400036:
                TextInputForm.show("请输入手机号码", 11, 2, ((TextInputField)this.getWidget(400036)).getText(), this);
                break;
            case 400040:
                // Checks run in order and stop at the first failure: empty account, invalid
                // account characters, then the password pair, then the phone length.
                if(((TextInputField)this.getWidget(400015)).getText().trim().equals("")) {
                    UiManager.getInstance().showMessage("", "输入账号不能为空", 240, 0, 120, 1000L);
                } else if(!StringUtil.isValidName(((TextInputField)this.getWidget(400015)).getText().trim())) {
                    UiManager.getInstance().showMessage("", "输入账号含非法字符", 240, 0, 120, 1000L);
                } else if(!((TextInputField)this.getWidget(400058)).getText().trim().equals("") && ((TextInputField)this.getWidget(400058)).getText().trim().equals(((TextInputField)this.getWidget(400056)).getText().trim())) {
                    // Only the length of the untrimmed phone text is tested here, so any 11
                    // characters pass.
                    if(((TextInputField)this.getWidget(400036)).getText().length() != 11) {
                        UiManager.getInstance().showMessage("", "您输入的手机号码有误", 240, 0, 120, 1000L);
                    } else {
                        this.gameState.update(false, null);
                        Packet packet = new Packet();
                        // Packet layout: int 1400, byte 2, account, password from 400058, phone,
                        // then the int id; the account goes out untrimmed even though it was
                        // checked trimmed.
                        packet.writeInt(1400);
                        packet.writeByte(2);
                        packet.writeString(((TextInputField)this.getWidget(400015)).getText());
                        packet.writeString(((TextInputField)this.getWidget(400058)).getText());
                        packet.writeString(((TextInputField)this.getWidget(400036)).getText());
                        int spId = 0;

                        try {
                            // readInt takes the resource's first four bytes as a big-endian int;
                            // any exception, including a missing resource, skips the assignment.
                            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/SP.ini");
                            DataInputStream stream = new DataInputStream(resourceAsStream);
                            spId = stream.readInt();
                            stream.close();
                            resourceAsStream.close();
                        } catch (Exception e) {
                            // without a readable SP.ini the id stays 0
                        }

                        packet.writeIntValue(spId);
                        // The packet is handed to the secondary channel before start is called on
                        // it.
                        this.settings.sendSecondary(packet.build());
                        this.settings.secondaryChannel.start();
                    }
                } else {
                    UiManager.getInstance().showMessage("", "您输入的两次密码不一致", 240, 0, 120, 1000L);
                }
                break;
            case 400056:
                // Both password fields use the same prompt, a 12-character limit and input mode
                // 65536.
                TextInputForm.show("请输入密码", 12, 65536, ((TextInputField)this.getWidget(400056)).getText(), this);
                break;
            case 400058:
                TextInputForm.show("请输入密码", 12, 65536, ((TextInputField)this.getWidget(400058)).getText(), this);
        }

    }

    /**
     * Opens widget 216 before closing this screen.
     */
    protected void onBackKey() {
        UiManager.getInstance().openWidget(216);
        this.closeScreen();
    }
}
