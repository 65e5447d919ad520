// One .sprite definition (SPR1 text, parsed once per path) with its PNG, and an animation state of its own.
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /** Parsed definitions by .sprite path. */
    private static Hashtable defs = new Hashtable();

    private Image image;
    /** Frame size (0 = the whole PNG is frame 0) and draw point inside a frame. */
    private int fw, fh, ax, ay;
    private boolean anchored;
    /** Collision boxes {x, y, w, h} relative to the draw point, null = missing. */
    private int[][] boxes = new int[9][];
    /** acts[a] = {steps per frame, loop, frame...}; acts[0] always exists. */
    private int[][] acts;

    /** True once the current action has played through once. */
    public boolean finished;
    private int action;
    private int[] act;
    private int frame;
    private int tick;

    private Sprite() {
    }

    public Sprite(String spriteFile, String pngFile) {
        // The cache key is the .sprite path alone, so two Sprites with the same file and different
        // PNGs share one parsed definition.
        Sprite d = (Sprite) defs.get(spriteFile);
        if (d == null) {
            d = parse(spriteFile);
            defs.put(spriteFile, d);
        }
        copy(d);
        image = GameCanvas.getCachedImage(pngFile);
    }

    /** A second animation state on the same definition and image. */
    Sprite(Sprite s) {
        copy(s);
        image = s.image;
    }

    private void copy(Sprite d) {
        fw = d.fw;
        fh = d.fh;
        ax = d.ax;
        ay = d.ay;
        anchored = d.anchored;
        // boxes and acts are shared with the cached definition, not copied. Editing them changes
        // every Sprite of that path.
        boxes = d.boxes;
        acts = d.acts;
        // action, frame, tick and finished keep their defaults, which match act = acts[0] from its
        // start.
        act = acts[0];
    }

    /**
     * Format: one "key n n ..." line each. Text after '#' is ignored, and lines with fewer than
     * two tokens are skipped. Unknown keys are ignored, and a non-integer number throws
     * NumberFormatException.
     */
    private static Sprite parse(String path) {
        Sprite d = new Sprite();
        Vector list = new Vector();
        int max = 0;
        String s = ImageLoader.readAll(path);
        // p = e + 1 also ends the loop after a last line that has no newline.
        for (int p = 0; p < s.length(); ) {
            int e = s.indexOf('\n', p);
            if (e < 0) {
                e = s.length();
            }
            String line = s.substring(p, e);
            p = e + 1;
            int c = line.indexOf('#');
            if (c >= 0) {
                line = line.substring(0, c);
            }
            Vector t = new Vector();
            for (int i = 0, j; i < line.length(); i = j) {
                // Every char up to space, including tab and '\r', separates tokens, so CRLF files
                // parse the same.
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                for (j = i; j < line.length() && line.charAt(j) > ' '; j++) {
                }
                if (j > i) {
                    t.addElement(line.substring(i, j));
                }
            }
            if (t.size() < 2) {
                continue;
            }
            String key = (String) t.elementAt(0);
            int[] n = new int[t.size() - 1];
            for (int i = 0; i < n.length; i++) {
                n[i] = Integer.parseInt((String) t.elementAt(i + 1));
            }
            if (key.equals("frame")) {
                d.fw = n[0];
                d.fh = n[1];
            } else if (key.equals("anchor")) {
                d.ax = n[0];
                d.ay = n[1];
                d.anchored = true;
            } else if (key.equals("box")) {
                // The box index must be 0-8, or the array store throws. A repeated index replaces
                // the earlier box.
                d.boxes[n[0]] = new int[] {n[1], n[2], n[3], n[4]};
            } else if (key.equals("act")) {
                // Each act line holds the action id and then {steps per frame, loop, frames...}. A
                // later line with the same id replaces an earlier one.
                list.addElement(n);
                max = Math.max(max, n[0]);
            }
        }
        // max starts at 0, so acts has at least slot 0 even with no act lines. Ids not listed stay
        // null.
        d.acts = new int[max + 1][];
        for (int i = 0; i < list.size(); i++) {
            int[] n = (int[]) list.elementAt(i);
            d.acts[n[0]] = new int[n.length - 1];
            System.arraycopy(n, 1, d.acts[n[0]], 0, n.length - 1);
        }
        if (d.acts[0] == null) {
            // Fallback action: one step per frame, no loop, frame 0.
            d.acts[0] = new int[] {1, 0, 0};
        }
        return d;
    }

    public int frameWidth() {
        return fw > 0 ? fw : image.getWidth();
    }

    public int frameHeight() {
        return fh > 0 ? fh : image.getHeight();
    }

    /** Collision box k {x, y, w, h} relative to the draw point, or null. */
    int[] box(int k) {
        // An index outside 0-8 returns null instead of throwing.
        return k >= 0 && k < boxes.length ? boxes[k] : null;
    }

    /** Whether rectangle (x, y, w, h) overlaps box k placed with the draw point at (px, py). */
    boolean overlaps(int k, int px, int py, int x, int y, int w, int h) {
        int[] b = box(k);
        if (b == null) {
            return false;
        }
        px += b[0];
        py += b[1];
        // Edges are exclusive: a box spanning x 0-10 and a rectangle starting at x 10 do not
        // overlap.
        return x < px + b[2] && px < x + w && y < py + b[3] && py < y + h;
    }

    /**
     * Starts action a (one the file lacks plays action 0) from its first frame. Asking again for
     * the action that is still playing lets it run on, so callers may ask every frame.
     */
    public void setAnimation(int a) {
        if (a == action && !finished) {
            return;
        }
        // The requested id is kept even when action 0 is played instead, so asking again for an
        // unknown id does not restart it.
        action = a;
        // Ids out of range or without an act line play action 0.
        act = a >= 0 && a < acts.length && acts[a] != null ? acts[a] : acts[0];
        frame = 0;
        tick = 0;
        finished = false;
    }

    /** One step of the current action. */
    public void update() {
        // A finished one-shot action stays on its last frame. Looping actions keep cycling.
        if (finished && act[1] == 0) {
            return;
        }
        // act[0] is the number of update calls per frame. Values 0 and 1 both advance every call.
        if (++tick >= act[0]) {
            tick = 0;
            // act.length - 2 is the frame count. For act {3, 0, 4, 5, 6}, three frames last 3
            // calls each. After 9 calls the action is finished and holds image frame 6.
            if (++frame >= act.length - 2) {
                finished = true;
                frame = act[1] != 0 ? 0 : act.length - 3;
            }
        }
    }

    /** Draws the current frame with its draw point at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int w = frameWidth();
        int h = frameHeight();
        // Frames are read row by row across the PNG. With a 96 px wide PNG and 32 px frames, cols
        // is 3, and frame 4 sits at (32, h).
        int cols = image.getWidth() / w;
        int f = act[2 + frame];
        // a PNG smaller than the frame (e.g. the blank stand-in of a missing one) draws nothing
        if (cols == 0 || (f / cols + 1) * h > image.getHeight()) {
            return;
        }
        g.drawRegion(image, f % cols * w, f / cols * h, w, h, 0,
                x - (anchored ? ax : w / 2), y - (anchored ? ay : h), Graphics.TOP | Graphics.LEFT);
    }
}
