/*
 * Static helpers shared across the client: drawing routines for panels, gauges, digits and
 * shadowed text on a 240x320 canvas; pixel transforms that tint, recolor or grey out images
 * through getRGB and createRGBImage; big-endian byte packing and an XOR-masked, length-prefixed
 * resource reader; input checks and text-token expansion; and record-store persistence of login
 * and option values. The clip helpers share one static saved rectangle, so each saveClip must be
 * followed by its restoreClip before another save. The static initialisers read Config.font and
 * render a glyph offscreen when the class loads, so Config must be ready by then. saveSettings
 * writes its fields in the order loadSettings parses them by index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StringUtil
{
  /**
   * Captured once when the class loads; nothing here refreshes it.
   */
  public static long currentTime = System.currentTimeMillis();
  /**
   * Copied at class load, so a later change to Config.font is not reflected here.
   */
  public static int fontHeight = Config.font.getHeight();
  /**
   * The single saved clip rectangle, written by saveClip and read by restoreClip; a second
   * saveClip before restoring overwrites the first.
   */
  private static short clipX;
  private static short clipY;
  private static short clipWidth;
  private static short clipHeight;
  /**
   * Strip image tiled by drawRegion, built lazily through tintImage and reused while it is wide
   * enough.
   */
  static Image barImage = null;
  public static int[] sharedPixels = null;
  /**
   * One generator shared by every randomInt call.
   */
  private static Random random = new Random();
  public static IconRef digitIcon = new IconRef(5370507, 0);
  public static IconRef cornerIcon = null;
  /**
   * Blank rows below the glyphs minus blank rows above them, for the default font. Adding it to
   * (height - fontHeight) centres the ink of a line, not its font box, in a widget.
   */
  public static int baselineOffset = measureInkHeight(Config.font, "\u4e2d");

  public static void saveClip(Graphics g)
  {
    clipX = (short)g.getClipX();
    clipY = (short)g.getClipY();
    clipWidth = (short)g.getClipWidth();
    clipHeight = (short)g.getClipHeight();
  }

  public static void resetClip(Graphics g) {
    // Widens the clip to the whole 240x320 screen, the same size the soft-key area tests assume.
    g.setClip(0, 0, 240, 320);
  }

  public static void restoreClip(Graphics g) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Accepts only ASCII letters, digits and spaces; an empty string passes, and a null makes
   * length() throw, which the catch turns into false.
   */
  public static boolean isValidName(String s)
  {
    try
    {
      int i = s.length();
      for (int j = 0; j < i; j++)
      {
        char c = s.charAt(j);
        if ((c != ' ') && ((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')))
          return false;
      }
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  public static boolean isValidEmail(String s) {
    try {
      int i = s.indexOf("@");
      if ((i == -1) || (!isValidName(s.substring(0, i))))
        return false;
      String s1;
      if (s.endsWith(".com"))
      {
        s1 = s.substring(i + 1, s.length() - 4);
      }
      else
      {
        if (s.endsWith(".cn"))
          s1 = s.substring(i + 1, s.length() - 3);
        else
          return false;
      }
      if (!isValidName(s1)) return false;
      return true;
    }
    catch (Exception e) {
    }
        return false;
  }

  /**
   * Reads a length-prefixed block. With no result array it reads c header bytes from the stream,
   * XORs them with 0xF when bool is set, and takes the body length from them big-endian: one, two
   * or four header bytes are decoded, any other count gives length 0. It then reads that many body
   * bytes, undoes the same XOR, closes the stream and returns the body. Any exception is printed
   * and yields null.
   */
  public static byte[] unpack(InputStream is, boolean bool, int c, byte[] result)
  {
    if ((is == null) && (result == null)) return null;
    try
    {
      byte[] buf = (byte[])null;
      if (result == null)
      {
        buf = new byte[c];
        try {
          is.read(buf);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      else {
        buf = result;
      }
      if (bool)
      {
        for (int i = 0; i < buf.length; i++) {
          buf[i] = (byte)(buf[i] ^ 0xF);
        }
      }
      byte[] arr = (byte[])null;
      c = 0;
      if (is != null)
      {
        // Header bytes 0x01 0x2C, after any XOR, give a body of 300 bytes.
        if (buf.length == 1) {
          c = buf[0];
        } else if (buf.length == 2)
        {
          c = readShort(buf, 0);
        } else if (buf.length == 4)
        {
          c = readInt(buf, 0);
        }arr = new byte[c];
        int off = 0;
        // read may return fewer bytes than asked, so it loops until the body is full or the stream
        // ends; an early end leaves the unread tail as allocated.
        while (off < c)
        {
          int n = is.read(arr, off, c - off);
          if (n < 0) break;
          off += n;
        }
        if (bool)
        {
          for (int i = 0; i < c; i++) {
            arr[i] = (byte)(arr[i] ^ 0xF);
          }
        }
        // The stream is consumed and closed here, so callers must not reuse it.
        is.close();
        is = null;
      }
      else if (buf != null)
      {
        c = buf.length;
        arr = new byte[c];
        for (int i = 0; i < c; i++)
        {
          arr[i] = buf[i];
          if (bool)
          {
            arr[i] = (byte)(arr[i] ^ 0xF);
          }
        }
      }
      return arr;
    } catch (Exception t) {
      t.printStackTrace();
    }
        return null;
  }

  /**
   * getResourceAsStream returns null for a missing resource; that null reaches unpack, which then
   * returns null.
   */
  public static InputStream openResource(String s)
  {
    try
    {
      return new Object().getClass().getResourceAsStream(s);
    }
    catch (Exception e) {
    }
        return null;
  }

  /** Reads the stream to its end, as available() need not tell a resource's whole length. */
  public static byte[] readAll(InputStream is) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int n;
    while ((n = is.read(chunk)) != -1) bout.write(chunk, 0, n);
    return bout.toByteArray();
  }

  public static byte[] loadResource(String resourceName, boolean flag, int c)
  {
    // The resource path is GameText.separators[0] followed by the name; c is the header size
    // passed to unpack and flag selects the 0xF XOR.
    String s = new StringBuffer().append(GameText.separators[0]).append(resourceName).toString();
    try
    {
      return unpack(openResource(s), flag, c, (byte[])null);
    } catch (Exception t) {
      t.printStackTrace();
    }
        return null;
  }

  /**
   * Treats s2 as a one-character separator: matches come from indexOf(s2) but only one character
   * is skipped. One leading separator is dropped and an empty last piece is not kept, so "|a||b|"
   * gives "a", "", "b". An empty s throws from substring(0, 1).
   */
  public static String[] split(String s, String s2)
  {
    Vector v = new Vector();
    int i = 0;
    if (s.substring(0, 1).equals(s2))
    {
      s = s.substring(1, s.length());
    }
    while ((i = s.indexOf(s2)) != -1) {
      v.addElement(s.substring(0, i));
      s = s.substring(i + 1, s.length());
    }
    if (s.length() != 0) v.addElement(s);
    int j = v.size();
    String[] result = new String[j];
    for (i = 0; i < j; i++)
    {
      v.elementAt(i);
      result[i] = ((String)v.elementAt(i));
    }
    v.removeAllElements(); v = null;
    return result;
  }

  public static void drawColoredText(Graphics g, String s, int x, int y, int c)
  {
    g.setColor(c);
    g.drawString(s, x, y, 0);
  }

  public static void drawText(Graphics g, String s, int x, int y, int anchor)
  {
    g.setColor(Config.textColor);
    g.drawString(s, x, y, anchor);
  }

  public static void drawText(Graphics g, String s, int x, int y, Font f, int c, int c2)
  {
    // Lines with y above -20 or below 320 are skipped; the shadow in c2 goes one pixel right and
    // down, then the text in c covers it.
    if ((y < -20) || (y > 320)) return;
    g.setFont(f);
    g.setColor(c2);
    g.drawString(s, x + 1, y + 1, 0);
    g.setColor(c);
    g.drawString(s, x, y, 0);
  }

  public static void drawRegion(Graphics g, int x, int y, int w, int h, int color, int opacity)
  {
    // Clips to the target rectangle and tiles barImage in rows 5 pixels apart down it, restoring
    // the saved clip afterwards.
    saveClip(g);
    g.setClip(x, y, w, h);
    // tintImage takes the color argument here as its width, with height 5 and alpha level 5 over
    // Config.barColor, so the strip is rebuilt when missing or narrower than that value.
    if ((barImage == null) || (barImage.getWidth() < color))
      barImage = tintImage((Image)null, color, 5, 5, Config.barColor);
    for (int i = 0; i < h; i += 5)
    {
      try {
        Sprite.drawRegion(g, barImage, 0, 0, w, barImage.getHeight(), 0, x, y + i, 20);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    restoreClip(g);
  }

  /**
   * With no source, builds a w by h image filled with colour c at alpha level mode. With a source,
   * its size and RGB are kept and every pixel that is not fully transparent gets the new alpha.
   */
  public static final Image tintImage(Image source, int w, int h, int mode, int c)
  {
    if (mode < 0) mode = 0; else if (mode > 10) mode = 10;
    if (source != null) { w = source.getWidth(); h = source.getHeight(); }
    int[] pixels = new int[w * h];
    if (source != null) source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
    // Level 0..10 mapped to an alpha byte: level 5 gives 5*255/10 = 127, so alpha 0x7F.
    int alpha = mode * 255 / 10 << 24;

    for (int i = 0; i < pixels.length; i++)
    {
      if (source == null) pixels[i] = (alpha | c & 0xFFFFFF);
      else if ((pixels[i] & 0xFF000000) != 0) pixels[i] = (alpha | pixels[i] & 0xFFFFFF);
    }
    Image result = Image.createRGBImage(pixels, w, h, true);
    pixels = null;
    return result;
  }

  /**
   * Applies shiftHue to every pixel, keeping each distinct colour met in origColors beside its
   * result in mappedColors so a colour is converted once; the lookup scans the colours found so
   * far. A zero shift or null source returns the source itself.
   */
  public static Image recolorImage(int hueShift, Image source)
  {
    if ((hueShift == 0) || (null == source)) return source;
    int bufferSize = source.getWidth() * source.getHeight();
    int[] srcPixels = new int[bufferSize];
    int[] origColors = new int[bufferSize];
    int[] mappedColors = new int[bufferSize];
    int nextMappedIndex = 0;
    int p = 0;
    int uniqueColorCount = 0;
    int width = source.getWidth();
    int height = source.getHeight();

    source.getRGB(srcPixels, 0, width, 0, 0, width, height);

    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        for (nextMappedIndex = 0; (nextMappedIndex < uniqueColorCount) && 
          (srcPixels[p] != origColors[nextMappedIndex]); nextMappedIndex++);

        if (nextMappedIndex == uniqueColorCount)
        {
          origColors[nextMappedIndex] = srcPixels[p];
          // Opaque white is stored with its alpha cleared, and shiftHue returns greys unchanged,
          // so these pixels come out fully transparent.
          if (origColors[nextMappedIndex] == -1) origColors[nextMappedIndex] &= 16777215;
          mappedColors[uniqueColorCount] = shiftHue(hueShift, origColors[nextMappedIndex]);
          uniqueColorCount++;
        }

        srcPixels[p] = mappedColors[nextMappedIndex];
        p++;
      }

    }

    Image out = Image.createRGBImage(srcPixels, width, height, true);
    srcPixels = (int[])null;
    origColors = (int[])null;
    mappedColors = (int[])null;

    return out;
  }

  /**
   * Greys (r = g = b) are returned unchanged. Otherwise it finds the channel whose value lies
   * between the other two, hands the three channels to interpolateChannels in an order set by that
   * channel and by the sign of hueShift, and writes the results back to their matching positions
   * with alpha kept. A negative shift swaps the last two channels passed and uses |hueShift|
   * steps.
   */
  public static int shiftHue(int hueShift, int rgb)
  {
    int alpha = rgb >> 24 & 0xFF;
    int r = rgb >> 16 & 0xFF;
    int g = rgb >> 8 & 0xFF;
    int b = rgb & 0xFF;
    int[] targetRGB = { 0, 0, 0 };

    if ((r == g) && (g == b)) return rgb;

    // r is the middle value here, e.g. r=100 between b=50 and g=200.
    if (((r >= b) && (r <= g)) || ((r >= g) && (r <= b)))
    {
      if (hueShift > 0)
      {
        targetRGB = interpolateChannels(hueShift, r, g, b);
        return alpha << 24 | targetRGB[0] << 16 | targetRGB[1] << 8 | targetRGB[2];
      }
      targetRGB = interpolateChannels(-hueShift, r, b, g);
      return alpha << 24 | targetRGB[0] << 16 | targetRGB[2] << 8 | targetRGB[1];
    }

    if (((b >= r) && (b <= g)) || ((b >= g) && (b <= r)))
    {
      if (hueShift > 0)
      {
        targetRGB = interpolateChannels(hueShift, b, r, g);
        return alpha << 24 | targetRGB[1] << 16 | targetRGB[2] << 8 | targetRGB[0];
      }
      targetRGB = interpolateChannels(-hueShift, b, g, r);
      return alpha << 24 | targetRGB[2] << 16 | targetRGB[1] << 8 | targetRGB[0];
    }

    if (hueShift > 0)
    {
      targetRGB = interpolateChannels(hueShift, g, b, r);
      return alpha << 24 | targetRGB[2] << 16 | targetRGB[0] << 8 | targetRGB[1];
    }
    targetRGB = interpolateChannels(-hueShift, g, r, b);
    return alpha << 24 | targetRGB[1] << 16 | targetRGB[0] << 8 | targetRGB[2];
  }

  /**
   * Works in fixed point with 10 fraction bits. Each step moves one channel by lamt, a sixtieth of
   * the gap between mid and end at entry, and v counts the steps. When a channel reaches its
   * target within a step, the unused rest of that step is carried in leftover to the next channel.
   * shiftHue never passes mid equal to end, since that would need a grey, so lamt is never zero
   * from there.
   */
  private static int[] interpolateChannels(int v, int start, int mid, int end)
  {
    int v0 = 10;
    int max_alloc = start << v0;
    int at1 = mid << v0;
    int at2 = end << v0;
    int diff = at1 - at2;
    int lamt = diff / 60;
    int leftover = 0;
    // Fixed-point steps: the first channel moves toward the third,
    // the third toward the second and the second toward the first.
    while ((v > 0) || (leftover != 0))
    {
      if ((max_alloc != at2) && (leftover != 0))
      {
        if (max_alloc > at2)
        {
          if (max_alloc - at2 >= leftover) { max_alloc -= leftover; leftover = 0; }
          else {
            max_alloc = at2; leftover -= max_alloc - at2;
          }
        }
        else if (at2 - max_alloc >= leftover) { max_alloc += leftover; leftover = 0; }
        else {
          max_alloc = at2; leftover -= at2 - max_alloc;
        }
      }
      if ((max_alloc != at2) && (v > 0))
      {
        // Flips lamt so the step points toward at2.
        if (((max_alloc > at2) && (lamt > 0)) || ((max_alloc < at2) && (lamt < 0))) lamt = -lamt;

        // bi counts the whole steps before the target: a gap of 1000 with lamt 300 gives bi 3 and
        // remainder 100, so a fourth, partial step reaches the target and leftover 200 carries
        // over.
        int bi = (at2 - max_alloc) / lamt;
        if (bi >= v)
        {
          max_alloc += lamt * v;
          v = 0;
        } else {
          leftover = (at2 - max_alloc) % lamt;
          if (leftover != 0)
          {
            bi++;
            leftover = lamt - leftover;
            if (leftover < 0) leftover = -leftover;
          }
          max_alloc = at2;
          v -= bi;
        }
      }
      if ((at2 != at1) && (leftover != 0))
      {
        if (at2 > at1)
        {
          if (at2 - at1 >= leftover) { at2 -= leftover; leftover = 0; }
          else {
            at2 = at1; leftover -= at2 - at1;
          }
        }
        else if (at1 - at2 >= leftover) { at2 += leftover; leftover = 0; }
        else {
          at2 = at1; leftover -= at1 - at2;
        }
      }

      if ((at2 != at1) && (v > 0))
      {
        if (((at2 > at1) && (lamt > 0)) || ((at2 < at1) && (lamt < 0))) lamt = -lamt;

        int bi = (at1 - at2) / lamt;
        if (bi >= v)
        {
          at2 += lamt * v;
          v = 0;
        } else {
          leftover = (at1 - at2) % lamt;
          if (leftover != 0)
          {
            bi++;
            leftover = lamt - leftover;
            if (leftover < 0) leftover = -leftover;
          }
          at2 = at1;
          v -= bi;
        }
      }
      if ((at1 != max_alloc) && (leftover != 0))
      {
        if (at1 > max_alloc)
          at1 -= leftover;
        else
          at1 += leftover;
        leftover = 0;
      }

      if ((at1 != max_alloc) && (v > 0))
      {
        if (((at1 > max_alloc) && (lamt > 0)) || ((at1 < max_alloc) && (lamt < 0))) lamt = -lamt;

        int bi = (max_alloc - at1) / lamt;
        if (bi >= v)
        {
          at1 += lamt * v;
          v = 0;
        } else {
          leftover = (max_alloc - at1) % lamt;
          if (leftover != 0)
          {
            bi++;
            leftover = lamt - leftover;
            if (leftover < 0) leftover = -leftover;
          }
          at1 = max_alloc;
          v -= bi;
        }
      }
    }
    // Shifts back out of fixed point into 0..255 channel values.
    int[] result = { max_alloc >> v0, at1 >> v0, at2 >> v0 };
    return result;
  }

  /**
   * Converts each pixel to grey with integer weights 77, 151 and 28, which sum to 256, so >> 8
   * divides by the total and +128 rounds. White stays white: (255*256 + 128) >> 8 = 255. Alpha is
   * kept.
   */
  public static Image toGrayscale(Image source)
  {
    if (source == null) return null;

    int bufferSize = source.getWidth() * source.getHeight();
    int[] srcPixels = new int[bufferSize];
    int width = source.getWidth();
    int height = source.getHeight();

    source.getRGB(srcPixels, 0, width, 0, 0, width, height);

    int red = 0; int green = 0; int blue = 0; int gray = 0;
    int alpha = 0;

    for (int i = 0; i < srcPixels.length; i++)
    {
      alpha = srcPixels[i] >> 24 & 0xFF;
      red = (srcPixels[i] >> 16 & 0xFF) * 77;
      green = (srcPixels[i] >> 8 & 0xFF) * 151;
      blue = (srcPixels[i] & 0xFF) * 28;
      gray = red + green + blue + 128 >> 8;
      srcPixels[i] = (alpha << 24 | gray << 16 | gray << 8 | gray);
    }

    return Image.createRGBImage(srcPixels, width, height, true);
  }

  /**
   * Big-endian, most significant byte at arr[c]: 300 is written as 00 00 01 2C; readInt reverses
   * it.
   */
  public static void writeInt(byte[] arr, int c, int val)
  {
    arr[c] = (byte)((val & 0xFF000000) >> 24);
    arr[(c + 1)] = (byte)((val & 0xFF0000) >> 16);
    arr[(c + 2)] = (byte)((val & 0xFF00) >> 8);
    arr[(c + 3)] = (byte)(val & 0xFF);
  }

  public static int readInt(byte[] arr, int c)
  {
    return (arr[c] & 0xFF) << 24 | (arr[(c + 1)] & 0xFF) << 16 | (arr[(c + 2)] & 0xFF) << 8 | arr[(c + 3)] & 0xFF;
  }

  /**
   * Big-endian and signed, so bytes 0xFF 0xFF read as -1; unsignedShort maps that to 65535.
   */
  public static short readShort(byte[] arr, int c)
  {
    return (short)((arr[c] & 0xFF) << 8 | arr[(c + 1)] & 0xFF);
  }

  public static void putShort(byte[] arr, int c, short val)
  {
    arr[c] = (byte)((val & 0xFF00) >> 8);
    arr[(c + 1)] = (byte)(val & 0xFF);
  }

  public static boolean isInLeftArea(int x, int y)
  {
    // Bottom-left soft-key box of the 240x320 screen; isInRect includes all four edges.
    if (isInRect(x, y, 0, Config.softKeyWidth, 320 - Config.softKeyHeight, 320)) return true;
    return false;
  }

  public static boolean isInRightArea(int x, int y)
  {
    if (isInRect(x, y, 240 - Config.softKeyWidth, 240, 320 - Config.softKeyHeight, 320)) return true;
    return false;
  }

  public static boolean isInRect(int x, int y, int minX, int maxX, int minY, int maxY)
  {
    if ((x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY)) return true;
    return false;
  }

  public static void drawRectOutline(Graphics g, int x, int y, int w, int h, int c)
  {
    g.setColor(c);
    g.drawRect(x, y, w, h);
  }

  public static void fillRectColor(Graphics g, int x, int y, int w, int h, int c)
  {
    g.setColor(c);
    g.fillRect(x, y, w, h);
  }

  public static int randomInt(int n)
  {
    // Shifting left then logically right clears the sign bit, so the remainder lies in 0..n-1; an
    // n of zero throws ArithmeticException.
    return (random.nextInt() << 1 >>> 1) % n;
  }

  /**
   * Writes record 1 of the login store as six '|'-separated fields. With a state of zero or below
   * only the state survives and the other five fields become single spaces, so the record still
   * splits into six pieces; split would drop an empty last field.
   */
  public static void saveLogin(String username, String password, int serverIndex, int channelMode, int progress, int state)
  {
    try
    {
      String buf = "";
      if (state > 0)
      {
        buf = new StringBuffer().append(state).append("|").append(username).append("|").append(password).append("|").append(serverIndex).append("|").append(channelMode).append("|").append(progress).toString();
      }
      else
      {
        buf = new StringBuffer().append(state).append("|").append(" ").append("|").append(" ").append("|").append(" ").append("|").append(" ").append("|").append(" ").toString();
      }

      RecordStoreUtil.writeRecordString("sou_OL_Login", 1, buf);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveSettings(int chatLines, boolean sparOn, boolean battleNames, boolean helpOn, int displayMode, boolean diagonalWalk, boolean autoCatch, int pictureStyle)
  {
    try
    {
      // Booleans are written as "true" or "false", which loadSettings compares against; write
      // failures are ignored.
      RecordStoreUtil.writeRecordString("sou_OL_SystemSet", 1, new StringBuffer().append(chatLines).append("|").append(sparOn).append("|").append(battleNames).append("|").append(helpOn).append("|").append(displayMode).append("|").append(diagonalWalk).append("|").append(autoCatch).append("|").append(pictureStyle).toString());
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Puts the options that saveSettings stored back in force; the start calls it. Without a saved
   * record the defaults stay.
   */
  public static void loadSettings()
  {
    String line = RecordStoreUtil.read("sou_OL_SystemSet", 1);
    if (line == null)
      return;
    // loadSettings has no catch, so a short record or non-numeric field throws to the caller.
    String[] values = split(line, "|");
    GameScene.pageSize = Integer.parseInt(values[0]);
    GameState2.sparEnabled = values[1].equals("true");
    BattleUnit.showName = values[2].equals("true");
    GameScene.enabled = values[3].equals("true");
    // As the options page does it: help on hides menu 6, off shows it.
    GameState2.setMenuVisible(6, !GameScene.enabled);
    GameScene.displayMode = Integer.parseInt(values[4]);
    MainCanvas2.flagC = values[5].equals("true");
    GameScene.active = values[6].equals("true");
    GameScene.tickCount = Integer.parseInt(values[7]);
  }

  /**
   * Java bytes are signed; -1 becomes 255.
   */
  public static int unsignedByte(byte n) {
    if (n < 0)
      return 256 + n;
    return n;
  }

  /**
   * Adds 65536 to negative values, so a signed short of -2 becomes 65534.
   */
  public static int unsignedShort(int n) {
    if (n < 0)
      return 65536 + n;
    return n;
  }

  public static boolean isNumeric(String str)
  {
    try
    {
      // Up to 19 characters are parsed as one long; longer strings are parsed as the first 18
      // characters and the part from index 19 onward, each as its own long.
      if (str.length() > 19)
      {
        Long.parseLong(str.substring(0, 18));
        Long.parseLong(str.substring(19, str.length()));
      }
      else Long.parseLong(str);

      return true;
    } catch (Exception e) {
    }
        return false;
  }

  /**
   * Fills the background, then the filled share width*count/max, at least one pixel wide, with a
   * highlight line on its top row. Width 100, count 30 and max 120 give 25 pixels. A max of zero
   * is treated as 1, and addSmallBorder adds a black outline.
   */
  public static void drawGauge(Graphics g, int x, int y, int width, int height, int count, int max, int frontColor, int backColor, int highLightColor, boolean addSmallBorder)
  {
    if (addSmallBorder)
    {
      g.setColor(backColor);
      g.fillRect(x, y, width, height);
    }

    if (max == 0) max = 1;

    g.setColor(backColor);
    g.fillRect(x, y, width, height);
    g.setColor(frontColor);

    int u1 = 0;
    if (width * count / max == 0) u1 = 1;
    g.fillRect(x, y, width * count / max + u1, height);

    g.setColor(highLightColor);

    g.drawLine(x, y, x + width * count / max - 1 + u1, y);

    if (addSmallBorder)
    {
      g.setColor(0);
      g.drawRect(x, y, width, height);
    }
  }

  /**
   * Draws cntr with digit frames of digitIcon, bottom edge at y, each digit one icon width further
   * right and without leading zeros: 205 draws 2, 0 and 5, while 7 draws one digit.
   */
  public static void drawNumber(Graphics g, int x, int y, int cntr)
  {
    int u1 = cntr / 100;
    int u2 = cntr % 100 / 10;
    int u3 = cntr % 10;
    if (u1 > 0)
    {
      digitIcon.setFrame(u1);
      digitIcon.drawTinted(g, x, y - digitIcon.getHeight(), 0);
      digitIcon.setFrame(u2);
      digitIcon.drawTinted(g, x + digitIcon.getWidth(), y - digitIcon.getHeight(), 0);

      digitIcon.setFrame(u3);
      digitIcon.drawTinted(g, x + digitIcon.getWidth() * 2, y - digitIcon.getHeight(), 0);
    }
    else if (u2 > 0)
    {
      digitIcon.setFrame(u2);
      digitIcon.drawTinted(g, x, y - digitIcon.getHeight(), 0);

      digitIcon.setFrame(u3);
      digitIcon.drawTinted(g, x + digitIcon.getWidth(), y - digitIcon.getHeight(), 0);
    }
    else
    {
      digitIcon.setFrame(u3);
      digitIcon.drawTinted(g, x, y - digitIcon.getHeight(), 0);
    }
  }

  /**
   * For items in category 0, Item2.lastDigit picks a marker: 4 and up give "*5", 3 "*7", 2 "*4", 1
   * "*3", anything else "*0"; other categories give "*0".
   */
  public static String getItemName(int b)
  {
    int lastDigit = Item2.lastDigit(b);
    String result = "*";
    if (Item2.matchesCategory((byte)0, b))
    {
      if (lastDigit >= 4)
      {
        result = new StringBuffer().append(result).append("5").toString();
      }
      else
      {
        if (lastDigit == 3)
        {
          result = new StringBuffer().append(result).append("7").toString();
        }
        else
        {
          if (lastDigit == 2)
          {
            result = new StringBuffer().append(result).append("4").toString();
          }
          else
          {
            if (lastDigit == 1)
            {
              result = new StringBuffer().append(result).append("3").toString();
            }
            else
            {
              result = new StringBuffer().append(result).append("0").toString();
            }
          }
        }
      }
    }
    else result = new StringBuffer().append(result).append("0").toString();
    return result;
  }

  /**
   * Same digit-to-index mapping as getItemName, read from GameText.colorValues instead.
   */
  public static int toColor(int b)
  {
    int c = 0;
    int lastDigit = Item2.lastDigit(b);
    if (Item2.matchesCategory((byte)0, b))
    {
      if (lastDigit >= 4)
      {
        c = GameText.colorValues[5];
      }
      else
      {
        if (lastDigit == 3)
        {
          c = GameText.colorValues[7];
        }
        else
        {
          if (lastDigit == 2)
          {
            c = GameText.colorValues[4];
          }
          else
          {
            if (lastDigit == 1)
            {
              c = GameText.colorValues[3];
            }
            else
            {
              c = GameText.colorValues[0];
            }
          }
        }
      }
    }
    else c = GameText.colorValues[0];
    return c;
  }

  /**
   * A null buffer starts a new one, so a chain can begin with null, as formatDuration does.
   */
  public static StringBuffer append(StringBuffer str, String s) {
    if (str == null)
    {
      str = new StringBuffer();
    }
    str.append(s);
    return str;
  }

  public static StringBuffer append(StringBuffer str, long l) {
    if (str == null)
    {
      str = new StringBuffer();
    }
    str.append(l);
    return str;
  }

  public static void drawBox(Graphics g, int x, int y, int width, int height, int mode, int fillColor, int borderColor)
  {
    // drawRect spans one pixel more than its size, so width - 1 makes the outline as wide as the
    // fill; it reaches one row below the fill.
    drawPanel(g, x, y, width, height, 0, fillColor);
    drawRectOutline(g, x, y, width - 1, height, borderColor);
  }

  public static void fillRect(Graphics g, int x, int y, int w, int h, int c)
  {
    g.setColor(c);
    g.fillRect(x, y, w, h);
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h, int mode, int c)
  {
    fillRect(g, x, y, w, h, c);
    // Bit 2 or bit 4 of mode adds the bordered window frame over the fill, without a second fill.
    if ((mode & 2) != 0)
      drawWindow(g, x, y, w, h, false);
    else if ((mode & 4) != 0)
      drawWindow(g, x, y, w, h, false);
  }

  /**
   * Bevelled box: the fill is inset by one pixel, the top and left edges use topEdge, the right
   * and bottom edges bottomEdge.
   */
  public static void drawBoxWithEdge(Graphics g, int x, int y, int w, int h, int fill, int topEdge, int bottomEdge)
  {
    drawPanel(g, x + 1, y + 1, w - 2, h - 2, 0, fill);
    g.setColor(topEdge);
    g.drawLine(x, y, x + w - 2, y);
    g.drawLine(x, y + 1, x, y + h - 2);
    g.setColor(bottomEdge);
    g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
  }

  public static void fillCell(Graphics g, int x, int y, int midWidth, int height, byte style)
  {
    // Two IconRefs are built on each call: the edge piece is drawn at x, the middle piece across
    // midWidth, and the edge piece again at the right end with argument 2.
    IconRef leftEdge = new IconRef(5560924, style);
    IconRef midImage = new IconRef(5570924, style);

    leftEdge.drawTinted(g, x, y, 0);
    midImage.drawFrame(x + leftEdge.getWidth(), y, midWidth, 0, g);

    leftEdge.drawTinted(g, x + leftEdge.getWidth() + midWidth, y, 2);
  }

  public static void drawWindow(Graphics g, int x, int y, int width, int height, boolean fill)
  {
    // Outlines come before the corner icons so the corners draw over them; if cornerIcon is null
    // the catch swallows the failure and only the outlines remain.
    if (fill)
    {
      g.setColor(Config.windowFillColor);
      g.fillRect(x, y, width - 1, height);
    }
    drawRectOutline(g, x, y, width - 1, height, Config.windowBorderColor);
    drawRectOutline(g, x + 1, y + 1, width - 3, height - 2, Config.windowInnerBorderColor);
    drawRectOutline(g, x + 2, y + 2, width - 5, height - 4, Config.windowBorderColor);
    try {
      int r = x + width - cornerIcon.getWidth();
      int b = y + height - cornerIcon.getHeight() + 1;
      cornerIcon.drawTinted(g, x, y, 0);
      cornerIcon.drawTinted(g, r, y, 5);
      cornerIcon.drawTinted(g, x, b, 6);
      cornerIcon.drawTinted(g, r, b, 3);
    }
    catch (Exception exception) {
    }
  }

  public static void drawStyledLine(Graphics g, int x, int y, int x2, int y2, byte style)
  {
    // Style 2 moves the line one pixel left; styles 1, 3 and 4 draw it as given, and other styles
    // draw nothing.
    switch (style)
    {
    case 1:
      g.drawLine(x, y, x2, y2);
      break;
    case 2:
      g.drawLine(x - 1, y, x2 - 1, y2); break;
    case 3:
      g.drawLine(x, y, x2, y2);
      break;
    case 4:
      g.drawLine(x, y, x2, y2);
    }
  }

  /**
   * offset + count must not exceed the size of table.values.
   */
  public static Record2[] readRecords(int count, int offset, MessageSender table)
  {
    Record2[] records = new Record2[count];
    for (int i = 0; i < count; i++)
    {
      records[i] = (Record2)table.values.elementAt(i + offset);
    }
    return records;
  }

  public static void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    // Light left, top and right edges and a shadow bottom edge; the fill comes last, so it covers
    // whatever of those lines falls inside it.
    g.setColor(Config.frameLightColor);
    drawStyledLine(g, x, y, x, y + h - 1, (byte)1);
    drawStyledLine(g, x, y, x + w, y, (byte)3);
    drawStyledLine(g, x + w, y, x + w, y + h - 1, (byte)2);
    g.setColor(Config.frameShadowColor);
    drawStyledLine(g, x, y + h - 1, x + w, y + h - 1, (byte)4);
    fillRectColor(g, x + 1, y + 1, w, h - 2, Config.frameFillColor);
  }

  public static int divide(int dividend, int divisor)
  {
    // Rounds half up from the first decimal digit: 7/2 gives 3 plus one since 1*10/2 = 5, so 4;
    // 7/3 stays 2 since 1*10/3 = 3. A zero divisor throws.
    return dividend / divisor + (dividend % divisor * 10 / divisor >= 5 ? 1 : 0);
  }

  public static void encode(byte[] arr)
  {
    // XORs in place with Config.xorKey starting at key position length % key length, so the key
    // offset depends on the array size; running it again on the same array restores the data.
    int len = arr.length;
    int xorLen = Config.xorKey.length;
    int start = len % xorLen;
    for (int i = 0; i < len; i++)
    {
      arr[i] = (byte)(arr[i] ^ Config.xorKey[((start + i) % xorLen)]);
    }
  }

  /**
   * Image keys above 100000000 hand their data here (ImageLoader.loadImage). That data is hidden
   * by the program and this client has no decoder for it: the call fails, and the loader's catch
   * treats such an image as missing.
   */
  public static String decode(byte[] data)
  {
    throw new IllegalArgumentException("image data of keys above 100000000 is not decoded");
  }

  public static String truncate(String source, int maxLen)
  {
    // Longer strings keep maxLen - 1 characters plus "...": "abcdefg" with maxLen 5 gives
    // "abcd...". A null gives an empty string.
    if (source != null)
    {
      if (source.length() > maxLen) return new StringBuffer().append(source.substring(0, maxLen - 1)).append("...").toString();
      return source;
    }
    return "";
  }

  /**
   * Expands $n (player name), $p (title) and $r (rank). $s<a,b> inserts a when
   * Format.typeOf(...) is 1 and b otherwise. $m<x,y,z[,t]> adds a record to result and inserts
   * no text.
   */
  public static String splitInto(String text, Vector result)
  {
    // Builds the result in out; lastSplit marks the first character not yet copied, and literal
    // runs are flushed when a '$' is met or the last character is reached.
    StringBuffer out = new StringBuffer();
    int special = 0;
    int lastSplit = 0;
    for (int i = 0; i < text.length(); i++)
    {
      // Counts underscores before the current position; a $m record stores this count as its fifth
      // field.
      if (text.charAt(i) == '_') special++;
      if (text.charAt(i) == '$')
      {
        out.append(text.substring(lastSplit, i));
        lastSplit = i;
        // Tokens start at the '$'; a one-letter token moves lastSplit past its two characters.
        if (text.charAt(i + 1) == 'n')
        {
          out.append(GameState.player.getName());
          lastSplit += 2;
        }
        else if ((text.charAt(i + 1) == 's') || (text.charAt(i + 1) == 'm'))
        {
          while (text.charAt(lastSplit) != '>') lastSplit++;
          // i + 3 skips the "$s<" or "$m<" prefix; the arguments run up to the '>' found by the
          // loop above.
          String[] args = split(text.substring(i + 3, lastSplit), ",");
          if (text.charAt(i + 1) == 's')
          {
            if (Format.typeOf(GameState.player.getIntProperty((byte)6)) == 1) out.append(args[0]);
            else out.append(args[1]);
          }
          else if (result != null)
          {
            // The first three arguments must be integers, or parseInt throws; the fourth defaults
            // to "ABC" when absent.
            Record2[] fields = new Record2[5];
            for (int j = 0; j < 3; j++)
              fields[j] = new IntValue(Integer.parseInt(args[j]));
            if (args.length < 4)
              fields[3] = new StringValue("ABC");
            else fields[3] = new StringValue(args[3]);
            fields[4] = new IntValue(special);
            result.addElement(fields);
          }
          // Continues after the '>' and keeps it out of the next literal copy.
          i = lastSplit;
          lastSplit++;
        }
        else if (text.charAt(i + 1) == 'p')
        {
          out.append(GameState.player.getTag());
          lastSplit += 2;
        }
        else if (text.charAt(i + 1) == 'r')
        {
          out.append(GameState.player.getRankText());
          lastSplit += 2;
        }
      }
      else if (i == text.length() - 1)
      {
        // Flushes the tail when the last character is plain text: "Hi $n!" gives "Hi ", the name,
        // then "!".
        out.append(text.substring(lastSplit, text.length()));
      }
    }
    return out.toString();
  }

  public static String formatDuration(int totalSeconds)
  {
    StringBuffer text = new StringBuffer();

    // Each part is zero-padded to two digits, so 3725 gives "01:02:05"; hours above 99 print in
    // full.
    int hrs = totalSeconds / 3600;
    int min = (totalSeconds % 3600) / 60;
    int sec = totalSeconds % 3600 % 60;
    StringBuffer s = new StringBuffer();
    if (hrs > 9)
      s = append((StringBuffer)null, new StringBuffer().append(hrs).append(":").toString());
    else s = append((StringBuffer)null, new StringBuffer().append("0").append(hrs).append(":").toString());

    if (min > 9)
      s = append(s, new StringBuffer().append(min).append(":").toString());
    else s = append(s, new StringBuffer().append("0").append(min).append(":").toString());

    if (sec > 9)
      s = append(s, sec);
    else s = append(s, new StringBuffer().append("0").append(sec).toString());

    return s.toString();
  }

  /**
   * Renders s in black on a white image of the string's size and scans the pixels from the start
   * for the first non-white one and from the end for the last. Dividing by the width turns those
   * indices into rows: top_y / width counts blank rows above the ink, (length - bottom_y) / width
   * those below. For a 12 by 16 image with ink in rows 3 to 13, ending at column 5, this gives 2 -
   * 3 = -1.
   */
  public static int measureInkHeight(Font font, String s)
  {
    int width = font.stringWidth(s);
    int height = font.getHeight();

    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();

    g.setColor(16777215);
    g.fillRect(0, 0, width, height);

    g.setColor(0);
    g.setFont(font);
    g.drawString(s, 0, 0, 0);

    int[] pix = new int[width * height];

    img.getRGB(pix, 0, width, 0, 0, width, height);

    int top_y = 0;
    int bottom_y = pix.length - 1;

    // Opaque white reads back from getRGB as -1.
    while ((top_y < pix.length) && (pix[top_y] == -1))
      top_y++;

    while ((bottom_y > 0) && (bottom_y < pix.length) && (pix[bottom_y] == -1))
      bottom_y--;

    g = null;
    img = null;
    System.gc();

    return (pix.length - bottom_y) / width - top_y / width;
  }
}
