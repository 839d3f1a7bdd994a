/*
 * Checks where GameDriver.start leaves a fresh session: the main menu at state 0 outside record
 * mode, with text 68 as its first item. Every sprite and image the intro loads must be present,
 * and the cover field must be empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void theIntroRunsToTheCoverAndFireGoesOnToTheMainMenu() {
        BoardGame game = GameDriver.start();
        assertEquals(0, GameMenu.state);
        assertEquals(1, BoardGame.state);
        assertFalse(GameMenu.recordMode);
        assertEquals(GameText.getText(68), game.menu.mainMenu[0]);
        // the intro's loaders ran
        assertNotNull(BoardGame.board);
        assertNotNull(game.fontSprite);
        assertNotNull(game.optionSprite);
        assertNotNull(game.headSprite);
        assertNotNull(game.bodySprites[3]);
        assertNotNull(game.backImg);
        assertNotNull(game.propertySprite);
        assertNull(game.menu.cover);
    }
}
