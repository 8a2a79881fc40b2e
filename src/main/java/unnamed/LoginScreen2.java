/*
 * Login screen that fills the account and password fields from a saved record and paints the
 * backdrop and panel. On confirm it checks both inputs and hands them to the server list screen
 * before closing. Tapping either field opens a text input form seeded with its current text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoginScreen2 extends WidgetScreen {
	final int panelWidth=160, panelHeight=120;
	public void onCreate(){
		super.onCreate();
		// The saved line is record 1 of this store; with none, both fields start as 1.
		String line=RecordStoreUtil.read("sou_OL_Login", 1);
        if(null==line) {
        	//don't have a previous info
        	((TextInputField)getWidget(2015)).setText4("1");
            ((TextInputField)getWidget(2016)).setText4("1");
        }else{
            // Fields are split on |. If a line has too few fields, the throw stops the filling at
            // the missing field and is only logged.
            String[] values=StringUtil.split(line,"|");
            try {
            	//if status eq 2,the all info are saved
             if(values[0].equals("2")){
            	 ((TextInputField)getWidget(2015)).setText4(values[1]);
                 ((TextInputField)getWidget(2016)).setText4(values[2]);
             }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
	}
	
	public void paint(Graphics g) {
		ImageLoader.drawImage(5420000, g, 0, 0);
	    ImageLoader.drawImage(5430000, g, 50, 3);
		
	    ImageLoader.drawImage(5410000, g, 189, 53);
	    ImageLoader.drawImageFrame(5410000, g, 0, 53,2);
		
	    int cx=40;
		int cy=170;

        // The 156 by 116 tinted sprite is drawn 2 pixels in from the corner of the 160 by 120
        // border, so it fills the border's inside, and the border is painted over it.
        Sprite spr1 = new Sprite(StringUtil.tintImage((Image) null, 156, 116, 5, 1363));
		
        spr1.draw(g, cx+2, cy+2);
		ImageLoader.drawBorder(g,ImageLoader.getImage(5500000),ImageLoader.getImage(5510000), cx, cy, panelWidth, panelHeight);
		// Widgets are painted last so they sit on top of the images.
		paintWidgets(g);
	}

   
    protected void onWidgetEvent(Widget w) {
        switch (w.getIndex()) {
        case 2006:{
        	String username = ((TextInputField) getWidget(2015)).getText();
            String password = ((TextInputField) getWidget(2016)).getText();
            // Checks run in this order: account empty, account characters, password empty,
            // password characters. The first that fails shows its message and returns.
            if (username.trim().equals("")) {
                UiManager.getInstance().showMessage("", "输入账号不能为空", 240,
                        0, 120, 1000);
                return;
            }
            if (!StringUtil.isValidName(username.trim())) {
                UiManager.getInstance().showMessage("", "输入账号含非法字符", 240,
                        0, 120, 1000);

                return;
            }
            if (password.trim().equals("")) {
                UiManager.getInstance().showMessage("", "输入密码不能为空", 240,
                        0, 120, 1000);
                return;
            }
            if (!StringUtil.isValidName(password.trim())) {
                UiManager.getInstance().showMessage("", "输入密码含非法字符", 240,
                        0, 120, 1000);
                return;
            }
            // The credentials go to the server list screen opened here, and this screen closes
            // only after the game state update.
            GameScene.dirty=false;
            ((ServerListScreen)UiManager.getInstance().openWidget(10)).setCredentials(username,password);
            this.gameState.update(true, null);
            closeScreen();
           break;
        }
        case 2015:
        	TextInputForm.show(
        	        "请输入帐号，只能为字母数字或下划线", 12,
        	        4, ((TextInputField)getWidget(2015)).getText(), this);
           break;
        case 2016:
            TextInputForm.show("请输入密码", 12,
                    65536, ((TextInputField)getWidget(2016)).getText(), this);
           break;
        default:
           break;
        }
    }
	
	/**
	 * Back opens widget 216 before this screen closes.
	 */
	protected void onBackKey() {
		UiManager.getInstance().openWidget(216);
		closeScreen();
	}
}
