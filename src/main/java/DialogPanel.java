/*
 * Runs a single modal dialog for the board game, where mode picks both what paint draws and what
 * finish applies: a yes/no purchase or upgrade prompt, a six-way building chooser, timed messages,
 * a six-face dice picker and a rewards screen. The setup and show methods fill the shared text
 * area through showMessage, record city, budget, cost and kind, then call open to set mode, timer
 * and visibility. Keys reach onKey and moveSelection, which change selection, and finish acts on
 * the selection and hides the panel. When game.currentIndex is not 0, tick completes the dialog by
 * itself once the timer runs out, choosing for modes 2 and 7.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel {
	public int mode = 0;
	public boolean visible = false;
	public int dayNumber = 0;
	public BoardGame game;
	public Image mouseCursor;
	public SpriteSheet arrowCursor;
	public int budget;
	/**
	 * Recorded by the setup methods; finish passes it unchanged in mode 1 and plus one in mode 4
	 * to buyLand.
	 */
	public int optionKind; // 0=buy land
	public int playerIndex;
	public int cityIndex;
	public int cost;
	/**
	 * Set by open and decremented by tick; automatic completion happens only on the tick where it
	 * reaches exactly zero.
	 */
	public int timer;
	/**
	 * Indexed from 1: entry lv + 1 belongs to player lv.
	 */
	public int[] rewards;
	/**
	 * Building kinds the chooser offers, indexed by selection; icons holds the sprite frame for
	 * the entry at the same index.
	 */
	public int[] buildingTypes = { 1, 4,7,10, 11, 12 };
	public int selection = 0;
	public int[] icons = { 2, 5, 8, 9, 10, 11 };

	public DialogPanel(BoardGame srcGame) {
		game = srcGame;
		mouseCursor = game.loadImage("mouse");
		arrowCursor = new SpriteSheet(game.loadImage("arrow"), 4, 13);
	}

	//title
	public void drawPanel(Graphics g) {
		// Draws a 120 by 50 box centred horizontally at y 30, then two yellow text lines inside
		// it.
		g.setColor(0x4F70BC);
		g.fillRect((BoardGame.screenWidth / 2) - 120 / 2, 30, 120, 50);
		g.setColor(0x203D7E);
		g.drawRect((BoardGame.screenWidth / 2) - 120 / 2, 30, 120, 50);
		// dayNumber must be at least 1 because lv indexes pending; with dayNumber 2, lv is 1, so
		// the title uses text 4 and pending[1].
		int lv = dayNumber - 1;
		g.setColor(0xFFFF00);
		g.setFont(game.font);
		g.drawString(game.currentPlayer.name + GameText.getText(3 + lv),
				BoardGame.screenWidth / 2, 33, Graphics.HCENTER | Graphics.TOP);
		g.drawString(GameText.getText(37) + game.currentPlayer.pending[lv] + "天", game.screenWidth / 2,
				53, Graphics.HCENTER | Graphics.TOP);
		dayNumber = 0;
	}

	/**
	 * frames is how many ticks pass before tick may finish the dialog on its own.
	 */
	public void open(int kind, int frames) {
		mode = kind;
		timer = frames;
		visible = true;
		selection = 0;
		// Only the building chooser loads text here, showing the first building's description
		// because selection was just reset to 0.
		if (kind == 2) {
			showTextById(0);
		}
	}

	public void showTextById(int id) {
		String msg = GameText.getBuildingText(id);
		showMessage(msg);
	}

	public void setupOption(int city, int money, int player, int kind) { //create dialog and show mainmenu text, ask purchase or upgrade
		cityIndex = city;
		budget = money;
		playerIndex = player;
		optionKind = kind;
		// Kind 0 opens the building chooser; the listed kinds open the yes/no upgrade prompt
		// priced for kind + 1, matching canAfford and what finish buys in mode 4; any other kind
		// leaves the dialog unchanged.
		if (kind == 0) {
			open(2,30);
		} else {
			if (kind == 1||kind==2||kind==4||kind==5||kind==7||kind==8  ) {
				String msg = GameText.getText(39) + getCost(city, kind + 1);
				showMessage(msg);
				open(4,30);
				cost = getCost(city, kind + 1);
			}
		}
	}

	/**
	 * Opens the yes/no prompt (mode 1) priced for kind itself; finish buys optionKind at this cost
	 * when the first option is chosen.
	 */
	public void setupPurchase(int city, int money, int player, int kind) {
		cityIndex = city;
		budget = money;
		playerIndex = player;
		optionKind = kind;
		String msg = GameText.getText(40)
				+ getCost(city, kind);
		showMessage(msg);
		open(1, 30);
		cost = getCost(city, kind);
	}

	public void showMessage(String msg) { // show in box, width depends on screen mode
		// Only screen mode 2 gets the narrower 120 width; every other mode uses 160.
		if (BoardGame.screenMode == 0) {
			game.setTextArea(msg, 160, 7);
		} else if (BoardGame.screenMode == 2) {
			game.setTextArea(msg, 120, 7);
		} else {
			game.setTextArea(msg, 160, 7);
		}
	}

	public void showRewards(int[] rewards) {
		this.rewards = rewards;
		showMessage(GameText.getText(41));

		// Rewards are credited at once in thousands, so rewards[1] = 3 gives player 0 3000; the
		// array needs playerCount + 1 entries.
		for (int lv = 0; lv < game.playerCount; lv++) {
			game.players[lv].gain(rewards[lv + 1] * 1000);
		}
		open(8, 300);
	}

	public void showWarning(int buff, String msg) {
		if (buff > 0) {
			// A positive buff puts two text pieces in front, the second at index buff + 6,
			// separated from msg by " /n".
			msg = GameText.getText(42) + GameText.getText(buff + 7 - 1) + " /n"
					+ msg;
		}
		showMessage(msg);
		open(3, 60);
		game.waitFrame(300);
	}

	public void showWaitingOwner(int owner) {
		// top becomes one more than the first of the four pending slots that is positive, or 0 if
		// none; pending {0,2,0,0} gives top 2 and text 4, while no pending entry gives text 2.
		int top = 0;
		for (int n = 0; n < 4; n++) {
			if (game.players[owner].pending[n] > 0) {
				top = n + 1;
				break;
			}
		}
		showWarning(0, game.players[owner].name + GameText.getText(3 + top - 1)
				+ GameText.getText(44));

	}

	public void showConfirm() {
		open(7, 30);

	}
	/**
	 * Codes 0 to 3, 4 to 6 and 7 to 9 pick three message forms, and 4 to 6 also show code minus 3,
	 * so code 5 shows 2; any other code leaves the text area as it was.
	 */
	public void showOutcome(int code, int passIndex, int paid, int receiver) {
		open(3, 60);
		if (code >= 0 && code <= 3) {
			showMessage(GameText.getText(45) + paid
					+ GameText.getText(46) + GameText.getText(27+receiver ) );
		} else if (code >= 4 && code <= 6) {
			showMessage(GameText.getText(47) + paid
					+ GameText.getText(46) + GameText.getText(27+receiver )+ GameText.getText(48)
					+ (code - 3) + GameText.getText(38));

		} else if (code >= 7 && code <= 9) {
			showMessage(GameText.getText(49) + paid
					+ GameText.getText(46)  + GameText.getText(27+receiver ));
		}

	}

	public void showEvent(int lv) {
		// lv counts from 1 here: lv 1 uses text 7.
		String msg = GameText.getText(50) + GameText.getText(7 + lv - 1);
		showMessage(msg);
		open(5, 60);
	}

	public void showBankrupt(int choice) {
		showWarning(0, GameText.getText(27 + choice) + GameText.getText(51));
	}

	/**
	 * Kind 0 succeeds if any of the six buildings fits, the upgrade kinds test the price of kind +
	 * 1 as setupOption does, -1 tests kind 0, and unlisted kinds give false.
	 */
	public boolean canAfford(int city, int kind, int money) {
		switch (kind) {
		case 0:
			for (int x = 0; x < buildingTypes.length; x++) { //check if can purchase the land
				if (money >= getCost(city, buildingTypes[x])) {
					return true;
				}
			}
			return false;
		case 1:
		case 2:
		case 4:
		case 5:
		case 7:
		case 8:
			return money >= getCost(city, kind + 1);
		case -1:
			return money >= getCost(city, 0);
		}
		return false;
	}

	public int getCost(int city, int kind) {
		// Every price lookup also prints the value to standard output.
		int value = game.board.computeBuyValue(city, kind);
		System.out.println("use money==" + value);
		return value;
	}

	/**
	 * On the tick where the timer hits zero and game.currentIndex is not 0, mode 2 keeps drawing
	 * weighted picks until one fits budget, the condition canAfford tests for kind 0, and mode 7
	 * subtracts one from findBestTarget to get the dice index; then finish runs.
	 */
	public void tick() {
		timer--;
		if (timer == 0 && game.currentIndex != 0) {
			if (mode == 2) {
				do {
					selection = pickWeightedIndex();
				} while (getCost(cityIndex, buildingTypes[selection]) > budget);
			} else if (mode == 7) {
				selection = game.findBestTarget() - 1;
			}
			finish();
		}
	}

	/**
	 * With the first two weights 3 and 1, a roll of 2 returns 0, while a roll of 3 drops to 0
	 * after subtracting 3 and returns 1; a roll beyond every weight falls back to 0.
	 */
	public int pickWeightedIndex() {
		int total = 0;
		for (int n = 0; n < 6; n++) {
			total += GameText.buildingWeights[n];
		}
		int idx = game.randomInt(total);
		for (int n = 0; n < 6; n++) {
			if (idx < GameText.buildingWeights[n]) {
				return n;
			}
			idx -= GameText.buildingWeights[n];
		}
		return 0;
	}

	/**
	 * cliped shifts drawing horizontally; modes 1, 2 and 4 draw nothing unless game.currentIndex
	 * is 0, the same turn on which onKey accepts keys for them.
	 */
	public void paint(Graphics g, int cliped) {
		switch (mode) {
		case 1:
			if (game.currentIndex == 0) {
				paintPanel(g, true, cliped);
			}
			break;

		case 2: {
			int bias = 0;
			// Screen mode 1 moves the cost and budget figures 32 pixels to the right.
			if (BoardGame.screenMode == 1) {
				bias = 32;
			}
			if (game.currentIndex != 0) {
				return;
			}
			// ~info window
			g.setClip( 2+cliped, 2, 
							game.screenWidth-cliped*2, game.screenHeight - 40);
			
			game.menu.paintBackground(g);
			g.setColor(0);
			g.drawString(GameText.getText(56), game.screenWidth / 2, 10,
					Graphics.HCENTER | Graphics.TOP);
			game.board.cobjectSprite.drawFrame(g, game.screenWidth / 2, 80,
					icons[selection]);
			// ~draw attention sign
			arrowCursor.drawFrame(g, 60+cliped, 55, 0);
			arrowCursor.drawFrame(g, 110+cliped, 55, 1);
			// ~draw panel background
			game.paintLines(g, 3, 105, true, 0xf7941c);
			// ~ draw cost
			g.drawString(GameText.getText(55), 5 + bias+cliped, 85, 0);
			// Shows cost over budget for the selected building.
			game.drawNumber(g, getCost(cityIndex, buildingTypes[selection]), 76
					+ bias+cliped, 89, 5);
			// ~draw budget
			g.drawString("/", 123 + bias+cliped, 85, 0);
			game.drawNumber(g, budget, 127 + bias+cliped, 89, 5);
			break;
		}
		case 3:// show msg
			paintPanel(g, false, cliped);
			break;
		case 4:
			if (game.currentIndex != 0) {
				return;
			}
			paintPanel(g, true, cliped);
			break;
		case 5:
			paintPanel(g, false, cliped);
			break;
		case 6:
			game.paintLines(g, 40, 30, true, 0xf7941c);
			break;
		case 7:
			// ~info window
			g.setClip(2+cliped, 107, 172, game.screenHeight - 40 - 110);
			game.menu.paintBackground(g);
			for (int i = 0; i < 6; i++) {
				game.diceSprite.drawFrame(g, 5+cliped + 28 * i, 130, i);
			}
			g.setColor(0xffff);
			g.drawRect(5+cliped + 28 * selection, 130, 21, 21);
			break;
		case 8:
			game.menu.paintBackground(g);
			game.paintLines(g, 40+cliped, 30, true, 0xf7941c);
			// Only the first reward entry is drawn, scaled by 1000 as in showRewards.
			game.menu.player.drawFrame(g, 40+cliped, 80, game.choices[0]);
			game.drawNumber(g, rewards[1] * 1000, 80+cliped, 83, 0);
		
		}
	}

	/**
	 * Sizes the box from the text lines (at least two) plus two rows for the choices when payable,
	 * each row lineHeight + 2 tall; top never goes below mid-screen. With screenHeight 208,
	 * lineHeight 12 and one payable line: 4 rows, height 56, top 112, clamped to 104.
	 */
	public void paintPanel(Graphics g, boolean payable, int cliped) {
		int lines = game.lines.size();
		if (lines < 2) {
			lines = 2;
		}
		if (payable) {
			lines += 2;
		}
		int bHeight = lines * (game.lineHeight + 2);
		int  top = game.screenHeight - 40 - bHeight;
		if(top> game.screenHeight/2){
			top =  game.screenHeight/2;
			bHeight=game.screenHeight - 40 - top;
		}
		g.setClip(2+cliped, top, game.screenWidth - 2-cliped*2, game.screenHeight
				- 40 - top);
		game.menu.paintBackground(g);
		game.paintLines(g, 3, top + 4, true, 0xf7941c);
		if (payable) {
			// The chosen row is red; selection 0 is the first option, which finish treats as
			// accepting.
			if (selection == 0) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0);
			}
			g.drawString(GameText.getText(57), 30, game.screenHeight - 40 - 2
					* game.lineHeight - 2, 0);
			if (selection == 1) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0);
			}
			g.drawString(GameText.getText(58), 30, game.screenHeight - 40
					- game.lineHeight - 2, 0);
			g.setColor(0xff0000);
			// The underline and cursor image move down one lineHeight per step of selection.
			g.drawLine(30, game.screenHeight - 40 - 2 * game.lineHeight
					+ (1 + selection) * game.lineHeight - 3, 48, game.screenHeight - 40
					- 2 * game.lineHeight + (1 + selection) * game.lineHeight - 3);
			g.drawImage(mouseCursor, 45, game.screenHeight - 40 - 2
					* game.lineHeight + selection * game.lineHeight + 2,
					0);
		}
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Mode 2 returns early while the chosen building costs more than budget, keeping the dialog
	 * open; modes 1 and 4 buy only when selection is 0, and mode 4 buys optionKind + 1 to match
	 * the upgrade price.
	 */
	public void finish() {
		switch (mode) {
		case 1:
			if (selection == 0) {
				game.buyLand(optionKind, cost);
			}
			break;
		case 2:
			if (getCost(cityIndex, buildingTypes[selection]) <= budget) {
				game.buyLand(buildingTypes[selection], getCost(cityIndex,
						buildingTypes[selection]));
				selection = 0;
			} else {
				return;
			}
			break;
		case 4:
			if (selection == 0) {
				game.buyLand(optionKind + 1, cost);
			}
			break;
		case 7:
			game.startMove(selection);
			break;
		}
		System.out.println("exit dialog");
		hide();
	}

	/**
	 * Yes/no modes wrap over 2 entries, the chooser and dice picker over 6; adding size keeps the
	 * result non-negative, so 0 moved by -1 in size 6 gives 5. Other modes leave selection alone.
	 */
	public void moveSelection(int direction) {
		int size = 1;
		switch (mode) {
		case 1:
		case 4:
			size = 2;
			break;
		case 2:
			size = 6;
			break;
		case 7:
			size = 6;
			break;
		}
		if (size > 1) {
			selection = (selection + direction + size) % size;
		}
		// The chooser's description text follows the selection.
		if (mode == 2) {
			showTextById(selection);
		}
	}

	/**
	 * Modes 1, 2 and 4 take keys only when game.currentIndex is 0, other modes always; 2 and 64
	 * step in the vertical prompts, 4 and 32 in modes 2 and 7, 256 or 8192 confirm through finish,
	 * and 16384 hides without acting. Both paths return true.
	 */
	public boolean onKey(int keyCode) {
		if ((!(mode == 2 || mode == 1 || mode == 4))
				|| game.currentIndex == 0) {
			switch (keyCode) {
			case 2:
				if (mode != 2 && mode != 7)
					moveSelection(-1);
				break;
			case 4:
				if (mode == 2 || mode == 7)
					moveSelection(-1);
				break;
			case 32:
				if (mode == 2 || mode == 7)
					moveSelection(1);
				break;
			case 64:
				if (mode != 2 && mode != 7)
					moveSelection(1);
				break;
			case 256:
			case 8192:
				finish();
				break;
			case 16384:
				hide();
				break;
			}
			return true;
		}
		return true;
	}

}
