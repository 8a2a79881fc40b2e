/*
 * Parses markup text into RichSegment entries, lays them out into lines of a given width and draws
 * them, tracking which embedded link has focus. parse splits the text into plain text, '#(...)'
 * icon tags, '*(...)' link tags and '*digit' color switches. finishLayout then wraps the entries
 * into a shared static buffer, inserting kind 5 line breaks, and swaps that buffer in as the item
 * list. drawContent walks the laid-out items, records the hit box of the focused link and, while
 * its group is selected, publishes that link's data in static fields read through the static
 * getters. Line height, icon size, font and the build buffer are static and shared by every
 * instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText {

    // 图标尺寸
    private static int iconWidth = 16;
    /**
     * drawIcon overwrites both with the size of the last icon drawn (its width plus 2). All
     * instances share them, so layout, computeWidth and hit boxes use whichever icon was drawn
     * most recently.
     */
    private static int iconHeight = 16;

    // 内容元素列表
    private Vector items;

    // 布局输出列表（构建阶段）
    private static Vector laidOutItems;

    // 布局约束
    private int maxWidth;       // 最大宽度
    /**
     * One line height per line is added by finishLayout and wrapText, the last line included;
     * trimLines resets it to the lines it keeps.
     */
    private int contentHeight;  // 整体高度
    /**
     * Width used so far on the line being built; it only matters during finishLayout and wrapText.
     */
    private int lineWidth;      // 当前行宽度

    // 当前字体
    private static Font font;

    // 行高
    private static int lineHeight;

    // 选中项静态状态
    private static String selectedText;
    /**
     * drawContent writes these for the focused link of the selected group, and the static getters
     * read them. selectedKind is 0 for a text link, where only the text is set, and 1 for an icon,
     * where text, id and code are set.
     */
    private static int selectedId;
    private static long selectedCode;
    private static int selectedKind;

    // 选择框图标
    IconRef selectorIcon = new IconRef(5621818, 2);

    // 状态字段
    private int focusId;
    /**
     * Counts the links created by parse, and each link gets slot linkCount - 1, so slots run 0, 1,
     * 2 and so on. parse does not reset it, so reparsing the same instance continues the
     * numbering. focusId is compared with each segment's slot to find the focused link.
     */
    private int linkCount;

    // 绘制原点
    private int originX;
    /**
     * Top-left corner of the last drawContent call; findFocusY replays the layout from here.
     */
    private int originY;

    // 点击事件监听器
    private ItemPanel listener;

    // 父容器索引
    private int groupId;

    static {
        font = Config.font;
        // Line height is the font baseline plus 2 pixels, for example 14 for a baseline of 12.
        lineHeight = font.getBaselinePosition() + 2;
        selectedText = "";
        selectedId = 0;
        selectedCode = 0L;
        selectedKind = 0;
    }

    public RichText() {
        this.items = new Vector(1);

        // The build buffer is static, and it is created only if it is null at this point.
        if (laidOutItems == null) {
            laidOutItems = new Vector(1);
        }
    }

    /**
     * 绘制内容
     */
    public int drawContent(Graphics gfx, int x, int y,
                           int areaWidth, int tint, boolean selected) {
        // The origin is stored for findFocusY, which repeats this walk without drawing.
        this.originX = x;
        this.originY = y;

        gfx.setFont(font);
        gfx.setColor(GameText.colorValues[0]);

        int size = items.size();
        for (int i = 0; i < size; i++) {
            RichSegment rec = (RichSegment) items.elementAt(i);

            if (rec.kind == 1) {
                // 普通文本
                int color = gfx.getColor();
                StringUtil.drawText(gfx, rec.label, x - 1, y - 1,
                        Config.font, color, 0);

                // A text segment is the focused link when its slot equals focusId and flag 4 is
                // set. Its hit box is stored in hp, mp, exp and gold as x, y, width and height for
                // handlePointer.
                if (rec.slot == focusId && (rec.flags & 4) != 0) {
                    // 记录可点击区域
                    rec.hp = x;
                    rec.mp = y;
                    rec.exp = font.stringWidth(rec.label);
                    rec.gold = lineHeight;

                    // 绘制选中框
                    if (listener.getSelectedIndex() == groupId && selected) {
                        this.selectorIcon.draw(gfx, x + 6, y + 9);
                        selectedText = rec.text;
                        selectedKind = 0;
                    }
                }

                x += font.stringWidth(rec.label);

            } else if (rec.kind == 0) {
                // 图标
                drawIcon(gfx, rec, x, y, tint);

                // The color is read after drawIcon and restored after the highlight fill, so a
                // highlighted icon does not change the color of the text that follows.
                int color = gfx.getColor();

                // Icon links use flag 2. The fields published for them are count as text, level as
                // id and value as code.
                if (rec.slot == focusId && (rec.flags & 2) != 0) {
                    // 记录可点击区域
                    rec.hp = x;
                    rec.mp = y;
                    rec.exp = iconWidth;
                    rec.gold = iconHeight;

                    // 绘制选中框
                    if (listener.getSelectedIndex() == groupId && selected) {
                        StringUtil.fillRect(gfx, x, y, iconWidth - 1,
                                iconHeight, GameText.colorValues[2]);

                        selectedText = Integer.toString(rec.count);
                        selectedId = rec.level;
                        selectedCode = rec.value;
                        selectedKind = 1;
                    }
                }

                x += iconWidth;
                gfx.setColor(color);

            } else if (rec.kind == 2) {
                // 颜色切换
                gfx.setColor(GameText.colorValues[(int) rec.value]);
            } else if (rec.kind == 5) {
                // 换行
                y += lineHeight;
                // A break moves down one line height and returns to the left edge given to this
                // call.
                x = this.originX;
            } else if (rec.kind == 3) {
                // 重置字体
                gfx.setFont(font);
                lineHeight = font.getBaselinePosition() + 2;
            }
        }

        // Returns the y reached. Layout always ends with a break, so this is one line below the
        // last line; for example, two lines drawn from y 10 with line height 14 return 38.
        return y;
    }

    /**
     * 绘制图标
     */
    private void drawIcon(Graphics gfx, RichSegment rec, int x, int y,
                          int tint) {
        IconRef icon = null;

        try {
            // The icon code splits into an image id (code / 100) and a frame (last two digits mod
            // 25). Example: code 4231 gives id 42 and frame 31 mod 25 = 6.
            icon = new IconRef((int) rec.value / 100,
                    (int) rec.value % 100 % 25);

            if (icon == null) {
                icon = new IconRef(5251515, (int) rec.value % 25);
            }

            if (icon.getWidth() != 0) {
                iconWidth = icon.getWidth() + 2;
            }

            if (icon.getHeight() != 0) {
                iconHeight = icon.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (icon != null) {
            icon.drawTinted(gfx, x, y, tint);
        }
    }

    /**
     * 完成布局计算
     */
    private void finishLayout() {
        // Reads items as parsed and appends to the static laidOutItems, which wrapText also fills,
        // then swaps the result in.
        lineWidth = 0;
        contentHeight = 0;
        int size = items.size();

        for (int i = 0; i < size; i++) {
            RichSegment rec = (RichSegment) items.elementAt(i);

            if (rec.kind == 3) {
                lineHeight = font.getBaselinePosition() + 2;
                laidOutItems.addElement(rec);
            } else if (rec.kind == 1) {
                // Text gets the space left on the current line; wrapText splits it as needed and
                // updates lineWidth.
                wrapText(rec.label, maxWidth - lineWidth, font,
                        rec.count, rec.text, rec.slot, (int) rec.value, rec.flags);
            } else if (rec.kind == 0) {
                // An icon that does not fit starts a new line and becomes its first item. Example:
                // maxWidth 100, lineWidth 90 and iconWidth 18 leave 10, so a break is added and
                // lineWidth becomes 18.
                if (maxWidth - lineWidth < iconWidth) {
                    laidOutItems.addElement(new RichSegment(
                            (byte) 5, 0, 0L, 0, 0, (byte) 0));
                    contentHeight += lineHeight;
                    lineWidth = iconWidth;
                } else {
                    lineWidth += iconWidth;
                }

                laidOutItems.addElement(rec);
            } else {
                laidOutItems.addElement(rec);
            }
        }

        // The last line is counted and closed with a break, so every line, the last one included,
        // ends in a kind 5 entry. countLineBreaks and trimLines depend on this.
        contentHeight += lineHeight;
        laidOutItems.addElement(new RichSegment(
                (byte) 5, 0, 0L, 0, 0, (byte) 0));
        // The buffer becomes the item list and the static reference is cleared, so the next parse
        // creates a new one.
        items = laidOutItems;
        laidOutItems = null;
    }

    /**
     * 文本换行
     */
    private void wrapText(String text, int width, Font font,
                          int count, String label, int slot,
                          int value, byte flags) {
        if (text == null) {
            return;
        }

        // Whole text is kept in one piece only when the line stays strictly under maxWidth.
        if (lineWidth + font.stringWidth(text) < maxWidth) {
            lineWidth += font.stringWidth(text);
            laidOutItems.addElement(new RichSegment(
                    text, 0, label, slot, value, flags));
            return;
        }

        // 逐字符查找换行点
        for (int i = 0; i < text.length(); i++) {
            if (font.substringWidth(text, 0, i + 1) < width) {
                continue;
            }

            // Not even one character fits in what is left of the line, so the line is closed
            // first.
            if (i == 0) {
                laidOutItems.addElement(new RichSegment(
                        (byte) 5, 0, 0L, 0, 0, (byte) 0));
                contentHeight += lineHeight;
                lineWidth = 0;
                // The retry keeps the link fields; only split tail parts carry slot 0 and flags 0,
                // so a wrapped link is clickable on its first piece.
                wrapText(text, maxWidth, font, count,
                        label, slot, value, flags);
            } else {
                // The head piece keeps the link fields. The tail goes on the next line
                // and is wrapped again.
                laidOutItems.addElement(new RichSegment(
                        text.substring(0, i), 0, label, slot, value, flags));
                laidOutItems.addElement(new RichSegment(
                        (byte) 5, 0, 0L, 0, 0, (byte) 0));
                contentHeight += lineHeight;
                lineWidth = 0;

                if (i < text.length()) {
                    wrapText(
                            text.substring(i, text.length()),
                            maxWidth, font, count, label, 0, value, (byte) 0);
                }
            }

            return;
        }
    }

    /**
     * 创建富文本实例
     */
    public static RichText create(String text, int width,
                                  boolean iconOnly, boolean hasLink) {
        // The third argument becomes parse's hasRef, which turns tags into focusable links.
        RichText richText = new RichText();
        richText.parse(text, width, iconOnly, hasLink);
        return richText;
    }

    /**
     * 获取行高
     */
    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * 设置焦点ID
     */
    public void setFocusId(int focusId) {
        this.focusId = focusId;
    }

    /**
     * 获取焦点ID
     */
    public int getFocusId() {
        return focusId;
    }

    /**
     * 获取链接数
     */
    public int getLinkCount() {
        return linkCount;
    }

    /**
     * 获取当前选中文本
     */
    public static String getSelectedText() {
        return selectedText;
    }

    /**
     * 获取选中ID
     */
    public static int getSelectedId() {
        return selectedId;
    }

    /**
     * 获取选中code
     */
    public static long getSelectedCode() {
        return selectedCode;
    }

    /**
     * 获取选中类型
     */
    public static int getSelectedKind() {
        return selectedKind;
    }

    /**
     * 解析标签文本
     */
    public void parse(String text, int width,
                      boolean hasRef, boolean parseAll) {
        // Each call starts a new build buffer and empties items, so any earlier layout is
        // discarded; linkCount is kept.
        this.maxWidth = width;
        laidOutItems = null;

        if (laidOutItems == null) {
            laidOutItems = new Vector(1);
        }

        items.removeAllElements();

        while (true) {
            int starIdx = 0;
            int hashIdx = 0;
            // Each pass handles whichever of '*' and '#' comes first and cuts the consumed part
            // off text.
            starIdx = text.indexOf("*");
            hashIdx = text.indexOf("#");

            // No markers are left, so the rest becomes one plain text segment.
            if (starIdx == -1 && hashIdx == -1) {
                if (text.length() > 0) {
                    items.addElement(new RichSegment(
                            text.substring(0, text.length()), 0, "", 0, 0, (byte) 0));
                }
                break;
            }

            // '#' comes before any '*', or it is the only marker present.
            if ((starIdx > hashIdx || starIdx == -1) && hashIdx != -1) {
                // 处理 # 标签
                if (hashIdx > 0) {
                    items.addElement(new RichSegment(
                            text.substring(0, hashIdx), 0, "", 0, 0, (byte) 0));
                    text = text.substring(hashIdx, text.length());
                }

                int hashPos = text.indexOf("#");
                int closeParen = text.indexOf(")");
                int commaIdx = text.indexOf(",");
                int dotIdx = text.indexOf(".");

                // An icon tag needs '(' right after '#', then numbers before the first ',', between
                // it and the first '.', and between that and the first ')'. The first ',', '.' and
                // ')' are taken from anywhere in the remaining text, not only inside the tag.
                if (hashPos + 1 < text.length()
                        && text.charAt(hashPos + 1) == '('
                        && commaIdx >= hashPos + 2
                        && dotIdx > commaIdx
                        && closeParen > dotIdx
                        && StringUtil.isNumeric(text.substring(hashPos + 2, commaIdx))
                        && StringUtil.isNumeric(text.substring(commaIdx + 1, dotIdx))
                        && StringUtil.isNumeric(text.substring(dotIdx + 1, closeParen))) {
                    byte flags = 0;

                    // With hasRef the icon becomes a link with flag 2 and the next slot. Example:
                    // '#(4231,5.9)' gives code 4231, with 9 and 5 in the two int positions.
                    if (hasRef) {
                        flags = 2;
                        linkCount++;
                        long code = Long.parseLong(
                                text.substring(hashPos + 2, commaIdx));

                        // For this code family flag 8 replaces flag 2 and the count is taken back,
                        // so the icon is drawn but never passes the focus checks.
                        if (code / 100L == 5251515L) {
                            flags = 8;
                            linkCount--;
                        }

                        items.addElement(new RichSegment((byte) 0,
                                linkCount - 1, code,
                                Integer.parseInt(
                                        text.substring(dotIdx + 1, closeParen)),
                                Integer.parseInt(
                                        text.substring(commaIdx + 1, dotIdx)), flags));
                        text = text.substring(closeParen + 1, text.length());
                        continue;
                    }

                    // Without hasRef the icon gets slot 0 and no flags, so it is never focusable.
                    long code = Long.parseLong(
                            text.substring(hashPos + 2, commaIdx));
                    items.addElement(new RichSegment((byte) 0, 0, code,
                            Integer.parseInt(text.substring(dotIdx + 1, closeParen)),
                            Integer.parseInt(
                                    text.substring(commaIdx + 1, dotIdx)),
                            (byte) 0));
                    text = text.substring(closeParen + 1, text.length());
                    continue;
                }

                // Not a valid tag: the '#' alone is kept as text and scanning resumes after it.
                items.addElement(new RichSegment(
                        text.substring(hashPos, hashPos + 1), 0, "", 0, 0, (byte) 0));
                text = text.substring(1, text.length());
                continue;
            }

            if ((starIdx >= hashIdx && hashIdx != -1) || starIdx == -1) {
                continue;
            }

            // 处理 * 标签
            if (starIdx > 0) {
                items.addElement(new RichSegment(
                        text.substring(0, starIdx), 0, "", 0, 0, (byte) 0));
                text = text.substring(starIdx, text.length());
            }

            starIdx = text.indexOf("*");

            // A '*' as the last character is dropped and parsing ends.
            if (starIdx + 1 >= text.length()) {
                break;
            }

            int closeParen = text.indexOf(")");

            // '*(' counts as a link tag only when the first '(' comes before the first ')'.
            if (text.charAt(starIdx + 1) == '(' && text.indexOf("(") < closeParen) {
                byte flags = 0;

                if (hasRef) {
                    flags = 4;
                    linkCount++;
                    int pipeIdx = text.indexOf("|");
                    int plusIdx = text.indexOf("+");

                    // Extended form '*(label)N|text+', where N is numeric and the first '|' and
                    // '+' follow the ')'. Example: '*(Sword)42|abc+' gives label Sword, count 42
                    // and text abc, and parsing resumes after the '+'.
                    if (pipeIdx > closeParen && plusIdx > pipeIdx
                            && StringUtil.isNumeric(
                            text.substring(closeParen + 1, pipeIdx))) {
                        int parseInt = Integer.parseInt(
                                text.substring(closeParen + 1, pipeIdx));
                        items.addElement(new RichSegment(
                                text.substring(starIdx + 2, closeParen),
                                parseInt,
                                text.substring(pipeIdx + 1, plusIdx),
                                linkCount - 1, 0, flags));
                        text = text.substring(plusIdx + 1, text.length());
                        continue;
                    }

                    // Otherwise the link shows the tag as written, markers included, and its text
                    // is empty.
                    items.addElement(new RichSegment(
                            text.substring(starIdx, closeParen + 1),
                            0, "", linkCount - 1, 0, flags));
                    text = text.substring(closeParen + 1, text.length());
                    continue;
                }

                // Without hasRef only the label inside the parentheses is shown, with no flags, so
                // it never takes focus.
                items.addElement(new RichSegment(
                        text.substring(starIdx + 2, closeParen),
                        0, "", linkCount - 1, 0, (byte) 0));
                text = text.substring(closeParen + 1, text.length());
                continue;

            } else {
                // '*' followed by a digit switches to that color index; any other character keeps
                // both characters as literal text. text starts with '*' here, so dropping two
                // characters removes exactly that pair.
                if (java.lang.Character.isDigit(text.charAt(starIdx + 1))) {
                    items.addElement(new RichSegment((byte) 2, 0,
                            Byte.parseByte(
                                    text.substring(starIdx + 1, starIdx + 2)),
                            0, 0, (byte) 0));
                } else {
                    items.addElement(new RichSegment(
                            text.substring(starIdx, starIdx + 2), 0, "", 0, 0, (byte) 0));
                }

                text = text.substring(2, text.length());
            }
        }

        finishLayout();
    }

    /**
     * 获取内容高度
     */
    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * 计算内容总宽度
     */
    public int computeWidth() {
        // Width as if everything sat on one line: breaks, color and font entries add nothing, and
        // icons count the current static iconWidth.
        int total = 0;

        for (int i = 0; i < items.size(); i++) {
            RichSegment rec = (RichSegment) items.elementAt(i);

            if (rec.kind == 0) {
                total += iconWidth;
            } else if (rec.kind == 1) {
                total += font.stringWidth(rec.label);
            }
        }

        return total;
    }

    /**
     * 查找焦点元素的Y坐标
     */
    public int findFocusY() {
        // Replays drawContent's line stepping from the origin of the last draw, without painting.
        // Returns the top y of the line holding the focused link and sets selectedKind, or returns
        // 0 when no item matches.
        Object record = null;
        int x = this.originX;
        int y = this.originY;
        int size = items.size();

        for (int i = 0; i < size; i++) {
            RichSegment rec = (RichSegment) items.elementAt(i);

            if (rec.kind == 1) {
                x += font.stringWidth(rec.label);
                if (rec.slot == focusId && (rec.flags & 4) != 0) {
                    selectedKind = 0;
                    return y;
                }
            } else if (rec.kind == 0) {
                x += iconWidth;
                if (rec.slot == focusId && (rec.flags & 2) != 0) {
                    selectedKind = 1;
                    return y;
                }
            } else if (rec.kind == 5) {
                y += lineHeight;
                x = this.originX;
            } else if (rec.kind == 3) {
                lineHeight = font.getBaselinePosition() + 2;
            }
        }

        return 0;
    }

    /**
     * 获取焦点底部Y坐标
     */
    public int getFocusBottom() {
        // With no focused link this gives 0 + lineHeight.
        return findFocusY() + lineHeight;
    }

    /**
     * 处理触摸事件
     */
    public boolean handlePointer(int x, int y) {
        Object record = null;

        // Hit boxes come from drawContent's records for focused links. A hit selects this group in
        // the listener and ends the search.
        for (int i = 0; i < items.size(); i++) {
            RichSegment rec = (RichSegment) items.elementAt(i);

            if (StringUtil.isInRect(x, y, rec.hp, rec.hp + rec.exp,
                    rec.mp, rec.mp + rec.gold)) {
                listener.setSelectedIndex(groupId);
                return true;
            }
        }

        return false;
    }

    /**
     * 统计换行数量
     */
    public int countLineBreaks() {
        // Layout ends every line with a break, so after parse this equals the number of lines, for
        // example 3 for text wrapped into three lines.
        int count = 0;
        int size = items.size();

        for (int i = 0; i < size; i++) {
            if (((RichSegment) items.elementAt(i)).kind == 5) {
                count++;
            }
        }

        return count;
    }

    /**
     * 裁剪超过行数的内容
     */
    public void trimLines(int maxLines) {
        int lineIndex = -1;

        for (int i = items.size() - 1; i >= 0; i--) {
            if (((RichSegment) items.elementAt(i)).kind == 5) {
                lineIndex++;

                if (lineIndex >= maxLines) {
                    // Height becomes maxLines lines. When the text has maxLines lines or fewer,
                    // nothing is removed and the height is unchanged.
                    contentHeight = maxLines * lineHeight;

                    for (int j = i; j >= 0; j--) {
                        // Removing the first element i + 1 times drops indexes 0 through i.
                        items.removeElementAt(0);
                    }

                    return;
                }
            }
        }
    }

    /**
     * 设置监听器
     */
    public void setListener(ItemPanel listener) {
        this.listener = listener;
    }

    /**
     * 设置父容器索引
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * 获取父容器索引
     */
    public int getGroupId() {
        return groupId;
    }
}
