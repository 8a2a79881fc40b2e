/*
 * Builds the panels behind the menu grid 35001: a player panel from UI 55 and two friend panels
 * from UI 15, set to modes 4 and 5 and refreshed. Each panel is registered with the screen and
 * then attached as a child of the grid, in that order.
 */
package unnamed;

public class PetFeedScreen extends WidgetScreen {

	protected void onCreate() {
		super.onCreate();
		showTip(1);
		ItemGrid menu = (ItemGrid) getWidget(35001);
		menu.setFlag(67108880,
		true);
		// The grid must report at least three items, because three slots are filled below; any
		// slots after the third stay null.
		int size=menu.getItemCount();
		
		PlayerMenuPanel playerMenu = new PlayerMenuPanel();
		playerMenu.loadUi(55);
		playerMenu.setFocus(-1);
		this.registerWidget(playerMenu);
		
		FriendPanel friendMenu = new FriendPanel();
		friendMenu.loadUi(15);
		friendMenu.setFocus(-1);
		friendMenu.setMenuMode(4);
		friendMenu.refreshFriends(4, true);
		this.registerWidget(friendMenu);
		
		FriendPanel secondFriendMenu = new FriendPanel();
		secondFriendMenu.loadUi(15);
		secondFriendMenu.setFocus(-1);
		secondFriendMenu.setMenuMode(5);
		secondFriendMenu.refreshFriends(5, true);
		this.registerWidget(secondFriendMenu);
		Widget[] widgets=new Widget[size];
		widgets[0]=playerMenu;
		widgets[1]=friendMenu;
		widgets[2]=secondFriendMenu;
		menu.setChildWidgets(widgets);
		
	}
}
