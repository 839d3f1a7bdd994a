/*
 * The MIDlet entry point. Its constructor creates the BoardGame canvas and makes it the current
 * display; exitApp requests garbage collection and asks the platform to destroy the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SMidlet extends MIDlet {

    private Display display;

    public BoardGame gameScreen;

    public SMidlet() {
        display = Display.getDisplay(this);
        if (null == gameScreen) {
            gameScreen = new BoardGame(this);
        }
        display.setCurrent(gameScreen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        System.out.println("Exit App");
        System.gc();
        notifyDestroyed();
    }

}
