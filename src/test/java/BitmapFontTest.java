/*
 * Unit tests for BitmapFont that build a font resource in memory, load it, and check its PNG glyph
 * encoding, pixel-format decoding, text metrics, anchored line drawing, frame building and
 * character mapping. The font helper writes the byte stream into the shared o through w and s. It
 * reads and then resets the static frames, so a test sets frames just before the one font call it
 * should shape. The call helper and reflective field access reach private members of BitmapFont.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BitmapFontTest {
    static ByteArrayOutputStream o;
    static int[] frames; // part counts of the frames in turn; null makes one frame of all parts

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each int, so a value such as -3 is
     * written as 253.
     */
    static void w(int... v) { for (int x : v) o.write(x); }

    /**
     * Writes a 16-bit value little-endian, low byte first: 300 becomes 44 then 1.
     */
    static void s(int v) { w(v, v >> 8); }

    /**
     * Sections follow in a fixed order: size pairs, parts (four bytes each), the frame table, four
     * zero bytes per frame, the palette as 16-bit entries, the pixel format, then each glyph's
     * pixel block prefixed by its byte length.
     */
    static BitmapFont font(int fmt, int[] wh, int[] parts, int[] pal, int[]... pix) {
        o = new ByteArrayOutputStream();
        w(7, 0, 0, 0, 0, 0, 0);
        s(wh.length / 2); w(wh);
        s(parts.length / 4); w(parts);
        int[] fr = frames != null ? frames : new int[]{parts.length / 4};
        s(fr.length);
        // Each frame entry is its part count, a zero, and its first part index as 16 bits; st adds
        // up the earlier counts, so frames {1, 1, 1} start at parts 0, 1 and 2.
        for (int i = 0, st = 0; i < fr.length; st += fr[i++]) w(fr[i], 0, st, st >> 8);
        for (int c : fr) w(0, 0, 0, 0);
        // Cleared here so the next font call falls back to a single frame holding every part.
        frames = null;
        s(0); s(0); w(0, 0, 1, pal.length);
        for (int c : pal) s(c);
        s(fmt);
        for (int[] p : pix) { s(p.length); w(p); }
        BitmapFont f = new BitmapFont();
        f.load(o.toByteArray(), 1);
        return f;
    }

    static Object call(BitmapFont f, String m, Object... a) throws Exception {
        // Invokes the first declared method with that name, ignoring overloads, and returns null
        // when no method matches.
        for (Method x : BitmapFont.class.getDeclaredMethods())
            if (x.getName().equals(m)) { x.setAccessible(true); return x.invoke(f, a); }
        return null;
    }

    /**
     * Builds 128 parts, all zero except the few entries set here, with four size pairs, one
     * palette entry and four empty pixel blocks; the width and height tests read their metrics
     * from it.
     */
    static BitmapFont metrics() {
        int[] p = new int[512];
        p[1] = 2;
        System.arraycopy(new int[]{1, 1, 0, 0, 2, -3}, 0, p, 132, 6);
        p[416] = 1;
        p[496] = 3; p[497] = 2;
        return font(22018, new int[]{5, 10, 7, 1, 9, 1, 0, 1}, p, new int[]{0}, new int[0], new int[0], new int[0], new int[0]);
    }

    static int mw(BitmapFont f, String t, int st) throws Exception {
        // ISO-8859-1 turns each character into one byte, so é is passed as byte 233.
        return f.measureWidth(t.getBytes("ISO-8859-1"), st);
    }

    // valid chunk CRCs and zlib data; pixels match the widened ARGB4444 palette; transform mirrors
    @Test public void glyphPngMatchesPaletteAndMirrors() throws Exception {
        BitmapFont f = font(22018, new int[]{1, 1, 3, 2}, new int[4], new int[]{0xF35C, 0, 0x8A17}, new int[]{2}, new int[]{0, 1, 2, 2, 2, 0});
        int[] argb = {0xFF3355CC, 0, 0x88AA1177}, px = {0, 1, 2, 2, 2, 0};
        for (int t = 0; t < 2; t++) {
            byte[] png = (byte[]) call(f, "encodeGlyphPng", 0, 1, t);
            ByteBuffer b = ByteBuffer.wrap(png);
            // PNG data starts after the 8-byte signature; each chunk is a 4-byte length, a 4-byte
            // type, the data and a CRC-32 taken over type and data, hence the step of n + 12.
            int p = 8;
            for (int n; p < png.length; p += n + 12) {
                CRC32 c = new CRC32();
                c.update(png, p + 4, (n = b.getInt(p)) + 4);
                assertEquals((int) c.getValue(), b.getInt(p + n + 8));
            }
            // Landing exactly on the end shows no bytes trail the last chunk.
            assertEquals(png.length, p);
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(3, im.getWidth());
            assertEquals(2, im.getHeight());
            for (int i = 0; i < 6; i++)
                assertEquals(argb[px[i]], im.getRGB(t == 0 ? i % 3 : 2 - i % 3, i / 3));
        }
    }

    // every pixel format unpacks glyph 0 to the same indices
    @Test public void pixelFormatsDecodeAlike() throws Exception {
        int[][] d = {{10225, 133, 1, 0, 0, 1, 134, 0, 1, 0}, {5632, 17, 17, 16, 1, 0, 0, 0, 16},
            {1024, 85, 65, 0, 4}, {512, 249, 2}, {22018, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
            {22258, 5, 1, 130, 0, 0, 1, 1, 6, 0, 129, 1, 1, 0}};
        for (int[] r : d) {
            BitmapFont f = font(r[0], new int[]{8, 2, 1, 1}, new int[4], new int[]{0}, Arrays.copyOfRange(r, 1, r.length), new int[]{255});
            byte[] out = (byte[]) call(f, "decodePixels", 0);
            // The glyph is 8 by 2, so only the first 16 decoded indices are compared.
            assertArrayEquals("format " + r[0], new byte[]{1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, Arrays.copyOf(out, 16));
        }
    }

    // advance = width - x offset + spacing; space = glyph 0 + spacing; high bytes map; 124 reserves 12
    @Test public void measureWidthAdvances() throws Exception {
        BitmapFont f = metrics();
        assertEquals(8, mw(f, "A", 0));
        assertEquals(29, mw(f, "A B", 0));
        assertEquals(8, mw(f, "A ", 0));
        assertEquals(17, mw(f, "Aé", 0));
        assertEquals(20, mw(f, "A|", 0));
    }

    // 125 ends the text, 10 ends the line, start -1 takes the widest line
    @Test public void measureWidthLines() throws Exception {
        BitmapFont f = metrics();
        assertEquals(8, mw(f, "A}B", 0));
        assertEquals(8, mw(f, "A\nAB\nA", 0));
        assertEquals(22, mw(f, "A\nAB\nA", 2));
        assertEquals(22, mw(f, "A\nAB\nA", -1));
    }

    // top = y - ((lines*(lineHeight+h0) - lineHeight - 1) >> 1), 125 stops counting
    @Test public void textTop() {
        BitmapFont f = metrics();
        f.setLineHeight(5);
        // One line: 100 - ((15 - 5 - 1) >> 1) = 96. Three lines before 125: 100 - ((45 - 6) >> 1)
        // = 81.
        assertEquals(96, f.getTextTop(new byte[]{33}, 100));
        assertEquals(81, f.getTextTop(new byte[]{33, 10, 10, 125, 10}, 100));
    }

    // height = h0*lines + (1 or 4) + (lineHeight-3)*(lines-1)
    @Test public void textHeight() {
        BitmapFont f = metrics();
        f.setLineHeight(5);
        // One line gives 10 + 1 = 11; three lines give 30 + 4 + 2 * 2 = 38.
        assertEquals(11, f.measureTextHeight(new byte[]{33}));
        assertEquals(38, f.measureTextHeight(new byte[]{10, 10, 125, 10}));
    }

    // bottom and vertical-centre anchors place the first line, the next one pitch (lineHeight + h0) lower
    @Test public void anchoredLinesKeepPitch() throws Exception {
        BitmapFont f = metrics();
        f.setLineHeight(3);
        Field images = BitmapFont.class.getDeclaredField("glyphImages");
        images.setAccessible(true);
        // Stub images let drawText run while the anonymous Graphics records only the y of each
        // drawImage call.
        images.set(f, new Image[][]{{new Image(), new Image(), new Image(), new Image()}});
        List<Integer> ys = new ArrayList<>();
        Graphics g = new Graphics() { public void drawImage(Image i, int x, int y, int a) { ys.add(y); } };
        f.drawText(g, new byte[]{65, 10, 65}, 0, 100, 32);
        f.drawText(g, new byte[]{65, 10, 65}, 0, 100, 2);
        // Within each call the two lines are 13 apart, lineHeight 3 plus the first height of 10.
        assertEquals(Arrays.asList(90, 103, 95, 108), ys);
    }

    // frame 2 draws frame 1 mirrored: a nested part names a frame, so no glyph mirror is built for it
    @Test public void nestedMirroredFrameIsNoGlyph() {
        frames = new int[]{1, 1, 1};
        BitmapFont f = font(22018, new int[]{0, 0}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 17}, new int[]{0}, new int[0]);
        // No assertion: the test passes when buildImages finishes without throwing.
        f.buildImages(0, 0, -1, -1);
    }

    // ASCII, fixed codes, charMapTable from 191, everything else 0
    @Test public void toGlyphIndexMaps() {
        int[][] m = {{32, 0}, {65, 33}, {127, 95}, {140, 121}, {156, 0}, {160, 32}, {161, 124}, {169, 127},
            {191, 125}, {233, 104}, {220, 118}, {31, 0}, {190, 0}};
        for (int[] c : m) assertEquals("code " + c[0], c[1], BitmapFont.toGlyphIndex(c[0]));
        // Codes 128 to 139 all map to glyph 0.
        for (int c = 128; c < 140; c++) assertEquals(0, BitmapFont.toGlyphIndex(c));
    }
}
