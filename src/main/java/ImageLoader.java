// Static helpers: images, text resources, text wrapping, random numbers and drawing routines.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    private static final Random rnd = new Random();

    /** Glyph order of the digit strips: 13 equal cells. */
    private static final String DIGITS = "0123456789/-+";

    /** The image at path; a missing one is logged and replaced by a blank 1x1 image. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("ImageLoader: cannot load " + path);
            // A fully transparent 1x1 image, so callers never get null.
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    /** Whole UTF-8 text of a resource (leading BOM dropped); "" when missing. */
    static String readAll(String path) {
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(path);
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int k; (k = in.read(buf)) != -1; ) {
                out.write(buf, 0, k);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
        } catch (Exception e) {
            return "";
        }
    }

    /** Line n (from 0) of a text resource, "\n" pairs turned into line breaks; never null. */
    public static String readLine(String path, int n) {
        String s = readAll(path);
        // A negative n gives "".
        int p = n < 0 ? -1 : 0;
        for (int i = 0; i < n && p >= 0; i++) {
            // A line past the end of the text gives "".
            p = s.indexOf('\n', p);
            if (p >= 0) {
                p++;
            }
        }
        if (p < 0) {
            return "";
        }
        int e = s.indexOf('\n', p);
        String line = s.substring(p, e < 0 ? s.length() : e);
        // Lines of CRLF files lose their trailing '\r'.
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        // Replaces the two characters backslash and n with a real line break.
        for (int i; (i = line.indexOf("\\n")) >= 0; ) {
            line = line.substring(0, i) + '\n' + line.substring(i + 2);
        }
        return line;
    }

    /** Splits text into lines no wider than widthPx in GameCanvas.font; '@' takes no width. */
    public static String[] wrapText(String text, int widthPx) {
        if (text == null) {
            text = "";
        }
        Font f = GameCanvas.font;
        Vector lines = new Vector();
        int start = 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = c == '@' ? 0 : f.charWidth(c);
            // The i > start test puts at least one character on every line. A character wider than
            // widthPx still moves on instead of making empty lines.
            if (w + cw > widthPx && i > start) {
                // keep an '@' together with the character it colours
                int b = text.charAt(i - 1) == '@' && i - 1 > start ? i - 1 : i;
                lines.addElement(text.substring(start, b));
                start = b;
                w = 0;
            }
            w += cw;
        }
        // The last piece is always added, so empty text gives one empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Uniform in [lo, hi], both ends included; lo > hi is taken as [hi, lo]. */
    public static int random(int lo, int hi) {
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        // random(2, 4) returns 2, 3 or 4.
        return lo + rnd.nextInt(hi - lo + 1);
    }

    /** Symmetric jitter in [-(n-1), n-1]. */
    public static int random(int n) {
        // random(3) gives -2..2, and random(1) always gives 0.
        return random(1 - n, n - 1);
    }

    /** True with probability p/base. */
    public static boolean chance(int p, int base) {
        // chance(30, 100) is true 30% of the time. p >= base is always true, and p <= 0 is never
        // true.
        return random(0, base - 1) < p;
    }

    public static void resetClip(Graphics g) {
        // The full 240x320 screen.
        g.setClip(0, 0, 240, 320);
    }

    /** Draws the (sx,sy,w,h) part of img at (x,y) by anchor, through a clip; leaves the clip reset. */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        x = left(x, w, anchor);
        y = top(y, h, anchor);
        // The clip shows only the source region. The image is shifted so that (sx, sy) lands at
        // (x, y).
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        resetClip(g);
    }

    /** Left edge of a box w wide drawn at x with the anchor's horizontal part. */
    private static int left(int x, int w, int anchor) {
        // HCENTER is tested before RIGHT.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    /** Top edge of a box h high drawn at y with the anchor's vertical part. */
    private static int top(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    /** Draws the whole image with a MIDP transform (1 flip vertical, 2 mirror, 3 rotate 180). */
    public static void drawTransformed(Graphics g, Image img, byte t, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws s with the digit strip (cells "0123456789/-+"); other characters leave a gap. */
    public static void drawNumberText(Graphics g, String s, Image digits, int x, int y, int anchor) {
        // The strip is cut into 13 equal cells; any leftover width is ignored.
        int cw = digits.getWidth() / DIGITS.length();
        int ch = digits.getHeight();
        // Anchoring uses the width of the whole string, gap characters included.
        x = left(x, cw * s.length(), anchor);
        y = top(y, ch, anchor);
        for (int i = 0; i < s.length(); i++) {
            int k = DIGITS.indexOf(s.charAt(i));
            if (k >= 0) {
                drawImageRegion(g, digits, x + i * cw, y, k * cw, 0, cw, ch, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Damage and heal numbers: the digit strip at (x,y), top-left. */
    public static void drawNumberAt(Graphics g, String s, Image digits, int x, int y) {
        drawNumberText(g, s, digits, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Filled box with a border of 16-px tiles: [0] corner, [1] horizontal edge, [2] vertical edge. */
    public static void drawPanel(Graphics g, Image[] tiles, int colour, int x, int y, int w, int h) {
        // The border uses a size kept in 32..240 by 32..320. The fill below uses w and h as given.
        int bw = w < 32 ? 32 : w > 240 ? 240 : w;
        int bh = h < 32 ? 32 : h > 320 ? 320 : h;
        g.setColor(colour);
        g.fillRect(x + 1, y, w - 2, h);
        // Edges are whole 16 px tiles. With w = 100, six tiles cover 96 px and the rest is fill
        // only.
        for (int i = 0; i < bw / 16; i++) {
            g.drawImage(tiles[1], x + i * 16, y, Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, tiles[1], (byte) 1, x + i * 16, y + bh - 16);
        }
        for (int i = 0; i < bh / 16; i++) {
            g.drawImage(tiles[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, tiles[2], (byte) 2, x + bw - 16, y + (i << 4));
        }
        g.drawImage(tiles[0], x, y, Graphics.TOP | Graphics.LEFT);
        drawTransformed(g, tiles[0], (byte) 2, x + bw - 16, y);
        drawTransformed(g, tiles[0], (byte) 1, x, y + bh - 16);
        drawTransformed(g, tiles[0], (byte) 3, x + bw - 16, y + bh - 16);
    }

    /** Box filled from c1 (top) to c2 (bottom), outer border c3, inner border c4. */
    public static void drawPanelBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int c3, int c4) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            // s = 0, 8, 16 selects the blue, green and red bytes.
            for (int s = 0; s <= 16; s += 8) {
                int a = (c1 >> s) & 255;
                int b = (c2 >> s) & 255;
                c |= (a + (b - a) * i / h) << s;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        g.setColor(c3);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(c4);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Text with a 1-px outline c1 and fill c2; c2 == -1 draws plain text in c1. */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int c1, int c2, int anchor) {
        g.setColor(c1);
        if (c2 != -1) {
            // The four offset copies in c1 go first, so the c2 fill is drawn on top.
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.setColor(c2);
        }
        g.drawString(s, x, y, anchor);
    }
}
