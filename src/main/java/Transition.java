// Full-screen wipe of script effects 4 (cover) and 9 (uncover): bars that grow or shrink each call.
import javax.microedition.lcdui.Graphics;

public class Transition {

    /** Height each bar has covered (closing) or uncovered (opening) so far. */
    private static int progress;

    /**
     * Draws one frame of the wipe of (x, y, w, h) in `bars` horizontal bars, advancing `step` px per
     * call. Returns false on the last frame and starts afresh on the next call; `speed` is not used.
     */
    static boolean play(Graphics g, boolean active, boolean closing, int speed, int x, int y, int w, int h,
            int colour, int step, int bars) {
        // Calling with active false resets the wipe, so the next active call starts from zero.
        if (!active) {
            progress = 0;
            return false;
        }
        // Bar height rounded up, so the bars cover all of h. With h 320 and 6 bars, each bar is 54
        // px and they span 324 px.
        int bh = (h + bars - 1) / bars;
        progress = Math.min(progress + step, bh);
        g.setColor(colour);
        for (int i = 0; i < bars; i++) {
            // Closing fills the top progress px of each bar. Opening fills the part below
            // progress.
            g.fillRect(x, y + i * bh + (closing ? 0 : progress), w, closing ? progress : bh - progress);
        }
        if (progress < bh) {
            return true;
        }
        progress = 0;
        return false;
    }
}
