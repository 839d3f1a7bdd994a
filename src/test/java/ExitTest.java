/*
 * Checks that the sixth main-menu item, reached by five DOWN presses, ends the game thread, clears
 * LoopCanvas.running and leaves this MIDlet no longer current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        BoardGame game = GameDriver.start();
        GameDriver.keys(Canvas.DOWN, 5);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> !game.gameThread.isAlive());
        assertFalse(LoopCanvas.running);
        assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
