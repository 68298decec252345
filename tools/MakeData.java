/*
 * Writes the game's packed resource archive (src/main/resources/data and data.0) and the sound
 * placeholders. Pictures are blank placeholders; font sheets hold glyphs drawn from DejaVu Sans
 * so that text shows. Run from the project root: java tools/MakeData.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Collects every generated resource in memory, writes it out as the indexed archive, and writes
 * the sound files straight to disk. Every method that calls put must finish before pack, because
 * pack only sees what the map holds at that moment.
 */
public class MakeData {
    /**
     * Each path given to write is prefixed with this relative directory, so it resolves against
     * the current working directory.
     */
    static final String OUT = "src/main/resources/";
    /**
     * A LinkedHashMap keeps insertion order, so pack lays entries and their chunk offsets out in
     * the order they were put. Putting the same name twice replaces the bytes but keeps the first
     * position.
     */
    static final Map<String, byte[]> archive = new LinkedHashMap<>();
    /** The characters of every .tab table: printable ASCII, sorted, space first. */
    static final String CHARS;

    static {
        StringBuilder sb = new StringBuilder();
        // Codes 32 to 126 give 95 characters. That count fits the single byte that table and
        // imageFont write for it.
        for (char c = 32; c < 127; c++) {
            sb.append(c);
        }
        CHARS = sb.toString();
    }

    public static void main(String[] args) throws IOException {
        // fonts, images and Race.write only fill the archive map. pack then serialises it, and
        // sounds writes its own files apart from the archive.
        fonts();
        images();
        Race.write();
        pack();
        sounds();
    }

    static void put(String name, byte[] data) {
        // Drops the first character, which callers always pass as '/', so "/fonts/font.tab" is
        // stored as "fonts/font.tab". An empty name throws StringIndexOutOfBoundsException.
        archive.put(name.substring(1), data);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] jpg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A blank placeholder picture of one colour (0 = transparent). */
    static BufferedImage blank(int w, int h, int argb) {
        // TYPE_INT_ARGB keeps the alpha byte, so an argb of 0 yields a fully transparent picture
        // rather than a black one.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    static void image(String name, int w, int h, int argb) throws IOException {
        // JPEG holds no alpha, so jpg names are painted onto an RGB image. new Color(int) ignores
        // the top byte, so the colour is drawn opaque.
        if (name.endsWith(".jpg")) {
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(new Color(argb));
            g.fillRect(0, 0, w, h);
            put(name, jpg(rgb));
        } else {
            put(name, png(blank(w, h, argb)));
        }
    }

    static void images() throws IOException {
        image("/images/i.png", 60, 12, 0xff808080);
        image("/images/be.png", 8, 8, 0xff606060);
        image("/images/bf.png", 8, 8, 0xffffffff);
        image("/images/c.png", 12, 12, 0xffc0c0c0);
        image("/images/r.png", 8, 3, 0xffc0c0c0);
        image("/images/bob_full.png", 112, 40, 0);
        image("/images/garage.png", 240, 320, 0xff303030);
        image("/images/ww.png", 16, 16, 0xffff0000);
        image("/images/f.png", 16, 16, 0);
        image("/images/v.png", 9 * 24, 24, 0);
        image("/images/s.png", 4, 12, 0xffffffff);
        image("/images/l.png", 19, 7, 0xffffffff);
        image("/images/lg.png", 60, 20, 0);
        image("/images/map.jpg", 320, 320, 0xff3a6a3a);
        image("/images/st.png", 8 * 29, 29, 0xffffff00);
        image("/images/qm.png", 8 * 26, 33, 0xffff8000);
        image("/images/a.png", 2 * 13, 13, 0xffffffff);
        image("/images/ob.png", 64, 64, 0);
        image("/images/arr.png", 8, 12, 0xffffffff);
        image("/images/fu.png", 6, 6, 0xffffffff);
        image("/images/e.png", 6, 6, 0xff808080);
        // These six sheets share one size and colour, each under its own name.
        for (String sheet : new String[] {"tc", "tsn", "td", "tf", "ts", "ts2"}) {
            image("/images/" + sheet + ".png", 64, 64, 0xff707070);
        }
        // Writes snow0, snow1 and snow2 as white squares with sides 2, 3 and 4.
        for (int i = 0; i < 3; i++) {
            image("/images/snow" + i + ".png", 2 + i, 2 + i, 0xffffffff);
        }
        image("/images/sky.png", 256, 64, 0xff6080c0);
        for (String tex : new String[] {"ea.jpg", "ms.jpg", "md.jpg"}) {
            image("/tex/" + tex, 128, 128, 0xff404040);
        }
        image("/tex/r.png", 64, 64, 0xffa0a0a0);
        // Alpha 0x80 makes this black square about half transparent.
        image("/tex/shadow.png", 32, 32, 0x80000000);
    }

    // ---- fonts ----

    static void fonts() throws IOException {
        // All six .tab entries get identical bytes from table(). The other font names written
        // below have no .tab entry.
        for (String tab : new String[] {"font", "in", "s", "it", "lg", "lr"}) {
            put("/fonts/" + tab + ".tab", table());
        }
        Font plain = new Font("DejaVu Sans", Font.PLAIN, 10);
        Font bold = new Font("DejaVu Sans", Font.BOLD, 10);
        Font small = new Font("DejaVu Sans", Font.PLAIN, 8);
        // The map draws its item rows 9 apart and the level card fits five rows in 80, so these two
        // fonts are 8 high.
        Font tiny = new Font("DejaVu Sans", Font.PLAIN, 7);
        Font italic = new Font("DejaVu Sans", Font.ITALIC, 10);
        Font large = new Font("DejaVu Sans", Font.BOLD, 16);
        Font largeSmall = new Font("DejaVu Sans", Font.BOLD, 12);
        // The arguments after the font are the glyph colour, the extra width added to every glyph
        // and the row height. For example, lg uses 16-point bold with 12 extra pixels per glyph in
        // rows 20 high.
        imageFont("/fonts/font", plain, 0xffffffff, 0, 12);
        imageFont("/fonts/la", bold, 0xffffffff, 1, 12);
        imageFont("/fonts/black", plain, 0xff000000, 1, 12);
        imageFont("/fonts/in", bold, 0xffffffff, 2, 12);
        imageFont("/fonts/sm", tiny, 0xffffffff, 0, 8);
        imageFont("/fonts/sml", tiny, 0xffffff80, 0, 8);
        imageFont("/fonts/s", small, 0xffffffff, 0, 10);
        imageFont("/fonts/it", italic, 0xffffffff, 0, 12);
        imageFont("/fonts/sn", small, 0xffc0c0c0, 0, 10);
        imageFont("/fonts/lg", large, 0xffffffff, 12, 20);
        imageFont("/fonts/lgs", largeSmall, 0xffffffff, 6, 15);
        imageFont("/fonts/lr", large, 0xffff4040, 12, 20);
        imageFont("/fonts/lrs", largeSmall, 0xffff4040, 6, 15);
        // A strip of 14 glyphs in 7-pixel cells is 98 wide and 7 high.
        glyphStrip("/fonts/n0.png", "0123456789:.+-", small, 7, 7);
        glyphStrip("/fonts/n3.png", "0123456789:.+-", largeSmall, 14, 13);
        glyphStrip("/fonts/n2.png", "0123456789:.+-", plain, 6, 11);
        glyphStrip("/fonts/ln.png", "1234", plain, 12, 11);
    }

    /** CharTable: no value bytes, the key count, then each key as a little-endian char code. */
    static byte[] table() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so the key count would wrap above 255. With 95
        // keys, the file is 2 + 95 * 2 = 192 bytes.
        out.write(0);
        out.write(CHARS.length());
        for (int i = 0; i < CHARS.length(); i++) {
            out.write(CHARS.charAt(i) & 0xff);
            // The high byte is always 0 here, because every key is ASCII.
            out.write(CHARS.charAt(i) >> 8);
        }
        return out.toByteArray();
    }

    /**
     * ImageFont: a metric file (glyph count, one width per glyph, row height) and a sheet with the
     * glyphs packed left to right in rows of the row height. Each width includes extra pixels that
     * the font's negative spacing takes back.
     */
    static void imageFont(String name, Font font, int argb, int extra, int rowHeight) throws IOException {
        // A 1x1 image is made only to obtain FontMetrics, since the sheet's size is unknown until
        // the widths are measured.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[CHARS.length()];
        int sheetWidth = 256;
        int x = 0;
        int rows = 1;
        // The first pass only measures: it fixes each width and counts the rows needed to size the
        // sheet. The drawing pass below repeats the same wrap test, so each glyph lands where this
        // pass counted it.
        for (int i = 0; i < CHARS.length(); i++) {
            // The minimum of 2 keeps glyphs that report zero width from collapsing to an empty
            // cell. For instance, a glyph 6 wide with extra 2 gets 8.
            widths[i] = Math.max(fm.charWidth(CHARS.charAt(i)), 2) + extra;
            // A glyph that would cross the 256-pixel edge starts a new row at x = 0.
            if (x + widths[i] > sheetWidth) {
                x = 0;
                rows++;
            }
            x += widths[i];
        }
        BufferedImage sheet = blank(sheetWidth, rows * rowHeight, 0);
        Graphics2D g = sheet.createGraphics();
        // With antialiasing off, every pixel is either the full colour or left transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        // The true flag keeps the alpha byte of argb instead of forcing it opaque.
        g.setColor(new Color(argb, true));
        x = 0;
        int row = 0;
        for (int i = 0; i < CHARS.length(); i++) {
            if (x + widths[i] > sheetWidth) {
                x = 0;
                row++;
            }
            // Clipping to the cell keeps overhanging parts of a glyph out of its neighbours.
            g.setClip(x, row * rowHeight, widths[i], rowHeight);
            // Half of extra goes on the left to centre the glyph horizontally. The baseline
            // centres the ascent-minus-descent box in the row: with row 12, ascent 10 and descent
            // 2, it sits at (12 + 10 - 2) / 2 = 10 below the row top.
            g.drawString(String.valueOf(CHARS.charAt(i)), x + extra / 2, row * rowHeight + (rowHeight + fm.getAscent() - fm.getDescent()) / 2);
            x += widths[i];
        }
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        // Every count and width is one byte. The count is 95, and write keeps only the low 8 bits
        // of any width above 255.
        metrics.write(widths.length);
        for (int w : widths) {
            metrics.write(w);
        }
        metrics.write(rowHeight);
        put(name, metrics.toByteArray());
        put(name + ".png", png(sheet));
    }

    /** GlyphFont: one horizontal strip, glyph k at x = k * cell width. */
    static void glyphStrip(String name, String glyphs, Font font, int cell, int height) throws IOException {
        // The strip is exactly glyph count times cell wide, so glyph k starts at k * cell.
        BufferedImage strip = blank(glyphs.length() * cell, height, 0);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        for (int k = 0; k < glyphs.length(); k++) {
            String s = String.valueOf(glyphs.charAt(k));
            // Each glyph is centred in its cell: a glyph 5 wide in a 7-pixel cell starts 1 pixel
            // in, since (7 - 5) / 2 = 1.
            g.drawString(s, k * cell + (cell - fm.stringWidth(s)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
        }
        put(name, png(strip));
    }

    // ---- archive ----

    /** Index "data": entry count, block size, then each name (without '/') and offset; one chunk "data.0". */
    static void pack() throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // The entry count is written as an unsigned short, so it wraps past 65535 entries.
        out.writeShort(archive.size());
        // The block size is the largest int, so everything stays in the single chunk data.0.
        out.writeInt(Integer.MAX_VALUE);
        for (Map.Entry<String, byte[]> e : archive.entrySet()) {
            // The name goes out as a length byte plus the low byte of each char, so names must be
            // ASCII and shorter than 256 characters.
            out.writeByte(e.getKey().length());
            out.writeBytes(e.getKey());
            // Each offset is the chunk's size before the entry is appended. The first entry gets
            // 0, and the second gets the first entry's length.
            out.writeInt(chunk.size());
            chunk.write(e.getValue());
        }
        write("data", index.toByteArray());
        write("data.0", chunk.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(OUT + name);
        // Creates src/main/resources and any subdirectory such as sounds before opening the file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    // ---- sounds ----

    /** The effects stay silent placeholders (the emulator plays no AMR); the theme is a short MIDI tune. */
    static void sounds() throws IOException {
        for (String s : new String[] {"acc", "acc2", "dec", "fade", "slide", "l0", "l1", "acc3"}) {
            // Each file holds only the AMR magic line "#!AMR\n" and no audio frames.
            write("sounds/" + s + "_8k.amr", "#!AMR\n".getBytes("US-ASCII"));
        }
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // These are MIDI note numbers, with 60 being middle C.
        int[] notes = {60, 64, 67, 72, 67, 64};
        for (int n : notes) {
            // Each note is a note-on on channel 0 at velocity 100 after delta 0, then a note-off
            // 0x60 (96) ticks later. At 96 ticks per quarter, every note lasts one quarter note.
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 0x60, (byte) 0x80, (byte) n, 0});
        }
        // End-of-track meta event (FF 2F 00) with delta 0. Standard MIDI files require it at the
        // end of a track.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(midi);
        // The header chunk has length 6, format 0, one track and a division of 96 ticks per
        // quarter note.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The chunk length must equal the track bytes that follow, so it is taken from
        // track.size() after the track is complete.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        write("sounds/theme.mid", midi.toByteArray());
    }
}

/** Race data: cars, meshes, track pieces, lists, levels, campaign and environments. */
class Race {
    /**
     * An environment's position in this array is the index that environment() uses to shift its
     * colour.
     */
    static final String[] ENVIRONMENTS = {"clear", "rain", "snow", "desert", "sunset"};

    /**
     * Everything here goes into MakeData's archive map, which is why main calls this before pack.
     */
    static void write() throws IOException {
        for (int e = 0; e < ENVIRONMENTS.length; e++) {
            environment(ENVIRONMENTS[e], e);
        }
        String[] cars = {"rally", "fashion", "vintage", "sport", "bonus"};
        for (int i = 0; i < cars.length; i++) {
            car(cars[i], i);
        }
        // Both car meshes use the raised, non-flat vertices, and both road meshes use the flat
        // square.
        MakeData.put("/models/car", mesh(false));
        MakeData.put("/models/car_r", mesh(false));
        MakeData.put("/models/np/road", mesh(true));
        MakeData.put("/models/p/road", mesh(true));
        MakeData.image("/tex/car.png", 32, 32, 0xffc02020);
        // An argb of 0 makes this second car texture fully transparent.
        MakeData.image("/tex/car.png_l", 32, 32, 0x00000000);
        MakeData.image("/tex/road.png", 32, 32, 0xff505050);
        for (String pack : new String[] {"ts", "td", "tf", "ts2", "td2", "tf2"}) {
            MakeData.image("/tex/" + pack + ".png", 32, 32, 0xff606060);
        }
        // Straight pieces run along the tile's sides 1 and 3; the corner joins sides 0 and 1.
        MakeData.put("/tiles/s", tile(new int[] {0, 1, 0, 1}, new int[][] {{8, 0, 8, 100}, {92, 0, 92, 100}}));
        MakeData.put("/tiles/c", tile(new int[] {1, 1, 0, 0},
                new int[][] {{92, 0, 92, 100}, {0, 8, 100, 8}, {0, 90, 10, 100}}));
        // l1 is a 5x4 ring and l2 a 7x5 ring. The stage list in campaign() refers to them by these
        // names.
        MakeData.put("/levels/l1", loop(5, 4));
        MakeData.put("/levels/l2", loop(7, 5));
        campaign();
    }

    /** Sky picture, three colours, variant and two scale factors of one environment. */
    static void environment(String name, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The picture name is written as a length byte followed by its ASCII bytes, like str()
        // does.
        out.writeByte("sky.png".length());
        out.writeBytes("sky.png");
        out.writeInt(0);
        // Each index adds 0x101010: index 1 gives 0x7090d0, and index 4 gives 0x6080c0 + 0x404040
        // = 0xa0c100.
        out.writeInt(0x6080c0 + index * 0x101010);
        out.writeInt(0x000000);
        out.writeInt(0x405040);
        out.writeByte(0);
        out.writeInt(1000);
        out.writeInt(1000);
        MakeData.put("/back/" + name + ".bck", bytes.toByteArray());
    }

    static void str(DataOutputStream out, String s) throws IOException {
        // The length is one byte and writeBytes keeps only the low byte of each char, so strings
        // must be ASCII and at most 255 long.
        out.writeByte(s.length());
        out.writeBytes(s);
    }

    /** A .car file: mesh names, texture, display name, four stat bytes, gearbox, 19 tuning values. */
    static void car(String name, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        str(out, "car");
        str(out, "car");
        str(out, "car.png");
        // Capitalises the first letter, so "rally" is shown as "Rally".
        str(out, Character.toUpperCase(name.charAt(0)) + name.substring(1));
        // The three stat bytes rotate through 2, 3 and 4: index 0 gives 2, 3, 4 and index 1 gives
        // 3, 4, 2. The fourth byte is index % 5, which here ranges from 0 to 4.
        out.writeByte(2 + index % 3);
        out.writeByte(2 + (index + 1) % 3);
        out.writeByte(2 + (index + 2) % 3);
        out.writeByte(index % 5);
        out.writeByte(1);
        float[] values = {1.5f, 150f, 0.5f, 3f, 80f, 20f, -30f, 4f, 2f, 60f, 30f, 2f, -6f, -3f, 1.3f, 0f, 0f, 0f, 0f};
        for (float v : values) {
            // Each value is stored as round(v * 100 + 1000) in a signed short: 1.5 becomes 1150
            // and -30 becomes -2000. Only values from about -337.68 to 317.67 fit.
            out.writeShort(Math.round(v * 100 + 1000));
        }
        MakeData.put("/cars/" + name + ".car", bytes.toByteArray());
    }

    /** A mesh: ten header strings (scale and bias as text), vertices, strips and indices. */
    static byte[] mesh(boolean flat) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] header = {"m", "1", "0", "0.01", "0", "0", "0", "0.01", "0", "0"};
        for (String h : header) {
            str(out, h);
        }
        // Each vertex is five values written as signed bytes, so each must lie within -128..127.
        // The non-flat mesh is narrower, and its third value is 20 on the two vertices where the
        // second value is 50.
        int[][] vertices = flat
                ? new int[][] {{-50, -50, 0, 0, 0}, {50, -50, 0, 100, 0}, {-50, 50, 0, 0, 100}, {50, 50, 0, 100, 100}}
                : new int[][] {{-30, -50, 0, 0, 0}, {30, -50, 0, 100, 0}, {-30, 50, 20, 0, 100}, {30, 50, 20, 100, 100}};
        out.writeByte(vertices.length);
        for (int[] v : vertices) {
            for (int c : v) {
                out.writeByte(c);
            }
        }
        // This writes one strip of four indices, then the index count as a short, then indices 0
        // to 3. As a triangle strip, four vertices form two triangles.
        out.writeByte(1);
        out.writeByte(4);
        out.writeShort(4);
        for (int i = 0; i < 4; i++) {
            out.writeByte(i);
        }
        return bytes.toByteArray();
    }

    /**
     * A track piece: mesh, texture, wall segments between joints (in percent of the tile, where
     * tile side 0 is x = 0, side 1 is y = 100, side 2 is x = 100 and side 3 is y = 0), the four
     * road exits and a flat ground.
     */
    static byte[] tile(int[] exits, int[][] walls) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        str(out, "road");
        str(out, "road.png");
        out.writeByte(0);
        // Each wall adds two joints, its two endpoints. The coordinates are bytes, and the
        // percentages 0..100 fit.
        out.writeByte(walls.length * 2);
        for (int[] w : walls) {
            out.write(new byte[] {(byte) w[0], (byte) w[1], (byte) w[2], (byte) w[3]});
        }
        // A wall blocks from one side only, so each is listed in both directions.
        out.writeByte(walls.length * 4);
        for (int i = 0; i < walls.length; i++) {
            // Wall i joins joints 2i and 2i+1 both ways, so wall 1 writes 2, 3, 3, 2. The count
            // written before this loop equals the number of bytes that follow.
            out.write(new byte[] {(byte) (2 * i), (byte) (2 * i + 1), (byte) (2 * i + 1), (byte) (2 * i)});
        }
        out.writeByte(walls.length * 2);
        for (int i = 0; i < walls.length * 2; i++) {
            // Every joint gets the same value, 14.
            out.writeByte(14);
        }
        // The flags go in side order 0 to 3, so the straight piece {0, 1, 0, 1} opens sides 1 and
        // 3.
        for (int e : exits) {
            out.writeByte(e);
        }
        // Three zero bytes describe the flat ground.
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /**
     * A rectangular ring of w x h tiles (list id 1 straight, 4 corner). The race starts on the
     * left side at (0, 1), heading to the top row, with a waypoint on each side of the ring.
     */
    static byte[] loop(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The grid is written row by row. An interior cell is a single 0. A ring cell is 1, then
        // the piece's list id, then its rotation.
        out.writeByte(w);
        out.writeByte(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edgeX = x == 0 || x == w - 1;
                boolean edgeY = y == 0 || y == h - 1;
                if (!edgeX && !edgeY) {
                    out.writeByte(0);
                    continue;
                }
                out.writeByte(1);
                if (edgeX && edgeY) {
                    out.writeByte(4);
                    // Corner rotations are 1 at top-left, 2 at top-right, 0 at bottom-left and 3
                    // at bottom-right.
                    out.writeByte(x == 0 ? (y == 0 ? 1 : 0) : (y == 0 ? 2 : 3));
                } else {
                    out.writeByte(1);
                    // Straight pieces get rotation 1 on the top and bottom rows and 0 on the left
                    // and right columns.
                    out.writeByte(edgeY ? 1 : 0);
                }
            }
        }
        out.write(new byte[] {0, 1, 0, 1, 4});
        // These are four x, y waypoints: top middle, right middle, bottom middle and left just
        // above the bottom. For the 5x4 ring they are (2, 0), (4, 2), (2, 3) and (0, 2).
        out.write(new byte[] {(byte) (w / 2), 0, (byte) (w - 1), (byte) (h / 2), (byte) (w / 2), (byte) (h - 1), 0, (byte) (h - 2)});
        return bytes.toByteArray();
    }

    /** campaign.000 holds the stages, cars, events and items; campaign.001 each item's race header. */
    static void campaign() throws IOException {
        ByteArrayOutputStream stages = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stages);
        // Each stage row is two shorts, the stage name, the level entry name and three more bytes.
        // The level names match /levels/l1 and /levels/l2.
        Object[][] stageList = {
            {60, 60, "Green Hills", "l1", 0x03, 3, 0},
            {200, 80, "Lake Side", "l2", 0x05, 3, 0},
            {240, 220, "Desert Run", "l1", 0x08, 2, 0},
            {90, 250, "Sunset Ring", "l2", 0x10, 3, 1},
        };
        out.writeByte(stageList.length);
        for (Object[] st : stageList) {
            out.writeShort((Integer) st[0]);
            out.writeShort((Integer) st[1]);
            str(out, (String) st[2]);
            str(out, (String) st[3]);
            out.writeByte((Integer) st[4]);
            out.writeByte((Integer) st[5]);
            out.writeByte((Integer) st[6]);
        }
        out.writeByte(5);
        for (int i = 0; i < 5; i++) {
            // Writes five ints, 0 through 4.
            out.writeInt(i);
        }
        out.writeByte(1);
        // One event with the int 2 and the text name ev1.txt.
        out.writeInt(2);
        str(out, "ev1.txt");
        // type, stage, unlock score, reward (points, or -n for car n), race header bytes
        int[][] items = {
            {0, 0, 0, 1}, {1, 0, 0, 1}, {2, 1, 0, 1}, {3, 1, 1, 1}, {4, 2, 1, 1},
            {5, 2, 1, 1}, {6, 3, 3, -3}, {0, 3, 4, 2}, {1, 1, 5, 2},
            // MapScreen's percentage divides by the item count less 5: the boss stage holds 5.
            {0, 3, 4, 2}, {0, 3, 4, 2}, {0, 3, 4, 2},
        };
        byte[][] headers = {
            {3, 0, 0, 1, 1, 3},
            {1, 0, 1, 1, 3},
            {1, 0, 2, 1, 0, 0, (byte) 0x9c, 0x40},
            {2, 0, 1, 1, 3},
            {3, 0, 0, 1, 1},
            {0, 0, 2, 1, 0, 0, 0x13, (byte) 0x88},
            {3, 4, 0, 3, 1, 2},
            {3, 4, 0, 1, 2, 3},
            {2, 0, 1, 1, 3},
            {3, 4, 0, 1, 2, 3},
            {3, 4, 0, 1, 2, 3},
            {3, 4, 0, 1, 2, 3},
        };
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // The item count here is the number of rows in items. headers is indexed with the same i,
        // so it needs at least that many rows.
        out.writeByte(items.length);
        for (int i = 0; i < items.length; i++) {
            out.writeByte(items[i][0]);
            out.writeByte(items[i][1]);
            out.writeInt(items[i][2]);
            out.writeInt(items[i][3]);
            // Each item stores where its header starts in campaign.001: the first at 0, the second
            // at 6, the third at 11, and the fourth at 19.
            out.writeInt(records.size());
            records.write(headers[i]);
        }
        // Both campaign entries go into the archive and reach disk only when pack runs.
        MakeData.put("/campaign/campaign.000", stages.toByteArray());
        MakeData.put("/campaign/campaign.001", records.toByteArray());
    }
}
