/*
 * Shows the game canvas as the MIDlet's screen and starts its loop once, in the constructor;
 * destroyApp releases the canvas's world before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AxeMIDlet extends MIDlet {

    private BattleAxeCanvas screen;

    public AxeMIDlet() {
        screen = new BattleAxeCanvas(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.startLoop();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        screen.releaseWorld();
        notifyDestroyed();
    }
}
