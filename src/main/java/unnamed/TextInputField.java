/*
 * Input box widget: the constructor reads its settings from a DataReader after the base
 * properties. paint draws the text, masked when the mode is 4, with a blinking cursor while
 * highlighted, and getText or getIntValue return the content. The mode in params[1] decides
 * masking and whether a number can be read.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public class TextInputField extends Widget {

    // 参数：[最大长度, 输入模式, 保留]
    private int[] params = new int[3];

    // 文本内容
    private StringBuffer textBuffer = new StringBuffer("");

    // 光标闪烁
    private String[] cursors = new String[]{"|", ""};
    /**
     * Time of the last blink. blinkPhase indexes cursors: 0 draws '|' and 1 draws nothing.
     */
    private long lastBlinkTime;
    private byte blinkPhase;

    // 字符计数
    private int textLength;

    public TextInputField(int id, DataReader reader) throws UnsupportedEncodingException {
        super(0, 0);

        // 默认模式
        this.params[0] = 10;  // 最大长度
        setMode(0);  // 默认文本模式

        // 加载基本属性
        load(id, reader);

        // 最大长度（读取后覆盖params[0]）
        setMaxLength(reader.readByte());

        // 读取并忽略一个字符串
        reader.readString();

        // 输入模式标志
        byte flags = reader.readByte();

        // The reads above must follow the stream order after load: a max-length byte, an ignored
        // string, then this flag byte. Only one mode is kept. Flag 8 gives mode 1, otherwise flag
        // 4 gives mode 2, and flag 2 then overrides either with mode 4. Example: flags 10 (8 and
        // 2) end in mode 4, so getIntValue returns -1.
        if ((flags & 8) != 0) {
            // 数字模式
            setMode(1);
        } else if ((flags & 4) != 0) {
            setMode(2);
        }

        if ((flags & 2) != 0) {
            // 密码模式（掩码显示）
            setFlag(2, true);
            setMode(4);
        }

        if ((flags & 1) != 0) {
            setFlag(1, true);
        }

        // 默认颜色（黑色）
        this.color = 0;
    }

    public byte getType() {
        return 7;
    }

    /**
     * 设置输入模式
     * @param mode 1=数字, 4=密码（掩码显示）
     */
    public void setMode(int mode) {
        this.params[1] = mode;
    }

    public int getCenterX() {
        return this.left;
    }

    /**
     * 处理按键事件
     */
    public void layout(int x, int keyCode, int w, int h) {
        // Despite its name this reports a key press: the key at Config.keyCodes[6] sends event 2
        // to the listener, if one is set.
        if (keyCode == Config.keyCodes[6] && this.listener != null) {
            this.listener.onEvent(2, this);
        }
    }

    /**
     * 获取文本缓冲区
     */
    private StringBuffer getBuffer() {
        return this.textBuffer;
    }

    /**
     * 获取文本内容
     */
    public String getText() {
        return getBuffer().toString();
    }

    /**
     * 获取数字值
     */
    public int getIntValue() {
        int value = -1;

        // A number is read only when mode bit 1 is set and the text is not empty; otherwise the
        // result is -1. Non-digit text makes Integer.parseInt throw NumberFormatException.
        if ((this.params[1] & 1) != 0) {
            String text = this.textBuffer.toString();
            if (!text.equals("")) {
                value = Integer.parseInt(text);
            }
        }

        return value;
    }

    /**
     * 设置最大长度
     */
    public void setMaxLength(int max) {
        this.params[0] = max;
    }

    /**
     * 获取最大长度
     */
    public int getMaxLength() {
        return this.params[0];
    }

    /**
     * 设置文本内容
     */
    public void setText4(String text) {
        this.textBuffer = null;
        // Replaces the content with a new buffer and stores the length in textLength.
        this.textLength = text.length();
        this.textBuffer = new StringBuffer("");
        this.textBuffer.append(text);
    }

    /**
     * 掩码处理（密码）
     */
    private String maskText(String text) {
        int length = text.length();
        String masked = "";

        for (int i = 0; i < length; i++) {
            // One '*' per character, so 'abc' becomes '***'.
            masked = new StringBuffer().append(masked).append("*").toString();
        }

        return masked;
    }

    /**
     * 更新闪烁状态
     */
    public void updateFlags() {
        // Flips the phase at most once per 100 ms. paint calls this, so the cursor blinks only
        // while the field is painted highlighted.
        if (System.currentTimeMillis() - this.lastBlinkTime >= 100L) {
            this.lastBlinkTime = System.currentTimeMillis();
            this.blinkPhase++;
            if (this.blinkPhase > 1) {
                this.blinkPhase = 0;
            }
        }
    }

    public void paint(Graphics g) {
        g.setFont(this.font);
        // The offset centers the font vertically; for example, height 20 and font height 14 give
        // 3.
        int offset = (this.height - this.font.getHeight()) >> 1;
        String text = this.textBuffer.toString();

        if (this.params[1] == 4) {
            text = maskText(text);
        }

        if (isHighlighted()) {
            StringUtil.drawPanel(g, this.left, this.top,
                    this.width, this.height, 0, 16777215);
            g.setColor(0);
            g.drawLine(this.left, this.top,
                    this.left + this.width, this.top);
            g.drawLine(this.left, this.top,
                    this.left, this.top + this.height);
            int textWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                textWidth += this.font.charWidth(text.charAt(i));
            }

            // The cursor is drawn after the text only while the text is narrower than the field.
            if (textWidth < this.width) {
                g.drawString(this.cursors[this.blinkPhase],
                        this.left + 1 + textWidth,
                        this.top + offset, 0);
            }

            updateFlags();
        } else {
            StringUtil.drawBoxWithEdge(g, this.left, this.top, this.width, this.height,
                    13552590, 0, GameText.colorValues[10]);
        }

        // The clip is the field plus one pixel, so longer text is cut at the edge; it is restored
        // afterwards.
        g.setClip(this.left, this.top, this.width + 1, this.height + 1);
        g.setColor(this.color);
        g.drawString(text, this.left + 2, this.top + offset, 0);
        StringUtil.restoreClip(g);
    }
}
