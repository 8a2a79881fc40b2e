/*
 * Turns compact image resources into PNG byte arrays for Sprite and keeps the resulting sprites in
 * a keyed cache. getImage checks a one-entry shortcut, then the cache, and then calls loadImage.
 * loadImage opens the resource "/<id>.p" and hands it to readImageAlt, which reads the header,
 * palette, transparency and data sections in that order. Each section is wrapped as a
 * length/type/payload/CRC chunk, and the chunks are concatenated between a fixed signature and a
 * fixed end chunk. The header reader sets the shared simpleFormat flag and the palette reader sets
 * paletteSize, so one decode must finish before another starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class ImageLoader
{
    /**
     * Last image returned by getImage, together with its key; the pair lets repeated lookups of
     * the same key skip the cache. Because currentId starts at 0 with no image, the shortcut stays
     * unused until something loads.
     */
    static Sprite currentImage;
    static int currentId = 0;
    /**
     * Key-to-Sprite cache that getImage fills and evictExpired prunes; failed loads are never
     * stored.
     */
    static PropertyMap cache = new PropertyMap();
    /**
     * Gates evictExpired, so the cache scan runs only on calls where this timer reports it has run
     * out.
     */
    static CountdownTimer cacheTimer = new CountdownTimer(30000);
    /**
     * Set by the header readers when the colour type byte is 6; while it is true, the palette and
     * transparency sections are neither read nor written.
     */
    private static boolean simpleFormat = false;
    /**
     * Colour count from the last palette read; the transparency readers size their alpha table
     * from it, so the palette must be read first.
     */
    private static int paletteSize = 0;
    /**
     * Allocated once, on the first writeBuffer call.
     */
    public static byte[] buffer;
    /**
     * Built lazily by crc32 on its first call; 256 entries, indexed by the low byte of the running
     * value.
     */
    static long[] crcTable;

    /**
     * Only static members, so no instances are made.
     */
    private ImageLoader()
    {
    }

    public static void evictExpired()
    {
        if (ImageLoader.cacheTimer.checkAndRestart())
        {
            // prepareIteration returns the entry count, and each step pairs one nextKey with one
            // nextValue in that order. An evicted sprite can still be held as currentImage and
            // returned by getImage's shortcut.
            int size = cache.prepareIteration();

            for (int i = 0; i < size; i++)
            {
                Object key = cache.nextKey();

                if (((Sprite) cache.nextValue()).isExpired())
                {
                    cache.remove(key);
                }
            }
        }
    }

    /**
     * Returns the sprite for key, or null when loading fails. Example with two calls for key 7:
     * the first misses the cache, loads the sprite, stores it and makes it current; the second
     * returns currentImage directly.
     */
    public static Sprite getImage(final int key)
    {
        if (currentId == key && null != currentImage)
        {
            return currentImage;
        }

        Sprite img = (Sprite) cache.get(key);

        if (null == img)
        {
            try
            {
                img = loadImage(key);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }

            // Null results are not cached, so the next call for this key tries the resource again.
            if (null == img)
            {
                return null;
            }

            cache.put(key, img);
        }

        currentImage = img;
        currentId = key;
        return img;
    }

    /**
     * The draw helpers share one pattern: fetch through getImage and return silently when no
     * sprite is available.
     */
    public static void drawImage(final int id, final Graphics g, final int x, final int y)
    {
        final Sprite img = getImage(id);

        if (null == img)
        {
            return;
        }

        img.draw(g, x, y);
    }
    
    public static void drawImageFrame(final int id, final Graphics g, final int x, final int y,final int frame)
    {
        final Sprite img = getImage(id);

        if (null == img)
        {
            return;
        }

        img.drawFrame(g, x, y,frame);
    }

    public static void drawImageRegion(final int id, final Graphics g, final int x, final int y, final int frame, final int mask)
    {
        final Sprite img = getImage(id);

        if (null == img)
        {
            return;
        }

        img.drawRegion(g, x, y, frame, mask);
    }

    /**
     * Draws a framed box: corner frames 0, 2, 1 and 3 go at top-left, top-right, bottom-left and
     * bottom-right, and four edge spans fill the gaps between them. Example: x 0, y 0, width 100,
     * height 60, 8x8 corners and 4x4 edges put the right corners at 92 and the bottom corners at
     * 52. The right edge goes at x 95 and the bottom edge at y 56, with horizontal spans of 84 and
     * vertical spans of 44.
     */
    public static void drawBorder(final Graphics g, Sprite cornerSprite, Sprite edgeSprite, final int x, final int y, final int width, final int height)
    {
        final int size = cornerSprite.getWidth();
        final int border = cornerSprite.getHeight();
        final int dx2 = x + width - size;
        final int dy2 = y + height - cornerSprite.getHeight();
        // Right edge x: the edge sprite's right side ends one pixel short of the corner's right
        // side.
        final int anY2 = dx2 + (size - edgeSprite.getWidth() - 1);
        // Bottom edge y: the edge sprite's bottom lines up with the bottom corner's bottom.
        final int anM = dy2 + (border - edgeSprite.getHeight());
        cornerSprite.drawFrame(g, x, y, 0);
        cornerSprite.drawFrame(g, dx2, y, 2);
        cornerSprite.drawFrame(g, x, dy2, 1);
        cornerSprite.drawFrame(g, dx2, dy2, 3);
        edgeSprite.drawSpan(g, x + size, y, width - size * 2, 0);
        edgeSprite.drawSpan(g, x + size, anM, width - size * 2, 1);
        edgeSprite.drawSpan(g, x, y + border, height - border * 2, 6);
        edgeSprite.drawSpan(g, anY2, y + border, height - border * 2, 5);
    }

    /**
     * Draws a vertical strip: a corner at the top, a tiled edge of length width below it, then a
     * second corner. Example: y 10, corners 6 tall and width 40 put the tiles at 16 and the lower
     * corner at 56.
     */
    public static void drawBanner(final Graphics g, Sprite cornerSprite, Sprite edgeSprite, final int x, final int y, final int width)
    {
        final int size = cornerSprite.getHeight();
        cornerSprite.drawFrame(g, x, y, 0);
        cornerSprite.drawFrame(g, x, y + width + size, 1);
        edgeSprite.drawTiled(g, x, y + size, width, (byte) 0);
    }

    /**
     * size only matters on the first call, which allocates buffer; later calls reuse it whatever
     * size they pass. All of src goes to offset, so if offset + src.length exceeds the buffer
     * length, arraycopy throws IndexOutOfBoundsException.
     */
    public static void writeBuffer(final int size, final byte[] src, final int offset)
    {
        if (null == buffer)
        {
            buffer = new byte[size];
        }

        System.arraycopy(src, 0, buffer, offset, src.length);
    }

    /**
     * Example: key 42 loads "/42.p" and returns that sprite with id 42. Key 100000042 loads the
     * same resource, runs its bytes through StringUtil.decode and builds a new Sprite from the
     * resulting string, whose id is not set here. Key 100000000 maps to "/0.p" and is returned
     * undecoded.
     */
    public static Sprite loadImage(final int key)
    {
        try
        {
            final int id = key % 100000000;
            // Any object's class can reach getResourceAsStream; the leading slash makes the path
            // absolute from the resource root.
            InputStream is = (new Object()).getClass().getResourceAsStream(new StringBuffer().append("/").append(id).append(".p").toString());

            if (null == is)
            {
                return null;
            }

            // If readImageAlt fails it returns null, so the next line throws and the catch below
            // returns null.
            Sprite img = readImageAlt(new DataInputStream(is));
            img.id = key;

            if (key <= 100000000)
            {
                return img;
            }

            byte[] t = img.getData();
            String s = StringUtil.decode(t);
            img = new Sprite(s);
            return img;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an image from a stream that carries no checksums, computing each CRC locally. The
     * sections must be read in this order because the header sets simpleFormat and the palette
     * sets paletteSize.
     */
    public static Sprite readImage(final DataInputStream in)
    {
        try
        {
            byte[] magic = null;
            byte[] ihdr = null;
            byte[] plte = null;
            byte[] trns = null;
            byte[] idat = null;
            byte[] iend = null;
            magic = pngSignature();
            ihdr = readHeaderChunk(in);

            if (!simpleFormat)
            {
                plte = readPaletteChunk(in);
            }

            if (!simpleFormat)
            {
                trns = readTransparencyChunk(in);
            }

            idat = readDataChunk(in);
            iend = pngEndChunk();
            byte[] png = null;

            if (!simpleFormat)
            {
                // Example: 4 palette colours with a transparent index and 100 data bytes give 8 +
                // 25 + 24 + 16 + 112 + 12 = 197 bytes; an empty transparency array adds 0.
                png = new byte[magic.length + ihdr.length + plte.length + trns.length + idat.length + iend.length];
            }
            else
            {
                png = new byte[magic.length + ihdr.length + idat.length + iend.length];
            }

            // h is the write cursor; each copy advances it by the length of the piece just
            // written.
            int h = 0;
            System.arraycopy(magic, 0, png, h, magic.length);
            h += magic.length;
            System.arraycopy(ihdr, 0, png, h, ihdr.length);
            h += ihdr.length;

            if (!simpleFormat)
            {
                System.arraycopy(plte, 0, png, h, plte.length);
                h += plte.length;
                System.arraycopy(trns, 0, png, h, trns.length);
                h += trns.length;
            }

            System.arraycopy(idat, 0, png, h, idat.length);
            h += idat.length;
            System.arraycopy(iend, 0, png, h, iend.length);
            return new Sprite(png, png.length);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Same assembly as readImage, for streams that store each CRC after its section. Four extra
     * bytes follow the header, palette and data sections, and also the transparency table when one
     * is present; those values are copied unchecked.
     */
    public static Sprite readImageAlt(final DataInputStream in)
    {
        try
        {
            byte[] magic = null;
            byte[] ihdr = null;
            byte[] plte = null;
            byte[] trns = null;
            byte[] idat = null;
            byte[] iend = null;
            magic = pngSignature();
            ihdr = readHeaderChunkAlt(in);

            if (!simpleFormat)
            {
                plte = readPaletteChunkAlt(in);
            }

            if (!simpleFormat)
            {
                trns = readTransparencyChunkAlt(in);
            }

            idat = readDataChunkAlt(in);
            iend = pngEndChunk();
            byte[] png = null;

            if (!simpleFormat)
            {
                png = new byte[magic.length + ihdr.length + plte.length + trns.length + idat.length + iend.length];
            }
            else
            {
                png = new byte[magic.length + ihdr.length + idat.length + iend.length];
            }

            int h = 0;
            System.arraycopy(magic, 0, png, h, magic.length);
            h += magic.length;
            System.arraycopy(ihdr, 0, png, h, ihdr.length);
            h += ihdr.length;

            if (!simpleFormat)
            {
                System.arraycopy(plte, 0, png, h, plte.length);
                h += plte.length;
                System.arraycopy(trns, 0, png, h, trns.length);
                h += trns.length;
            }

            System.arraycopy(idat, 0, png, h, idat.length);
            h += idat.length;
            System.arraycopy(iend, 0, png, h, iend.length);
            return new Sprite(png, png.length);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads six bytes: width and height as signed 16-bit values, then bit depth and colour type.
     * It widens them into a 25-byte chunk made of length 13, a type, 13 payload bytes ending in
     * three zeros, and a CRC. It also sets simpleFormat, which decides whether the palette and
     * transparency steps run next.
     */
    static byte[] readHeaderChunk(final DataInputStream in) throws IOException
    {
        final int chunkLength = 13;
        final int chunkType = 1229472850;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);
        final short width = in.readShort();
        final short height = in.readShort();
        final byte bitDepth = in.readByte();
        final byte colorType = in.readByte();

        if (colorType != 6)
        {
            simpleFormat = false;
        }
        else
        {
            simpleFormat = true;
        }

        StringUtil.writeInt(png, 8, width);
        StringUtil.writeInt(png, 12, height);
        png[16] = bitDepth;
        png[17] = colorType;
        png[18] = 0;
        png[19] = 0;
        png[20] = 0;
        // The CRC covers bytes 4 through 20, the type and the payload; the length field at the
        // front is excluded.
        final int crc = crc32(png, 4, png.length - 4);
        StringUtil.writeInt(png, png.length - 4, crc);
        return png;
    }

    /**
     * Same chunk as readHeaderChunk, but it consumes four more bytes, the stored CRC, and copies
     * it unchanged.
     */
    static byte[] readHeaderChunkAlt(final DataInputStream in) throws IOException
    {
        final int chunkLength = 13;
        final int chunkType = 1229472850;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);
        final short width = in.readShort();
        final short height = in.readShort();
        final byte bitDepth = in.readByte();
        final byte colorType = in.readByte();

        if (colorType != 6)
        {
            simpleFormat = false;
        }
        else
        {
            simpleFormat = true;
        }

        StringUtil.writeInt(png, 8, width);
        StringUtil.writeInt(png, 12, height);
        png[16] = bitDepth;
        png[17] = colorType;
        png[18] = 0;
        png[19] = 0;
        png[20] = 0;
        final int crc = in.readInt();
        StringUtil.writeInt(png, png.length - 4, crc);
        return png;
    }

    /**
     * Reads an unsigned count byte, then three bytes per colour, giving a chunk of 12 + 3n bytes
     * and recording n in paletteSize. A count of 0 yields a 12-byte chunk with an empty payload.
     */
    static byte[] readPaletteChunk(final DataInputStream in) throws IOException
    {
        int t = in.readByte();

        // Java bytes are signed; adding 256 maps -1 to 255 and -128 to 128, so counts run from 0
        // to 255.
        if (t < 0)
        {
            t = 256 + t;
        }

        final int numColors = t;
        final int chunkLength = numColors * 3;
        paletteSize = numColors;
        final int chunkType = 1347179589;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);

        // chunkLength / 3 equals numColors, so the loop reads exactly 3 * numColors bytes.
        for (int i = 0; i < chunkLength / 3; i++)
        {
            png[8 + 3 * i] = in.readByte();
            png[8 + 3 * i + 1] = in.readByte();
            png[8 + 3 * i + 2] = in.readByte();
        }

        final int crc = crc32(png, 4, png.length - 4);
        StringUtil.writeInt(png, png.length - 4, crc);
        final byte[] dst = new byte[png.length];
        System.arraycopy(png, 0, dst, 0, png.length);
        return dst;
    }

    /**
     * As readPaletteChunk, but the CRC is read from the stream after the colours.
     */
    static byte[] readPaletteChunkAlt(final DataInputStream in) throws IOException
    {
        int t = in.readByte();

        if (t < 0)
        {
            t = 256 + t;
        }

        final int numColors = t;
        final int chunkLength = numColors * 3;
        paletteSize = numColors;
        final int chunkType = 1347179589;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);

        for (int i = 0; i < chunkLength / 3; i++)
        {
            png[8 + 3 * i] = in.readByte();
            png[8 + 3 * i + 1] = in.readByte();
            png[8 + 3 * i + 2] = in.readByte();
        }

        final int crc = in.readInt();
        StringUtil.writeInt(png, png.length - 4, crc);
        final byte[] dst = new byte[png.length];
        System.arraycopy(png, 0, dst, 0, png.length);
        return dst;
    }

    /**
     * One byte names the transparent palette index; -1 (0xFF) means none and yields an empty
     * array. Otherwise the payload holds paletteSize alpha bytes, 0 at that index and 0xFF
     * elsewhere, so index 255 cannot be marked. Example: paletteSize 4 and index 2 give payload FF
     * FF 00 FF in a 16-byte chunk. An index at or beyond paletteSize leaves every entry at 0xFF.
     */
    static byte[] readTransparencyChunk(final DataInputStream in) throws IOException
    {
        final byte transparentColor = in.readByte();
        byte[] png = new byte[0];

        if (transparentColor != -1)
        {
            final int chunkType = 1951551059;
            png = new byte[8 + paletteSize + 4];
            StringUtil.writeInt(png, 0, paletteSize);
            StringUtil.writeInt(png, 4, chunkType);

            for (int i = 0; i < paletteSize; i++)
            {
                if ((transparentColor & 0xFF) == i)
                {
                    png[8 + i] = 0;
                }
                else
                {
                    png[8 + i] = -1;
                }
            }

            final int crc = crc32(png, 4, png.length - 4);
            StringUtil.writeInt(png, png.length - 4, crc);
        }

        final byte[] dst = new byte[png.length];
        System.arraycopy(png, 0, dst, 0, png.length);
        return dst;
    }

    /**
     * The stored CRC is read only when a table is built, so no checksum follows a -1 byte in the
     * stream.
     */
    static byte[] readTransparencyChunkAlt(final DataInputStream in) throws IOException
    {
        final byte transparentColor = in.readByte();
        byte[] png = new byte[0];

        if (transparentColor != -1)
        {
            final int chunkType = 1951551059;
            png = new byte[8 + paletteSize + 4];
            StringUtil.writeInt(png, 0, paletteSize);
            StringUtil.writeInt(png, 4, chunkType);

            for (int i = 0; i < paletteSize; i++)
            {
                if ((transparentColor & 0xFF) == i)
                {
                    png[8 + i] = 0;
                }
                else
                {
                    png[8 + i] = -1;
                }
            }

            final int crc = in.readInt();
            StringUtil.writeInt(png, png.length - 4, crc);
        }

        final byte[] dst = new byte[png.length];
        System.arraycopy(png, 0, dst, 0, png.length);
        return dst;
    }

    /**
     * Reads a 4-byte payload length, then that many bytes, giving a chunk of length + 12 bytes. A
     * stream that ends early makes readByte throw EOFException, which readImage catches.
     */
    static byte[] readDataChunk(final DataInputStream in) throws IOException
    {
        final int chunkLength = in.readInt();
        final int chunkType = 1229209940;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);

        for (int i = 0; i < chunkLength; i++)
        {
            png[8 + i] = in.readByte();
        }

        final int crc = crc32(png, 4, png.length - 4);
        StringUtil.writeInt(png, png.length - 4, crc);
        return png;
    }

    static byte[] readDataChunkAlt(final DataInputStream in) throws IOException
    {
        final int chunkLength = in.readInt();
        final int chunkType = 1229209940;
        byte[] png = new byte[8 + chunkLength + 4];
        StringUtil.writeInt(png, 0, chunkLength);
        StringUtil.writeInt(png, 4, chunkType);

        for (int i = 0; i < chunkLength; i++)
        {
            png[8 + i] = in.readByte();
        }

        final int crc = in.readInt();
        StringUtil.writeInt(png, png.length - 4, crc);
        return png;
    }

    /**
     * Fixed 8-byte signature placed first in every assembled image; a new array is built on each
     * call.
     */
    static byte[] pngSignature()
    {
        final byte[] magic = {(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
        return magic;
    }

    /**
     * Fixed 12-byte end chunk with zero length and its CRC already filled in, so nothing is
     * computed for it.
     */
    static byte[] pngEndChunk()
    {
        final byte[] iend = {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) 174, (byte) 66, (byte) 96, (byte) 130};
        return iend;
    }

    /**
     * Each entry is the byte value n put through eight shift steps, XORing in the constant
     * whenever the bit shifted out was 1. Because >> binds tighter than ^, the constant is
     * combined with the already shifted value.
     */
    public static void initCrcTable()
    {
        crcTable = new long[256];

        for (int n = 0; n < 256; n++)
        {
            long c = n;

            for (int k = 0; k < 8; k++)
            {
                if ((c & 1L) == 1L)
                {
                    c = 3988292384L ^ c >> 1;
                }
                else
                {
                    c >>= 1;
                }
            }

            crcTable[n] = c;
        }
    }

    /**
     * Starts from all ones, folds each byte into the low 8 bits to pick a table entry, shifts the
     * rest right by 8, and inverts at the end; the int cast keeps the low 32 bits.
     */
    public static int crc32(final byte[] buf, final int offset, final int length)
    {
        if (null == crcTable)
        {
            initCrcTable();
        }

        long c = 4294967295L;
        final int n = offset;
        final int m = length;

        // the third argument is the exclusive end index
        for (int i = n; i < m; i++)
        {
            // Masking with 255 drops the sign extension of negative bytes, so byte -1 indexes
            // entry 255.
            c = crcTable[(int) ((c ^ (long) buf[i]) & 255L)] ^ c >> 8;
        }

        return (int) (c ^ 4294967295L);
    }
}
