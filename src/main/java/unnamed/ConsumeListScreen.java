/*
 * Shows the entries of one of two shared vectors as a list of icon and name rows, with a panel
 * that lists the focused entry's costs, and hands an entry on when it is picked. onCreate must run
 * before setTag, because setTag reads listView and infoPanel. setTag chooses the vector by tag,
 * fills the rows and then refreshes the panel. A pick goes to the battle screen, or, when screen
 * 122 or 120 is open, to a message or a battle command chosen by the menu's tag and focus. The
 * screen then closes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 列表界面，显示各项的名称及消耗
public class ConsumeListScreen extends WidgetScreen {
  final int LIST_ID = 26001;
  final int INFO_ID = 26002;
  ListView listView;
  PetData selected;
  Vector items;
  ItemPanel infoPanel;

  public void onCreate() {
    super.onCreate();
    // Starts empty, so refreshInfo does nothing until setTag swaps in a shared vector.
    this.items = new Vector(2);
    this.listView = (ListView)getWidget(LIST_ID);
    this.listView.setFlag(0x304, true);
    this.listView.saveBounds();
    this.infoPanel = (ItemPanel)getWidget(INFO_ID);
    addFlag((byte)8);
  }

  public void resetPanelRect() {
    this.panelX = 56;
    this.panelW = 128;
    this.panelH = 110;
    this.panelY = 62;
    this.panelColor = 1363;
    this.panelMode = 1;
  }

  protected void onBackKey() {
    closeScreen();
    
    // The screen closes first, then attackAll is called on the battle screen (24) when it is open.
    PetBattleScreen battle = (PetBattleScreen)UiManager.getInstance().getScreen(24);
    if (battle != null) {
        battle.attackAll();
    }
  }

  protected void onWidgetEvent(Widget cmp) {
    switch (cmp.getIndex()){
    case LIST_ID:
      // 每项占两行（图标与名称）
      int index = this.listView.getSelectedIndex() / 2;
      // Rows past the last entry's pair give an index at or beyond the size and are ignored: with
      // 3 entries, row 5 gives index 2 and row 6 gives index 3.
      if (index >= this.items.size()) {
        return;
      }

      this.selected = (PetData)this.items.elementAt(index);
      if (this.selected == null) {
        return;
      }

      PetBattleScreen battle = (PetBattleScreen)UiManager.getInstance().getScreen(24);
      ListPanel listPanel = (ListPanel)UiManager.getInstance().getScreen(122);
      MenuScreen menu = (MenuScreen)UiManager.getInstance().getScreen(120);
      // With neither screen 122 nor screen 120 open, only the battle screen can take the pick.
      // Otherwise the menu is the list panel's widget 120000 when screen 122 is open, or screen
      // 120 itself.
      if (listPanel == null && menu == null) {
        if (battle != null) {
          battle.useItemOn(this.selected);
        }
        
      } else {
        if (listPanel != null) {
          menu = (MenuScreen)listPanel.getWidget(120000);
        }
        // Tag 1 sends message 1523 with sub 3, the menu's selected slot and the entry's age. Tag 2
        // stores the entry as the player's or the pet's skill, by focus widget 120004 or 120006,
        // and sends a battle command whose last argument is true only for the player.
        switch (menu.getTag()){
        case 1:
          MessageSender.getInstance().send(1523, new ByteItem((byte)3), new ByteItem((byte)menu.getSelectedSlot()), new IntValue(this.selected.getAge()));

          break;
        case 2:
          if (menu.getFocusId() == 120004) {
            this.gameState.playerSkill = this.selected;
            this.gameState.sendBattleCommand(this.selected.getAge(), 0, 99, true);

          } else if (menu.getFocusId() == 120006) {
            this.gameState.petSkill = this.selected;
            this.gameState.sendBattleCommand(this.selected.getAge(), 0, 99, false);
          }

        }

        // Re-applies the menu's own tag, so whatever its setTag does runs again after the change.
        menu.setTag(menu.getTag());
      }
      // Reached for every pick that finds an entry, also when no battle screen is open to take it.
      closeScreen();  	
    }

  }

  protected void onWidgetOpen(Widget cmp) {
     switch (cmp.getIndex()){
     case LIST_ID:
       refreshInfo();
     }
  }

  private void refreshInfo() {
    this.infoPanel.updateFlags();

    // The focus index is halved to an entry index here, as when an entry is selected;
    // it must stay below the entry count, and the panel must be ready before text is set.
    if ((this.items.size() > 0) && (this.listView.getSelectedIndex() / 2 < this.items.size()) && (this.infoPanel.isEnabled())) {
      PetData pet = (PetData)this.items.elementAt(this.listView.getSelectedIndex() / 2);
      StringBuffer sb = StringUtil.append((StringBuffer)null, "*6");
      StringUtil.append(sb, pet.getOwner());
      StringUtil.append(sb, "_");
      StringUtil.append(sb, "消耗");

      // Each cost part is added only when it is above zero. MP and HP get the "*2" marker before
      // the value when the cost exceeds the player's property 42 or 40; SP never gets it.
      if (pet.getRate() > 0) {
        StringUtil.append(sb, "MP:");
        if (pet.getRate() > GameState.player.getIntProperty((byte)42)) {
          StringUtil.append(sb, "*2");
        }
        StringUtil.append(sb, pet.getRateText());
      }

      if (pet.getBonus() > 0) {
        StringUtil.append(sb, "HP:");
        if (pet.getBonus() > GameState.player.getIntProperty((byte)40)) {
          StringUtil.append(sb, "*2");
        }
        StringUtil.append(sb, pet.getBonus());
      }

      if (pet.getStrength() > 0) {
        StringUtil.append(sb, "SP:");
        StringUtil.append(sb, pet.getStrength());
      }

      this.infoPanel.setText2(sb.toString());
    }
  }

  public void paint(Graphics g) {
    super.paint(g);

    if (this.infoPanel.isEnabled()) {
      StringUtil.drawRegion(g, ((ItemPanel)this.infoPanel).left, ((ItemPanel)this.infoPanel).top, this.infoPanel.getWidth(), this.infoPanel.getHeight(), 
        this.infoPanel.getWidth(), 0);

      // The border sits 6 pixels outside the panel on each side: a 100 by 40 panel at (10, 20)
      // gets a 112 by 52 frame at (4, 14).
      ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), ((ItemPanel)this.infoPanel).left - 6, ((ItemPanel)this.infoPanel).top - 6, 
        this.infoPanel.getWidth() + 12, this.infoPanel.getHeight() + 12);
    }
  }

  public void setTag(int tag) {
    super.setTag(tag);
    // Tags 0 and 1 choose the shared vector; any other tag keeps the vector already held.
    switch (this.tag){
    case 0:
      this.items = GameState.eventsA;
      break;
    case 1:
      this.items = GameState.eventsB;
    }

    PetBattleScreen battle = (PetBattleScreen)UiManager.getInstance().getScreen(24);
    if (battle != null) {
      this.infoPanel.setVisible(true);
    }

    // Each entry takes two rows: with 3 entries the list grows to 6 rows, and entry 2 fills row 4
    // with its icon and row 5 with its name.
    this.listView.expandToFit(this.items.size() * 2);
    for (int i = 0; i < this.items.size(); i++) {
      PetData pet = (PetData)this.items.elementAt(i);
      String text = pet.getName();
      IconRef ref = pet.buildCard(false);
      TextItem tc = new TextItem("", 0);
      tc.setIcon(ref);

      TextItem tc2 = new TextItem("", GameText.colorValues[9]);
      tc2.setText(text);

      this.listView.setCell(tc, i * 2);
      this.listView.setCell(tc2, i * 2 + 1);
    }

    // Refreshed last, once the rows exist, so the panel matches the focused row of the new list.
    refreshInfo();
  }
}
