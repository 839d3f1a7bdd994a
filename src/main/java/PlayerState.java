import javax.microedition.lcdui.Graphics;

/**
 * One player on the board
 */
public class PlayerState {

    public String name;

    /**
     * Every player starts with 20000, the same figure the tests reset money to before each turn.
     */
    public int money = 20000;

    /**
     * The path cell, 0 .. BoardView.cellCount / 2 - 1
     */
    public int position = 0;

    public int extra = 0;

    public boolean active = true;

    /**
     * Count of each of the 12 cards
     */
    public byte[] cards = new byte[12];

    /**
     * Turns still to wait: 0 lost turns, 1 penalty, 2 shield, 3 hotel stay
     */
    public byte[] pending = new byte[4];

    /**
     * Sequence of the body sprite: 0 walking down the screen, 1 up
     */
    public int facing = 0;

    public SpriteSheet sprite;

    public BoardGame game;

    public PlayerState(SpriteSheet sprite, BoardGame game, String name, int choice) {
        this.sprite = sprite;
        this.game = game;
        this.name = name;
    }

    public void gain(int amount) {
        money += amount;
    }

    public void spend(int amount) {
        money -= amount;
    }

    public void loseTurns(int turns) {
        // Replaces any count already waiting rather than adding to it; the count is kept in a
        // byte, so it must stay within -128..127.
        pending[0] = (byte) turns;
    }

    public void setPenalty(int turns) {
        pending[1] = (byte) turns;
    }

    public void shield(int turns) {
        pending[2] = (byte) turns;
    }

    /**
     * True when no turns are waiting: only then does the player collect rent
     */
    public boolean canPay() {
        // Any waiting count blocks rent, so a shielded owner or one on a hotel stay collects
        // nothing, not only one who lost turns.
        for (int slot = 0; slot < 4; slot++) {
            if (pending[slot] > 0) {
                return false;
            }
        }
        return true;
    }

    public void useCardEffect(int card) {
        // Cards are numbered 1..12, so card 1 is cards[0]; the count is not checked here before it
        // drops.
        cards[card - 1]--;
    }

    /**
     * Walk the given number of path cells forward, the view following
     */
    public void moveTo(int steps) {
        for (int step = 0; step < steps; step++) {
            // The path wraps: with cellCount 56 the path is cells 0..27, and a step from 27 lands
            // on 0.
            int next = (position + 1) % (BoardView.cellCount / 2);
            int rowChange = BoardView.cellTable[next][1] - BoardView.cellTable[position][1];
            int colChange = BoardView.cellTable[next][2] - BoardView.cellTable[position][2];
            // 1 and 2 are a column step down and up, 3 a row step down, 4 otherwise; facing =
            // direction % 2, so 1 and 3 use the up sequence and 2 and 4 the down one.
            int direction = colChange == -1 ? 1 : colChange == 1 ? 2 : rowChange == -1 ? 3 : 4;
            facing = direction % 2;
            // Four scroll parts of 2, 8 in all per cell, with a redraw after each so the walk
            // shows.
            for (int part = 0; part < 4; part++) {
                game.board.moveByDirection(direction, 2);
                game.requestRedraw();
            }
            // Updated only after the scroll, so the next step's direction is taken from the cell
            // just reached.
            position = next;
        }
    }

    public void finishMove() {
        game.board.setFocusCell(position);
    }

    public void paint(Graphics g) {
        sprite.drawFrame(g, game.board.getCellScreenX(position), game.board.getCellScreenY(position), facing);
        // Advancing after the draw makes each paint show the next step of the walk.
        sprite.advance(facing);
    }
}
