/*
 * MIDlet entry point that keeps single static references to itself, its Display and one
 * GameScreen2 canvas. The first startApp stores the MIDlet-Version bytes in
 * GameScreen2.patchDigits, creates the canvas and shows it; later calls only refresh the existing
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSVP extends MIDlet {
    static GloftSVP app = null;
    static GameScreen2 canvas = null;
    static Display display = null;

    public GloftSVP() {
        app = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (canvas == null) {
            try {
                // A missing property yields null and the exception is swallowed, leaving
                // patchDigits unchanged.
                GameScreen2.patchDigits = getAppProperty("MIDlet-Version").getBytes();
            } catch (Exception e) {
                // ignore version lookup failures
            }

            canvas = new GameScreen2();
            display.setCurrent(canvas);
        } else {
            canvas.refresh();
        }
    }

    /**
     * Dereferences canvas without a check, so startApp must already have created it.
     */
    public final void pauseApp() {
        canvas.hideNotify();
        GameScreen2.markResumePending();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stepState();
        }
        notifyDestroyed();
    }
}
