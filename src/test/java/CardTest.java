/*
 * Tests the card screen by keys, then each card rule by calling the card handler directly while
 * the loop is paused. Tests run in name order, so only the first sees the starting hand of one of
 * each card. Later tests set the counts they need, and @After returns the board to play so the
 * next wait can end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card screen by keys first, then the cards' rules with the loop paused; level 0 gives the human one card of each
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest {

    static BoardGame game;

    @BeforeClass
    public static void startANewGameAtLevelZero() {
        game = GameDriver.start();
        GameDriver.key(Canvas.FIRE);
        GameDriver.key(Canvas.FIRE);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> BoardGame.state == 0);
    }

    @Before
    public void theHumansTurn() {
        GameDriver.waitFor(() -> game.currentIndex == 0 && game.subState == 0 && !game.messages.visible);
    }

    @After
    public void goOn() {
        BoardGame.state = 0;
        game.messages.hide();
        BoardGame.paused = false;
    }

    static void useCardWithTheLoopPaused(int card) {
        // Sleeping after the pause lets the game thread stop before the test writes any state. The
        // cursor is zero-based, so card n sits at n - 1, as in useCardEffect.
        BoardGame.paused = true;
        GameDriver.sleep(100);
        BoardGame.state = 4;
        game.cardCursor = card - 1;
        game.handleCardKey(256);
    }

    @Test
    public void aCardFromTheCardScreenTakesEffectAndIsUsedUp() {
        GameDriver.key(Canvas.RIGHT);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> BoardGame.state == 4);
        // Three RIGHT presses from the first card reach card 4, whose text is compared with its
        // "/n" sequences removed. Using it empties cards[3] and gives player 1 three lost turns.
        GameDriver.keys(Canvas.RIGHT, 3);
        assertEquals(GameText.getText(111).replace("/n", ""), GameDriver.shown());
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> BoardGame.state == 0);
        assertEquals(0, game.players[0].cards[3]);
        assertEquals(3, game.players[1].pending[0]);
        assertFalse(game.newTurn);

        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> !game.messages.visible);
        // The cursor was left on item 1, so one RIGHT gives 2; it is then put back to 0.
        GameDriver.key(Canvas.RIGHT);
        assertEquals(2, game.menuIndex);
        game.menuIndex = 0;
    }

    @Test
    public void aCardHeldNoneOfOrNotUsableHereIsRefused() {
        game.players[0].cards[0] = 0;
        useCardWithTheLoopPaused(1);
        assertEquals(GameText.getText(128), GameDriver.shown());
        assertEquals(4, BoardGame.state);

        // Card 3 is refused with text 129, and unlike a used card its count stays 1.
        useCardWithTheLoopPaused(3);
        assertEquals(GameText.getText(129), GameDriver.shown());
        assertEquals(1, game.players[0].cards[2]);
    }

    @Test
    public void cardSixIsStoppedByTheRivalsCardThree() {
        game.players[1].pending = new byte[4];
        // The rival holds card 3, so card 6 costs both players their card and the rival gets no
        // penalty turns.
        game.players[1].cards[2] = 1;
        useCardWithTheLoopPaused(6);
        assertEquals(0, game.players[1].cards[2]);
        assertEquals(0, game.players[1].pending[1]);
        assertEquals(0, game.players[0].cards[5]);
        assertTrue(GameDriver.shown().endsWith(GameText.getText(140) + GameText.getText(141)));
    }

    @Test
    public void cardElevenWalksTheNumberChosen() {
        game.players[0].position = 4;
        useCardWithTheLoopPaused(11);
        assertEquals(7, game.messages.mode);
        // Two 32 presses and then 256 pick the number. From cell 4 the walk is expected to end at
        // 7.
        game.messages.onKey(32);
        game.messages.onKey(32);
        game.messages.onKey(256);
        BoardGame.paused = false;
        GameDriver.waitFor(() -> game.subState >= 3 || game.currentIndex != 0);
        assertEquals(7, game.players[0].position);
        assertEquals(0, game.players[0].cards[10]);
    }
}
