/*
 * Runs a turn-based property board game on a MIDP canvas, with dice moves, land buying and rent,
 * chance events, playable cards, saving and MIDI music. update() advances a state machine on the
 * static state field (0 play, 1 menu, 4 card picker, 5 loading, 6 game over). During play it steps
 * through subState: 0 waits for a key or an AI action, 1 rolls, 2 finishes the move, 3 resolves
 * the landing cell, 4 checks bankruptcy and 5 passes the turn. render() and onKeyAction() use the
 * same priority order: pause, then open messages, then a shown card, then state. updateGameState()
 * must fill choices and playerCount, and loadBodySprites() and initBoard() must create sprites and
 * the static board, before restoreState() builds players; serializeState() and restoreState()
 * share one byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class BoardGame extends LoopCanvas {
   public GameMenu menu;
   public SpriteSheet fontSprite;
   public Font font;
   public Image backImg;
   public static boolean soundOn;
   public static boolean paused;
   /**
    * Top-level screen: 0 playing, 1 menu, 4 card picker, 5 building or loading a game, 6 game-over
    * screen; 2 and 3 only repaint.
    */
   public static int state;
   public static int level;
   public SMidlet midlet;
   /**
    * Rounds played, counted each time play returns to player 0; reset to 0 after the reward panel
    * every 30 rounds.
    */
   public int turns;
   public boolean running2;
   public PlayerState[] players;
   public int playerCount;
   public int currentIndex;
   public PlayerState currentPlayer;
   public static BoardView board;
   public static int screenMode;
   public static int screenWidth;
   public static int screenHeight;
   public static int margin;
   public static Random random;
   public DialogPanel messages;
   public int mapIndex;
   public int phase;
   /**
    * True from the start of a player's turn until a card is played; while false the card option is
    * skipped and computer players roll instead of choosing a card.
    */
   public boolean newTurn;
   /**
    * Character index (0 to 3) per player; it selects the body sprite, frame colour and name, and
    * index 0 is the human player's pick.
    */
   public byte[] choices;
   /**
    * Card overlay: while showingCard is set, update() counts cardTimer down and the overlay closes
    * at zero or on the confirm key.
    */
   public boolean showingCard;
   public String cardText;
   public int cardTimer;
   /**
    * Status frame colour per character, indexed by choices.
    */
   public int[] colors;
   /**
    * Game-over screen: endTimer counts frames before returning to the menu; endKind 0 means player
    * 0 went bankrupt, 1 means every rival did.
    */
   public int endTimer;
   public int endKind;
   /**
    * Step of the current turn inside state 0; see update().
    */
   public int subState;
   /**
    * Dice face 0 to 5; the piece moves moveTarget + 1 cells.
    */
   public int moveTarget;
   /**
    * Frames left in the dice animation, counted down from 20.
    */
   public int moveTimer;
   /**
    * Loading step, counted from 8 down to 1 by restoreState() and drawn as a progress bar out of
    * 10.
    */
   public static int timerStep;
   public int tickerTimer;
   /**
    * Wrapped text lines with paging: lineLimit lines per page, starting at lineOffset.
    */
   public Vector lines;
   public String tickerText;
   public int wrapWidth;
   public int lineHeight;
   public int lineLimit;
   public int lineOffset;
   /**
    * Board cell to refocus when a card overlay closes.
    */
   public int savedPosition;
   public int unusedCounter;
   public int extraCount;
   public int extraStep;
   public Image backImage;
   public static int frameCounter;
   public Image moneyImg;
   public SpriteSheet diceSprite;
   public Image cmbImg;
   public SpriteSheet[] bodySprites;
   public SpriteSheet headSprite;
   public SpriteSheet optionSprite;
   public SpriteSheet propertySprite;
   public int menuIndex;
   /**
    * Selected card slot 0 to 11, laid out as three rows of four.
    */
   public int cardCursor;
   private RecordStore recordStore;
   public Player musicPlayer;
   public boolean musicReady;
   public int lastTrack;

   public void onInit() {}

   /**
    * Level 0 gives 2 players, level 1 gives 3 and any higher level gives 4. Slot 0 keeps the
    * human's character and each other slot gets a different one.
    */
   public void updateGameState(int newLevel, int choice) {
      System.out.println("resetlevel    level==" + newLevel + "   choice==" + choice);
      level = newLevel;
      if (level == 0) {
         this.playerCount = 2;
      } else if (level == 1) {
         this.playerCount = 3;
      } else {
         this.playerCount = 4;
      }

      this.choices = new byte[this.playerCount];
      this.choices[0] = (byte)choice;

      // give every computer player a character not taken by an earlier player
      for(int index = 1; index < this.playerCount; ++index) {
         // A new byte array starts at zero, so a computer slot keeps character 0 unless an earlier
         // slot took it. With choice 2 on level 0, choices becomes {2, 0} with no random draw. At
         // most four players share four characters, so a free one always exists.
         while(this.isDuplicate(index)) {
            this.choices[index] = (byte)BoardGame.randomInt(4);
         }
      }

      this.turns = 0;
      this.newTurn = true;
   }

   /**
    * Compares only with lower slots, so slots are made unique in order.
    */
   public boolean isDuplicate(int index) {
      for(int other = 0; other < index; ++other) {
         if (this.choices[other] == this.choices[index]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Music starts from the constructor; the money image is the icon used for the loading progress
    * bar.
    */
   public BoardGame(SMidlet midlet) {
      this.turns = 0;
      this.running2 = true;
      this.mapIndex = 0;
      this.extraCount = 0;
      this.extraStep = 1;
      this.newTurn = true;
      this.showingCard = false;
      this.cardTimer = 30;
      this.colors = new int[]{14800316, 11318073, 10225677, 11295328};
      this.subState = 0;
      this.menuIndex = 0;
      this.tickerTimer = 0;
      this.wrapWidth = 156;
      this.lineLimit = 0;
      this.lineOffset = 0;
      this.unusedCounter = 0;
      this.cardCursor = 0;
      this.lastTrack = -1;
      this.musicReady = false;
      this.midlet = midlet;
      this.startMusic();
      this.moneyImg = loadImage("mm");
   }

   /**
    * Must run before any text wrapping or message panel use, because it creates the font, the
    * lines vector and the message panel; lineHeight adds 2 pixels of spacing to the font height.
    */
   public void init() {
      this.onInit();
      this.phase = 0;
      this.menu = new GameMenu(this);
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.lineHeight = this.font.getHeight() + 2;
      this.lines = new Vector();
      this.messages = new DialogPanel(this);
   }

   public void loadBackImage() {
      if (this.backImg == null) {
         this.backImg = loadImage("backImg");
      }

   }

   /**
    * The board view leaves 35 or 40 pixels at the bottom for the status bar that paintPlayer()
    * draws.
    */
   public void initBoard() {
      if (screenMode == 2) {
         board = new BoardView(this, 2, 2, screenWidth - 4, screenHeight - 35);
      } else {
         board = new BoardView(this, 2, 2, screenWidth - 4, screenHeight - 40);
      }

      this.loadSprites();
      this.diceSprite = new SpriteSheet(loadImage("dice"), 22, 22);
      this.cmbImg = loadImage("cmb");
   }

   public void loadUiSprites() {
      this.fontSprite = new SpriteSheet(loadImage("font"), 7, 9);
      this.optionSprite = new SpriteSheet(loadImage("option"), 28, 28);
      // Sequence index matches menuIndex in paintPlayer(): the first option has one still frame
      // and the other two alternate frames, repeating each for three ticks.
      this.optionSprite.setFrames(new int[][]{{0}, {1, 1, 1, 4, 4, 4}, {2, 2, 2, 5, 5, 5}});
      this.headSprite = new SpriteSheet(loadImage("head"), 9, 14);
      this.headSprite.setFrames(new int[][]{{0, 0, 0, 1, 1}});
   }

   public void loadBodySprites() {
      this.bodySprites = new SpriteSheet[4];

      for(int index = 0; index < 4; ++index) {
         this.bodySprites[index] = new SpriteSheet(loadImage("body_" + (index + 1)), 18, 26);
         this.bodySprites[index].setAnchor(9, 27);
         // Two walking sequences per character body, each of eight ticks.
         this.bodySprites[index].setFrames(new int[][]{{0, 0, 1, 1, 0, 0, 2, 2}, {3, 3, 4, 4, 3, 3, 5, 5}});
      }

   }

   /**
    * State 5 makes the next update() call restoreState(null), which builds a new game.
    */
   public void enterGame() {
      running = true;
      state = 5;
   }

   /**
    * Marks players with no money inactive, then passes the turn to the next active player in
    * cyclic order, or to player 0 when fromStart is set. With 3 players and currentIndex 2, the
    * index wraps to 0 and one round is counted. Afterwards it ends the game as a loss if player 0
    * is out, or as a win if every rival is out.
    */
   public void nextPlayer(boolean fromStart) {
      this.newTurn = true;

      for(int index = 0; index < this.playerCount; ++index) {
         if (this.players[index].money <= 0) {
            this.players[index].active = false;
         }
      }

      if (!fromStart) {
         do {
            ++this.currentIndex;
            this.currentIndex %= this.playerCount;
            this.currentPlayer = this.players[this.currentIndex];
         } while(this.currentPlayer != null && !this.currentPlayer.active);
      } else {
         this.currentIndex = 0;
         this.currentPlayer = this.players[this.currentIndex];
      }

      // A round ends when play comes back to player 0; every 30th round shows the reward panel
      // with the ownership counts.
      if (this.currentIndex == 0) {
         ++this.turns;
         if (this.turns >= 30) {
            this.messages.showRewards(this.countOwnership());
            this.turns = 0;
         }
      }

      if (!this.players[0].active) {
         this.endGame(0);
         return;
      }

      // A win needs every rival inactive, checked only after the loss check for player 0.
      boolean rivalsOut = true;

      for(int index = 1; index < this.playerCount; ++index) {
         if (this.players[index].active) {
            rivalsOut = false;
            break;
         }
      }

      if (rivalsOut) {
         this.endGame(1);
         return;
      }

      board.setFocusCell(this.currentPlayer.position);
      board.refresh();
      this.requestRedraw();
   }

   /**
    * On a win, the "max" record keeps the highest level cleared plus one: winning level 1 with a
    * stored 1 writes 2, while a stored 3 is kept.
    */
   public void endGame(int result) {
      this.endTimer = 30;
      this.endKind = result;
      state = 6;
      if (result == 1) {
         byte[] best = this.readRecord("max");
         if (best == null || best[0] <= level) {
            this.writeRecord("max", new byte[]{(byte)(level + 1)});
         }
      }

   }

   /**
    * kind 0 takes its text from the table starting at index 19, and any other kind from the one at
    * 23. The focus moves to the card's cell, and hideCard() later moves it back to the saved
    * player position.
    */
   public void showCard(int cardId, int cell, int kind) {
      this.savedPosition = this.players[this.currentIndex].position;
      board.setFocusCell(cell);
      if (kind == 0) {
         this.cardText = GameText.getText(19 + cardId);
      } else {
         this.cardText = GameText.getText(23 + cardId);
      }

      this.showingCard = true;
      this.cardTimer = 30;
   }

   public void hideCard() {
      board.setFocusCell(this.savedPosition);
      this.showingCard = false;
      this.cardTimer = 0;
   }

   /**
    * Each call handles one frame. Pause, an open message panel and a shown card each block the
    * game logic in that order, so a turn only advances when none of them is active.
    */
   public void update() {
      ++frameCounter;
      // Wraps the counter so it stays in 0 to 119.
      if (frameCounter == 120) {
         frameCounter = 0;
      }

      if (paused) {
         this.waitFrame(30);
      } else if (this.messages.visible) {
         this.messages.tick();
         this.waitFrame(40);
      } else if (this.showingCard) {
         this.waitFrame(40);
         --this.cardTimer;
         if (this.cardTimer <= 0) {
            this.hideCard();
         }

      } else {
         switch(state) {
         case 0:
            // Moves the view back to the current player before the turn goes on.
            if (!board.isFocusCell(this.players[this.currentIndex].position)) {
               board.setFocusCell(this.players[this.currentIndex].position);
               this.waitFrame(100);
            }

            switch(this.subState) {
            case 0:
               this.requestRedraw();

               // a pending skip turn uses up this turn
               for(int slot = 0; slot < 4; ++slot) {
                  if (this.players[this.currentIndex].pending[slot] > 0) {
                     this.messages.dayNumber = slot + 1;
                     this.waitFrame(2000);
                     this.players[this.currentIndex].pending[slot]--;
                     this.subState = 5;
                     return;
                  }
               }

               // The human player waits here for handleGameKey(). A computer player first
               // considers a card (newTurn), and on the next frame it rolls.
               if (this.currentIndex != 0) {
                  this.waitFrame(500);
                  if (this.newTurn) {
                     this.useAiCard(this.players[this.currentIndex].cards);
                     this.newTurn = false;
                  } else {
                     this.rollDice();
                  }
               }
               break;
            case 1:
               --this.moveTimer;
               // The move happens only when the 20-frame countdown reaches zero, so face 0 gives 1
               // step and face 5 gives 6.
               if (this.moveTimer == 0) {
                  this.players[this.currentIndex].moveTo(this.moveTarget + 1);
                  this.subState = 2;
               }

               this.requestRedraw();
               break;
            case 2:
               this.subState = 3;
               this.players[this.currentIndex].finishMove();
               break;
            case 3:
               int cellValue = board.getCellValue(this.players[this.currentIndex].position);
               // Cell values 2 and 3 do nothing, 4 triggers a chance event and other positive
               // values are land; an empty cell with floor type 1 pays a random bonus.
               if (cellValue > 0) {
                  switch(cellValue) {
                  case 2:
                  case 3:
                     break;
                  case 4:
                     this.chanceEvent();
                     break;
                  default:
                     this.landOn(cellValue);
                     break;
                  }
               } else if (board.getFloorType(this.players[this.currentIndex].position) == 1) {
                  System.out.println("money from sky");
                  // The bonus is below 1000 times (level + 1): 0 to 999 on level 0 and 0 to 1999
                  // on level 1.
                  int bonus = randomInt(1000 * (level + 1));
                  this.players[this.currentIndex].gain(bonus);
                  this.messages.showWarning(0, GameText.getText(60) + bonus);
               }

               this.waitFrame(50);
               this.subState = 4;
               break;
            case 4:
               // A bankrupt player's land is cleared from the board, matched by cell type
               // currentIndex + 1.
               if (this.players[this.currentIndex].money <= 0) {
                  board.clearCellsOfType(this.currentIndex + 1);
                  this.messages.showBankrupt(this.choices[this.currentIndex]);
               }

               this.subState = 5;
               break;
            case 5:
               this.waitFrame(500);
               this.nextPlayer(false);
               this.waitFrame(500);
               this.subState = 0;
            }
            break;
         case 1:
            this.waitFrame(40);
            break;
         case 4:
            this.waitFrame(40);
            break;
         case 5:
            System.out.println("in transfor");

            // Any failure while building the game shows a ticker message and returns to the menu
            // instead of leaving state 5.
            try {
               this.restoreState(null);
            } catch (Exception exception) {
               this.showTicker(GameText.getText(91));
               this.resetToMenu();
            }
            break;
         case 6:
            --this.endTimer;
            if (this.endTimer <= 0) {
               this.resetToMenu();
            }

            this.requestRedraw();
            break;
         case 2:
         case 3:
         default:
            this.requestRedraw();
         }

      }
   }

   public void resetToMenu() {
      state = 1;
      GameMenu.state = 0;
      GameMenu.recordMode = false;
   }

   public void resetMenuIndex() {
      this.menuIndex = 0;
   }

   // builds a new game when data is null, otherwise restores one written by serializeState
   public void restoreState(byte[] data) throws Exception {
      if (data == null) {
         for(int step = 8; step > 0; --step) {
            timerStep = step;
            switch(timerStep) {
            case 1:
               board.resetOffsets();
               board.initDraw();
               break;
            case 2:
               board.chooseGrass();
               break;
            case 3:
               board.clearGrass();
               sleepMs(40);
               break;
            case 4:
               this.players = new PlayerState[this.playerCount];

               for(int index = 0; index < this.playerCount; ++index) {
                  this.players[index] = new PlayerState(this.bodySprites[this.choices[index]], this, GameText.getCharacterName(this.choices[index]), this.choices[index]);
               }

               // On level 0 the human starts with one of each of the 12 cards.
               if (level == 0) {
                  this.players[0].cards = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
               }

               board.setFocusCell(0);
               board.updateCellGrid();
               break;
            case 5:
            default:
               break;
            case 6:
               board.loadMap(level);
            }

            this.requestRedraw();
         }
      } else {
         // Layout, matching serializeState(): level, player count, one choice byte per player,
         // then per player money, position and extra as ints, the active flag, 12 card bytes and 4
         // pending bytes, then a cell count with that many board bytes, and finally the round
         // count.
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream dataInput = new DataInputStream(input);
         level = dataInput.readInt();
         this.playerCount = dataInput.readInt();
         this.choices = new byte[this.playerCount];
         dataInput.read(this.choices);
         // Per-player values are kept in locals until step 4 has built the PlayerState objects
         // they are copied into.
         int[] money = new int[this.playerCount];
         int[] positions = new int[this.playerCount];
         boolean[] activeFlags = new boolean[this.playerCount];
         byte[][] cardCounts = new byte[this.playerCount][12];
         byte[][] pendingTurns = new byte[this.playerCount][4];
         int[] extras = new int[this.playerCount];

         for(int index = 0; index < this.playerCount; ++index) {
            money[index] = dataInput.readInt();
            positions[index] = dataInput.readInt();
            extras[index] = dataInput.readInt();
            activeFlags[index] = dataInput.readBoolean();
            dataInput.read(cardCounts[index]);
            dataInput.read(pendingTurns[index]);
         }

         byte[] boardValues = new byte[dataInput.readInt()];
         dataInput.read(boardValues);
         this.turns = dataInput.readInt();
         dataInput.close();
         input.close();

         for(int step = 8; step > 0; --step) {
            System.out.println("timer==" + step);
            timerStep = step;
            switch(timerStep) {
            case 1:
               board.resetOffsets();
               board.initDraw();
               break;
            case 2:
               board.chooseGrass();
               break;
            case 3:
               board.clearGrass();
               sleepMs(40);
               break;
            case 4:
               this.players = new PlayerState[this.playerCount];

               for(int index = 0; index < this.playerCount; ++index) {
                  this.players[index] = new PlayerState(this.bodySprites[this.choices[index]], this, GameText.getCharacterName(this.choices[index]), this.choices[index]);
               }

               for(int index = 0; index < this.playerCount; ++index) {
                  this.players[index].money = money[index];
                  this.players[index].active = activeFlags[index];
                  this.players[index].position = positions[index];
                  this.players[index].pending = pendingTurns[index];
                  this.players[index].cards = cardCounts[index];
                  this.players[index].extra = extras[index];
               }

               board.setFocusCell(this.players[0].position);
               board.updateCellGrid();
               break;
            case 5:
               board.restoreValues(boardValues);
               break;
            case 6:
               board.loadMap(level);
               break;
            default:
               break;
            }

            this.requestRedraw();
         }

         try {
            input.close();
            dataInput.close();
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }

      // Whether new or restored, play resumes with player 0's turn in state 0.
      this.currentIndex = 0;
      this.currentPlayer = this.players[0];
      state = 0;
   }

   /**
    * Returns the index of the richest active player other than the current one, or -1 if none is
    * active; on a tie the lower index wins because the test is strict.
    */
   public int findRichestRival() {
      int richest = -1;
      int richestMoney = -1;

      for(int index = 0; index < this.players.length; ++index) {
         if (index != this.currentIndex && this.players[index].active && this.players[index].money > richestMoney) {
            richest = index;
            richestMoney = this.players[index].money;
         }
      }

      return richest;
   }

   public int getPlayerMoney(int index) {
      return this.players[index].money;
   }

   /**
    * True when any other active player's canPay() holds; the cell each player stands on is not
    * checked.
    */
   public boolean hasRivalOnSpot() {
      for(int index = 0; index < this.players.length; ++index) {
         if (index != this.currentIndex && this.players[index].active && this.players[index].canPay()) {
            return true;
         }
      }

      return false;
   }

   public void setTileHere(int value) {
      board.setTileValue(this.players[this.currentIndex].position, value);
   }

   /**
    * Cell type currentIndex + 1 marks the owner, with 0 meaning unowned. The price is taken from
    * money directly, and the dirty flag makes the board redraw.
    */
   public void buyLand(int landLevel, int price) {
      board.setCellTile(this.players[this.currentIndex].position, this.currentIndex + 1, landLevel);
      this.players[this.currentIndex].money -= price;
      BoardView.dirty = true;
      System.out.println("buy ground use money " + price);
   }

   /**
    * Raises the land level of the current cell by one and sets the current player as owner.
    */
   public void upgradeLand() {
      board.setCellTile(this.players[this.currentIndex].position, this.currentIndex + 1, board.getCellSubtype(this.players[this.currentIndex].position) + 1);
   }

   /**
    * Keeps the owner but resets the land level to 0.
    */
   public void downgradeLand() {
      board.setCellTile(this.players[this.currentIndex].position, board.getCellType(this.players[this.currentIndex].position), 0);
   }

   /**
    * Changes only the owner and leaves the land level as it is.
    */
   public void seizeLand() {
      board.setCellType(this.players[this.currentIndex].position, this.currentIndex + 1);
   }

   public int landLevelHere() {
      return board.getCellSubtype(this.players[this.currentIndex].position);
   }

   public int ownerOfCurrent() {
      return board.getCellType(this.players[this.currentIndex].position);
   }

   /**
    * Unowned land is offered for purchase only if the player can pay its buy value. On the
    * player's own land an option panel opens if isPassable() and canAfford() hold. On a rival's
    * land rent is collected, unless the rent is 0 or the owner's canPay() is false, in which case
    * a waiting panel shows.
    */
   public void landOn(int cellValue) {
      int position = this.players[this.currentIndex].position;
      if (board.getCellType(position) == 0) {
         int landLevel = board.getCellSubtype(position);
         if (this.players[this.currentIndex].money >= board.computeBuyValue(position, landLevel)) {
            this.messages.setupPurchase(position, this.players[this.currentIndex].money, this.currentIndex, landLevel);
         } else {
            this.waitFrame(40);
         }

      } else if (board.getCellType(position) > 0) {
         int owner = board.getCellType(position) - 1;
         int landLevel = board.getCellSubtype(position);
         if (this.currentIndex == owner) {
            System.out.println("our land");
            if (board.isPassable(landLevel)) {
               if (this.messages.canAfford(this.players[this.currentIndex].position, landLevel, this.players[this.currentIndex].money)) {
                  this.messages.setupOption(this.players[this.currentIndex].position, this.players[this.currentIndex].money, this.currentIndex, landLevel);
               } else {
                  this.messages.showWarning(0, GameText.getText(59));
               }
            } else {
               this.waitFrame(40);
            }

         } else {
            int fee = board.collectRent(this.players[this.currentIndex].position, owner + 1);
            if (fee == 0) {
               return;
            }

            if (!this.players[owner].canPay()) {
               this.messages.showWaitingOwner(owner);
               return;
            }

            // Levels 4 to 6 also set 1 to 3 pending turns in slot 3; level 5 gives 2, which
            // update() then uses one per turn.
            if (landLevel >= 4 && landLevel <= 6) {
               this.players[this.currentIndex].pending[3] = (byte)(landLevel - 3);
            }

            this.players[this.currentIndex].spend(fee);
            this.players[owner].gain(fee);
            this.messages.showOutcome(landLevel, this.players[this.currentIndex].position, fee, this.choices[owner]);
         }
      }
   }

   /**
    * Draws an event 0 to 9 and shows its text before applying the effect.
    */
   private void chanceEvent() {
      int event = randomInt(10);
      String message = GameText.getText(92 + event);
      this.messages.showWarning(0, message);
      switch(event) {
      case 0:
         this.players[this.currentIndex].loseTurns(2);
         break;
      case 1:
         this.players[this.currentIndex].gain(2000);
         break;
      case 2:
         message = message + "\n " + GameText.getText(130) + "$" + this.players[this.currentIndex].money / 10;
         // Adds 10 percent with integer rounding down: 5000 becomes 5500 and 55 becomes 60.
         this.players[this.currentIndex].money = this.players[this.currentIndex].money * 110 / 100;
         break;
      case 3:
         message = message + "\n " + GameText.getText(131) + "$" + this.players[this.currentIndex].money / 10;
         // Removes 10 percent: 5000 becomes 4500.
         this.players[this.currentIndex].money = this.players[this.currentIndex].money * 90 / 100;
         break;
      case 4:
         this.players[this.currentIndex].gain(10000);
         break;
      case 5:
         this.players[this.currentIndex].setPenalty(3);
         break;
      case 6:
         this.players[this.currentIndex].setPenalty(1);
         break;
      case 7:
         // Adds 20 percent through gain(): 5000 gains 1000.
         this.players[this.currentIndex].gain(this.players[this.currentIndex].money * 20 / 100);
         break;
      case 8:
         this.players[this.currentIndex].gain(1000);
         break;
      case 9:
         this.players[this.currentIndex].gain(this.players[this.currentIndex].money * 20 / 100);
      }

   }

   public void requestRedraw() {
      this.waitFrame(30);
   }

   /**
    * The current player is painted after the others so its piece is on top. The turn counter shows
    * turns + 1, so the first round reads 1.
    */
   public void paintBoard(Graphics graphics) {
      board.paint(graphics);

      for(int index = 0; index < this.playerCount; ++index) {
         if (this.currentIndex != index) {
            this.players[index].paint(graphics);
         }
      }

      if (!this.showingCard) {
         this.headSprite.drawFrame(graphics, board.originX - 20, board.originY - 52, 0);
         this.headSprite.advance(0);
      }

      this.players[this.currentIndex].paint(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.paintPlayer(graphics, 0, screenWidth, screenHeight);
      graphics.setColor(this.menu.colors[0]);
      graphics.drawString(GameText.getText(132), 5, 3, 0);
      this.drawNumber(graphics, this.turns + 1, 10 + this.font.stringWidth(GameText.getText(132)), 5, 0);
      graphics.setColor(16777215);
      // The skip-turn panel is drawn only while update() has set a positive dayNumber.
      if (this.messages.dayNumber > 0) {
         this.messages.drawPanel(graphics);
      }

   }

   /**
    * Uses the same priority as update(): pause screen, message panel over the board, card overlay
    * over the board, then the state.
    */
   public void render(Graphics graphics) {
      graphics.setFont(this.font);
      if (paused) {
         this.menu.paintMenu(graphics, new String[]{GameText.getText(133)}, null, null);
      } else {
         if (this.messages.visible) {
            this.paintBoard(graphics);
            this.messages.paint(graphics, 0);
         } else if (this.showingCard) {
            this.paintBoard(graphics);
            // Only the vertical position of the card image and text depends on screenMode.
            if (screenMode == 1) {
               graphics.drawImage(this.cmbImg, screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
               graphics.setColor(0);
               graphics.drawString(this.cardText, screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            } else {
               graphics.drawImage(this.cmbImg, screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
               graphics.setColor(0);
               graphics.drawString(this.cardText, screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);
            }
         } else {
            switch(state) {
            case 0:
               this.paintBoard(graphics);
               break;
            case 5:
               this.paintProgress(graphics, timerStep, 10);
               break;
            case 6:
               this.paintBoard(graphics);
               if (this.endKind == 0) {
                  this.menu.paintMenu(graphics, new String[]{GameText.getText(134)}, null, null);
               } else if (this.endKind == 1) {
                  this.menu.paintMenu(graphics, new String[]{GameText.getText(135)}, null, null);
               }
               break;
            case 1:
               // In record mode the board stays visible behind the menu unless a menu dialog is
               // open.
               if (GameMenu.recordMode && !this.menu.dialogActive) {
                  this.paintBoard(graphics);
               }

               this.menu.paint(graphics);
               break;
            case 2:
            default:
               break;
            case 4:
               this.paintCards(graphics, 0);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (state != 3) {
               this.drawTicker(graphics);
            }

         }
      }
   }

   /**
    * randomInt(6) gives a face 0 to 5; startMove() ignores it unless the turn is still at subState
    * 0.
    */
   public void rollDice() {
      this.startMove(randomInt(6));
   }

   public void startMove(int target) {
      // Guarding on subState 0 stops a second roll from restarting a move already under way.
      if (this.subState == 0) {
         this.moveTarget = target;
         this.subState = 1;
         this.moveTimer = 20;
      }

   }

   /**
    * menuIndex selects roll (0), cards (1) or menu (2). Starting at 0 with a card already used,
    * action 32 gives 1 and then skips to 2.
    */
   public boolean handleGameKey(int keyCode, int action) {
      switch(action) {
      case 4:
         if (this.menuIndex > 0) {
            --this.menuIndex;
         }

         // the card option is skipped once a card was used this turn
         if (this.menuIndex == 1 && !this.newTurn) {
            --this.menuIndex;
         }

         return true;
      case 32:
         if (this.menuIndex < 2) {
            ++this.menuIndex;
         }

         if (this.menuIndex == 1 && !this.newTurn) {
            ++this.menuIndex;
         }

         return true;
      // Confirm does nothing on a computer player's turn, while a skip-turn count is pending, or
      // during a move; in those cases the selection only resets to 0.
      case 256:
         if (this.currentIndex != 0) {
            return true;
         } else {
            for(int slot = 0; slot < 4; ++slot) {
               if (this.players[this.currentIndex].pending[slot] > 0) {
                  return true;
               }
            }

            if (this.subState == 0) {
               switch(this.menuIndex) {
               case 0:
                  this.rollDice();
                  return true;
               case 1:
                  // The card picker opens only if no card was played this turn; it shows the text
                  // for the slot under the cursor.
                  if (this.newTurn) {
                     state = 4;
                     this.showCursorText();
                     this.menuIndex = 0;
                  }

                  return true;
               case 2:
                  this.enterMenu(true);
                  return true;
               }
            }

            this.menuIndex = 0;
            return true;
         }
      // Opens the menu directly in record mode.
      case 8192:
         this.menuIndex = 2;
         this.enterMenu(true);
         return true;
      default:
         return true;
      }
   }

   /**
    * While paused, only action 16384 resumes and restarts the music, and the call returns false.
    * Otherwise keys go to the message panel, the card overlay or the handler for the current
    * state, in that order.
    */
   public boolean onKeyAction(int keyCode, int action) {
      if (paused) {
         if (action == 16384) {
            paused = false;
            if (this.musicReady) {
               this.playMusic(0, -1);
            }
         }

         return false;
      } else if (this.messages.visible) {
         return this.messages.onKey(action);
      } else if (this.showingCard) {
         if (action == 256) {
            this.hideCard();
         }

         return true;
      } else {
         switch(state) {
         case 0:
            return this.handleGameKey(keyCode, action);
         case 1:
            return this.menu.handleKey(keyCode, action);
         case 2:
         case 3:
         default:
            return true;
         case 4:
            return this.handleCardKey(action);
         }
      }
   }

   /**
    * Draws the absolute value with the digit sprite sheet, 7 pixels per digit and no sign. width
    * is a digit count used for right alignment: 42 with width 9 moves 7 places, or 49 pixels, to
    * the right. Width 0 draws left-aligned.
    */
   public void drawNumber(Graphics graphics, int value, int x, int y, int width) {
      String digits = String.valueOf(Math.abs(value));
      // right-align within the given number of digits
      if (digits.length() < (value >= 0 ? width : width - 1)) {
         for(int pad = 0; pad < width - digits.length(); ++pad) {
            x += 7;
         }
      }

      for(int index = 0; index < digits.length(); ++index) {
         // Subtracting 48, the code of '0', maps each digit character to frame 0 to 9.
         int digit = digits.charAt(index) - 48;
         this.fontSprite.draw(graphics, x + 7 * index, y, digit);
      }

   }

   public void releaseGameFlag() {
      running = false;
   }

   public void cleanup() {
      this.midlet.exitApp();
   }

   /**
    * Draws the status area for the current player: a two-pixel frame in its character colour over
    * the board, the back image at the bottom, then name, money, portrait and dice. The option
    * icons, 24 pixels apart, appear only on the human player's turn before rolling.
    */
   public void paintPlayer(Graphics graphics, int x, int width, int height) {
      graphics.setColor(this.colors[this.choices[this.currentIndex]]);
      graphics.drawRect(x + 0, 0, width - 1, height - this.backImg.getHeight());
      graphics.drawRect(x + 1, 1, width - 3, height - this.backImg.getHeight() - 2);
      graphics.drawImage(this.backImg, x + 0, height - this.backImg.getHeight(), 0);
      graphics.setColor(125, 125, 255);
      if (this.currentIndex == 0 && this.subState == 0) {
         if (screenMode == 2) {
            graphics.drawImage(this.backImage, 50, height - 65, 0);
            this.optionSprite.drawFrame(graphics, x + this.menuIndex * 24 + 50, height - 70, this.menuIndex);
            this.optionSprite.advance(this.menuIndex);
            this.diceSprite.setAnchor(0, 30);
         } else {
            this.optionSprite.drawFrame(graphics, x + this.menuIndex * 24 + 96, height - 36, this.menuIndex);
            this.optionSprite.advance(this.menuIndex);
         }
      }

      graphics.setColor(this.menu.colors[0]);
      graphics.drawString(GameText.getCharacterName(this.choices[this.currentIndex]), x + 30, height - 34, 0);
      this.drawNumber(graphics, this.players[this.currentIndex].money, x + 25, height - 16, 9);
      this.menu.player.draw(graphics, x + 6, height - 27, this.choices[this.currentIndex]);
      // The dice sits at x + 100, or at x + 52 when screenMode is 2.
      int diceX = x + 176 - 76;
      if (screenMode == 2) {
         diceX = x + 128 - 76;
      }

      // show random faces while the dice is rolling
      if (this.subState == 1 && this.moveTimer > 5) {
         this.diceSprite.draw(graphics, diceX, screenHeight - 33, randomInt(6));
      } else if (this.subState == 2 || this.subState == 1 || this.subState == 3) {
         this.diceSprite.draw(graphics, diceX, screenHeight - 33, this.moveTarget);
      }

   }

   /**
    * Shows player 0's owned cards in a grid of four columns, 29 pixels apart, and three rows, 35
    * pixels apart. Card 6 is at column 2, row 1, so x + 113, y 48. The owned count is drawn on
    * each card, a two-colour outline marks the cursor, and the card text shows only if the slot
    * under the cursor is owned.
    */
   public void paintCards(Graphics graphics, int x) {
      graphics.drawImage(this.backImage, 0 + x, 0, 0);
      graphics.setColor(255, 70, 70);

      for(int card = 0; card < 12; ++card) {
         if (this.players[0].cards[card] > 0) {
            this.propertySprite.draw(graphics, 55 + card % 4 * 29 + x, 13 + card / 4 * 35, card);
            this.drawNumber(graphics, this.players[0].cards[card], 52 + card % 4 * 29 + x, 13 + card / 4 * 35, 0);
         }
      }

      graphics.setColor(458827);
      graphics.drawRect(this.cardCursor % 4 * 29 + 51 + x, this.cardCursor / 4 * 35 + 10, 26, 29);
      graphics.setColor(16777215);
      graphics.drawRect(this.cardCursor % 4 * 29 + 52 + x, this.cardCursor / 4 * 35 + 11, 24, 27);
      graphics.setColor(16225308);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (this.players[0].cards[this.cardCursor] > 0) {
         if (screenMode == 1) {
            this.paintLines(graphics, 12, 120, false, 65535);
         } else {
            this.paintLines(graphics, 7, 120, true, 65535);
         }
      }

   }

   public void moveCursor(int direction) {
      // +-2 moves within a row, +-1 moves a whole row of four
      if (direction != -2 && direction != 2) {
         if (direction == -1 || direction == 1) {
            // Adding 12 before the modulo keeps the result positive: cursor 1 moved up gives (1 -
            // 4 + 12) % 12 = 9, the same column in the bottom row.
            this.cardCursor = (this.cardCursor + direction * 4 + 12) % 12;
         }
      } else {
         // Column steps wrap across rows: cursor 3 moved right becomes 4 and cursor 0 moved left
         // becomes 11.
         this.cardCursor = (this.cardCursor + direction / 2 + 12) % 12;
      }

      this.showCursorText();
   }

   /**
    * Draws up to five money icons: 5 - remaining * 5 / total icons. remaining 8 of 10 gives 1 and
    * remaining 1 gives 5.
    */
   public void paintProgress(Graphics graphics, int remaining, int total) {
      this.menu.paintBackground(graphics);
      graphics.drawString(GameText.getText(136), screenWidth / 2, 50, Graphics.HCENTER | Graphics.TOP);

      for(int index = 0; index < 5 - remaining * 5 / total; ++index) {
         graphics.drawImage(this.moneyImg, screenWidth / 2 - 50 + 20 * index, 105, 0);
      }

      graphics.setColor(16777215);
   }

   /**
    * The text shows for 20 calls of drawTicker(), which counts down once per painted frame, not
    * per update.
    */
   public void showTicker(String text) {
      this.tickerTimer = 20;
      this.tickerText = text;
   }

   public void drawTicker(Graphics graphics) {
      if (this.tickerTimer > 0) {
         if (this.tickerText != null) {
            graphics.setColor(10804312);
            graphics.drawString(this.tickerText, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
         }

         --this.tickerTimer;
         if (this.tickerTimer == 0) {
            this.tickerText = null;
         }
      }

   }

   /**
    * wrapWidth keeps the requested width, while wrapping uses it clamped to screenWidth - 2. limit
    * sets the lines per page, and null text keeps the previous lines.
    */
   public void setTextArea(String text, int width, int limit) {
      this.wrapWidth = width;
      if (width > screenWidth - 2) {
         width = screenWidth - 2;
      }

      this.lineLimit = limit;
      if (text != null) {
         this.wrapText(text, width);
      }

   }

   public void paintLines(Graphics graphics, int x, int y, boolean centered, int color) {
      graphics.setFont(this.font);
      graphics.setColor(color);

      for(int index = this.lineOffset; index < (this.lines.size() - this.lineOffset < this.lineLimit ? this.lines.size() : this.lineLimit + this.lineOffset); ++index) {
         if (centered) {
            graphics.drawString((String)this.lines.elementAt(index), screenWidth / 2, y + this.lineHeight * (index - this.lineOffset), Graphics.HCENTER | Graphics.TOP);
         } else {
            graphics.drawString((String)this.lines.elementAt(index), x, y + this.lineHeight * (index - this.lineOffset), 0);
         }
      }

   }

   // splits text at "/n" markers and wherever a line would exceed the given width
   public void wrapText(String text, int width) {
      // The split marker is the two characters '/' and 'n', not a newline. After each split, end
      // goes back to 0 so the scan starts again on the rest. A width break leaves the character
      // that overflowed at the start of the next line.
      this.lineOffset = 0;
      this.lines.removeAllElements();

      for(int end = 1; end <= text.length(); ++end) {
         if (end > 1 && text.substring(end - 2, end).equals("/n")) {
            String line = text.substring(0, end - 2);
            this.lines.addElement(line);
            text = text.substring(end);
            end = 0;
         }

         if (end != 0 && this.font.stringWidth(text.substring(0, end)) > width) {
            String line = text.substring(0, end - 1);
            this.lines.addElement(line);
            text = text.substring(end - 1);
            end = 0;
         }
      }

      // Whatever is left after the last split becomes the final line, so empty text adds no lines.
      if (text.length() > 0) {
         this.lines.addElement(text);
      }

   }

   public boolean hasPrevPage() {
      return this.lineOffset > 0;
   }

   public boolean hasNextPage() {
      return this.lines.size() - this.lineOffset > this.lineLimit;
   }

   /**
    * Moves one page of lineLimit lines forward (1) or back (-1); moving back stops at offset 0.
    */
   public void turnPage(int direction) {
      if (this.hasNextPage() && direction == 1) {
         this.lineOffset += this.lineLimit;
      }

      if (this.hasPrevPage() && direction == -1) {
         this.lineOffset -= this.lineLimit;
         if (this.lineOffset < 0) {
            this.lineOffset = 0;
         }
      }

   }

   /**
    * Loads "/name.png" from the jar and returns null if loading fails, so callers get null instead
    * of an exception.
    */
   public static Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage("/" + name + ".png");
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      return image;
   }

   /**
    * Runs garbage collection before sleeping; an interrupted sleep just returns early.
    */
   public static void sleepMs(int millis) {
      System.gc();

      try {
         Thread.sleep(millis);
      } catch (Exception exception) {
      }

   }

   /**
    * A bound of zero or less returns 0; otherwise the result is the absolute value of nextInt()
    * modulo bound.
    */
   public static int randomInt(int bound) {
      if (bound <= 0) {
         return 0;
      } else {
         return Math.abs(random.nextInt()) % bound;
      }
   }

   /**
    * Returns to the top menu screen; recordMode tells the menu and render() whether a game is in
    * progress behind it.
    */
   public void enterMenu(boolean recordMode) {
      GameMenu.state = 0;
      state = 1;
      GameMenu.recordMode = recordMode;
   }

   /**
    * Only a game in play is sent to the menu when the app pauses.
    */
   public void onPause() {
      if (state == 0) {
         this.enterMenu(true);
      }

   }

   public void loadSprites() {
      this.backImage = loadImage("back");
      Image image = loadImage("property");
      // The property image is cut into a 4 by 3 grid, one frame per card slot.
      this.propertySprite = new SpriteSheet(image, image.getWidth() / 4, image.getHeight() / 3);
   }

   // number of cells per owner, index 0 being unowned
   public int[] countOwnership() {
      int[] owned = new int[this.playerCount + 1];

      // Only the first half of the cell indices is counted; the array has one slot per player plus
      // slot 0, because owners are numbered from 1.
      for(int cell = 0; cell < BoardView.cellCount / 2; ++cell) {
         ++owned[board.getCellType(cell)];
      }

      return owned;
   }

   // rates how useful a card is for the computer player; higher is better, -1 means unusable
   public int evaluateCard(int card, int owner) {
      switch(card) {
      case 0:
         return -1;
      case 1:
         if (this.ownerOfCurrent() == owner) {
            int landLevel = this.landLevelHere();
            switch(landLevel) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
               return 5;
            case 3:
            case 6:
            default:
               return -1;
            }
         }

         return -1;
      case 2:
         return this.getPlayerMoney(this.findRichestRival()) > this.players[this.currentIndex].money ? 8 : 5;
      case 3:
         return -1;
      case 4:
      case 6:
      case 8:
         return this.hasRivalOnSpot() ? 6 : 0;
      case 5:
         if (this.ownerOfCurrent() == owner) {
            return -1;
         } else {
            if (this.landLevelHere() > 0 && this.landLevelHere() <= 9) {
               // Levels 1 to 9 cycle the score 5, 6, 7: level 1 gives 5, level 3 gives 7 and level
               // 4 gives 5 again.
               return 5 + (this.landLevelHere() - 1) % 3;
            }

            return -1;
         }
      default:
         return -1;
      case 7:
         return this.ownerOfCurrent() != this.currentIndex + 1 ? 6 : 0;
      case 9:
         return -1;
      case 10:
         return this.ownerOfCurrent() == this.currentIndex + 1 ? 6 : 0;
      case 11:
         return this.findBestTarget() > 0 ? 6 : 0;
      case 12:
         if (this.ownerOfCurrent() == owner) {
            return -1;
         } else {
            int landLevel = this.landLevelHere();
            if (landLevel > -1) {
               // Java's remainder keeps the sign, so level 0 gives 5 + (-1 % 3) = 4, while levels
               // 1 to 3 give 5 to 7.
               return 5 + (landLevel - 1) % 3;
            }

            return -1;
         }
      }
   }

   /**
    * Looks up to six cells ahead for a cell the current player owns that isPassable() or
    * isSpecialCell() accepts. Both score 6 and the comparison is strict, so the nearest match
    * wins; 0 means no match.
    */
   public int findBestTarget() {
      int bestScore = 0;
      int bestOffset = 0;

      for(int offset = 1; offset < 7; ++offset) {
         int score = 0;
         int owner = board.getCellType(this.players[this.currentIndex].position + offset);
         int landLevel = board.getCellSubtype(this.players[this.currentIndex].position + offset);
         if (owner == this.currentIndex + 1) {
            if (board.isPassable(landLevel)) {
               score = 6;
            } else if (board.isSpecialCell(landLevel)) {
               score = 6;
            }

            if (score > bestScore) {
               bestScore = score;
               bestOffset = offset;
            }
         }
      }

      return bestOffset;
   }

   /**
    * Applies card effects by 1-based id: 3 and 9 do nothing and return false, and every other id
    * returns true. Card 1 upgrades, 5 downgrades and 12 seizes the current cell, while 7 and 10
    * set its tile value to 6 and 5.
    */
   public boolean useCard(int card) {
      System.out.println("usecard +" + card);
      int target;
      switch(card) {
      case 1:
         this.upgradeLand();
         this.requestRedraw();
         this.messages.showWarning(card, GameText.getText(120));
         break;
      case 2:
         // The randomly picked player is not used; the richest rival loses 0 to 24 percent of
         // their money to the current player. For 8000 money and a draw of 10, 800 moves.
         this.pickRandomPlayer();
         target = this.findRichestRival();
         int amount = this.getPlayerMoney(target) * randomInt(25) / 100;
         this.players[target].spend(amount);
         this.messages.showWarning(card, GameText.getText(121) + GameText.getCharacterName(this.choices[target]) + GameText.getText(137) + amount);
         this.players[this.currentIndex].gain(amount);
         return true;
      case 3:
         return false;
      case 4:
         target = this.pickRandomPlayer();
         this.messages.showWarning(card, GameText.getText(122) + GameText.getCharacterName(this.choices[target]) + GameText.getText(125));
         this.players[target].loseTurns(3);
         return true;
      case 5:
         this.downgradeLand();
         this.messages.showWarning(card, GameText.getText(123));
         return true;
      case 6:
         target = this.pickRandomPlayer();
         // the target's own card of this kind blocks it
         if (this.players[target].cards[2] > 0) {
            this.players[target].cards[2]--;
            this.messages.showWarning(-1, GameText.getText(124) + "," + GameText.getCharacterName(this.choices[target]) + GameText.getText(140) + GameText.getText(141));
         } else {
            this.messages.showWarning(card, GameText.getText(124) + GameText.getCharacterName(this.choices[target]) + GameText.getText(126));
            this.players[target].setPenalty(3);
         }

         return true;
      case 7:
         this.setTileHere(6);
         return true;
      case 8:
         target = this.pickRandomPlayer();
         this.messages.showWarning(card, GameText.getCharacterName(this.choices[target]) + GameText.getText(127));
         this.players[target].shield(3);
         return true;
      case 9:
         return false;
      case 10:
         this.setTileHere(5);
         return true;
      // Only opens a confirmation; the effect comes from the message panel.
      case 11:
         this.messages.showConfirm();
         return true;
      case 12:
         this.seizeLand();
      }

      return true;
   }

   /**
    * Draws indexes until it hits an active player other than the current one.
    */
   public int pickRandomPlayer() {
      System.out.println("in select player");

      int index;
      do {
         index = randomInt(this.playerCount);
      } while(!this.players[index].active || index == this.currentIndex);

      System.out.println("a==" + index);
      return index;
   }

   /**
    * Slot n uses text 108 + n, wrapped to 142 pixels with three lines per page.
    */
   public void showCursorText() {
      if (this.cardCursor >= 0) {
         this.setTextArea(GameText.getText(108 + this.cardCursor), 142, 3);
      }

   }

   /**
    * The four cursor actions move the selection. Actions 8192 and 256 try to play the selected
    * card, and 16384 returns to the board.
    */
   public boolean handleCardKey(int action) {
      switch(action) {
      case 2:
         this.moveCursor(-1);
         break;
      case 4:
         this.moveCursor(-2);
         break;
      case 32:
         this.moveCursor(2);
         break;
      case 64:
         this.moveCursor(1);
         break;
      default:
         break;
      }

      if (action != 8192 && action != 256) {
         if (action == 16384) {
            state = 0;
         }
      } else {
         // Card ids are 1-based while the cards array is 0-based, so slot 0 holds card 1.
         int card = this.cardCursor + 1;
         if (this.players[0].cards[card - 1] <= 0) {
            this.messages.showWarning(0, GameText.getText(128));
         } else if (card > 0 && this.canUseCard(card)) {
            // After a card is played, the board refreshes, the player's card effect is applied,
            // play returns to state 0 and newTurn is cleared so no second card can be played this
            // turn.
            this.useCard(card);
            board.refresh();
            this.players[this.currentIndex].useCardEffect(card);
            state = 0;
            this.newTurn = false;
         } else {
            this.messages.showWarning(0, GameText.getText(129));
         }
      }

      return true;
   }

   // computer player tries two random cards and plays the better one if it rates high enough
   public void useAiCard(byte[] cards) {
      boolean found = false;

      // This first scan only checks that some held card rates above 0 before any random draw.
      for(int index = 0; index < cards.length; ++index) {
         if (cards[index] > 0 && this.evaluateCard(index, this.currentIndex + 1) > 0) {
            found = true;
            break;
         }
      }

      if (found) {
         int bestCard = 0;
         int bestScore = -1;

         for(int attempt = 0; attempt < 2; ++attempt) {
            int card = randomInt(12) + 1;
            if (cards[card - 1] > 0) {
               int score = this.evaluateCard(card, this.currentIndex + 1);
               if (score > bestScore) {
                  bestScore = score;
                  bestCard = card;
               }
            }
         }

         if (bestScore > 5) {
            this.useCard(bestCard);
            board.refresh();
            this.players[this.currentIndex].useCardEffect(bestCard);
         }
      }

   }

   /**
    * Rules for the human player. Card 1 needs isPassable() for the current land level, card 5
    * needs a level above 0 and card 12 a level above -1. Cards 2, 4, 6, 7, 8, 10 and 11 are always
    * allowed, and every other id is refused.
    */
   public boolean canUseCard(int card) {
      switch(card) {
      case 0:
         return false;
      case 1:
         int landLevel = this.landLevelHere();
         if (board.isPassable(landLevel)) {
            return true;
         }

         return false;
      case 2:
      case 4:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
         return true;
      case 3:
         return false;
      case 5:
         if (this.landLevelHere() > 0) {
            return true;
         }

         return false;
      case 9:
         return false;
      case 12:
         if (this.landLevelHere() > -1) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   /**
    * Writes the same layout that restoreState() reads; the board bytes are preceded by
    * BoardView.cellCount, which restoreState() uses to size its array.
    */
   public byte[] serializeState() throws Exception {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(output);
      dataOutput.writeInt(level);
      dataOutput.writeInt(this.playerCount);
      dataOutput.write(this.choices);

      for(int index = 0; index < this.playerCount; ++index) {
         dataOutput.writeInt(this.players[index].money);
         dataOutput.writeInt(this.players[index].position);
         dataOutput.writeInt(this.players[index].extra);
         dataOutput.writeBoolean(this.players[index].active);
         dataOutput.write(this.players[index].cards);
         dataOutput.write(this.players[index].pending);
      }

      dataOutput.writeInt(BoardView.cellCount);
      dataOutput.write(board.snapshotValues());
      dataOutput.writeInt(this.turns);
      output.close();
      dataOutput.close();
      return output.toByteArray();
   }

   /**
    * Keeps one record per store under id 1: the first write adds it when the next id is still 1,
    * and later writes overwrite it. Returns false on any record store error.
    */
   public boolean writeRecord(String storeName, byte[] data) {
      try {
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         if (this.recordStore.getNextRecordID() == 1) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(1, data, 0, data.length);
         }

         this.recordStore.closeRecordStore();
         this.recordStore = null;
         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }

   }

   /**
    * Returns null for an empty store or any error. Opening with create set to true means a read on
    * a new name creates an empty store.
    */
   public byte[] readRecord(String storeName) {
      try {
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         if (this.recordStore.getNextRecordID() == 1) {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return null;
         } else {
            byte[] record = this.recordStore.getRecord(1);
            System.out.println("tmp.length==" + record.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return record;
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * The player is created only once, from /music_0.mid, with an endless loop count. musicReady is
    * set even if creation failed.
    */
   public void startMusic() {
      if (this.musicPlayer == null) {
         try {
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music_0.mid"), "audio/midi");
            this.musicPlayer.prefetch();
            this.musicPlayer.realize();
            this.musicPlayer.setLoopCount(-1);
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }

      this.musicReady = true;
      this.playMusic(0, -1);
   }

   /**
    * Starts the shared player only while the inherited running flag is set and the player is not
    * already started; mode is not used.
    */
   public void playMusic(int track, int mode) {
      if (running) {
         if (this.lastTrack != track) {
            if (this.musicPlayer.getState() != Player.STARTED) {
               try {
                  this.musicPlayer.start();
               } catch (MediaException exception) {
                  exception.printStackTrace();
               }
            }

         }
      }
   }

   /**
    * Errors while stopping are ignored.
    */
   public void stopMusic() {
      if (this.musicPlayer != null) {
         try {
            this.musicPlayer.stop();
         } catch (MediaException exception) {
         }
      }

   }

   static {
      // The game starts in the menu (state 1) with a 176 by 208 screen, sound on and not paused.
      soundOn = true;
      paused = false;
      state = 1;
      level = 0;
      screenMode = 0;
      screenWidth = 176;
      screenHeight = 208;
      margin = 70;
      random = new Random();
      frameCounter = 0;
      timerStep = 10;
   }
}
