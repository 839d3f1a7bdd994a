import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SMidlet in MicroEmulator without a window, once a JVM, runs its intro to the main menu and
 * presses its keys the way the host does
 */
public class GameDriver {

    public static SMidlet midlet;

    public static BoardGame game;

    public static BoardGame start() {
        // One MIDlet per JVM: later calls return the same game, so test classes share its state.
        if (game == null) {
            // Loading the MIDlet with the system class loader lets tests read its static fields,
            // such as BoardGame.state.
            Headless.main(new String[]{"--usesystemclassloader", "SMidlet"});
            midlet = (SMidlet) MIDletBridge.getCurrentMIDlet();
            game = midlet.gameScreen;
            // FIRE is pressed only once the intro timer reaches 25, when the cover is up.
            waitFor(() -> game.menu.introTimer == 25);
            key(Canvas.FIRE);
            waitFor(() -> GameMenu.state == 0);
        }
        return game;
    }

    /**
     * Press and release the key of a game action, and give the loop time to take it
     */
    public static void key(int gameAction) {
        // Maps the action to the device's key code, as a real keypad sends.
        int code = game.getKeyCode(gameAction);
        game.keyPressed(code);
        game.keyReleased(code);
        sleep(150);
    }

    public static void keys(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    /**
     * Soft keys have no game action, so their raw codes are sent.
     */
    public static void softKey(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        sleep(150);
    }

    /**
     * The text that the dialog or the card screen shows, its lines joined
     */
    public static String shown() {
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < game.lines.size(); index++) {
            text.append(game.lines.elementAt(index));
        }
        return text.toString();
    }

    public static void waitFor(BooleanSupplier condition) {
        // Fails after 30 seconds instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so waitFor's callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
