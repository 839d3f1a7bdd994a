/*
 * Drives the title and menu screens: a staged intro that loads resources, the title and in-game
 * menus, character and level choice, and a paged text dialog for about and help. handleKey turns
 * key bits into move and select calls. These change cursor, scrolledLine and the static state, and
 * paint then draws whatever state holds, so a screen change shows on the next paint. recordMode
 * marks a running game. It picks the in-game menu over the title menu, skips the tiled background,
 * and makes select save a game instead of starting or loading one. setState is the usual way to
 * switch screens because it also resets cursor and scroll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {

    /**
     * Index of the highlighted row in the current list. setState resets it to 0, and in states 3
     * and 7 it is also the character or level index that select uses.
     */
    public int cursor = 0;

    // -2 is the logo / intro sequence
    public static int state = -2;

    public BoardGame game;

    /**
     * Counts intro paints down from 150. It halts at 25 until select is pressed, then runs to 0
     * and opens the menu.
     */
    public int introTimer = 150;

    public DialogPanel dialog;

    public SpriteSheet scrollArrows;

    public boolean active = true;

    /**
     * True while a game is in progress. It selects the in-game menu, skips the background behind
     * menus, and makes the back key call resetToMenu.
     */
    public static boolean recordMode;

    /**
     * In-game menu labels. Entry 4 is rewritten on every paint to one of two texts, depending on
     * game.musicReady.
     */
    public String[] menu = {
        GameText.getText(61), GameText.getText(62),
        GameText.getText(63), GameText.getText(64),
        GameText.getText(65), GameText.getText(67)
    };

    /**
     * Title menu labels. Indexes 2 to 4 trigger the same actions as in menu, and entry 4 is
     * likewise the music toggle.
     */
    public String[] mainMenu = {
        GameText.getText(68), GameText.getText(69),
        GameText.getText(63), GameText.getText(64),
        GameText.getText(65), GameText.getText(70)
    };

    /**
     * Four level names, matching the list length move uses for state 7.
     */
    public String[] levels = {
        GameText.getText(71), GameText.getText(72), GameText.getText(73), GameText.getText(74)
    };

    public Image bg, logo, cover, select;

    public SpriteSheet player;

    public SpriteSheet selectp;

    public SpriteSheet yesNoSprite;

    /**
     * Only colors[9] is read here, for the heading drawn above the character and level lists.
     */
    public int[] colors = {1619187, 1551346, 1418222, 1218794, 951779, 951779, 818401, 684765, 684765, 65535};

    /**
     * Highest unlocked level index, taken from the first byte of record "max". Rows above it are
     * drawn grey and select refuses them.
     */
    public byte maxLevel = 0;

    /**
     * Frames left of the selection animation
     */
    public int aniSpan = 5;

    /**
     * Row highlighted before the last move; paintMenu plays the selection animation on it.
     */
    public int lastCursor = 0;

    public int enter = 0;

    /**
     * First list index drawn; up to visualLine rows are shown from here.
     */
    public int scrolledLine = 0;

    public final int visualLine = 7;

    public String helpMessage;

    public String aboutMessage;

    /**
     * While true, paint shows the paged text, move turns pages, select does nothing and the back
     * key closes the dialog.
     */
    public boolean dialogActive = false;

    /**
     * Loads every menu image up front. selectb is cut into four stacked frames: 0 for the cursor
     * row, 1 for other rows, and 2 and 3 for the animation. rich2_YN is cut into two side-by-side
     * soft-key icons.
     */
    public GameMenu(BoardGame game) {
        this.dialogActive = false;
        this.helpMessage = GameText.getText(86);
        this.aboutMessage = GameText.getText(84) + GameText.getText(85);
        this.game = game;
        BoardGame.state = 1;
        recordMode = false;
        logo = BoardGame.loadImage("logo_0");
        cover = BoardGame.loadImage("cover");
        bg = BoardGame.loadImage("backmap");
        scrollArrows = new SpriteSheet(BoardGame.loadImage("scroll-arrows"), 11, 6);
        player = new SpriteSheet(BoardGame.loadImage("player"), 20, 20);
        dialog = new DialogPanel(game);

        select = BoardGame.loadImage("selectb");
        selectp = new SpriteSheet(select, select.getWidth(), select.getHeight() / 4);
        Image yn = BoardGame.loadImage("rich2_YN");
        yesNoSprite = new SpriteSheet(yn, yn.getWidth() / 2, yn.getHeight());
    }

    public void paint(Graphics g) {
        // Dialog view: background, then the current text page, with a left or right arrow only
        // when an earlier or later page exists.
        if (dialogActive) {
            paintBackground(g);
            game.paintLines(g, 3, 5, true, 0xffffff);
            paintSoftKeys(g, null, GameText.getText(75));
            if (game.hasPrevPage()) {
                scrollArrows.draw(g, BoardGame.screenWidth / 2 - 5, BoardGame.screenHeight - 13, 1);
            }
            if (game.hasNextPage()) {
                scrollArrows.draw(g, BoardGame.screenWidth / 2 + 5, BoardGame.screenHeight - 13, 3);
            }
        } else {
        switch (state) {
            case -2:
                // Intro trace: from 150 down to 26 a white screen with the logo is drawn each
                // paint.
                if (introTimer > 25) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, BoardGame.screenWidth, BoardGame.screenHeight);
                }
                // At 110 and 65 the logo switches to the next image, dropping the old reference
                // and pausing briefly before the load.
                if (introTimer == 110) {
                    logo = null;
                    BoardGame.sleepMs(30);
                    logo = BoardGame.loadImage("logo_1");
                } else if (introTimer == 65) {
                    logo = null;
                    BoardGame.sleepMs(30);
                    logo = BoardGame.loadImage("logo_3");
                }
                if (introTimer > 25) {
                    g.drawImage(logo,
                            BoardGame.screenWidth / 2 - logo.getWidth() / 2,
                            BoardGame.screenHeight / 2 - logo.getHeight() / 2, 0);
                }
                // At 50 the UI sprites and back image load while the logo is still showing.
                if (introTimer == 50) {
                    game.loadUiSprites();
                    game.loadBackImage();
                }
                // At 25 the cover and the prompt text are drawn. The timer holds here until select
                // moves it to 24.
                if (introTimer == 25) {
                    g.drawImage(cover, BoardGame.screenWidth / 2,
                            0, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xffffff);
                    g.setFont(game.font);
                    g.drawString(GameText.getText(76),
                            BoardGame.screenWidth / 2,
                            BoardGame.screenWidth * BoardGame.margin / 100,
                            Graphics.HCENTER | Graphics.TOP);
                }
                // Below 25 a progress bar is drawn. Counting down, the steps run in the order 24,
                // 20, 12, 5: release the intro images, initBoard, load body sprites, start music.
                if (introTimer < 25 && introTimer > 0) {
                    game.paintProgress(g, introTimer, 25);
                    switch (introTimer) {
                        case 5:
                            game.startMusic();
                            break;
                        case 12:
                            game.loadBodySprites();
                            break;
                        case 20:
                            game.initBoard();
                            break;
                        case 24:
                            if (logo != null) {
                                logo = null;
                            }
                            if (cover != null) {
                                cover = null;
                            }
                            BoardGame.sleepMs(40);
                            break;
                    }
                }
                // Skipping 25 is what makes the intro wait on the cover for a key press.
                if (introTimer > 0 && introTimer != 25) {
                    introTimer--;
                }
                // At 0 the title menu opens; setState also clears cursor and scroll.
                if (introTimer == 0) {
                    setState(0);
                }
                break;
            case 0:
                // 主菜单
                if (recordMode) {
                    // The label is picked from musicReady on every paint, so the toggle in select
                    // needs no separate label update.
                    if (game.musicReady) {
                        menu[4] = GameText.getText(65);
                    } else {
                        menu[4] = GameText.getText(66);
                    }
                    paintMenu(g, menu, null, null);
                } else {
                    if (game.musicReady) {
                        mainMenu[4] = GameText.getText(65);
                    } else {
                        mainMenu[4] = GameText.getText(66);
                    }
                    paintMenu(g, mainMenu, null, null);
                }
                break;
            case 3:
                // 角色选择
                paintMenu(g, new String[]{
                            GameText.getCharacterName(0),
                            GameText.getCharacterName(1),
                            GameText.getCharacterName(2),
                            GameText.getCharacterName(3)
                        }, GameText.getText(77), GameText.getText(75));
                g.setColor(colors[9]);
                g.drawString(GameText.getText(78),
                        BoardGame.screenWidth / 2,
                        10, Graphics.HCENTER | Graphics.TOP);
                // The portrait frame is cursor, so it follows the highlighted character. It is
                // hidden in screenMode 2 and raised 5 px on screens under 200 px tall.
                if (BoardGame.screenMode != 2) {
                    player.draw(g, BoardGame.screenWidth / 2 - 10,
                            35 + ((BoardGame.screenHeight < 200) ? -5 : 0), cursor);
                }
                break;
            case 7:
                // 关卡选择
                paintMenu(g, levels, GameText.getText(80), GameText.getText(75));
                g.setColor(colors[9]);
                g.drawString(GameText.getText(81),
                        BoardGame.screenWidth / 2,
                        10, Graphics.HCENTER | Graphics.TOP);
                break;
            case 6:
                g.setColor(0xffffff);
                g.drawString(GameText.getText(79), 64, 64, Graphics.HCENTER | Graphics.TOP);
                break;
            case 8:
                g.setColor(0xffffff);
                g.drawString(GameText.getText(82), 64, 64, Graphics.HCENTER | Graphics.TOP);
                g.drawString(GameText.getText(83), 64, 84, Graphics.HCENTER | Graphics.TOP);
                break;
        }
        }
    }

    public void paintBackground(Graphics g) {
        // Tiles bg downward. The +1 covers the remainder: with a 208 px screen and a 50 px tile,
        // 208/50 = 4, plus 1 gives 5 tiles covering 250 px.
        for (int i = 0; i < BoardGame.screenHeight / bg.getHeight() + 1; i++) {
            g.drawImage(bg, 0, i * bg.getHeight(), 0);
        }
    }

    public void paintMenu(Graphics g, String[] menu, String leftButton, String rightButton) {
        g.setFont(game.font);

        // In record mode no background is painted, so the menu is drawn over the existing screen
        // contents.
        if (!recordMode) {
            paintBackground(g);
        }
        if (aniSpan > 0) {
            aniSpan--;
        }
        // begin is the first row's y: 20 for state 0 and 35 otherwise in screenMode 2, or 40 and
        // 57 in other modes. Rows are 30 px apart in screenMode 1 and 21 px otherwise.
        int begin = 40;
        if (BoardGame.screenMode == 2) {
            if (state == 0) {
                begin = 20;
            } else {
                begin = 35;
            }
        } else {
            if (state == 0) {
                begin = 40;
            } else {
                begin = 57;
            }
        }
        int rowHeight = 21;
        if (BoardGame.screenMode == 1) {
            rowHeight = 30;
        }
        // Draws at most visualLine rows starting at scrolledLine. Row i sits at begin + (i -
        // scrolledLine) * rowHeight, e.g. begin 57, rowHeight 21, i 2, scrolledLine 0 gives y 99.
        for (int i = scrolledLine; i < scrolledLine + visualLine && i < menu.length; i++) {
            if (i == cursor) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x8c6339);
            }
            // Locked levels override the cursor colour with grey.
            if (state == 7 && i > maxLevel) {
                g.setColor(0xa0a0a0);
            }
            // After move sets aniSpan to 5, the next paints see 4, 3, 2, 1 and draw frames 3, 3,
            // 2, 2 on lastCursor's row. After that, the normal frames 0 and 1 take over.
            if (aniSpan > 0 && lastCursor == i) {
                selectp.draw(g, BoardGame.screenWidth / 2 - selectp.width / 2,
                        begin + (i - scrolledLine) * rowHeight, 2 + aniSpan / 3);
            } else {
                if (i == cursor) {
                    selectp.draw(g, BoardGame.screenWidth / 2 - selectp.width / 2,
                            begin + (i - scrolledLine) * rowHeight, 0);
                } else {
                    selectp.draw(g, BoardGame.screenWidth / 2 - selectp.width / 2,
                            begin + (i - scrolledLine) * rowHeight, 1);
                }
            }
            g.setFont(game.font);
            // The text is centred vertically in the bar: half of (bar height minus font height),
            // plus 2 px.
            g.drawString(menu[i],
                    BoardGame.screenWidth / 2,
                    begin + (i - scrolledLine) * rowHeight + (selectp.height - game.font.getHeight()) / 2 + 2,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // Arrows show only when rows exist above or below the visible window.
        if (scrolledLine > 0) {
            scrollArrows.draw(g, BoardGame.screenWidth / 2, begin - 10, 1);
        }

        if (scrolledLine + visualLine < menu.length) {
            scrollArrows.draw(g, BoardGame.screenWidth / 2, begin + visualLine * rowHeight + 5, 3);
        }

        paintSoftKeys(g, leftButton, rightButton);
    }

    public void paintSoftKeys(Graphics g, String leftButton, String rightButton) {
        final int border = 1;
        final int leftX = 3;
        // Right icon x: 3 px from the right edge plus the border.
        final int rightX = BoardGame.screenWidth - 3 - yesNoSprite.width - border;
        // Only whether each label is null matters. Each non-null label gets its icon (frame 0
        // left, frame 1 right); the strings themselves are not drawn.
        if (leftButton != null || rightButton != null) {
            g.setColor(0x2e2822);
            if (leftButton != null) {
                yesNoSprite.draw(g, leftX, BoardGame.screenHeight - yesNoSprite.height - border, 0);
            }
            if (rightButton != null) {
                yesNoSprite.draw(g, rightX, BoardGame.screenHeight - yesNoSprite.height - border, 1);
            }
        }

    }

    /**
     * direction is ±1 for a vertical step and ±2 for a horizontal one. In the dialog, ±1 turns the
     * page instead.
     */
    public void move(int direction) {
        if (dialogActive) {
            if (direction == 1 || direction == -1) {
                game.turnPage(direction);
            }
            return;
        }
        // List length for the current state. States without a case keep 1, so vertical moves leave
        // cursor at 0.
        int length = 1;
        switch (state) {
            case 0:
                if (recordMode) {
                    length = menu.length;
                } else {
                    length = mainMenu.length;
                }
                break;
            case 2:
                length = 2;
                break;
            case 3:
                length = 4;
                break;
            case 4:
                length = 2;
                break;
            case 5:
                length = 4;
                break;
            case 7:
                length = 4;
                break;
        }
        // Horizontal moves wrap in the character and level lists. With cursor 0, direction -2 and
        // length 4: (0 - 1 + 4) % 4 = 3.
        if ((state == 3 || state == 7)
            && (direction == -2 || direction == 2)) {
            aniSpan = 5;
            lastCursor = cursor;
            cursor = (cursor + direction / 2 + length) % length;
        } else if (direction == -1
                | direction == 1) {
            aniSpan = 5;
            lastCursor = cursor;
            if (direction == -1) {
                cursor--;
                if (cursor <= 0) {
                    cursor = 0;
                }
            } else if (direction == 1) {
                cursor++;
                if (cursor >= length) {
                    cursor = length - 1;
                }
            }
            // This keeps the cursor inside the window. With cursor 7 and scrolledLine 0, 7 + 1 - 0
            // = 8 > 7, so the window shifts down one row.
            if (cursor + 1 - scrolledLine > visualLine) {
                scrolledLine++;
            }
            if (cursor < scrolledLine) {
                scrolledLine = cursor;
            }
        }
    }

    /**
     * Lays the text out at screenWidth - 10 px wide, with (screenHeight - 30) / font height lines
     * per page. For example, (208 - 30) / 16 = 11 lines.
     */
    private void showMessage(String message) {
        game.setTextArea(message, BoardGame.screenWidth - 10, (BoardGame.screenHeight - 30) / game.font.getHeight());
        dialogActive = true;
    }

    public void select() {
        if (dialogActive) {
            return;
        }
        switch (state) {
            case -2:
                // During the intro, select only acts on the waiting frame 25, restarting the
                // countdown.
                if (introTimer == 25) {
                    introTimer--;
                }
                break;
            case 0:
                if (recordMode) {
                    switch (cursor) {
                        case 0:
                            resetToMenu();
                            break;
                        case 1:
                            try {
                                // Saves the serialized game under "gameRecord". Text 88 shows on
                                // success, and 87 shows on a false result or any exception.
                                boolean saved = game.writeRecord("gameRecord", game.serializeState());
                                game.showTicker(GameText.getText(saved ? 88 : 87));
                            } catch (Exception ex) {
                                game.showTicker(GameText.getText(87));
                            }
                            // Returns the highlight to the top of the in-game menu after saving.
                            setState(0);
                            // save游戏
                            break;
                        case 2://About
                            showMessage(aboutMessage);
                            // about
                            break;
                        case 3:
                            showMessage(helpMessage);
                            // help
                            break;
                        case 4:
                            // Toggles music and the flag that paint reads for the label.
                            if (game.musicReady) {
                                game.musicReady = false;
                                game.stopMusic();
                            } else {
                                game.musicReady = true;
                                game.playMusic(0, -1);
                            }
                            break;
                        case 5:
                            // Leaves the running game's menu and returns to the title menu with
                            // the menu index reset.
                            recordMode = false;
                            game.resetMenuIndex();
                            setState(0);
                            break;
                    }
                } else {
                    switch (cursor) {
                        case 0:
                            // Assigns state directly, without setState. Here cursor is already 0,
                            // and scrolledLine stays 0 because a six-row menu never scrolls.
                            state = 3;
                            // If the record is missing, maxLevel keeps its current value, 0 at
                            // start, which unlocks only the first level.
                            byte b[] = game.readRecord("max");
                            if (null != b) {
                                maxLevel = b[0];
                            }
                            break;
                        case 1:
                            byte bb[] = game.readRecord("gameRecord");
                            if (null != bb) {
                                // Order matters: game state is set and the game entered before
                                // restoreState. If restoring throws, text 89 shows and the game's
                                // resetToMenu runs.
                                game.updateGameState(0, 0);
                                recordMode = true;
                                setState(-3);
                                game.enterGame();
                                try {
                                    game.restoreState(bb);
                                } catch (Exception ex) {
                                    game.showTicker(GameText.getText(89));
                                    game.resetToMenu();
                                    ex.printStackTrace();
                                }
                            } else {
                                // 无存档
                                game.showTicker(GameText.getText(90));
                            }
                            break;
                        case 2://About
                            showMessage(aboutMessage);
                            // about
                            break;
                        case 3:
                            showMessage(helpMessage);
                            // help
                            break;
                        case 4:
                            if (game.musicReady) {
                                game.musicReady = false;
                                game.stopMusic();
                            } else {
                                game.musicReady = true;
                                game.playMusic(0, -1);
                            }
                            break;
                        case 5:
                            game.releaseGameFlag();
                            break;
                    }
                }
                break;
            case 3:
                // The character is remembered so that backing out of level choice can highlight it
                // again.
                chosenCharacter = cursor;
                setState(7);
                break;
            case 4:
                switch (cursor) {
                    case 0:
                        game.musicReady = true;
                        setState(0);
                        game.playMusic(0, -1);
                        break;
                    case 1:
                        game.musicReady = false;
                        game.stopMusic();
                        setState(0);
                        break;
                }
                break;
            case 6:
                resetToMenu();
                break;
            case 7:
                // Locked levels (index above maxLevel) are ignored.
                if (cursor <= maxLevel) {
                    startGame();
                }
                break;
            case 8:
                recordMode = false;
                setState(0);
                break;
            case 10:
                resetToMenu();
                break;
            case 11:
                recordMode = false;
                setState(0);
                break;
        }
    }

    /**
     * cursor here is the chosen level index, passed with chosenCharacter before the game is
     * entered.
     */
    public void startGame() {
        recordMode = true;
        game.updateGameState(cursor, chosenCharacter);
        setState(-3);
        game.enterGame();
    }

    public int chosenCharacter = 0;

    /**
     * Sets only BoardGame.state and cursor; this class's state and scroll stay as they were.
     */
    public void resetToMenu() {
        BoardGame.state = 0;
        cursor = 0;
    }

    /**
     * this.state writes the static field, so every instance sees the new screen.
     */
    public void setState(int state) {
        this.state = state;
        cursor = 0;
        scrolledLine = 0;
    }

    /**
     * Key values are 1 << Canvas game action: 2 UP, 64 DOWN, 4 LEFT, 32 RIGHT, 256 FIRE. 8192 and
     * 16384 are the left and right soft keys. The method always returns true.
     */
    public boolean handleKey(int id, int key) {
        switch (key) {
            case 2:
                this.move(-1);
                break;
            case 4:
                this.move(-2);
                break;
            case 32:
                this.move(2);
                break;
            case 64:
                this.move(1);
                break;
            case 256:
                // FIRE is ignored on screen 8, so only the left soft key dismisses it.
                if (state != 8) {
                    this.select();
                }
                break;
            case 8192:
                this.select();
                break;
            case 16384:
                // Back key precedence: in a running game's menu it calls resetToMenu. Otherwise
                // intro states are ignored, the dialog is closed, level choice returns to
                // character choice, and any other screen returns to the menu.
                if (recordMode && state == 0 && !dialogActive) {
                    resetToMenu();
                    return true;
                }
                if (state != 8) {
                    if (state < 0) {
                        return true;
                    }
                    if (dialogActive) {
                        dialogActive = false;
                        break;
                    }
                    if (state == 7) {
                        // setState clears cursor, so the previous character highlight is restored
                        // right after.
                        setState(3);
                        cursor = chosenCharacter;
                        break;
                    }
                    setState(0);
                }
                break;
        }
        return true;
    }
}
