package unnamed;

/**
 * Third tab of the character toolbar (layout 49, embedded by ToolbarScreen): lists what the player
 * holds in each currency, silver (stat 56), stored money (57) and reserve money (62), the three
 * currencies that BagScreen cycles through.
 */
public class ExchangeScreen extends WidgetScreen {
   public final int infoPanelId = 49001;

   /**
    * Refills the info panel from the player's current stats; ToolbarScreen calls it each time the
    * tab is opened.
    */
   public void refreshInfo() {
      ItemPanel infoPanel = (ItemPanel)this.getWidget(49001);
      // The panel is refilled from the stats every time, so the amounts shown are current when the
      // tab opens.
      infoPanel.updateFlags();
      // Each line is a label followed by the amount, and is added to the panel as a single item.
      StringBuffer text = StringUtil.append((StringBuffer)null, "*9银两：");
      StringUtil.append(text, GameState.player.getIntProperty((byte)56));
      infoPanel.addItem(text.toString());
      text = StringUtil.append((StringBuffer)null, "*9存储金：");
      StringUtil.append(text, GameState.player.getIntProperty((byte)57));
      infoPanel.addItem(text.toString());
      text = StringUtil.append((StringBuffer)null, "*9储备金：");
      StringUtil.append(text, GameState.player.getIntProperty((byte)62));
      infoPanel.addItem(text.toString());
   }
}
