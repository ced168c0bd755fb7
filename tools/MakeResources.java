// Resource generator: writes the fonts, placeholder sprites, text tables, MIDI and ad images into
// src/main/resources/. Run from the repo root: java tools/MakeResources.java [text folder]
// The build does not run it; its output is committed.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.text.Normalizer;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.*;

public class MakeResources {
  /**
   * Output folder, relative to the working directory.
   */
  static final String OUT = "src/main/resources/";
  // characters drawn in font parts 96..140, as BitmapFont.toGlyphIndex maps them (space = unused)
  static final String EXT = " \u00e1\u00e0 \u00e3  \u00e7\u00e9\u00e8 \u00ed\u00ec \u00f1\u00f6\u00f3\u00f2\u00f5"
      + "   \u00fc\u00fa\u00f9\u0152  \u00a1\u00bf\u00d7\u00a9\u00e2 \u00ee\u00f4\u00fb\u00e4\u00df\u00ef \u00fd\u00e5 \u00ea";
  static int[] adv = new int[256]; // backgroundScene advance per text byte, for word wrapping

  // ---- sprite blob: glyphs (shared when identical), parts, frames, palettes ----
  static List<byte[]> pix = new ArrayList<>();
  /**
   * Width and height of each glyph in pix, at the same index; both are written as single bytes, so
   * each must stay under 256.
   */
  static List<int[]> size = new ArrayList<>();
  /**
   * Maps a glyph key to its index in pix, so identical pixel blocks are stored once.
   */
  static Map<String, Integer> seen = new HashMap<>();
  /**
   * Four-byte part records, four-byte frame records and four-byte frame size records, kept in the
   * order they are added.
   */
  static ByteArrayOutputStream parts = new ByteArrayOutputStream(), frames = new ByteArrayOutputStream(),
      infos = new ByteArrayOutputStream();
  static int nParts, nFrames;

  /**
   * All sprite state is static and shared, so each sprite must call begin before its first part
   * and end after its last frame, as boxes and font do.
   */
  static void begin() { pix.clear(); size.clear(); seen.clear(); parts.reset(); frames.reset(); infos.reset(); nParts = nFrames = 0; }

  /**
   * The key is "WxH" plus the pixels as one Latin-1 char per byte, which maps bytes one to one, so
   * a 2x3 block and a 3x2 block with the same bytes get different keys. It returns the existing
   * index, or appends the glyph and returns its new index.
   */
  static int glyph(int w, int h, byte[] p) {
    return seen.computeIfAbsent(w + "x" + h + new String(p, ISO_8859_1), k -> {
      pix.add(p); size.add(new int[] {w, h}); return pix.size() - 1; });
  }

  /**
   * A part record is glyph index, x, y and zero, one byte each, so an offset of -3 is stored as
   * 253.
   */
  static void part(int g, int x, int y) { parts.write(g); parts.write(x); parts.write(y); parts.write(0); nParts++; }

  /**
   * A frame covers parts first through nParts-1, so it is called after its parts. Its count is one
   * byte and its start index two bytes little-endian; its size record is 0, 0, w, h.
   */
  static void frame(int first, int w, int h) {
    frames.write(nParts - first); frames.write(0); frames.write(first); frames.write(first >> 8);
    infos.write(0); infos.write(0); infos.write(w); infos.write(h); nFrames++;
  }

  /**
   * Writes the low 16 bits little-endian; higher bits are dropped.
   */
  static void w16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

  /**
   * Layout: six zero bytes, glyph count and sizes, parts, frames and their size records, three
   * zero words, palette count and colours per palette, the packed colours, a fixed word, then each
   * glyph's compressed pixels behind a 16-bit length. Every palette must have pals[0].length
   * entries.
   */
  static byte[] end(int[][] pals) throws IOException {
    if (pix.size() > 255) throw new IllegalStateException("too many glyphs");
    ByteArrayOutputStream o = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
    o.write(new byte[6]); w16(o, pix.size());
    for (int[] s : size) { o.write(s[0]); o.write(s[1]); }
    w16(o, nParts); parts.writeTo(o); w16(o, nFrames); frames.writeTo(o); infos.writeTo(o);
    w16(o, 0); w16(o, 0); w16(o, 0); o.write(pals.length); o.write(pals[0].length);
    for (int[] pal : pals) for (int c : pal) {
      // Packs ARGB to 4 bits per channel: the first byte holds green then blue, the second alpha
      // then red, so 0xffc0c0c0 gives 0xcc, 0xfc.
      o.write((c >> 8 & 0xf0) | (c & 0xff) >> 4); o.write((c >>> 24 & 0xf0) | (c >> 20 & 15)); }
    w16(o, 10225);
    for (byte[] p : pix) { // run-length: 128+n then value, or a single literal index
      ByteArrayOutputStream r = new ByteArrayOutputStream();
      for (int i = 0, j; i < p.length; i = j) {
        // A run stops at a different value, at the glyph's end or at 127 equal pixels, so 128+n
        // fits one byte; pixels 1,1,1,0 encode as 131,1,0. Literal values must stay below 128 to
        // be read back, which palette indices 0..15 do.
        for (j = i; j < p.length && j - i < 127 && p[j] == p[i]; j++);
        if (j - i > 1) r.write(128 + j - i);
        r.write(p[i]);
      }
      w16(data, r.size()); r.writeTo(data);
    }
    // Counts only the compressed bytes, not the two-byte length prefixes.
    if (data.size() - 2 * pix.size() >= 65536) throw new IllegalStateException("pixel data too big");
    data.writeTo(o);
    return o.toByteArray();
  }

  // placeholder sprite: per frame spec {count, w, h, dx, dy}; frame F is a box of palette colour 1+F%15
  static byte[] boxes(float hue, float bri, int... f) throws IOException {
    begin();
    int[] pal = new int[16];
    // Index 0 stays 0; indices 1..15 step the hue by 7/15 each, which HSBtoRGB wraps, with
    // saturation alternating .8 and .55.
    for (int i = 1; i < 16; i++) pal[i] = Color.HSBtoRGB(hue + (i - 1) * 7 / 15f, i % 2 == 1 ? .8f : .55f, bri);
    for (int s = 0; s < f.length; s += 5)
      for (int k = 0; k < f[s]; k++) {
        // Each frame is cut into n horizontal strips, so no glyph has more than 16384 pixels or
        // 255 rows; 132x176 has 23232 pixels, so n=2 and rows=88. Width and offsets must fit a
        // byte.
        int w = f[s + 1], h = f[s + 2], first = nParts, n = Math.max((w * h + 16383) / 16384, (h + 254) / 255),
            rows = (h + n - 1) / n;
        for (int y = 0; y < h; y += rows) {
          // The last strip takes the leftover rows when h is not a multiple of rows.
          byte[] p = new byte[w * Math.min(rows, h - y)];
          // nFrames still counts only earlier frames, giving frame F colour 1+F%15, so equal boxes
          // 15 frames apart reuse one glyph.
          Arrays.fill(p, (byte) (1 + nFrames % 15));
          part(glyph(w, p.length / w, p), f[s + 3], f[s + 4] + y);
        }
        frame(first, w, h);
      }
    return end(new int[][] {pal});
  }

  // 9-row pixel font: one token per glyph (ASCII 33..126, then \u00df \u0152 \u00a1 \u00bf \u00d7 \u00a9, then the
  // marks acute grave circumflex tilde diaeresis ring cedilla). Char y is row y's mask + 35, bit x =
  // column x; trailing blank rows are left out. A mark's row 0 goes over a 4-px letter, row 1 over i.
  static final String[] G = ("$$$$$#$ (( --B-B-- 'A(172' 66+'%<< ),(%8,9 $$ %$$$$$% $%%%%%$ #818 #''B'' ######%$ ####* ######$ ''%%%$$ ),,,,,) %&%%%%* ),+'%$2 *++)++* /-,2+++ 2$*++,) )$$*,,) 2++''%% ),,),,) ),,1++) ###$##$ ###%##%$ #'%$%' ##2#2 #$%'%$ ),+'%#% 14@8@$A 144B444 2442442 14$$$41 2444442 2$$*$$2 2$$*$$$ 14$<441 444B444 *%%%%%* +++++,) 4,(&(,4 $$$$$$2 d\u0086xlddd 4668<<4 1444441 2442$$$ 14448,9 2442(,4 14$1341 B'''''' 4444441 4444--' dddllxE 44-'-44 44-'''' B3+'%$B &$$$$$$& $$%%%'' &%%%%%%& %( ########2 $% ##)+1,1 $$*,,,* ##1$$$1 ++1,,,1 ##),2$1 )%*%%%% ##1,,,1+) $$*,,,, $#$$$$$ %#%%%%%%$ $$,(&(, $$$$$$$ ##Zllll ##*,,,, ##),,,) ##*,,,*$$ ##1,,,1++ ##(&$$$ ##1$)+* #%*%%%' ##,,,,1 ##44--' ##llllY ##4-'-4 ##,,,,1+) ##2'%$2 )%%$%%) $$$$$$$$$ &%%'%%& ###90 ),,(,,( a,,\\,,a ##$#$$$$$ ##'#'%$,) ###(%( ad|h|da /) && )* 2* ,( )% #######')").split(" ");

  /**
   * Returns a fresh array that callers may change. Row char c gives mask c-35, so '#' is an empty
   * row, and rows past the token stay 0.
   */
  static int[] rows(int t) {
    int[] r = new int[9];
    for (int y = 0; y < G[t].length(); y++) r[y] = G[t].charAt(y) - 35;
    return r;
  }

  /**
   * Token index: ASCII 33..126 use c-33, the six specials 94..99, the marks 100..106. NFD splits
   * an accented letter, so é becomes e plus a combining acute.
   */
  static int[] shape(char c, int bold) { // null: unused part
    if (c == ' ') return null;
    int k = "\u00df\u0152\u00a1\u00bf\u00d7\u00a9".indexOf(c);
    String d = Normalizer.normalize("" + c, Normalizer.Form.NFD); // base letter + combining mark
    int[] r = rows(k < 0 ? d.charAt(0) - 33 : 94 + k), m = r;
    boolean i = d.charAt(0) == 'i' && d.length() > 1; // dotless, centred under a 3-px mark
    if (d.length() > 1) {
      m = rows(100 + "\u0301\u0300\u0302\u0303\u0308\u030a\u0327".indexOf(d.charAt(1)));
      // Row 1 is cleared as the gap under the mark. Rows 2..8 keep the base ORed with the mark's
      // lower rows (the cedilla), except for i, whose body moves one column right and takes no
      // lower mark rows.
      for (int y = 1; y < 9; y++) r[y] = y < 2 ? 0 : i ? r[y] << 1 : r[y] | m[y];
      r[0] = m[i ? 1 : 0];
    }
    // With bold 0 the rows stay as they are; bold 1 widens each glyph by one column.
    for (int y = 0; y < 9; y++) r[y] |= r[y] << bold;
    if (i && bold > 0) r[0] = m[0]; // bold i: the 4-px mark, unshifted, keeps its gaps
    return r;
  }

  // font: frame 0 = parts 0..140 in code order, all 9 rows high; fill index 1. Bold ORs each
  // glyph with itself shifted 1 px right.
  static byte[] font(int bold, boolean keepAdv, int... fills) throws IOException {
    int sp = 3, h = 9;
    begin();
    // Part 0 is the space: a blank 3x9 glyph at x 1.
    part(glyph(sp, h, new byte[sp * h]), 1, 0);
    int[] widths = new int[141];
    widths[0] = sp;
    for (int p = 1; p < 141; p++) {
      // Part p is code p+32 below 96, so part 33 is 'A'; part 95 and spaces in EXT get null.
      int[] r = p == 95 ? null : shape(p < 96 ? (char) (p + 32) : EXT.charAt(p - 96), bold);
      // Points at glyph 0, the blank space glyph, and takes the space width.
      if (r == null) { part(0, 0, 0); widths[p] = sp; continue; }
      int o = 0;
      for (int y : r) o |= y;
      // Width is the highest used column plus one: masks ORed to 0b101 give 3.
      int w = widths[p] = 32 - Integer.numberOfLeadingZeros(o);
      byte[] px = new byte[w * h];
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = (byte) (r[y] >> x & 1);
      part(glyph(w, h, px), 0, 0);
    }
    frame(0, sp, h);
    // adv is shared; main wraps text after the regular font sets it, so the last font called with
    // true decides the widths used by wrap.
    if (keepAdv) { // text byte -> part -> advance (glyph width + letter spacing 1), as measureWidth
      Arrays.fill(adv, sp + 1);
      for (int c = 32; c < 128; c++) adv[c] = widths[c - 32] + 1;
      for (int p = 96; p < 141; p++) {
        char c = EXT.charAt(p - 96);
        if (c == '\u0152') adv[140] = widths[p] + 1;
        else if (c != ' ') adv[c] = adv[Character.toUpperCase(c)] = widths[p] + 1;
      }
      // Byte 0xcb takes part 134's advance.
      adv[0xcb] = widths[134] + 1;
      adv['|'] = 12;
    }
    int[][] pals = new int[fills.length][];
    // One palette per fill: index 0 for blank pixels and 1 for the fill, matching the 0/1 pixels.
    for (int i = 0; i < fills.length; i++) pals[i] = new int[] {0, fills[i]};
    return end(pals);
  }

  /**
   * Archive: entry count as one byte, then per entry a 32-bit offset and a 32-bit length,
   * little-endian, with offsets counted from the end of the table; entries of 10 and 20 bytes get
   * offsets 0 and 10.
   */
  static void dd(String name, byte[]... e) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(e.length);
    int off = 0;
    for (byte[] b : e) { w16(o, off); w16(o, off >> 16); w16(o, b.length); w16(o, b.length >> 16); off += b.length; }
    for (byte[] b : e) o.write(b);
    Files.write(Path.of(OUT + name), o.toByteArray());
  }

  // format-0 MIDI, one channel; 96 ticks per quarter at the default 120 bpm
  static byte[] midi(int k) throws IOException {
    int[] scale = {0, 2, 4, 5, 7, 9, 11, 12};
    ByteArrayOutputStream t = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
    // Program change at delta 0; k 3 uses program 115, the others k*8%88, so k 1 uses 8.
    t.write(new byte[] {0, (byte) 0xc0, (byte) (k == 3 ? 115 : k * 8 % 88)});
    // k 0 plays 32 notes, k 3 a single note, the rest 5 to 7.
    int n = k == 0 ? 32 : k == 3 ? 1 : 5 + k % 3;
    for (int i = 0; i < n; i++) {
      // For k 1 and i 0 the scale index is 1, so the note is 57+2=59.
      int note = k == 3 ? 84 : 55 + k % 5 * 2 + scale[k == 0 ? (i * 5 + i / 8) % 8 : (i * (1 + k % 3) + k) % 8];
      int len = k == 3 ? 12 : i == n - 1 ? 96 : 48;
      // Note on at delta 0, note off after len ticks; len is a one-byte delta, so it must stay
      // under 128, which 12, 48 and 96 do.
      t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, (byte) len, (byte) 0x80, (byte) note, 0});
    }
    t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
    // Header chunk of length 6: format 0, one track, 96 ticks per quarter.
    o.write("MThd".getBytes(ISO_8859_1)); o.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
    // The track length is written as four bytes with the top two zero, so a track must stay under
    // 65536 bytes.
    o.write("MTrk".getBytes(ISO_8859_1)); o.write(new byte[] {0, 0, (byte) (t.size() >> 8), (byte) t.size()});
    t.writeTo(o);
    return o.toByteArray();
  }

  static String wrap(String s, int width, String where) { // greedy, at spaces; explicit breaks kept
    List<String> out = new ArrayList<>();
    // Limit -1 keeps trailing empty paragraphs, so blank lines at the end survive.
    for (String para : s.split("\n", -1)) {
      String line = null;
      for (String word : para.split(" ")) {
        // A new line starts only when adding the word with a space would pass width, so an
        // over-wide word still sits alone on a line.
        if (line != null && measure(line + " " + word) > width) { out.add(line); line = null; }
        line = line == null ? word : line + " " + word;
      }
      out.add(line);
    }
    for (String w : s.split("[ \n]")) if (measure(w) > width) System.out.println("warning: " + where + " word too wide: " + w);
    if (out.size() > 9) System.out.println("warning: " + where + " has " + out.size() + " lines");
    return String.join("\n", out);
  }

  /**
   * Takes the low byte of each char, since the text is Latin-1 by now, and relies on adv already
   * being filled by a font call.
   */
  static int measure(String s) { return s.chars().map(c -> adv[c & 255]).sum(); }

  static String norm(String s) { // Latin-1 bytes; the font draws code 140 as \u0152
    // Œ becomes char 140, so getBytes writes byte 140 instead of '?'.
    return s.replace("\uFEFF", "").replace("\r", "").replace("\\n", "\n").replace('\u00a0', ' ')
        .replace('\u2019', '\'').replace("\u0153", "oe").replace('\u0152', (char) 140);
  }

  public static void main(String[] args) throws Exception {
    Files.createDirectories(Path.of(OUT));
    // A bold font, the regular font that fills adv, and one 112x48 box; each font has four
    // palettes.
    dd("general.dd", font(1, false, 0xffffffff, 0xffc0c0c0, 0xffffff00, 0xff80ffff),
        font(0, true, 0xffffffff, 0xffc0c0c0, 0xff80ff80, 0xffffff00),
        boxes(0, .9f, 1, 112, 48, 0, 0));
    // The arguments after brightness come in groups of five: count, w, h, dx, dy, so here one 10x8
    // frame, then four 11x6 frames at -3,-5, and so on.
    dd("iga.dd", boxes(.1f, .9f, 1, 10, 8, 0, 0, 4, 6, 11, -3, -5, 1, 48, 24, -24, 0, 2, 8, 8, 0, 0, 1, 64, 64, -32, 10));
    dd("interface.dd", boxes(.2f, .9f, 11, 8, 8, 0, 0, 1, 9, 5, -4, -6, 1, 9, 5, -4, 1, 4, 8, 8, 0, 0),
        boxes(.3f, .9f, 3, 6, 6, 0, 0), boxes(.4f, .9f, 3, 32, 28, 0, 0),
        font(1, false, 0xffffff00));
    dd("machine.dd", boxes(.5f, .8f, 1, 108, 102, 0, 0, 61, 16, 16, 0, 0, 1, 28, 28, 6, 40));
    for (int m = 0; m < 3; m++)
      dd("machine" + m + ".dd", boxes(m / 3f, .9f, 2, 16, 16, 0, 0, 1, 100, 21, -50, -10),
          boxes(m / 3f, .95f, 8, 30, 28, 0, 0), boxes(m / 3f + .05f, .7f, 1, 120, 18, 0, 0));
    byte[][] sel = new byte[5][];
    for (int i = 0; i < 4; i++) sel[i] = boxes(i / 4f, .9f, 1, 16, 16, 0, 0, 1, 44, 23, 0, -11, 1, 40, 26, 10, -26);
    sel[4] = boxes(.15f, .8f, 4, 10, 12, 10, -6);
    dd("selection.dd", sel);
    byte[][] splash = new byte[5][];
    // Each 132x176 splash is stored as two 132x88 strips.
    for (int i = 0; i < 5; i++) splash[i] = boxes(i / 5f + .6f, .35f, 1, 132, 176, 0, 0);
    dd("splash.dd", splash);
    byte[][] snd = new byte[12][];
    for (int i = 0; i < 12; i++) snd[i] = midi(i);
    dd("sound.dd", snd);
    for (int i = 1; i < 4; i++) {
      BufferedImage im = new BufferedImage(100, 120, BufferedImage.TYPE_INT_RGB);
      // k walks all 100x120 pixels row by row.
      for (int k = 0; k < 12000; k++) im.setRGB(k % 100, k / 100, Color.HSBtoRGB(i / 3f, .6f, .8f));
      ImageIO.write(im, "png", new File(OUT + "ad." + i));
    }
    String dir = args.length > 0 ? args[0] + "/" : "tools/text/";
    for (String set : new String[] {"ssmg", "iga"})
      for (String l : new String[] {"en", "fr", "it", "de", "pt", "es"}) {
        Path p = Path.of(dir + set + "_" + l + ".txt");
        if (!Files.exists(p)) { System.out.println("skipped missing " + p); continue; }
        // readAllLines throws on malformed UTF-8.
        List<String> lines = Files.readAllLines(p, UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Output: line count, then each line as a 16-bit length and its Latin-1 bytes.
        w16(o, lines.size());
        for (int i = 0; i < lines.size(); i++) {
          String s = norm(lines.get(i));
          if (set.equals("ssmg") && i >= 30 && i <= 46) s = wrap(s, i == 40 ? 84 : 118, p + " text " + i);
          // Unencodable text only warns, and getBytes then writes '?' in its place.
          if (!ISO_8859_1.newEncoder().canEncode(s)) System.out.println("warning: " + p + " text " + i + " not Latin-1: " + s);
          byte[] b = s.getBytes(ISO_8859_1);
          w16(o, b.length); o.write(b);
        }
        Files.write(Path.of(OUT + "text_" + set.toUpperCase() + "_" + l + ".dat"), o.toByteArray());
      }
  }
}
