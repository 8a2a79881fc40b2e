/*
 * ResGen: build-time generator of the client's run-time resources (not part of the client).
 *
 * It reads the readable text forms in its source directory and writes the binary resources,
 * in the formats the client's loaders read, into the output directory (target/classes):
 *   ui/KEY.txt   -> /KEY.ui      layouts   (WidgetScreen.loadLayout / loadWidget / createWidget)
 *   images.txt   -> /ID.p        images    (ImageLoader.readImageAlt: PNG chunks without framing)
 *   anims.txt    -> /ID.dat      animations (Display.create, unpacked format)
 *   map/L.txt    -> /L.map.o, /L.map.ref, /L.png   map of level L (GameMap.loadLevel)
 * Each text file says at its top how its lines read. Run by the Maven build
 * (generate-resources) as: java src/main/resgen/ResGen.java src/main/resgen target/classes
 * Plain Java SE, one file, no dependencies.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ResGen {
    static File out;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // The ui and map directories must exist: listFiles returns null otherwise, and the sort
        // fails.
        File[] uis = new File(src, "ui").listFiles();
        // listFiles gives no fixed order; sorting keeps the write order and log the same on every
        // run.
        Arrays.sort(uis);
        for (File f : uis) {
            if (f.getName().endsWith(".txt")) {
                String key = f.getName().substring(0, f.getName().length() - 4);
                // The file name is the numeric key: 16.txt becomes 16.ui, with screen 16000 and
                // widgets 16001 to 16999.
                write(key + ".ui", layout(Integer.parseInt(key), lines(f)));
            }
        }
        for (String[] t : tokens(new File(src, "images.txt"))) {
            write(t[0] + ".p", image(t, true));
        }
        for (String[] t : tokens(new File(src, "anims.txt"))) {
            write(t[0] + ".dat", anim(t));
        }
        File[] maps = new File(src, "map").listFiles();
        Arrays.sort(maps);
        for (File f : maps) {
            if (f.getName().endsWith(".txt")) {
                map(f.getName().substring(0, f.getName().length() - 4), lines(f));
            }
        }
    }

    // ---- text input -------------------------------------------------------------------

    /** Non-empty lines with '#' comments removed. */
    static List<String> lines(File f) throws IOException {
        List<String> r = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int c = s.indexOf('#');
            if (c >= 0) s = s.substring(0, c);
            // Lines are trimmed, and '#' always starts a comment, so no text can contain '#'.
            if (!s.trim().isEmpty()) r.add(s.trim());
        }
        return r;
    }

    static List<String[]> tokens(File f) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String s : lines(f)) r.add(s.split("\\s+"));
        return r;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
        System.out.println("resgen: /" + name + " (" + data.length + " bytes)");
    }

    // ---- layouts (.ui) ----------------------------------------------------------------
    // Line 1: "screen X Y W H FOCUS LEFT RIGHT [OPT]" (FOCUS, LEFT, RIGHT are offsets n from
    // KEY*1000, or -; OPT as a widget's, default t: a page that the keys enter is b).
    // Then one line per widget: "ID KIND X Y W H OPT ARGS", KIND and ARGS:
    //   text  TEXT...            TextItem (class 2), the rest of the line ("" for none)
    //   grid  ITEMS CW CH        ItemGrid (4), ITEMS "_"-separated or null, cell width/height
    //   input MAXLEN FLAGS       TextInputField (7), FLAGS 8 numeric, 4 mode 2, 2 password
    //   panel PREFIXES           ItemPanel (11), "_"-separated or null
    //   list  W,W.. H,H..        ListView (12), column widths and row heights
    // OPT: b = shown and focusable, t = shown, h = hidden and focusable, - = hidden.
    // Navigation ids are all -1: the screen finds the nearest widget for each direction.

    static byte[] layout(int key, List<String> ls) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        String[] s = ls.get(0).split("\\s+");
        if (!s[0].equals("screen")) throw new IOException(key + ".ui: first line must be screen");
        o.writeInt(key * 1000);
        o.writeByte(1);
        body(o, s, 1, s.length > 8 ? s[8] : "t");
        // FOCUS, LEFT and RIGHT are single signed bytes (-128 to 127), with - written as -1.
        for (int i = 5; i <= 7; i++) o.writeByte(s[i].equals("-") ? -1 : Integer.parseInt(s[i]));
        // The widget count is one byte, so at most 255 widgets per layout.
        o.writeByte(ls.size() - 1);
        for (String line : ls.subList(1, ls.size())) {
            // A limit of 8 keeps everything after OPT, spaces included, in w[7] as the text or
            // arguments.
            String[] w = line.split("\\s+", 8);
            int id = Integer.parseInt(w[0]);
            // This also rejects widgets whose ids belong to another screen's thousand.
            if (id / 1000 != key) throw new IOException(key + ".ui: widget " + id);
            String kind = w[1];
            String rest = w.length > 7 ? w[7] : "";
            o.writeInt(id);
            switch (kind) {
            case "text":
                o.writeByte(2);
                body(o, w, 2, w[6]);
                // An empty rest and a literal "" both give empty text. Trailing spaces are gone,
                // since lines() trims.
                str(o, rest.equals("\"\"") ? "" : rest);
                break;
            case "grid": {
                String[] a = rest.split("\\s+");
                o.writeByte(4);
                body(o, w, 2, w[6]);
                str(o, a[0]);
                o.writeByte(2);
                // Cell width and height are one byte each, 0 to 255.
                o.writeByte(Integer.parseInt(a[1]));
                o.writeByte(Integer.parseInt(a[2]));
                break;
            }
            case "input": {
                String[] a = rest.split("\\s+");
                o.writeByte(7);
                body(o, w, 2, w[6]);
                o.writeByte(Integer.parseInt(a[0]));
                str(o, "");
                o.writeByte(Integer.parseInt(a[1]));
                break;
            }
            case "panel":
                o.writeByte(11);
                body(o, w, 2, w[6]);
                str(o, rest);
                break;
            case "list": {
                String[] a = rest.split("\\s+");
                o.writeByte(12);
                body(o, w, 2, w[6]);
                // Each comma list is written as a count byte then one byte per value: "40,80 20"
                // gives 2, 40, 80, 1, 20.
                for (String part : a) {
                    String[] n = part.split(",");
                    o.writeByte(n.length);
                    for (String v : n) o.writeByte(Integer.parseInt(v));
                }
                break;
            }
            default:
                throw new IOException(key + ".ui: unknown kind " + kind);
            }
        }
        return bo.toByteArray();
    }

    /** The 13-byte common widget body: 4 navigation bytes, x, y, w, h, options. */
    static void body(DataOutputStream o, String[] s, int at, String opt) throws IOException {
        for (int i = 0; i < 4; i++) o.writeByte(-1);
        // x, y, w and h are signed shorts: 4 navigation bytes, 8 bytes of shorts and 1 option byte
        // make the 13.
        for (int i = 0; i < 4; i++) o.writeShort(Integer.parseInt(s[at + i]));
        int bits;
        switch (opt) {
        // Bits 0x08 (shown) and 0x04 (focusable) combine: b = 0x08 | 0x04.
        case "b": bits = 0x0C; break;
        case "t": bits = 0x08; break;
        case "h": bits = 0x04; break;
        case "-": bits = 0; break;
        default: throw new IOException("unknown option " + opt);
        }
        o.writeByte(bits);
    }

    /** u16 big-endian byte length, then UTF-8 bytes (DataReader.readString). */
    static void str(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters: one Chinese character takes 3.
        o.writeShort(b.length);
        o.write(b);
    }

    // ---- images (.p and the map .png) -------------------------------------------------
    // images.txt: "ID WxH COLOUR[:WIDTH] ..." - an RGBA image of vertical bands of one colour
    // each (RRGGBB, or AARRGGBB for transparency); the last band fills the rest.
    // Written as the stripped PNG of ImageLoader: u16 w, u16 h, u8 depth 8, u8 colour type 6
    // (RGBA, so no palette chunks), [int crc IHDR], int length, zlib data, [int crc IDAT];
    // the CRCs only when withCrc (the .p files; the map .png has none).

    static byte[] image(String[] t, boolean withCrc) throws IOException {
        String[] wh = t[1].split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        int[] col = new int[w];
        int x = 0;
        for (int i = 2; i < t.length; i++) {
            String[] b = t[i].split(":");
            long v = Long.parseLong(b[0], 16);
            // Six digits get alpha FF; eight keep their own. FF0000 becomes 0xFFFF0000, and
            // 80FF0000 is half transparent.
            int argb = (int) (b[0].length() > 6 ? v : (v | 0xFF000000L));
            // The last band ignores its width and fills to w, and bands past w are cut. For
            // example, "8x2 FF0000:3 00FF00" gives columns 0 to 2 red and 3 to 7 green.
            int end = (b.length > 1 && i < t.length - 1) ? x + Integer.parseInt(b[1]) : w;
            while (x < Math.min(end, w)) col[x++] = argb;
        }
        // Each row is a PNG filter byte 0 (none) then 4 bytes per pixel: 8x2 takes 2 * (1 + 32) =
        // 66 bytes.
        byte[] raw = new byte[h * (1 + 4 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int i = 0; i < w; i++) {
                raw[p++] = (byte) (col[i] >> 16);
                raw[p++] = (byte) (col[i] >> 8);
                raw[p++] = (byte) col[i];
                // PNG RGBA stores alpha last; the int keeps it in the top byte.
                raw[p++] = (byte) (col[i] >>> 24);
            }
        }
        // Deflater writes the zlib wrapper by default, which PNG image data needs.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        byte[] idat = z.toByteArray();

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(w);
        o.writeShort(h);
        o.writeByte(8);
        o.writeByte(6);
        // The CRC covers the standard 13-byte IHDR data: width, height, depth 8, type 6, then
        // three zero bytes. Only width, height, depth and type go into the file.
        byte[] ihdr = new byte[13];
        ihdr[0] = (byte) (w >> 24); ihdr[1] = (byte) (w >> 16); ihdr[2] = (byte) (w >> 8); ihdr[3] = (byte) w;
        ihdr[4] = (byte) (h >> 24); ihdr[5] = (byte) (h >> 16); ihdr[6] = (byte) (h >> 8); ihdr[7] = (byte) h;
        ihdr[8] = 8;
        ihdr[9] = 6;
        if (withCrc) o.writeInt(crc("IHDR", ihdr));
        o.writeInt(idat.length);
        o.write(idat);
        if (withCrc) o.writeInt(crc("IDAT", idat));
        return bo.toByteArray();
    }

    /**
     * As in PNG, a chunk CRC covers the type name and the data, not the length.
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    // ---- animations (.dat) ------------------------------------------------------------
    // anims.txt: "ID IMAGE W H DX DY" - one frame image (/IMAGE.p), one clip (0,0,W,H) of it,
    // one part drawing that clip at (DX,DY) from the anchor, one sequence (id 0) of that part
    // held 1 s. Unpacked format of Display: 2 leading bytes (not 00 00), then
    // [F, C, P, S, u16 LE size of the parts], F ints, C clips of 5 bytes, parts, sequences.

    static byte[] anim(String[] t) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(1);
        o.writeByte(0);
        // Matches the five part bytes written below. It is stored low byte first, unlike the
        // big-endian ints.
        int partsSize = 1 + 4;
        o.write(new byte[] {1, 1, 1, 1, (byte) partsSize, (byte) (partsSize >> 8)});
        o.writeInt(Integer.parseInt(t[1]));
        // W and H are one byte each, so a frame is at most 255 pixels on a side.
        o.write(new byte[] {0, 0, 0, (byte) Integer.parseInt(t[2]), (byte) Integer.parseInt(t[3])});
        // DX and DY are signed bytes, -128 to 127.
        o.write(new byte[] {1, 0, 0, (byte) Integer.parseInt(t[4]), (byte) Integer.parseInt(t[5])});
        o.writeByte(1);
        o.writeInt(0);
        o.write(new byte[] {0, 10});
        return bo.toByteArray();
    }

    // ---- maps (.map.o, .map.ref, .png) ------------------------------------------------
    // map/L.txt lines:
    //   size W H TW TH          map of W x H isometric cells of TW x TH pixels (map type 1)
    //   tile ID X Y W H         a tile definition: region of image /ID.p (FrameRecord)
    //   sprite FLAGS TILE DX DY a cell sprite (MapObject2, non-blocking form) of one part:
    //                           tile definition TILE drawn at (DX,DY); FLAGS 4 = passable
    //   minimap W H COLOUR      the /L.png minimap, one colour
    //   row CELLS               one per map row: a digit is the sprite index of the cell,
    //                           '.' an empty cell; an upper-case letter A.. is sprite 0.. and
    //                           marks the cell blocked
    // Sprite i is tile type i ("tile types" of .map.o map cell values to sprite definitions).

    static void map(String level, List<String> ls) throws IOException {
        int w = 0, h = 0, tw = 0, th = 0;
        ByteArrayOutputStream tiles = new ByteArrayOutputStream(), sprites = new ByteArrayOutputStream();
        int nTiles = 0, nSprites = 0;
        String[] mini = null;
        List<String> rows = new ArrayList<>();
        for (String line : ls) {
            String[] t = line.split("\\s+");
            switch (t[0]) {
            case "size":
                w = Integer.parseInt(t[1]); h = Integer.parseInt(t[2]);
                tw = Integer.parseInt(t[3]); th = Integer.parseInt(t[4]);
                break;
            case "tile": {
                DataOutputStream o = new DataOutputStream(tiles);
                o.writeInt(Integer.parseInt(t[1]));
                // The region's X, Y, W and H are one byte each, so tiles lie within the first 255
                // pixels of the image.
                for (int i = 2; i <= 5; i++) o.writeByte(Integer.parseInt(t[i]));
                nTiles++;
                break;
            }
            case "sprite": {
                DataOutputStream o = new DataOutputStream(sprites);
                o.write(new byte[] {(byte) Integer.parseInt(t[1]), 0, 1, 1, 1});
                // The tile index is a u16; DX and DY are signed bytes.
                o.writeShort(Integer.parseInt(t[2]));
                o.write(new byte[] {(byte) Integer.parseInt(t[3]), (byte) Integer.parseInt(t[4]), 0});
                nSprites++;
                break;
            }
            case "minimap":
                // Shaped like an images.txt line, so image() makes it one band covering the whole
                // width.
                mini = new String[] {level, t[1] + "x" + t[2], t[3]};
                break;
            case "row":
                rows.add(t[1]);
                break;
            default:
                throw new IOException(level + ".map: unknown line " + line);
            }
        }
        // Without a size line h stays 0, and any row fails this check.
        if (rows.size() != h) throw new IOException(level + ".map: " + rows.size() + " rows, size says " + h);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(nSprites);
        // An identity table: tile type i is sprite i.
        for (int i = 0; i < nSprites; i++) o.writeShort(i);
        // The leading 1 is map type 1. W, H, TW and TH are one byte each, so at most 255.
        o.write(new byte[] {1, (byte) w, (byte) h, (byte) tw, (byte) th});
        // One bit per cell, rounded up: 10 x 3 = 30 cells take 4 bytes, with cell n at bit n % 8
        // of byte n / 8.
        byte[] block = new byte[(w * h + 7) / 8];
        for (int y = 0; y < h; y++) {
            String r = rows.get(y);
            if (r.length() != w) throw new IOException(level + ".map: row " + y + " is not " + w + " wide");
            for (int x = 0; x < w; x++) {
                char c = r.charAt(x);
                int cell = y * w + x;
                if (c == '.') {
                    // An empty cell is written as byte 0xFF.
                    o.writeByte(-1);
                } else if (c >= 'A' && c <= 'Z') {
                    o.writeByte(c - 'A');
                    block[cell / 8] |= 1 << (cell % 8);
                } else {
                    // Digits reach sprites 0 to 9 only; letters reach 0 to 25, but also mark the
                    // cell blocked.
                    o.writeByte(c - '0');
                }
            }
        }
        o.write(block);
        // A second bitmap of the same size, written all zero.
        o.write(new byte[block.length]);
        write(level + ".map.o", bo.toByteArray());

        bo = new ByteArrayOutputStream();
        o = new DataOutputStream(bo);
        // The counts here are u16, though .map.o stores the sprite count in one byte.
        o.writeShort(nSprites);
        o.writeShort(nTiles);
        o.write(tiles.toByteArray());
        o.write(sprites.toByteArray());
        write(level + ".map.ref", bo.toByteArray());

        // Every map file needs a minimap line; without one, mini is null and image() fails. The
        // map .png is written without CRCs.
        write(level + ".png", image(mini, false));
    }
}
