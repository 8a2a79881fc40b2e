/*
 * Offers recharge options; bank-card and SMS entries are disabled and only show notices. The first
 * option opens widget 405. The website option asks for confirmation with event id getBaseId() +
 * 65, and onEvent then opens the payment page and exits the application.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import work.main.MyMidlet;

public class RechargeScreen extends WidgetScreen { 

	public void onCreate() { 
		super.onCreate(); 
		setFocus(404115); 
		showTip(43); 
		setCloseHinted(true); 
		getWidget(404102).setFlag(2, true); // 多行文本
		getWidget(404102).setText("*6请选择您的充值方式。_*3温馨提示：*2一元=20搜豆");
		((TextItem) getWidget(404116)).setText("暂不支持银行卡充值");
		((TextItem) getWidget(404116)).setSelectable(false);
		((TextItem) getWidget(404118)).setText("暂不支持短信充值");
		((TextItem) getWidget(404118)).setSelectable(false);
	} 
	
	public void onWidgetOpen(Widget widget) { 
	} 
	
	public void onEvent(int event, Widget param) { 
		super.onEvent(event, param); 
		// Only the confirmation raised by option 404117 carries this id.
		if (event == getBaseId() + 65) { 
			try { 
				MyMidlet.m_Midlet.platformRequest("http://wap.example/pay/index.php"); 
				MyMidlet.m_Midlet.exit(true); 
			} catch (ConnectionNotFoundException e) { 
			} 
		} 
	} 
	
	public void onWidgetEvent(Widget e) { 
		switch (e.getIndex()) { 
		case 404115: 	
			UiManager.getInstance().openWidget(405); 
			break; 
		case 404116: 	
			UiManager.getInstance().showMessage("", "暂时还不支持银行卡充值", 240, 0, 120, 1000); 
			break; 
		case 404117: 	
			UiManager.getInstance().showChoiceDialog("您将离开游戏，进入官网，是否确定？", "", getBaseId() + 65, -1, false, null, this); 
			break; 
		case 404118: 	
			UiManager.getInstance().showMessage("", "暂时还不支持短信充值", 240, 0, 120, 1000); 
			break; 
		} 
	} 

}
