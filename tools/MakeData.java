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

public class MakeData {
    static final String OUT = "src/main/resources/";
    static final Map<String, byte[]> archive = new LinkedHashMap<>();
    /** The characters of every .tab table: printable ASCII, sorted, space first. */
    static final String CHARS;

    static {
        StringBuilder sb = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            sb.append(c);
        }
        CHARS = sb.toString();
    }

    public static void main(String[] args) throws IOException {
        fonts();
        images();
        Race.write();
        pack();
        sounds();
    }

    static void put(String name, byte[] data) {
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
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    static void image(String name, int w, int h, int argb) throws IOException {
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
        for (String sheet : new String[] {"tc", "tsn", "td", "tf", "ts", "ts2"}) {
            image("/images/" + sheet + ".png", 64, 64, 0xff707070);
        }
        for (int i = 0; i < 3; i++) {
            image("/images/snow" + i + ".png", 2 + i, 2 + i, 0xffffffff);
        }
        image("/images/sky.png", 256, 64, 0xff6080c0);
        for (String tex : new String[] {"ea.jpg", "ms.jpg", "md.jpg"}) {
            image("/tex/" + tex, 128, 128, 0xff404040);
        }
        image("/tex/r.png", 64, 64, 0xffa0a0a0);
        image("/tex/shadow.png", 32, 32, 0x80000000);
    }

    // ---- fonts ----

    static void fonts() throws IOException {
        for (String tab : new String[] {"font", "in", "s", "it", "lg", "lr"}) {
            put("/fonts/" + tab + ".tab", table());
        }
        Font plain = new Font("DejaVu Sans", Font.PLAIN, 10);
        Font bold = new Font("DejaVu Sans", Font.BOLD, 10);
        Font small = new Font("DejaVu Sans", Font.PLAIN, 8);
        Font italic = new Font("DejaVu Sans", Font.ITALIC, 10);
        Font large = new Font("DejaVu Sans", Font.BOLD, 16);
        Font largeSmall = new Font("DejaVu Sans", Font.BOLD, 12);
        imageFont("/fonts/font", plain, 0xffffffff, 0, 12);
        imageFont("/fonts/la", bold, 0xffffffff, 1, 12);
        imageFont("/fonts/black", plain, 0xff000000, 1, 12);
        imageFont("/fonts/in", bold, 0xffffffff, 2, 12);
        imageFont("/fonts/sm", small, 0xffffffff, 0, 10);
        imageFont("/fonts/sml", small, 0xffffff80, 0, 10);
        imageFont("/fonts/s", small, 0xffffffff, 0, 10);
        imageFont("/fonts/it", italic, 0xffffffff, 0, 12);
        imageFont("/fonts/sn", small, 0xffc0c0c0, 0, 10);
        imageFont("/fonts/lg", large, 0xffffffff, 12, 20);
        imageFont("/fonts/lgs", largeSmall, 0xffffffff, 6, 15);
        imageFont("/fonts/lr", large, 0xffff4040, 12, 20);
        imageFont("/fonts/lrs", largeSmall, 0xffff4040, 6, 15);
        glyphStrip("/fonts/n0.png", "0123456789:.+-", small, 7, 7);
        glyphStrip("/fonts/n3.png", "0123456789:.+-", largeSmall, 14, 13);
        glyphStrip("/fonts/n2.png", "0123456789:.+-", plain, 6, 11);
        glyphStrip("/fonts/ln.png", "1234", plain, 12, 11);
    }

    /** CharTable: no value bytes, the key count, then each key as a little-endian char code. */
    static byte[] table() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(CHARS.length());
        for (int i = 0; i < CHARS.length(); i++) {
            out.write(CHARS.charAt(i) & 0xff);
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
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[CHARS.length()];
        int sheetWidth = 256;
        int x = 0;
        int rows = 1;
        for (int i = 0; i < CHARS.length(); i++) {
            widths[i] = Math.max(fm.charWidth(CHARS.charAt(i)), 2) + extra;
            if (x + widths[i] > sheetWidth) {
                x = 0;
                rows++;
            }
            x += widths[i];
        }
        BufferedImage sheet = blank(sheetWidth, rows * rowHeight, 0);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(argb, true));
        x = 0;
        int row = 0;
        for (int i = 0; i < CHARS.length(); i++) {
            if (x + widths[i] > sheetWidth) {
                x = 0;
                row++;
            }
            g.drawString(String.valueOf(CHARS.charAt(i)), x + extra / 2, row * rowHeight + (rowHeight + fm.getAscent() - fm.getDescent()) / 2);
            x += widths[i];
        }
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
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
        BufferedImage strip = blank(glyphs.length() * cell, height, 0);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        for (int k = 0; k < glyphs.length(); k++) {
            String s = String.valueOf(glyphs.charAt(k));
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
        out.writeShort(archive.size());
        out.writeInt(Integer.MAX_VALUE);
        for (Map.Entry<String, byte[]> e : archive.entrySet()) {
            out.writeByte(e.getKey().length());
            out.writeBytes(e.getKey());
            out.writeInt(chunk.size());
            chunk.write(e.getValue());
        }
        write("data", index.toByteArray());
        write("data.0", chunk.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(OUT + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    // ---- sounds ----

    /** The effects stay silent placeholders (the emulator plays no AMR); the theme is a short MIDI tune. */
    static void sounds() throws IOException {
        for (String s : new String[] {"acc", "acc2", "dec", "fade", "slide", "l0", "l1", "acc3"}) {
            write("sounds/" + s + "_8k.amr", "#!AMR\n".getBytes("US-ASCII"));
        }
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {60, 64, 67, 72, 67, 64};
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 0x60, (byte) 0x80, (byte) n, 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(midi);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        write("sounds/theme.mid", midi.toByteArray());
    }
}

/** Race data: cars, meshes, track pieces, lists, levels, campaign and environments. */
class Race {
    static void write() throws IOException {
    }
}
