/*
 * Drives the main and in-game menus by keys on the shared session. The tests cover Continue, the
 * box painted while the cursor animates, help pages, the music switch, and a save that is then
 * reloaded. choose moves the cursor back to the top before every selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main and in-game menus by keys; Continue with no saved game comes first
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static BoardGame game;

    @BeforeClass
    public static void start() {
        game = GameDriver.start();
    }

    static void choose(int item) {
        // Six UP presses reach item 0 only if the cursor stops at the top, so the DOWN count then
        // equals the item index.
        GameDriver.keys(Canvas.UP, 6);
        GameDriver.keys(Canvas.DOWN, item);
        GameDriver.key(Canvas.FIRE);
    }

    @Test
    public void aContinueWithNoSavedGameSaysSo() {
        choose(1);
        assertEquals(GameText.getText(90), game.tickerText);
        assertEquals(1, BoardGame.state);
        assertEquals(0, GameMenu.state);
    }

    @Test
    public void aMovedCursorKeepsABoxOnTheItemItLeftWhileItAnimates() {
        GameDriver.keys(Canvas.UP, 6);
        GameDriver.key(Canvas.DOWN);
        assertEquals(0, game.menu.lastCursor);
        // lastCursor keeps the item just left. With aniSpan set, the menu is painted into an
        // off-screen image the size of the screen.
        game.menu.aniSpan = 4;
        Image screen = Image.createImage(BoardGame.screenWidth, BoardGame.screenHeight);
        game.menu.paint(screen.getGraphics());
        // a point inside the first item's box: selectb.png's colour, not the background's
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 30, 42, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off.
        assertEquals(0x6e4628, pixel[0] & 0xffffff);
    }

    @Test
    public void helpPagesForwardAndBackAndCloses() {
        choose(3);
        assertTrue(game.menu.dialogActive);
        assertTrue(game.hasNextPage());
        GameDriver.key(Canvas.DOWN);
        // DOWN moves exactly lineLimit lines forward and UP moves back to 0; the right soft key
        // then closes the help.
        assertEquals(game.lineLimit, game.lineOffset);
        assertTrue(game.hasPrevPage());
        GameDriver.key(Canvas.UP);
        assertEquals(0, game.lineOffset);
        GameDriver.softKey(game.rightSoftKey);
        assertFalse(game.menu.dialogActive);
        assertEquals(0, GameMenu.state);
    }

    @Test
    public void musicSwitchesOffAndOnWithItsText() {
        choose(4);
        assertFalse(game.musicReady);
        assertNotEquals(Player.STARTED, game.musicPlayer.getState());
        // The label is polled because it is only expected to change some time after the key. FIRE
        // on the same item switches music back on.
        GameDriver.waitFor(() -> GameText.getText(66).equals(game.menu.mainMenu[4]));
        GameDriver.key(Canvas.FIRE);
        assertTrue(game.musicReady);
        GameDriver.waitFor(() -> GameText.getText(65).equals(game.menu.mainMenu[4]));
    }

    @Test
    public void savedGameContinuesAsItWas() {
        // Stores 2 under max, then picks the level screen's third entry, which loads level 2 with
        // four players.
        game.writeRecord("max", new byte[]{2});
        choose(0);
        GameDriver.key(Canvas.FIRE);
        GameDriver.keys(Canvas.DOWN, 2);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> BoardGame.state == 0 && game.subState == 0);
        game.players[0].money = 12345;
        game.players[0].position = 5;
        game.players[0].cards[2] = 2;
        game.players[2].pending[1] = 3;
        BoardGame.board.setCellTile(8, 2, 4);
        game.turns = 7;

        // the left soft key opens the in-game menu, the right one resumes
        GameDriver.softKey(game.leftSoftKey);
        assertEquals(1, BoardGame.state);
        assertTrue(GameMenu.recordMode);
        // The right soft key resumes play, and the in-game menu's item 2 opens the menu too. In
        // record mode item 1 saves, showing text 88 rather than the 90 of no save, and item 5
        // leaves record mode.
        GameDriver.softKey(game.rightSoftKey);
        assertEquals(0, BoardGame.state);
        GameDriver.keys(Canvas.RIGHT, 2);
        GameDriver.key(Canvas.FIRE);
        assertEquals(1, BoardGame.state);
        choose(1);
        assertEquals(GameText.getText(88), game.tickerText);
        choose(5);
        assertFalse(GameMenu.recordMode);

        // Continue must now restore every value that was set before the save.
        choose(1);
        GameDriver.waitFor(() -> BoardGame.state == 0);
        assertEquals(2, BoardGame.level);
        assertEquals(4, game.playerCount);
        assertEquals(12345, game.players[0].money);
        assertEquals(5, game.players[0].position);
        assertEquals(2, game.players[0].cards[2]);
        assertEquals(3, game.players[2].pending[1]);
        assertEquals(2, BoardGame.board.getCellType(8));
        assertEquals(4, BoardGame.board.getCellSubtype(8));
        assertEquals(7, game.turns);
    }
}
