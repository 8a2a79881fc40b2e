/*
 * Loads a screen layout from a ".ui" resource, keeps its child widgets in a map keyed by id and in
 * a list ordered for painting, and routes keys, pointer taps and typed text to them. init clears
 * the old state and calls loadUi. loadUi hands the bytes to loadLayout, which reads the screen
 * header, the default-focus and left/right softkey offsets, and then each child through
 * createWidget, before running onCreate and setting the default focus. layout handles one input
 * step: it applies the action cooldown, lets the focused widget or directional navigation take the
 * event, then does screen-specific handling keyed on index / 1000, the same group number paint
 * uses to choose a drawing routine. showItemTip builds a tooltip popup, and paintPopup delays and
 * expires it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WidgetScreen extends Widget implements UiListener {
  /**
   * Screen that receives onEvent calls when a group 1 dialog or a group 28–30 grid is confirmed.
   */
  protected WidgetScreen parent;

  /**
   * Every registered widget keyed by its full id. registerWidget never replaces an entry, so the
   * first widget with a given id is kept.
   */
  private PropertyMap widgets;

  /**
   * Enabled widgets in paint order, so later entries are drawn on top. containsPoint scans it from
   * the end, which gives the top-most widget the tap first, and setFocus moves the focused widget
   * to the end.
   */
  public Vector activeWidgets;

  /**
   * Set only during paintWidgets, to hold the flag-16 grid that is drawn after all the others.
   */
  private Widget pendingWidget;

  /**
   * Null when nothing has focus; getFocusId then returns -1.
   */
  public Widget focusWidget;

  public String menuLabels[];

  private Vector history;

  /**
   * Drawn by paintFrame at (left + 5, top + 15) whenever it is non-null.
   */
  protected IconRef tipSprite;

  /**
   * When true, paintFooter draws the close hint instead of hintText, and onKey(27) removes this
   * screen's group.
   */
  boolean closeHinted;

  /**
   * Footer text, drawn only while closeHinted is false.
   */
  String hintText;

  protected GameState2 gameState;

  protected NetworkManager settings;

  /**
   * Panel rectangle, fill colour and mode used by paintStatusBars; resetPanelRect restores the
   * defaults.
   */
  public int panelX;

  public int panelY;

  public int panelW;

  public int panelH;

  public int panelColor;

  /**
   * Panel mode -1 draws nothing, 0 fills a plain rectangle, and 1 draws a tinted image; modes 0
   * and 1 also get the border.
   */
  public int panelMode;

  /**
   * Created lazily by showItemTip and set back to null by paintPopup once it expires.
   */
  public ItemPanel popup;

  /**
   * 0 means the display clock has not started yet; paintPopup starts it on its next timed paint.
   */
  long popupShownAt;

  /**
   * Screen-level bit flags set by addFlag. No method here clears them. Flag 16 suppresses the
   * frame and the default focus; flag 8 suppresses only the frame.
   */
  byte flags2;

  /**
   * Time of the last accepted non-zero action, used for the cooldown in layout.
   */
  private long lastActionTime;

  /**
   * Maps a key code (boxed as an Integer) to a widget; it is created by the first bindWidgetKey
   * call.
   */
  Hashtable idMap;

  /**
   * Full widget ids of the left and right softkeys, computed as index + offset from the layout; -1
   * when the layout gives none.
   */
  int leftId;

  int rightId;

  /**
   * Widget id that focusDefault picks when set; -1 means focus is chosen by position instead.
   */
  int defaultFocusId;

  protected int tag;

  /**
   * 1-based page number that turnPage keeps within 1..maxPages.
   */
  protected int currentPage;

  public Widget getFocusWidget() {
    return focusWidget;
  }

  public void setCloseHinted(boolean b) {
    closeHinted = b;
  }

  boolean isCloseHinted() {
    return closeHinted;
  }

  public WidgetScreen() {
    // The -1 defaults mean there is no softkey or default focus until loadLayout reads them.
    super(0, 0);
    currentPage = 1;
    activeWidgets = new Vector(5);
    leftId = -1;
    rightId = -1;
    defaultFocusId = -1;
    gameState = GameState2.getInstance();
    settings = NetworkManager.getInstance();
    widgets = new PropertyMap();
    history = new Vector(100);
    menuLabels = new String[3];
    menuLabels[0] = "\u64cd\u4f5c";
    menuLabels[1] = "\u8fd4\u56de";
    menuLabels[2] = "";
  }

  /**
   * Called by UnitList.addUnit when the window is opened: sets the screen's index, its window key
   * (component id * 1000) by which UnitList finds it, and loads the layout "/" + type + ".ui".
   */
  public void init(int type) {
    index = UnitList.getIdBase(type);
    // A screen opened again (the game scene is one object for the whole game, reopened after each
    // stage) takes its layout afresh instead of drawing a second set of widgets.
    widgets.clear();
    activeWidgets.removeAllElements();
    focusWidget = null;
    loadUi(type);
  }

  public int getBaseId() {
    return index;
  }

  /**
   * Builds the path "/" + key + ".ui", so key 3 gives "/3.ui". A missing resource returns silently
   * and leaves the screen with no widgets. Any exception is printed and swallowed, so widgets
   * registered before the failure stay in place.
   */
  public void loadUi(int resourceKey) {
    StringBuffer path = StringUtil.append((StringBuffer) null, "/");
    StringUtil.append(path, resourceKey);
    StringUtil.append(path, ".ui");
    String resourceName = path.toString();
    try {
      byte data[] = null;
      InputStream is = StringUtil.openResource(resourceName);
      if (is == null)
        return;
      data = StringUtil.readAll(is);
      DataReader r = new DataReader(data);
      if (r == null)
        return;
      loadLayout(r);
      // The streams are closed only after loadLayout returns normally.
      is.close();
      r.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public byte getType() {
    // Type 1 marks a nested screen. tryNavigate checks for this value before casting a focused
    // widget to WidgetScreen.
    return 1;
  }

  public void setParent(WidgetScreen parent) {
    this.parent = parent;
  }

  public void showTip(int offset) {
    // Each call replaces the tip sprite; the offset chooses its frame.
    tipSprite = new IconRef(5743618);
    tipSprite.setFrame(offset);
  }

  public void onMessage(String text) {
  }

  public void handleMessage(MessageSender messageSender) {
  }

  /**
   * Runs after all widgets are loaded, so the getWidget lookups here can find them.
   */
  protected void onCreate() {
    int i = index / 1000;
    resetPanelRect();
    // Group 3 screens leave their softkeys without flag 8.
    if (getWidget(leftId) != null && i != 3)
      getWidget(leftId).setFlag(8, true);
    if (getWidget(rightId) != null && i != 3)
      getWidget(rightId).setFlag(8, true);
    switch (i) {
    case 1:
      // Group 1 resets the shared currentIndex and starts with focus on widget 1003.
      gameState.currentIndex = 0;
      setFocus(1003);
      getWidget(1006).setFlag(67108904, true);
      break;
    }
  }

  /**
   * Clears the screen rectangle to the background colour, draws the edge sprite at three
   * positions, then the frame sprite, the footer and the tip. A failure after the edge sprites is
   * printed and the rest of the frame is skipped.
   */
  void paintFrame(Graphics g) {
    g.setClip(left, top, width, height);
    g.setColor(Config.backgroundColor);
    g.fillRect(left, top, width, height);
    Sprite edge = ImageLoader.getImage(5800000);
    edge.drawFrame(g, width - edge.getWidth(), top, 2);
    edge.drawFrame(g, left, height - edge.getWidth(), 6);
    edge.drawFrame(g, width - edge.getHeight(), height - edge.getWidth(), 7);
    try {
      Sprite frame = ImageLoader.getImage(5490000);
      frame.draw(g, left, top);
      paintFooter(g, 6001616);
      if (tipSprite != null)
        tipSprite.draw(g, left + 5, top + 15);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void paintFooter(Graphics g, int resourceKey) {
    // The local left shadows the inherited position field; the y calculation below still uses the
    // field top.
    IconRef left = new IconRef(resourceKey, 0);
    IconRef right = new IconRef(resourceKey, 1);
    if ((left == null | right == null))
      return;
    // Centres the first icon on the quarter point and places the second half a width further on,
    // at the three-quarter point. With width 240 and an icon 40 wide, x0 = 60 - 20 = 40 and x1 =
    // 160.
    int x0 = width >> 2;
    x0 -= left.getWidth() >> 1;
    int y = top + height - left.getHeight();
    int x1 = x0 + (width >> 1);
    left.drawTinted(g, x0, y, 0);
    right.drawTinted(g, x1, y, 0);
    if (closeHinted) {
      g.setColor(0xff0000);
      String text = "0\u952e\u5173\u95ed\u7a97\u53e3";
      Font f = g.getFont();
      int tw = f.stringWidth(text);
      // Centres the text on x = 120, half of the 240-pixel screen width, and places it
      // Config.textOffset above the 320-pixel bottom edge.
      g.drawString(text, 120 - (tw >> 1),
          320 - Config.textOffset,
          0);
    } else if (null != hintText) {
      g.setColor(0xff0000);
      String text = hintText;
      Font f = g.getFont();
      int tw = f.stringWidth(text);
      g.drawString(text, 120 - (tw >> 1),
          320 - Config.textOffset,
          0);
    }
  }

  /**
   * Order matters: frame, panel, widgets, popup, and then the game state's top layer, which is
   * drawn over everything else.
   */
  private void paintContent(Graphics g) {
    if (!hasScreenFlag((byte) 16) && !hasScreenFlag((byte) 8))
      paintFrame(g);
    paintStatusBars(g, 5500000, 5510000);
    paintWidgets(g);
    paintPopup(g, true);
    gameState.paintTop(g);
  }

  public void resetPanelRect() {
    // The default panel covers x 5..235 and y 57..299.
    panelX = 5;
    panelY = 57;
    panelW = 230;
    panelH = 242;
    panelColor = Config.defaultPanelColor;
    panelMode = 0;
  }

  public void paintStatusBars(Graphics g, int resourceKey0, int resourceKey1) {
    if (panelMode == -1)
      return;
    if (panelMode == 0) {
      // The fill is inset 2 pixels on every side so the border drawn afterwards stays visible.
      StringUtil.fillRect(g, panelX + 2, panelY + 2, panelW - 4, panelH - 4,
          panelColor);
      // Groups 128 and 93 skip the header sprite; for the others it is centred horizontally 15
      // pixels below the panel top.
      if (getIndex() / 1000 != 128 && getIndex() / 1000 != 93) {
        Sprite r1 = ImageLoader.getImage(5460000);
        r1.draw(g, panelX + (panelW - r1.getWidth()) / 2, panelY + 15);
      }
    } else if (panelMode == 1) {
      new Sprite(StringUtil
          .tintImage((Image) null, panelW - 4, panelH - 4, 5, panelColor))
          .draw(g, panelX + 2, panelY + 2);
    }
    ImageLoader.drawBorder(g, ImageLoader.getImage(resourceKey0), ImageLoader
        .getImage(resourceKey1), panelX, panelY, panelW, panelH);
  }

  /**
   * Builds the tooltip text for an item or, when item is null, uses the given text. The "_" and
   * "*n" tokens are passed to ItemPanel.setText2 unchanged. If nothing is appended, startTime
   * stays null and no popup is shown.
   */
  public void showItemTip(Item2 item, StringBuffer text) {
    popupShownAt = 0;
    StringBuffer startTime = null;
    if (item != null) {
      // This bank range shows the name plus player properties 70 and 71.
      if (item.getBank() >= 321305000 && item.getBank() <= 321305999) {
        startTime = StringUtil.append(startTime, item.getName());
        StringUtil.append(startTime, "_");
        StringUtil.append(startTime, "\u672c\u65e5\u5df2\u4f7f\u7528\u6b21\u6570\uff1a");
        StringUtil.append(startTime,
            GameState.player.getIntProperty((byte) 70));
        StringUtil.append(startTime, "_");
        StringUtil.append(startTime,
            "\u672c\u65e5\u6700\u5927\u53ef\u4f7f\u7528\u6b21\u6570\uff1a");
        StringUtil.append(startTime,
            GameState.player.getIntProperty((byte) 71));
      } else if (item.getBank() >= 321306000 && item.getBank() <= 321306999) {
        startTime = StringUtil.append(startTime, item.getName());
      } else if (item.isTimeLimited()) {
        if (item.isExpired()) {
          startTime = StringUtil.append(startTime, "\u5df2\u8fc7\u671f");
        } else {
          long timeSecond = 0;
          String resultStr = "";
          String[] placeholderStr = { "\u672a\u6fc0\u6d3b\uff0c",
              "\u5df2\u6fc0\u6d3b\uff0c" };
          if (!item.isActivated()) {
            // getTime() is divided by 10 before the multiplication, so 125 gives 12 * 60 = 720
            // seconds.
            timeSecond = item.getTime() / 10 * 60;
            resultStr = placeholderStr[0];
          } else {
            // For an activated item, the current time in seconds is subtracted, so the value is
            // what remains; a negative result fails every branch below and leaves the text empty.
            timeSecond = item.getTime() / 10 * 60 - System
                .currentTimeMillis() / 1000L;
            resultStr = placeholderStr[1];
          }
          // Only the largest non-zero unit, together with the next one down, is shown. For
          // example, 90061 seconds gives days 1, hours 1, minutes 1 and seconds 1, and only the
          // days branch runs.
          long days = timeSecond / (24 * 60 * 60);
          long hours = timeSecond / (60 * 60) % 24;
          long minutes = timeSecond / 60 % 60;
          long seconds = timeSecond % 60;
          if (days > 0) {
            startTime = StringUtil.append(startTime, "*9");
            StringUtil.append(startTime, resultStr);
            StringUtil.append(startTime, "\u5269\u4f59\u65f6\u95f4:");
            StringUtil.append(startTime, days);
            StringUtil.append(startTime, "\u5929");
          } else if (hours > 0) {
            startTime = StringUtil.append(startTime, "*9");
            StringUtil.append(startTime, resultStr);
            StringUtil.append(startTime, "\u5269\u4f59\u65f6\u95f4:");
            StringUtil.append(startTime, hours);
            StringUtil.append(startTime, "\u65f6");
            StringUtil.append(startTime, minutes);
            StringUtil.append(startTime, "\u5206");
          } else if (minutes > 0) {
            startTime = StringUtil.append(startTime, "*9");
            StringUtil.append(startTime, resultStr);
            StringUtil.append(startTime, "\u5269\u4f59\u65f6\u95f4:");
            StringUtil.append(startTime, minutes);
            StringUtil.append(startTime, "\u5206");
            StringUtil.append(startTime, seconds);
            StringUtil.append(startTime, "\u79d2");
          } else if (seconds > 0) {
            startTime = StringUtil.append(startTime, "*9");
            StringUtil.append(startTime, resultStr);
            StringUtil.append(startTime, "\u5269\u4f59\u65f6\u95f4:");
            StringUtil.append(startTime, seconds);
            StringUtil.append(startTime, "\u79d2");
          }
        }
      } else {
        startTime = StringUtil.append(startTime, new StringBuffer().append(
            "*9\u7269\u54c1\u540d\u79f0\uff1a").append(
            StringUtil.getItemName(item.getBank())).toString());
        StringUtil.append(startTime, item.getName());
        StringUtil.append(startTime, "_");
        StringUtil.append(startTime, "*9\u7b49\u7ea7\uff1a");
        // The "*2" token is added when the player's property 11 is below the required level.
        if (item.getRequiredLevel() > GameState.player.getIntProperty((byte) 11))
          StringUtil.append(startTime, "*2");
        // A required level of 0 prints the unrestricted-level text only for the three categories
        // tested; for other items nothing follows the label.
        if (item.getRequiredLevel() != 0)
          StringUtil.append(startTime, item.getRequiredLevel());
        else if (item.isCategory((byte) 0) || Item2.matchesCategory((byte) 32, item.getBank())
            || item.isCategory((byte) 35))
          StringUtil.append(startTime, "\u4e0d\u9650\u7b49\u7ea7");
        StringUtil.append(startTime, "_");
        if (item.isCategory((byte) 0)) {
          // A type index of -1 omits the type line. Otherwise the line gets "*2" when that index's
          // bit is clear in the player's property 92 mask.
          if (Item2.getTypeIndex(item.getBank()) != -1) {
            StringUtil.append(startTime, "*9\u7c7b\u578b\uff1a");
            int mask = GameState.player.getIntProperty((byte) 92);
            if ((mask & (1 << Item2.getTypeIndex(item.getBank()))) == 0)
              StringUtil.append(startTime, "*2");
            StringUtil.append(startTime, GameText.weaponKinds[Item2
                .getTypeIndex(item.getBank())]);
            StringUtil.append(startTime, "_");
          }
          StringUtil.append(startTime, "*9\u54c1\u8d28\uff1a");
          StringUtil.append(startTime, new StringBuffer().append(
              StringUtil.getItemName(item.getBank())).append(
              GameText.gradeFilters[item.getQuality()]).toString());
          StringUtil.append(startTime, "_");
          StringUtil.append(startTime, "*9\u8010\u4e45\uff1a");
          // The "*2" token marks durability below a tenth of the maximum; for example, with a
          // maximum of 100, durability 9 is marked and 10 is not.
          if (item.getDurability() < item.getMaxDurability() / 10)
            StringUtil.append(startTime, "*2");
          StringUtil.append(startTime, new StringBuffer().append(
              item.getDurability()).append("*9/").append(item.getMaxDurability()).toString());
          StringUtil.append(startTime, "_");
          StringUtil.append(startTime, "*9\u9274\u5b9a\uff1a");
          if (item.getIdentifyState() == 1)
            StringUtil.append(startTime, "*0\u672a\u9274\u5b9a");
          else
            StringUtil.append(startTime, "*3\u5df2\u9274\u5b9a");
          StringUtil.append(startTime, "_");
          StringUtil.append(startTime, "*9\u7ed1\u5b9a\uff1a");
          // Bind state 0 and states other than 1 each append their own text; state 1 appends
          // nothing before the separator.
          if (item.getBindState() == 0)
            StringUtil.append(startTime, "*0\u672a\u7ed1\u5b9a");
          else if (item.getBindState() != 1)
            StringUtil.append(startTime, "*3\u5df2\u7ed1\u5b9a");
          StringUtil.append(startTime, "_");
        } else if (Item2.matchesCategory((byte) 32, item.getBank())) {
          String type[] = { "\u6218\u6597\u5916\u4f7f\u7528",
              "\u6218\u6597\u5185\u4f7f\u7528", "\u6218\u6597\u5185\u5916\u4f7f\u7528" };
          // Use-flag bits 0x1 and 0x2 together choose type[2], 0x2 alone type[0], and 0x1 alone
          // type[1]. With neither bit set, no description is added.
          if ((item.getUseFlags() & 0x1) != 0 && (item.getUseFlags() & 0x2) != 0)
            StringUtil.append(startTime, new StringBuffer().append(
                "*9\u63cf\u8ff0\uff1a").append(type[2]).toString());
          else if ((item.getUseFlags() & 0x2) != 0)
            StringUtil.append(startTime, new StringBuffer().append(
                "*9\u63cf\u8ff0\uff1a").append(type[0]).toString());
          else if ((item.getUseFlags() & 0x1) != 0)
            StringUtil.append(startTime, new StringBuffer().append(
                "*9\u63cf\u8ff0\uff1a").append(type[1]).toString());
          StringUtil.append(startTime, "_");
          // The three bonuses are packed in the points value, shown only when it is non-zero. Max HP comes
          // from millions, MP from thousands (mod a million), and HP from units. For example,
          // 2003004 gives 2, 3 and 4.
          if (item.getPoints() != 0) {
            int vitality = 0;
            int magic = 0;
            int li = 0;
            vitality = item.getPoints() % 1000;
            magic = item.getPoints() % 1000000 / 1000;
            li = item.getPoints() / 1000000;
            if (li > 0) {
              StringUtil.append(startTime, "\u6c14\u8840");
              StringUtil.append(startTime, "\u4e0a\u9650");
              StringUtil.append(startTime, "\u52a0");
              StringUtil.append(startTime, li);
              StringUtil.append(startTime, "_");
            }
            if (magic > 0) {
              StringUtil.append(startTime, "\u9b54\u6cd5");
              StringUtil.append(startTime, "\u52a0");
              StringUtil.append(startTime, magic);
              StringUtil.append(startTime, "_");
            }
            if (vitality > 0) {
              StringUtil.append(startTime, "\u6c14\u8840");
              StringUtil.append(startTime, "\u52a0");
              StringUtil.append(startTime, vitality);
              StringUtil.append(startTime, "_");
            }
          }
        } else if (Item2.matchesCategory((byte) 34, item.getBank())) {
          StringUtil.append(startTime, "*9\u63cf\u8ff0\uff1a\u4efb\u52a1\u7269\u54c1");
        }
      }
    } else {
      if (text != null)
        startTime = text;
    }
    if (startTime == null)
      return;
    if (popup == null) {
      // The popup is created once and reused; later calls only reset its text and position.
      popup = new ItemPanel(0, 0, 100);
      popup.setFlag(0, true);
    }
    popup.updateFlags();
    // Laying out the text at the full 240-pixel width first lets maxItemWidth measure the widest
    // line, and the popup is then shrunk to that width.
    popup.setSize(240, 1);
    popup.setText2(startTime.toString());
    int maxitamW = popup.maxItemWidth();
    popup.setSize(maxitamW, popup.getHeight());
    // The popup is anchored at the focused widget's centre. Without a focused widget it stays
    // where it was, which is (0, 0) for a new popup.
    if (focusWidget != null) {
      int w = focusWidget.getCenterX();
      int h = focusWidget.getCenterY();
      popup.setPosition(w, h);
      int x = 0;
      int y = 0;
      // keep the popup inside the 240x320 screen
      if (popup.left + popup.width > 240 && popup.width > popup.left)
        x = (240 - popup.width) >> 1;
      else if (popup.left + popup.width > 240)
        x = popup.left - popup.width;
      else
        x = popup.left;
      if (popup.top + popup.height > 320 && popup.height > popup.top)
        y = (320 - popup.height) >> 1;
      else if (popup.top + popup.height > 320)
        y = popup.top - popup.height;
      else
        y = popup.top;
      popup.setPosition(x, y - 2);
    }
  }

  /**
   * When timeoll is false, the popup is drawn only if its clock is already running, and it never
   * expires from that call.
   */
  public void paintPopup(Graphics g, boolean timeoll) {
    if (popup == null)
      return;
    if (popup.getItemCount() <= 0) {
      return;
    }
    // The clock starts on the first paint after showItemTip resets popupShownAt. The popup appears
    // after 800 ms, and only when screen 28 is not open, and is discarded after 3800 ms.
    if (popupShownAt == 0 && timeoll)
      popupShownAt = System.currentTimeMillis();
    if (System.currentTimeMillis() - popupShownAt > 800L
        && UiManager.getInstance().getScreen(28) == null) {
      StringUtil.drawRegion(g, popup.left, popup.top, popup.width + 4,
          popup.height - 1, popup.width + 4, 0);
      g.setClip(popup.left, popup.top, popup.width + 4, popup.height);
      g.setColor(Config.highlightColor);
      g.drawRect(popup.left, popup.top, popup.width + 3, popup.height - 1);
      popup.paint(g);
    }
    if (System.currentTimeMillis() - popupShownAt > 3800L && timeoll)
      popup = null;
  }

  /**
   * Flags are ORed in, so each call can only add bits.
   */
  public void addFlag(byte flag) {
    flags2 |= flag;
  }

  boolean hasScreenFlag(byte flag) {
    return (flags2 & flag) != 0;
  }

  public void paint(Graphics g) {
    // The group number (index / 1000) selects the drawing routine; groups 24 and 3 differ only in
    // that group 3 also paints the popup.
    switch (index / 1000) {
    case 1:
      StringUtil.drawPanel(g, left, top, width, height, 2,
          Config.backgroundColor);
      paintWidgets(g);
      break;
    case 50:
      // Group 50 sizes its panel from widget 50001 when flag 0x40 is set, or from 50002 plus 50003
      // when 0x80 is set; with neither flag, no panel is drawn.
      if ((flags & 0x40) != 0)
        StringUtil.drawPanel(g, left, top, 240,
            getWidget(50001).height, 2, Config.backgroundColor);
      else if ((flags & 0x80) != 0)
        StringUtil.drawPanel(g, left, top, 240,
            getWidget(50002).height
                + getWidget(50003).height, 2,
            Config.backgroundColor);
      paintWidgets(g);
      break;
    case 24:
      paintBody(g);
      paintWidgets(g);
      gameState.paintTop(g);
      gameState.paintBottom(g);
      gameState.paintOverlay(g, this);
      break;

    case 3:
      paintBody(g);
      paintWidgets(g);
      gameState.paintTop(g);
      gameState.paintBottom(g);
      gameState.paintOverlay(g, this);
      paintPopup(g, true);
      break;
    case 28:
    case 29:
    case 30:
      paintWidgets(g);
      break;
    default:
      paintContent(g);
      break;
    }
  }

  public void handleKeyCode(int keyCode) {
    if (index / 1000 == 1)
      return;
    // A buffered key takes precedence. keyCodes[9..18] become onKey codes 27..36; without one, the
    // raw codes keyCodes[7] and [8] become 37 and 38.
    if (MainCanvas.keyBuffer != 0) {
      if (MainCanvas.keyBuffer == Config.keyCodes[9]) {
        onKey(27);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[10]) {
        onKey(28);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[11]) {
        onKey(29);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[12]) {
        onKey(30);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[13]) {
        onKey(31);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[14]) {
        onKey(32);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[15]) {
        onKey(33);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[16]) {
        onKey(34);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[17]) {
        onKey(35);
      } else if (MainCanvas.keyBuffer == Config.keyCodes[18]) {
        onKey(36);
      }
    } else if ((keyCode == Config.keyCodes[7])) {
      onKey(37);
    } else if ((keyCode == Config.keyCodes[8])) {
      onKey(38);
    }

  }

  /**
   * Handles one input step: the type drives focus handling and navigation, while keyCode drives
   * the softkey hooks and the screen-specific actions; u and v are pointer coordinates, or -1 for
   * a key.
   */
  public void layout(int type, int keyCode, int u, int v) {
    gameState.refresh();
    // A non-zero action is accepted only if more than Config.actionCooldown ms have passed since
    // the last accepted one. Otherwise type becomes 0, so dispatchPointer ignores it, but the
    // keyCode handling below still runs.
    if (type != 0) {
      if (System.currentTimeMillis() - lastActionTime > Config.actionCooldown)
        lastActionTime = System.currentTimeMillis();
      else
        type = 0;
    }
    dispatchPointer(type, keyCode, u, v);
    // UiManager.modal is set only when nothing has focus and the manager is in mode 3.
    if (focusWidget == null && UiManager.getInstance().getMode() == 3)
      UiManager.modal = true;
    else
      UiManager.modal = false;
    if ((keyCode == Config.keyCodes[1])) {
      onOpen();
    } else if ((keyCode == Config.keyCodes[0])) {
      // onBackKey closes the screen unless a subclass overrides it.
      onBackKey();
    } else if ((keyCode == Config.keyCodes[7])) {
      onConfirmKey();
    } else if ((keyCode == Config.keyCodes[8])) {
      onCancelKey();
    }
    switch (index / 1000) {
    case 1:
      // The confirm keys open text entry or confirm the dialog, except while keyCodes[14] is
      // buffered and the enabled input field 1003 has focus.
      if ((Config.keyCodes[6] == keyCode || Config.keyCodes[1] == keyCode)
          && !(MainCanvas.keyBuffer == Config.keyCodes[14]
              && getWidget(1003).isEnabled() && getFocusId() == 1003)) {

        // The shown branches pass mode 0 with a length chosen by which caller set currentIndex;
        // the generic branch passes mode 2, which onText checks as a number.
        if (gameState.currentIndex == UiManager.getInstance().getIdBase(47) + 2) {
          TextInputForm
              .show("\u8bf7\u8f93\u5165\u4fe1\u606f", ((TextInputField) getWidget(1003))
                  .getMaxLength(), 0, ((TextInputField) getWidget(1003))
                  .getText(), this);
        } else if (gameState.currentIndex == UiManager.getInstance().getIdBase(10) + 1
            && getFocusId() == 1003) {
          TextInputForm.show(
              "\u8bf7\u8f93\u5165\u4fe1\u606f",
              16,
              0,
              ((TextInputField) getWidget(1003)).getText(), this);
        } else if (gameState.currentIndex == UiManager.getInstance().getIdBase(52) + 1
            && getFocusId() == 1003) {
          TextInputForm
              .show("\u8bf7\u8f93\u5165\u4fe1\u606f", 20, 0, ((TextInputField) getWidget(1003)).getText(), this);
        } else if (gameState.currentIndex == UiManager.getInstance().getIdBase(401) + 2
            && getFocusId() == 1003) {
          TextInputForm.show(
              "\u8bf7\u8f93\u5165\u4fe1\u606f",
              6,
              0,
              ((TextInputField) getWidget(1003)).getText(), this);
        } else if (getWidget(1003).isEnabled() && getFocusId() == 1003) {
          TextInputForm.show(
              "\u8bf7\u8f93\u5165\u4fe1\u606f",
              ((TextInputField) getWidget(1003)).getMaxLength(), 2,
              ((TextInputField) getWidget(1003)).getText(), this);
        } else if (getFocusId() != 1004 && getFocusId() != 1005) {
          parent.onEvent(gameState.currentIndex, parent);
          if (getFocusId() != 1006) {
            MainCanvas.setNetWaiting(false, false);
            UiManager.getInstance().removeScreen(1);
          }
        }
      }
      break;
    case 28:
    case 29:
    case 30:
      if ((keyCode == Config.keyCodes[1] || keyCode == Config.keyCodes[6])
          && MainCanvas.keyBuffer != Config.keyCodes[14]) {
        if (parent != null) {
          parent.onEvent(1789450000, parent);
        }
      } else if ((keyCode == Config.keyCodes[0])) {
        // The back key clears the map selection.
        MapObject.setSelected(null);
      }
      break;
    case 50:
      // A tap that carries coordinates is reported to handleAction as key 999 instead of its own
      // code.
      if (u != -1 || v != -1) {
        keyCode = 999;
      }
      gameState.handleAction(keyCode, this);
      break;
    }
  }

  /**
   * Binds a key code to the widget with the given full id. Unknown ids are ignored, and binding
   * the same key again replaces the earlier widget.
   */
  protected void bindWidgetKey(int keyCode, int index) {
    if (null == idMap) {
      idMap = new Hashtable(1);
    }
    Widget widget = getWidget(index);
    if (null != widget) {
      idMap.put(new Integer(keyCode), widget);
    }

  }

  public void onKey(int keyCode) {
    if (null != idMap) {
      Widget widget = (Widget) idMap.get(new Integer(keyCode));
      // A bound widget gets focus and is activated only if it is enabled and selectable.
      if (null != widget && widget.isEnabled() && widget.isSelectable()) {
        setFocus(widget.getIndex());
        widget.onActivate(keyCode);
      }
    }
    int i = index / 1000;
    switch (i) {
    case 28:
    case 29:
    case 30:
      ItemGrid gr = (ItemGrid) getWidget(28001);
      // With more than nine items, number-key selection is off. The return also skips the listener
      // and the close check below.
      if (gr.getItemCount() > 9) {
        return;
      }
      // 27 selects slot 10, 28..36 select slots 1..9, 37 and 38 select 11 and 12
      int k = -1;
      if (keyCode == 27) {
        k = 10;
      } else if (keyCode == 37 || keyCode == 38) {
        k = keyCode - 27 + 1;
      } else if (keyCode > 27 && keyCode < 37) {
        k = keyCode - 27;
      }
      if (k != -1) {
        // keyCode 30 gives k = 3 and selects index 2 if at least three items exist, then notifies
        // the parent.
        if (gr.getItemCount() >= k) {
          gr.selectIndex(k - 1);
          if (parent != null) {
            parent.onEvent(1789450000, parent);
          }
        }
      }
      break;
    default:
      break;
    }
    // The listener receives every key that reaches this point.
    if (null != listener) {
      listener.onKey(keyCode);
    }
    // Key 27 closes this screen's group id, the same call closeScreen() makes.
    if (isCloseHinted()) {
      if (27 == keyCode) {
        UiManager.getInstance().removeScreen(i);
      }
    }
  }

  protected void onWidgetFocus(Widget widget) {
  }

  protected void onWidgetBlur(Widget widget) {
  }

  protected void onWidgetEvent(Widget widget) {
  }

  protected void onOpen() {
  }

  protected void onBackKey() {
    closeScreen();
  }

  protected void onConfirmKey() {
  }

  protected void onCancelKey() {
  }

  protected void onWidgetOpen(Widget widget) {
  }

  protected void onWidgetClose(Widget widget) {
  }

  protected void onWidgetRemoved(Widget widget) {
  }

  protected void onWidgetAdded(Widget widget) {
  }

  /**
   * Types 1, 4, 6 and 7 are handled here and forwarded to the listener. Types 2 and 5 run their
   * hooks and then fall through to the group handling below, which uses the source widget's group,
   * not this screen's.
   */
  public void onEvent(int type, Widget widget) {
    int idx = widget.index;
    int i = idx / 1000;
    boolean ret = false;
    switch (type) {
    case 1:
      onWidgetOpen(widget);
      ret = true;
      break;
    case 2:
      onWidgetEvent(widget);
      break;
    case 4:
      // Type 4 is ignored unless the widget is registered here. An enabled widget joins the active
      // list; a disabled one leaves it, and if it held focus, focus moves to the top-left
      // selectable widget.
      if (null != getWidget(widget.getIndex())) {
        if (widget.isEnabled()) {
          if (!activeWidgets.contains(widget)) {
            activeWidgets.addElement(widget);
          }
          onWidgetFocus(widget);
        } else {
          activeWidgets.removeElement(widget);
          if (focusWidget == widget) {
            focusWidget.setHighlighted(false);
            focusWidget = null;
            chooseDefaultFocus();
          }
          onWidgetBlur(widget);
        }
      }
      ret = true;
      break;
    case 5:
      onWidgetAdded(widget);
      break;
    case 6:
      onWidgetClose(widget);
      ret = true;
      break;
    case 7:
      onWidgetRemoved(widget);
      ret = true;
      break;
    }
    if (ret) {
      if (listener != null) {
        listener.onEvent(type, widget);
      }
      return;
    }
    switch (i) {

    case 1:
      // Button 1004 forwards currentIndex to the parent and closes the dialog unless focus is on
      // 1006; button 1005 forwards lastIndex with this dialog as the source and always closes it.
      if (1004 == idx) {
        if (null != parent) {
          parent.onEvent(gameState.currentIndex, parent);
        }
        if (getFocusId() != 1006) {
          MainCanvas.setNetWaiting(false, false);
          closeScreen();
        }
      } else if (1005 == idx) {
        if (null != parent) {
          parent.onEvent(gameState.lastIndex, this);
        }
        MainCanvas.setNetWaiting(false, false);
        closeScreen();
      }
      break;
    default:
      if (listener != null) {
        listener.onEvent(type, widget);
      }
      break;
    }
  }

  public void onText(String text, int inputMode) {
    // Mode 0 accepts anything; mode 2 rejects non-numeric, negative or out-of-range text, except
    // the phone field.
    boolean rejected = false;
    // Modes 4 and 65536 check the trimmed text as a name, and mode 1 checks it untrimmed. Any mode
    // not listed here is accepted unchecked.
    switch (inputMode) {
    case 0:
      rejected = false;
      break;
    case 4:
    case 65536:
      if (!StringUtil.isValidName(text.trim()))
        rejected = true;
      break;
    case 1:
      if (!StringUtil.isValidName(text))
        rejected = true;
      break;
    case 2:
      if (!StringUtil.isNumeric(text)) {
        rejected = true;
        break;
      }
      try {
        int numText = Integer.parseInt(text);
        if (numText < 0) {
          rejected = true;
        }
      } catch (Exception ex) {
        // Too large for an int: refused, except the registration's 11-digit phone (400036),
        // which is sent as text.
        rejected = getFocusId() != 400036;
      }
      break;
    }
    if (rejected) {
      UiManager
          .getInstance()
          .showMessage(
              "",
              "\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165",
              112,
              0,
              120,
              1000L);
    } else {
      // Accepted text goes into the focused field only if that field is type 7, and onWidgetAdded
      // is called as a hook for it.
      if (focusWidget != null && focusWidget.getType() == 7) {
        ((TextInputField) focusWidget).setText4(text);
        onWidgetAdded(focusWidget);
      }
      if (inputMode == 2) {
        try {
          // A string that does not parse as an int is stored as 0.
          GameState2.getInstance().inputValue = Integer.parseInt(text);
        } catch (Exception ex1) {
          GameState2.getInstance().inputValue = 0;
        }
      }
      switch (this.index / 1000) {

      case 1:
        switch (parent.getIndex() / 1000) {
        case 4:
          // Whether the typed amount fits both player limits decides the colour of field 1003: 0
          // when it fits, colour 2 otherwise. The property compared against depends on the
          // parent's focused button text.
          if (parent.getFocusWidget().getText().equals(
              "\u53d6\u51fa\u94f6\u4e24")) {
            if (Integer.parseInt(text) <= GameState.player
                .getIntProperty((byte) 57)
                && Integer.parseInt(text) <= GameState.player
                    .getIntProperty((byte) 53)) {
              getWidget(1003).setColor(0);
            } else {
              getWidget(1003).setColor(GameText.colorValues[2]);
            }
          } else if (parent.getFocusWidget().getText().equals(
              "\u5b58\u5165\u94f6\u4e24")) {
            if (Integer.parseInt(text) <= GameState.player
                .getIntProperty((byte) 56)
                && Integer.parseInt(text) <= GameState.player
                    .getIntProperty((byte) 53)) {
              getWidget(1003).setColor(0);
            } else {
              getWidget(1003).setColor(GameText.colorValues[2]);
            }
          }
          break;
        case 20:
          if (Integer.parseInt(text) <= GameState.player
              .getIntProperty((byte) 56)
              && Integer.parseInt(text) <= GameState.player
                  .getIntProperty((byte) 53)) {
            getWidget(1003).setColor(0);
          } else {
            getWidget(1003).setColor(GameText.colorValues[2]);
          }
          break;
        case 400:
          ((LoginScreen) parent).getWidget(400036).setText(text);
          break;
        case 10:
          ((ServerListScreen) parent).sessionKey = (text);
          break;
        }
        break;
      case 70:
        // Field 70007 gets colour 2 when the amount exceeds player property 53, otherwise colour
        // 1.
        SellItemScreen sellScreen = (SellItemScreen) UiManager.getInstance()
            .getScreen(70);
        if (Integer.parseInt(text) > GameState.player
            .getIntProperty((byte) 53)) {
          getWidget(70007).setColor(GameText.colorValues[2]);
        } else {
          getWidget(70007).setColor(GameText.colorValues[1]);
        }
        break;
      case 21:
        // The chat window sends the line typed into 21001 as the scene does, on its channel; its
        // name field 21010 names a private line's receiver.
        if (getFocusId() != 21001)
          break;
      case 3:
        String mentionId = "";
        StringBuffer strr = null;
        // Non-empty text that does not start with "/" is prefixed with "*" plus the prefix. strr
        // keeps that prefix, so prefix "P" and text "hi" give mentionId "*P" and strr "*Phi".
        // Empty text skips substring because of the short-circuit and is sent as is.
        if (!text.equals("") && !text.substring(0, 1).equals("/")) {
          strr = StringUtil.append(strr, "*");
          StringUtil.append(strr, gameState.prefix);
          mentionId = strr.toString();
        }
        strr = StringUtil.append(strr, text);
        String safetext = gameState.formatText(strr.toString());
        safetext = gameState.joinText(mentionId, safetext);
        // Only the chat window supplies a receiver, from field 21010; the scene sends an empty
        // one.
        PacketHandler.sendLoginRequest(2026,
            safetext, index / 1000 == 21 ? getWidget(21010).getText() : "", GameState.player.getName());
        break;
      }
    }
  }

  protected void paintBody(Graphics g) {
  }

  private static Widget createWidget(int type, byte id, DataReader r)
      throws UnsupportedEncodingException {
    Widget w = null;
    // The id byte selects the widget class and the class reads its own fields from the reader. Any
    // other id returns null and loadWidget registers nothing.
    switch (id) {
    case 2:
      w = new TextItem(type, r);
      break;
    case 4:
      w = new ItemGrid(type, r);
      break;
    case 7:
      w = new TextInputField(type, r);
      break;
    case 11:
      w = new ItemPanel(type, r);
      break;
    case 12:
      w = new ListView(type, r);
      break;
    default:
      break;
    }

    return w;
  }

  private void loadWidget(DataReader r, short rox, short roy)
      throws UnsupportedEncodingException {
    int type = r.readInt();
    byte id = r.readByte();
    Widget w = createWidget(type, id, r);
    if (w != null) {
      // Shifts the child by the same amount the screen moved when it was centred, so child
      // positions stay relative to the screen.
      w.setPosition(w.left + rox, w.top + roy);
      // Grids with flag 0x400 are rescaled after they are positioned.
      if ((w.flags & 0x400) != 0 && id == 4) {
        ((ItemGrid) w).rescale();
      }
      registerWidget(w);
    }
  }

  private void loadLayout(DataReader r) throws UnsupportedEncodingException {
    // Reads the screen's id and skips one byte before the inherited load reads the rest of the
    // screen header.
    int idx = r.readInt();
    r.readByte();
    load(idx, r);
    short oldx = left;
    short oldy = top;
    // Subtraction binds tighter than the shift, so this is (240 - width) / 2; for example, width
    // 200 is placed at x = 20.
    setPosition(240 - width >> 1, 0);
    int defaultFocus = 0;
    // Each offset byte is sign-extended, so 0xFF reads as -1, meaning none. Otherwise it is added
    // to the screen id; for example, index 3000 with offset 5 gives 3005.
    defaultFocus = r.readByte();
    if (-1 != defaultFocus) {
      defaultFocusId = index + defaultFocus;
    }
    int leftIndex = r.readByte();
    if (-1 != leftIndex) {
      leftId = index + leftIndex;
    }
    int rightIndex = r.readByte();
    if (-1 != rightIndex) {
      rightId = index + rightIndex;
    }
    short rox = (short) (left - oldx);
    short roy = (short) (top - oldy);
    // A signed byte, so counts above 127 read as negative and no widgets are loaded.
    int count = r.readByte();
    for (int i = 0; i < count; i++) {
      loadWidget(r, rox, roy);
    }

    onCreate();
    if (!hasScreenFlag((byte) 16))
      focusDefault();
  }

  public boolean containsPoint(int px, int py) {
    // Scans from the top-most widget down, so the first enabled, selectable widget with flag
    // 262144 that contains the point takes the tap and ends the search with true.
    for (int i = activeWidgets.size() - 1; i >= 0; i--) {
      Widget widget = (Widget) activeWidgets.elementAt(i);
      if (widget.isEnabled() && widget.hasFlag(262144)
          && widget.isSelectable() && widget.containsPoint(px, py)) {
        if (applyWidgetAction(widget, px, py)) {
          // hitScrollArea returning -1 simulates keyCodes[6]; any other value is used as an index
          // into Config.keyCodes.
          int action = widget.hitScrollArea(px, py);
          if (action == -1)
            layout(Config.keyCodes[6], Config.keyCodes[6], -1, -1);
          else {
            layout(Config.keyCodes[action], Config.keyCodes[action], -1, -1);
            return true;
          }
        }
        return true;
      }
    }

    return false;
  }

  public void onData(DataInputStream dis) {
  }

  public void onClose() {
  }

  public void onSelect(BattleUnit command, int state, boolean complete) {
  }

  /**
   * A duplicate id keeps the first widget in the map and does not get this screen as its listener,
   * but as a distinct object it can still be added to activeWidgets.
   */
  public void registerWidget(Widget widget) {
    if (widgets.get(widget.getIndex()) == null) {
      widgets.put(widget.getIndex(), widget);
      widget.setListener(this);
    }
    if (widget.isEnabled() && !activeWidgets.contains(widget)) {
      activeWidgets.addElement(widget);
    }
  }

  /**
   * Picks the top-most selectable widget, and the left-most among equal tops; for example, with
   * tops 50 and 20, the one at 20 wins. The current focusWidget is kept as the starting candidate,
   * so callers clear it first. Returns false and leaves focus null when nothing qualifies.
   */
  protected boolean chooseDefaultFocus() {
    int count = widgets.size();
    for (int i = 0; i < count; i++) {
      Widget wg = (Widget) widgets.nextValue();
      if (wg.isEnabled() && wg.hasFlag(262144)
          && wg.isSelectable()) {
        if (focusWidget == null) {
          focusWidget = wg;
        } else if (focusWidget.getTop() > wg.getTop()) {
          focusWidget = wg;
        } else if (focusWidget.getTop() == wg.getTop()
            && focusWidget.getLeft() > wg.getLeft()) {
          focusWidget = wg;
        }
      }
    }
    if (focusWidget != null) {
      focusWidget.setHighlighted(true);
      return true;
    }
    return false;
  }

  protected void focusDefault() {
    // An explicit default id overrides the position rule; if that widget is missing or disabled,
    // focus is left unchanged with no fallback.
    if (-1 == defaultFocusId) {
      chooseDefaultFocus();
    } else {
      Widget widget = getWidget(defaultFocusId);
      if (widget != null && widget.isEnabled()) {
        focusWidget = widget;
        focusWidget.setHighlighted(true);
      }
    }
  }

  protected void paintWidgets(Graphics g) {
    pendingWidget = null;
    if (activeWidgets == null)
      return;
    int count = activeWidgets.size();
    for (int i = 0; i < count; i++) {
      Widget widget = (Widget) activeWidgets.elementAt(i);
      // a grid with flag 16 is painted last, on top of the others
      if (widget instanceof ItemGrid && widget.hasFlag(16))
        pendingWidget = widget;
      else if (widget.isEnabled())
        widget.paint(g);
    }
    if (pendingWidget != null)
      pendingWidget.paint(g);
  }

  public Widget getWidget(int index) {
    return (Widget) widgets.get(index);
  }

  /**
   * Shows the widget without moving focus to it.
   */
  public void showWidget(int widgetId) {
    setWidgetShown(widgetId, false);
  }

  public int getFocusId() {
    if (null == focusWidget)
      return -1;
    return focusWidget.getIndex();
  }

  public void setWidgetShown(int widgetId, boolean yes) {
    Widget widget = getWidget(widgetId);
    if (null == widget)
      return;
    // Acts only on a widget that is currently not enabled; with yes set, it also takes focus.
    if (!widget.isEnabled()) {
      widget.setVisible(true);
      if (yes) {
        setFocus(widget.getIndex());
      }
    }
  }

  public void hideWidget(int widgetId) {
    Widget widget = getWidget(widgetId);
    if (widget == null) {
      return;
    }
    if (widget.isEnabled()) {
      widget.setVisible(false);
      if (widget == focusWidget) {
        if (!chooseDefaultFocus()) {
          setFocus(-1);
        }
      }
    }
    // The widget leaves the active list even if it was already hidden.
    activeWidgets.removeElement(widget);
  }

  /**
   * Re-focusing the current widget does nothing, and -1 clears focus. An unknown or disabled id
   * leaves focus unchanged. A new focus moves to the end of activeWidgets, so it is painted last
   * and hit-tested first, and a change fires onEvent type 1.
   */
  public void setFocus(int id) {
    if (null != focusWidget && id == focusWidget.getIndex()) {
      return;
    }
    if (id == -1) {
      if (focusWidget != null) {
        focusWidget.setHighlighted(false);
        focusWidget = null;
      }
    } else {
      Widget newFocus = getWidget(id);
      Widget oldFocus = focusWidget;
      boolean changed = false;
      if (newFocus != null && newFocus.isEnabled()) {
        activeWidgets.removeElement(newFocus);
        activeWidgets.addElement(newFocus);
        if (oldFocus != null) {
          oldFocus.setHighlighted(false);
        }
        changed = oldFocus != newFocus;
        focusWidget = newFocus;
        focusWidget.setHighlighted(true);
        if (changed) {
          onEvent(1, focusWidget);
        }
      }
    }
  }

  public void closeScreen() {
    UiManager.getInstance().removeScreen(index / 1000);
  }

  public void handleReturnKey(int navKey) {
    // Since keyCodes[1] and keyCodes[0] differ, this fires on the back key. It presses the right
    // softkey through its own layout, unless that softkey already has focus.
    if (navKey != Config.keyCodes[1] && navKey == Config.keyCodes[0]) {
      if (-1 != rightId) {
        Widget w = getWidget(rightId);
        if (w != null && w.isEnabled()
            && (focusWidget == null || rightId != focusWidget.index)) {
          w.setFlag(8, true);
          w.layout(0, Config.keyCodes[6], -1, -1);
        }
      }
    }
  }

  /**
   * Softkeys are excluded, so directional navigation never lands on them.
   */
  boolean isNavigable(Widget w) {
    return w.isEnabled() && w.isSelectable()
        && w.hasFlag(262144)
        && w.getIndex() != rightId && w.getIndex() != leftId;
  }

  /**
   * As a nested screen losing highlight, it sends event 6 and drops its inner focus; gaining
   * highlight sends event 7 for the inner focus it still has.
   */
  public void setHighlighted(boolean highlighted) {
    super.setHighlighted(highlighted);
    if (!highlighted && null != focusWidget) {
      onEvent(6, focusWidget);
      focusWidget.setHighlighted(false);
      focusWidget = null;
    } else if (highlighted && null != focusWidget) {
      onEvent(7, focusWidget);
    }
  }

  /**
   * A screen is selectable only if some active child has flag 262144 and is selectable, and then
   * only if the base class agrees.
   */
  public boolean isSelectable() {
    int count = activeWidgets.size();
    for (int i = 0; i < count; i++) {
      Widget wg = (Widget) activeWidgets.elementAt(i);
      if (wg.hasFlag(262144) && wg.isSelectable()) {
        return super.isSelectable();
      }
    }
    return false;
  }

  public boolean tryNavigate(int keyCode, Widget ignored) {
    if (0 == keyCode)
      return false;
    // Precondition: when the key is directional and the reference widget is non-null and enabled,
    // the search below uses it. Without a usable reference, a directional key falls back to
    // chooseDefaultFocus.
    if ((ignored == null || !ignored.isEnabled())
        && (Config.keyCodes[2] == keyCode || Config.keyCodes[3] == keyCode
            || Config.keyCodes[4] == keyCode || Config.keyCodes[5] == keyCode))
      return chooseDefaultFocus();
    int targetWidgetId = -1;
    if (Config.keyCodes[2] == keyCode || Config.keyCodes[3] == keyCode) {
      // An explicit neighbour id in the widget takes precedence over the geometric search.
      targetWidgetId = Config.keyCodes[2] == keyCode ? ignored.labelId
          : ignored.hintId;
      if (-1 == targetWidgetId) {
        int minD0 = 999;
        for (int i = 0, count = activeWidgets.size(); i < count; i++) {
          Widget wg = (Widget) activeWidgets.elementAt(i);
          if (ignored == wg || !isNavigable(wg))
            continue;
          // The gap must be on the pressed side (d0 >= 0), and the vertical offset at most twice
          // the horizontal centre distance. Cost = gap + 2 * vertical offset; for example, gap 10
          // and offset 4 give 18. Candidates with a cost of 999 or more are never chosen.
          int d0 = Config.keyCodes[2] == keyCode ? ignored.getX()
              - wg.getRight() : wg.getX() - ignored.getRight();
          if (d0 < 0)
            continue;
          int d1 = Math.abs(wg.getCenterY() - ignored.getCenterY());
          if (d1 > 2 * Math.abs(wg.getCenterX() - ignored.getCenterX()))
            continue;
          int d = d0 + d1 * 2;
          if (d < minD0) {
            minD0 = d;
            targetWidgetId = wg.getIndex();
          }
        }
      }
    } else if (Config.keyCodes[4] == keyCode || Config.keyCodes[5] == keyCode) {
      targetWidgetId = Config.keyCodes[4] == keyCode ? ignored.valueId
          : ignored.unitId;
      if (-1 == targetWidgetId) {
        int minD0 = 999;
        for (int i = 0, count = activeWidgets.size(); i < count; i++) {
          Widget wg = (Widget) activeWidgets.elementAt(i);
          if (ignored == wg || !isNavigable(wg))
            continue;
          int d0 = -1;
          if (keyCode == Config.keyCodes[4]) {
            // The saved top and bottom are used when present, so vertical distance uses those
            // values rather than the current position.
            int top = ignored.hasSavedTop() ? ignored.getSavedTop() : ignored
                .getY();
            int bottom = wg.hasSavedTop() ? wg.getSavedBottom() : wg.getBottom();
            d0 = top - bottom;
          } else if (keyCode == Config.keyCodes[5]) {
            int top = wg.hasSavedTop() ? wg.getSavedTop() : wg.getY();
            int bottom = ignored.hasSavedTop() ? ignored.getSavedBottom()
                : ignored.getBottom();
            d0 = top - bottom;
          }
          if (d0 < 0)
            continue;
          int d1 = Math.abs(wg.getCenterX() - ignored.getCenterX());
          // Vertical moves weigh the gap double: cost = 2 * gap + horizontal centre offset.
          int d = 2 * d0 + d1;
          if (d < minD0) {
            minD0 = d;
            targetWidgetId = wg.getIndex();
          }
        }
      }
    }
    if (-1 != targetWidgetId && targetWidgetId != leftId
        && targetWidgetId != rightId) {
      setFocus(targetWidgetId);
      // Focusing a nested screen moves into it: its own default focus is set and it is sent event
      // 7.
      if (focusWidget != null && 1 == focusWidget.getType()) {
        WidgetScreen tp = (WidgetScreen) focusWidget;
        tp.focusDefault();
        tp.onEvent(7, tp.focusWidget);
      }
    }
    // Returns true whenever a target was found, even if it was a softkey or setFocus refused it.
    return -1 != targetWidgetId;
  }

  public boolean handleEvent(int type) {
    if (null != focusWidget && focusWidget.isEnabled()) {
      // The focused widget gets the first chance at the event; only if it declines is directional
      // navigation tried.
      if (focusWidget.handleEvent(type))
        return true;
      if (!tryNavigate(type, focusWidget)) {
        return false;
      }
      return true;
    }
    return false;
  }

  public void dispatchPointer(int type, int keyCode, int u, int v) {
    // Type 0, including actions suppressed by the cooldown in layout, is ignored.
    if (0 == type)
      return;
    if (!handleEvent(type) && null != focusWidget) {
      focusWidget.layout(type, keyCode, u, v);
    }
  }

  /**
   * The left softkey returns true without taking focus. The right softkey simulates the back key
   * through layout and returns false. Any other widget handles the point by type and then takes
   * focus, and the result is true.
   */
  public boolean applyWidgetAction(Widget widget, int u, int v) {
    int index_ = widget.getIndex();
    if (index_ == leftId)
      return true;
    if (index_ == rightId) {
      layout(Config.keyCodes[0], Config.keyCodes[0], -1, -1);
      return false;
    }
    boolean ret = true;
    if (widget.getType() == 4) {
      ((ItemGrid) widget).selectAt(u, v);
      ret = true;
    } else if (widget.getType() == 12) {
      ((ListView) widget).selectAt(u, v);
      ret = true;
    } else if (widget.getType() == 11) {
      ((ItemPanel) widget).handlePointer(u, v);
      ret = true;
    } else if (widget.getType() == 7) {
      ret = true;
    } else if (1 == widget.getType()) {
      ret = true;
    }
    setFocus(index_);
    return ret;
  }

  /**
   * Looks for a type-2 widget whose integer value equals id.
   */
  public boolean containsId(int id) {
    int count = widgets.size();
    for (int i = 0; i < count; i++) {
      Widget widget = (Widget) widgets.nextValue();
      if (widget.getType() == 2 && id == ((TextItem) widget).getIntValue()) {
        return true;
      }
    }
    return false;
  }

  public int getTag() {
    return tag;
  }

  public void setTag(int id) {
    tag = id;
  }

  public void onRefresh() {
  }

  public int getMinValue() {
    return 0;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  /**
   * Moves currentPage by dpage within 1..maxPages and sets which of the two page widgets can be
   * selected. At page 3 of 3 with dpage +1, the new page 4 reverts to 3, the next widget becomes
   * unselectable and the result is false. At page 2 with dpage -1, the page becomes 1, the
   * previous widget becomes unselectable and the result is true. maxPages 0 makes both widgets
   * unselectable and returns false.
   */
  public boolean turnPage(int dpage, int chainLabel, int keyLabel,
      int maxPages) {
    boolean result = false;
    int page = currentPage;
    int chainlabel = chainLabel, chainwaid = keyLabel;
    int newpage = page + dpage;
    if (newpage < 1 || newpage > maxPages) {
      newpage = newpage - dpage;
    }
    if (maxPages == 0) {
      ((TextItem) getWidget(chainlabel)).setSelectable(false);
      ((TextItem) getWidget(chainwaid)).setSelectable(false);
      return false;
    }
    // Only the first widget's presence is checked; the second is expected to exist alongside it.
    if (this.getWidget(chainlabel) != null) {

      ((TextItem) getWidget(chainlabel)).setSelectable(true);
      ((TextItem) getWidget(chainwaid)).setSelectable(true);
      if (newpage == 1) {
        ((TextItem) getWidget(chainlabel)).setSelectable(false);
      }
      if (newpage == maxPages) {
        ((TextItem) getWidget(chainwaid)).setSelectable(false);
      }
    }
    // dpage 0 only refreshes the two widgets' states and returns false.
    if (dpage != 0) {
      if ((dpage < 0 && page == 1) || (dpage > 0 && page == maxPages)) {
      } else {
        result = true;
        currentPage = newpage;
      }
    }
    return result;
  }

  /**
   * Same checks as turnPage, but the current page comes from the caller and currentPage is never
   * changed; the result only reports whether the move is allowed.
   */
  public boolean turnPageLimited(int dpage, int chainLabel, int keyLabel,
      int page, int maxPages) {
    boolean result = false;

    int chainlabel = chainLabel, chainwaid = keyLabel;
    int newpage = page + dpage;
    if (newpage < 1 || newpage > maxPages) {
      newpage = newpage - dpage;
    }
    if (maxPages == 0) {
      ((TextItem) getWidget(chainlabel)).setSelectable(false);
      ((TextItem) getWidget(chainwaid)).setSelectable(false);
      return false;
    }
    if (this.getWidget(chainlabel) != null) {

      ((TextItem) getWidget(chainlabel)).setSelectable(true);
      ((TextItem) getWidget(chainwaid)).setSelectable(true);
      if (newpage == 1) {
        ((TextItem) getWidget(chainlabel)).setSelectable(false);
      }
      if (newpage == maxPages) {
        ((TextItem) getWidget(chainwaid)).setSelectable(false);
      }
    }
    if (dpage != 0) {
      if ((dpage < 0 && page == 1) || (dpage > 0 && page == maxPages)) {
      } else {
        result = true;
      }
    }
    return result;
  }
}
