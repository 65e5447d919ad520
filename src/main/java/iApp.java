import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas on the first start and shows it. The canvas starts its own
 * game thread and most game state is static, so a resume only shows the same canvas again.
 */
public class iApp extends MIDlet {

    private GameCanvas canvas = null;

    protected void startApp() {
        // startApp runs again on every resume, so the canvas is built only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Nothing is done on pause. The canvas and its thread are left as they are.
     */
    protected void pauseApp() {
    }

    // Called by the title menu exit (GameCanvas), so it must not throw.
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
