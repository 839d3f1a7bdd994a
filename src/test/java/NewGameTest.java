/*
 * Starts a level-1 game as the second character through the menus, snapshots its board, then
 * checks the turn rules one at a time. Each @Before waits for the human's turn, pauses the loop,
 * and restores every player's money, flags and pending turns along with the board. Rival turns
 * played in the meantime therefore leave no trace. Most tests then call landOn or nextPlayer
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game through the menus' keys, then the rules of a turn, the loop paused so that they run one at a time;
 * the game's end comes last
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static BoardGame game;

    static BoardView board;

    static byte[] newBoard;

    @BeforeClass
    public static void startANewGameAtLevelOneAsTheSecondCharacter() {
        game = GameDriver.start();
        game.writeRecord("max", new byte[]{1});
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> GameMenu.state == 3);
        // RIGHT picks character 1, and one DOWN on the level screen picks level 1.
        GameDriver.key(Canvas.RIGHT);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> GameMenu.state == 7);
        GameDriver.key(Canvas.DOWN);
        GameDriver.key(Canvas.FIRE);
        GameDriver.waitFor(() -> BoardGame.state == 0);
        board = BoardGame.board;
        newBoard = board.snapshotValues();
    }

    @Before
    public void theHumansTurnWithTheLoopPaused() {
        GameDriver.waitFor(() -> game.currentIndex == 0 && game.subState == 0);
        BoardGame.paused = true;
        GameDriver.sleep(100);
        for (int index = 0; index < game.playerCount; index++) {
            game.players[index].pending = new byte[4];
            game.players[index].money = 20000;
            game.players[index].active = true;
        }
        game.messages.hide();
        board.restoreValues(newBoard);
    }

    static void landOn(int cell) {
        // Sets the position without walking, then runs the landing rules on that cell's value.
        game.players[0].position = cell;
        game.landOn(board.getCellValue(cell));
    }

    @Test
    public void theChosenLevelLoadsItsMapPlayersAndTheHumansCharacter() {
        assertEquals(1, BoardGame.level);
        assertEquals(56, BoardView.cellCount);
        assertEquals(3, game.playerCount);
        assertEquals(1, game.choices[0]);
        assertEquals(GameText.getCharacterName(1), game.players[0].name);
        assertFalse(game.choices[1] == game.choices[2] || game.choices[1] == 1 || game.choices[2] == 1);
    }

    @Test
    public void everyThirtyRoundsEachPlayerGetsAThousandForEachCellItOwns() {
        // Cell type names the owner: 1 for player 0 and 2 for player 1. The human owns two cells,
        // one of them built, and player 1 owns one. From index 2, the last of three, with turns at
        // 29, nextPlayer ends the round: turns reset, a mode 8 dialog opens, and each owner gets
        // 1000 a cell, so 20000 + 2 * 1000 = 22000.
        board.setCellTile(1, 1, 0);
        board.setCellTile(2, 1, 4);
        board.setCellTile(4, 2, 0);
        game.turns = 29;
        game.currentIndex = 2;
        game.nextPlayer(false);
        assertEquals(8, game.messages.mode);
        assertEquals(0, game.turns);
        assertEquals(22000, game.players[0].money);
        assertEquals(21000, game.players[1].money);
        assertEquals(20000, game.players[2].money);
    }

    @Test
    public void landForSaleIsBoughtWithYes() {
        landOn(1);
        assertEquals(1, game.messages.mode);
        // A mode 1 dialog answered with 256 buys the cell: it becomes type 1 and prices[0] is
        // paid.
        game.messages.onKey(256);
        assertFalse(game.messages.visible);
        assertEquals(1, board.getCellType(1));
        assertEquals(20000 - GameText.prices[0], game.players[0].money);

        // a bankrupt player's hotel, its land cleared, is sold for the price the dialog shows
        board.setCellTile(4, 3, 4);
        board.clearCellsOfType(3);
        landOn(4);
        int hotel = GameText.prices[0] + GameText.prices[4];
        assertEquals(GameText.getText(40) + hotel, GameDriver.shown());
        game.messages.onKey(256);
        assertEquals(20000 - GameText.prices[0] - hotel, game.players[0].money);
    }

    @Test
    public void ownLandIsBuiltOnThenUpgradedAndWithoutMoneyRefused() {
        board.setCellTile(4, 1, 0);
        landOn(4);
        assertEquals(2, game.messages.mode);
        // On bare own land, one 32 press and then 256 builds subtype 4 for prices[0] + prices[4].
        // Landing again offers a mode 4 upgrade to subtype 5 for prices[0] + prices[5].
        game.messages.onKey(32);
        game.messages.onKey(256);
        assertEquals(4, board.getCellSubtype(4));
        int hotel = GameText.prices[0] + GameText.prices[4];
        assertEquals(20000 - hotel, game.players[0].money);

        landOn(4);
        assertEquals(4, game.messages.mode);
        game.messages.onKey(256);
        assertEquals(5, board.getCellSubtype(4));
        assertEquals(20000 - hotel - GameText.prices[0] - GameText.prices[5], game.players[0].money);

        // With only 100 left, a mode 3 dialog shows text 59 and the subtype stays 5.
        game.players[0].money = 100;
        landOn(4);
        assertEquals(3, game.messages.mode);
        assertEquals(GameText.getText(59), GameDriver.shown());
        assertEquals(5, board.getCellSubtype(4));
    }

    static void walkOneCellFrom(int cell) {
        game.players[0].position = cell;
        // moveTarget 0, moveTimer 1 and subState 1 are expected to make the loop walk one cell.
        // The test then waits for the landing dialog, and pauses and sleeps so the loop stops
        // before the dialog is read.
        game.moveTarget = 0;
        game.moveTimer = 1;
        game.subState = 1;
        BoardGame.paused = false;
        GameDriver.waitFor(() -> game.messages.visible);
        BoardGame.paused = true;
        GameDriver.sleep(500);
    }

    @Test
    public void aChanceCellDrawsAnEventAndABonusFloorGivesMoney() {
        walkOneCellFrom(2);
        assertEquals(3, game.players[0].position);
        String event = GameDriver.shown();
        boolean drawn = false;
        for (int index = 0; index < 10; index++) {
            drawn |= GameText.getText(92 + index).equals(event);
        }
        assertTrue(event, drawn);

        game.messages.hide();
        int money = game.players[0].money;
        walkOneCellFrom(9);
        // From cell 9 the walk ends on a bonus floor, whose text is 60 followed by the amount
        // gained. subState is reset so the next @Before wait can end.
        assertEquals(GameText.getText(60) + (game.players[0].money - money), GameDriver.shown());
        game.subState = 0;
    }

    @Test
    public void aRivalsHotelChargesRentToItsOwnerAndKeepsThePlayer() {
        board.setCellTile(8, 2, 4);
        landOn(8);
        // Rent on player 1's hotel is 41 percent of its cost, using integer division: a cost of
        // 1000 gives 410. The human also gets one hotel-stay turn in pending[3].
        int rent = (GameText.prices[0] + GameText.prices[4]) * 41 / 100;
        assertEquals(20000 - rent, game.players[0].money);
        assertEquals(20000 + rent, game.players[1].money);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, game.players[0].pending);
    }

    @Test
    public void aWaitingPlayerSkipsItsTurnAndCollectsNoRent() {
        board.setCellTile(11, 2, 0);
        // A shielded owner collects no rent because canPay sees a pending turn, and the message
        // names that owner.
        game.players[1].shield(2);
        landOn(11);
        assertEquals(20000, game.players[0].money);
        assertEquals(20000, game.players[1].money);
        assertEquals(game.players[1].name + GameText.getText(5) + GameText.getText(44), GameDriver.shown());

        game.messages.hide();
        game.players[0].position = 12;
        game.players[0].loseTurns(1);
        // One lost turn makes the loop pass the human's turn without moving, which uses up
        // pending[0].
        BoardGame.paused = false;
        GameDriver.waitFor(() -> game.currentIndex != 0);
        assertEquals(0, game.players[0].pending[0]);
        assertEquals(12, game.players[0].position);
    }

    @Test
    public void theGameDropsAPlayerOutOfMoneyThenEndsLostOrWon() {
        board.setCellTile(13, 3, 0);
        // Player 2, with no money at subState 4, is dropped once the loop runs: it is marked
        // inactive, its type 3 cell is cleared to 0, and the turn goes to the human.
        game.currentIndex = 2;
        game.players[2].money = 0;
        game.subState = 4;
        BoardGame.paused = false;
        GameDriver.waitFor(() -> game.currentIndex == 0);
        BoardGame.paused = true;
        assertFalse(game.players[2].active);
        assertEquals(0, board.getCellType(13));

        game.players[1].money = 0;
        // With only the human left, nextPlayer ends the game in state 6 with endKind 1 and raises
        // max from 1 to 2. When the human is the one without money, endKind is 0 and max stays 2.
        game.nextPlayer(false);
        assertEquals(6, BoardGame.state);
        assertEquals(1, game.endKind);
        assertEquals(2, game.readRecord("max")[0]);

        game.players[0].money = 0;
        game.players[1].active = true;
        game.players[1].money = 100;
        game.nextPlayer(false);
        assertEquals(0, game.endKind);
        assertEquals(2, game.readRecord("max")[0]);
        BoardGame.paused = false;
        GameDriver.waitFor(() -> BoardGame.state == 1 && GameMenu.state == 0 && !GameMenu.recordMode);

        // a new game after it: the human goes first
        GameDriver.keys(Canvas.FIRE, 3);
        GameDriver.waitFor(() -> BoardGame.state == 0);
        assertEquals(2, game.playerCount);
        assertEquals(0, game.currentIndex);
        assertSame(game.players[0], game.currentPlayer);
    }
}
