/*
 * MIDlet entry point: the constructor builds the single GameCanvas, keeps it in a static field and
 * makes it the current display; pausing forwards to the canvas's hideNotify.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {
    public static GameCanvas gameCanvas;

    public XConnection() {
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Clears the static canvas reference before telling the platform the MIDlet is destroyed.
     */
    public final void quit() {
        gameCanvas = null;
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
    }

}
