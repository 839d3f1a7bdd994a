/*
 * Runs a game loop on its own thread and turns key events into bit flags for it. Key callbacks set
 * bits in pressedKeys and releasedKeys under the object lock. Each pass of run takes a snapshot
 * through takePressedKeys, hands at most one direction or fire action to onKeyAction, then calls
 * update. Soft keys bypass the bit set and reach onKeyAction at once on the event thread.
 * Subclasses supply init, update, render, cleanup and the pause hook.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class LoopCanvas extends Canvas
        implements Runnable {

    public final int leftSoftKey = -6;

    public final int rightSoftKey = -7;

    /**
     * Currently pressed key status
     */
    public int pressedKeys;

    /**
     * Keys to release in this cycle
     */
    public int releasedKeys;

    public long frameStart = 0;

    public long frameEnd = 0;

    public long frameTime = 0;

    public Thread gameThread;

    public int currentKeys = 0;

    /**
     * Clearing it ends run after the current pass, and cleanup then runs on the loop thread.
     */
    public static boolean running = true;

    public void paint(Graphics g) {
        render(g);
    }

    /**
     * init runs before the loop thread starts. Since it is called from this constructor, subclass
     * field initializers have not run yet.
     */
    public LoopCanvas() {
        setFullScreenMode(true);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns the bits as they were, then drops those released since the last call. A key pressed
     * and released between two passes is therefore still seen once.
     */
    public synchronized int takePressedKeys() {
        int retVal = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        return retVal;
    }

    public void run() {
        System.out.println("GameCanvas run start");
        while (running) {
            processInput();
            update();
        }
        cleanup();
    }

    public abstract void init();

    public abstract void update();

    public abstract boolean onKeyAction(int keys, int action);

    public abstract void render(Graphics g);

    public abstract void cleanup();

    public abstract void onPause();

    /**
     * Paints synchronously, then sleeps the rest of waitTime. With waitTime 50 and a 20 ms paint
     * it sleeps 30 ms; a slower paint means no sleep.
     */
    public void waitFrame(int waitTime) {
        frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd - frameStart;
        if (frameTime < waitTime) {
            try {
                Thread.sleep(waitTime - frameTime);
            } catch (InterruptedException e) {
            }
        }
    }

    public void hideNotify() {
        onPause();
    }

    /**
     * Translate pressed keys (bits of 1 << game action) to actions
     */
    public void processInput() {
        // Take keys
        currentKeys = takePressedKeys();

        // Up, down, left and right are checked before fire
        if ((currentKeys & 2) != 0) {
            // A true result clears the key so the action fires once per press. A false result
            // leaves it set, so it is delivered again each pass while held.
            if (onKeyAction(currentKeys, 2)) {
                releaseKey(2);
            }
            return;
        } else if ((currentKeys & 64) != 0) {
            if (onKeyAction(currentKeys, 64)) {
                releaseKey(64);
            }
            return;
        } else if ((currentKeys & 4) != 0) {
            if (onKeyAction(currentKeys, 4)) {
                releaseKey(4);
            }
            return;
        } else if ((currentKeys & 32) != 0) {
            if (onKeyAction(currentKeys, 32)) {
                releaseKey(32);
            }
            return;
        } else if ((currentKeys & 256) != 0) {
            if (onKeyAction(currentKeys, 256)) {
                releaseKey(256);
            }
            return;
        } else if (currentKeys == 0) {
            // With nothing pressed the subclass is still called, with action 0.
            onKeyAction(currentKeys, 0);
        }
    }

    public void keyPressed(int keyCode) {
        // Codes 6 and 7 are accepted as alternates for the two soft keys.
        if (keyCode == leftSoftKey || keyCode == 6) {
            onKeyAction(currentKeys, 8192);
            return;
        } else if (keyCode == rightSoftKey || keyCode == 7) {
            onKeyAction(currentKeys, 16384);
            return;
        }
        int action = getGameAction(keyCode);
        if (action != 0) {
            pressKey(1 << action);
        }
    }

    public synchronized void pressKey(int key) {
        pressedKeys |= key;
        // Cancels a pending release, so a quick re-press keeps the key down.
        releasedKeys &= ~key;
    }

    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action != 0) {
            markReleased(1 << action);
        }
    }

    public synchronized void releaseKey(int key) {
        pressedKeys &= ~key;
        releasedKeys |= key;
    }

    /**
     * Unlike releaseKey, this leaves the bit in pressedKeys until the next takePressedKeys.
     */
    public synchronized void markReleased(int key) {
        releasedKeys |= key;
    }

}
