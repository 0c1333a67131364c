import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class SugarCubeCanvas extends GameCanvas {

	// Record store state
	private String recordStoreName = "recordStore";
	/**
	 * Reassigned by each open call, so it refers to the last opened handle.
	 */
	private RecordStore recordStore = null;
	/**
	 * Number of high-score records, stored at IDs 2 to scoreSlots+1.
	 */
	private int scoreSlots = 5;
	private GameEngine engine = null;


	// Screen dimensions
	private final int screenWidth = 176;
	private final int screenHeight = 220;

	// Animation and UI state
	private int slideOffset;
	public boolean slidingIn;
	public boolean slidingOut;
	/**
	 * -1 for up, 1 for down, 0 for none. It nudges the matching arrow 2 px for one frame.
	 */
	public int scrollDirection = 0;
	public int[] rankedValues;
	public int dropY;
	/**
	 * Scratch for drawBlockCorners, refilled for every piece cell before use.
	 */
	private int[] cornerIndices = new int[4];
	public int lastKeyCode = 0;

	// Game images
	public Image splashPublisher;
	public Image splashInternet;
	public Image splashLogo;
	private Image menuBackPiece;
	private Image menuBackBoard;
	private Image menuBackDim;
	private Image menuBackSelected;
	private Image selectedCharacter;
	private Image characterIcon;
	private Image runBackground;
	private Image referImage;
	private Image flowerImage;
	private Image levelWinImage;
	private Image paneSheet;
	private Image spriteSheet;
	private Image numberDigits;
	private Image scoreNumbers;
	private Image levelNumbers;
	private Image levelBoard;
	private Image overNumbers;
	private Image loseImage;
	private Image arrow;
	private Image rightArrow;
	private Image hiscoreNumbers;
	private Image helpImage;
	private Image musicImage;

	// Level map data for game levels
	public static final byte[][][][] levelMaps = new byte[13][2][][];

	static {
		// Level 0 maps
		levelMaps[0][0] = new byte[][] { { 6, 3 }, { 7, 3 }, { 8, 3 }, { 9, 3 }, { 10, 3 }, { 11, 3 }, { 12, 3 },
				{ 5, 9 }, { 5, 10 }, { 5, 11 }, { 5, 12 }, { 5, 13 }, { 13, 9 }, { 13, 10 }, { 13, 11 }, { 13, 12 },
				{ 13, 13 } };
		levelMaps[0][1] = new byte[][] { { 9, 5 }, { 7, 7 }, { 11, 7 }, { 9, 9 }, { 9, 13 } };

		// Level 1 maps
		levelMaps[1][0] = new byte[][] { { 4, 8 }, { 4, 9 }, { 4, 10 }, { 5, 9 }, { 6, 9 }, { 7, 9 }, { 8, 4 }, { 8, 9 },
				{ 8, 14 }, { 9, 4 }, { 9, 5 }, { 9, 6 }, { 9, 7 }, { 9, 8 }, { 9, 9 }, { 9, 10 }, { 9, 11 }, { 9, 12 },
				{ 9, 13 }, { 9, 14 }, { 10, 4 }, { 10, 9 }, { 10, 14 }, { 11, 9 }, { 12, 9 }, { 13, 9 }, { 14, 9 },
				{ 14, 8 }, { 14, 10 } };
		levelMaps[1][1] = new byte[][] { { 7, 7 }, { 7, 11 }, { 11, 7 }, { 11, 11 } };

		// Level 2 maps
		levelMaps[2][0] = new byte[][] { { 7, 6 }, { 7, 8 }, { 7, 9 }, { 7, 10 }, { 7, 12 }, { 8, 6 }, { 8, 12 },
				{ 9, 6 }, { 9, 8 }, { 9, 9 }, { 9, 10 }, { 9, 12 } };
		levelMaps[2][1] = new byte[][] { { 6, 6 }, { 6, 8 }, { 6, 10 }, { 6, 12 }, { 8, 8 }, { 8, 10 }, { 10, 6 },
				{ 10, 8 }, { 10, 10 }, { 10, 12 } };

		// Level 3 maps
		levelMaps[3][0] = new byte[][] { { 6, 1 }, { 6, 2 }, { 6, 15 }, { 6, 16 }, { 7, 1 }, { 7, 2 }, { 7, 3 },
				{ 7, 6 }, { 7, 7 }, { 7, 8 }, { 7, 9 }, { 7, 10 }, { 7, 11 }, { 7, 12 }, { 7, 13 }, { 7, 14 },
				{ 7, 15 }, { 7, 16 }, { 8, 1 }, { 8, 2 }, { 8, 15 }, { 8, 16 }, { 9, 1 }, { 9, 2 }, { 9, 15 }, { 9, 16 },
				{ 10, 1 }, { 10, 2 }, { 10, 3 }, { 10, 4 }, { 10, 5 }, { 10, 6 }, { 10, 7 }, { 10, 8 }, { 10, 9 },
				{ 10, 10 }, { 10, 11 }, { 10, 14 }, { 10, 15 }, { 10, 16 }, { 11, 1 }, { 11, 2 }, { 11, 15 },
				{ 11, 16 } };
		levelMaps[3][1] = new byte[][] { { 3, 8 }, { 5, 7 }, { 5, 8 }, { 5, 9 }, { 13, 8 } };

		// Level 4 maps
		levelMaps[4][0] = new byte[][] { { 8, 8 }, { 8, 9 }, { 9, 8 }, { 9, 9 } };
		levelMaps[4][1] = new byte[][] { { 6, 7 }, { 6, 10 }, { 7, 6 }, { 7, 7 }, { 7, 9 }, { 7, 10 }, { 7, 11 },
				{ 8, 7 }, { 9, 10 }, { 10, 6 }, { 10, 7 }, { 10, 8 }, { 10, 10 }, { 10, 11 }, { 11, 7 }, { 11, 10 } };

		// Level 5 maps
		levelMaps[5][0] = new byte[][] { { 6, 5 }, { 6, 6 }, { 6, 7 }, { 6, 8 }, { 6, 9 }, { 6, 10 }, { 7, 5 },
				{ 8, 5 }, { 9, 5 }, { 10, 5 }, { 11, 5 }, { 11, 6 }, { 11, 7 }, { 11, 8 }, { 11, 9 }, { 11, 10 },
				{ 8, 6 }, { 9, 12 } };
		levelMaps[5][1] = new byte[][] { { 7, 7 }, { 7, 8 }, { 7, 9 }, { 9, 7 }, { 10, 7 }, { 10, 8 }, { 10, 9 },
				{ 9, 13 } };

		// Level 6 maps
		levelMaps[6][0] = new byte[][] { { 6, 6 }, { 6, 7 }, { 6, 8 }, { 6, 9 }, { 6, 10 }, { 6, 11 }, { 7, 6 },
				{ 7, 8 }, { 7, 9 }, { 7, 11 }, { 8, 8 }, { 8, 9 }, { 10, 8 }, { 10, 9 }, { 11, 6 }, { 11, 8 },
				{ 11, 9 }, { 11, 11 }, { 12, 6 }, { 12, 7 }, { 12, 8 }, { 12, 9 }, { 12, 10 }, { 12, 11 } };
		levelMaps[6][1] = new byte[][] { { 7, 7 }, { 7, 10 }, { 9, 2 }, { 9, 4 }, { 9, 6 }, { 9, 8 }, { 9, 9 },
				{ 9, 11 }, { 9, 13 }, { 9, 15 }, { 11, 7 }, { 11, 10 } };

		// Level 7 maps
		levelMaps[7][0] = new byte[][] { { 4, 6 }, { 4, 11 }, { 5, 6 }, { 5, 11 }, { 6, 6 }, { 6, 11 }, { 7, 6 },
				{ 7, 11 }, { 8, 6 }, { 8, 11 }, { 9, 6 }, { 9, 11 }, { 10, 6 }, { 10, 11 }, { 11, 6 }, { 11, 11 },
				{ 12, 6 }, { 12, 11 }, { 8, 7 }, { 8, 8 }, { 8, 9 }, { 8, 10 } };
		levelMaps[7][1] = new byte[][] { { 5, 8 }, { 5, 9 }, { 6, 8 }, { 7, 4 }, { 8, 3 }, { 8, 4 }, { 8, 13 },
				{ 8, 14 }, { 8, 15 }, { 8, 16 }, { 9, 3 }, { 9, 4 }, { 10, 8 }, { 10, 9 } };

		// Level 8 maps
		levelMaps[8][0] = new byte[][] { { 3, 5 }, { 3, 6 }, { 3, 7 }, { 3, 8 }, { 3, 9 }, { 4, 5 }, { 4, 9 },
				{ 5, 5 }, { 5, 9 }, { 8, 7 }, { 8, 11 }, { 9, 7 }, { 9, 11 }, { 12, 9 }, { 12, 13 }, { 13, 9 },
				{ 13, 13 }, { 14, 9 }, { 14, 10 }, { 14, 11 }, { 14, 12 }, { 14, 13 } };
		levelMaps[8][1] = new byte[][] { { 4, 6 }, { 4, 8 }, { 5, 6 }, { 5, 8 }, { 8, 8 }, { 8, 10 }, { 9, 8 },
				{ 9, 10 }, { 12, 10 }, { 12, 12 }, { 13, 10 }, { 13, 12 } };

		// Level 9 maps
		levelMaps[9][0] = new byte[][] { { 1, 15 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 4 }, { 2, 5 }, { 2, 6 },
				{ 2, 7 }, { 2, 8 }, { 2, 9 }, { 2, 10 }, { 2, 11 }, { 2, 12 }, { 2, 13 }, { 2, 15 }, { 3, 13 },
				{ 3, 15 }, { 4, 2 }, { 4, 3 }, { 4, 4 }, { 4, 5 }, { 4, 6 }, { 4, 7 }, { 4, 8 }, { 4, 9 }, { 4, 10 },
				{ 4, 11 }, { 4, 13 }, { 4, 15 }, { 5, 2 }, { 5, 11 }, { 5, 13 }, { 5, 15 }, { 6, 2 }, { 6, 4 },
				{ 6, 5 }, { 6, 6 }, { 6, 7 }, { 6, 8 }, { 6, 9 }, { 6, 11 }, { 6, 13 }, { 6, 15 }, { 7, 2 }, { 7, 4 },
				{ 7, 9 }, { 7, 11 }, { 7, 13 }, { 7, 15 }, { 8, 2 }, { 8, 4 }, { 8, 6 }, { 8, 7 }, { 8, 11 }, { 8, 13 },
				{ 8, 15 }, { 9, 2 }, { 9, 4 }, { 9, 6 }, { 9, 10 }, { 9, 11 }, { 9, 13 }, { 9, 15 }, { 10, 2 },
				{ 10, 4 }, { 10, 6 }, { 10, 8 }, { 10, 13 }, { 10, 15 }, { 11, 2 }, { 11, 4 }, { 11, 6 }, { 11, 8 },
				{ 11, 9 }, { 11, 10 }, { 11, 11 }, { 11, 12 }, { 11, 13 }, { 11, 15 }, { 12, 2 }, { 12, 4 }, { 12, 6 },
				{ 12, 15 }, { 13, 2 }, { 13, 4 }, { 13, 6 }, { 13, 7 }, { 13, 8 }, { 13, 9 }, { 13, 10 }, { 13, 11 },
				{ 13, 12 }, { 13, 13 }, { 13, 14 }, { 13, 15 }, { 14, 2 }, { 14, 4 }, { 15, 2 }, { 15, 4 }, { 15, 5 },
				{ 15, 6 }, { 15, 7 }, { 15, 8 }, { 15, 9 }, { 15, 10 }, { 15, 11 }, { 15, 12 }, { 15, 13 }, { 15, 14 },
				{ 15, 15 }, { 15, 16 }, { 16, 2 } };
		levelMaps[9][1] = new byte[][] { { 1, 1 }, { 1, 16 }, { 16, 1 }, { 16, 16 } };

		// Level 10 maps
		levelMaps[10][0] = new byte[][] { { 4, 7 }, { 4, 8 }, { 4, 9 }, { 4, 10 }, { 7, 4 }, { 7, 13 }, { 8, 4 },
				{ 8, 13 }, { 9, 4 }, { 9, 13 }, { 10, 4 }, { 10, 13 }, { 13, 7 }, { 13, 8 }, { 13, 9 }, { 13, 10 } };
		levelMaps[10][1] = new byte[][] { { 5, 6 }, { 6, 10 }, { 8, 7 }, { 8, 12 }, { 9, 9 }, { 10, 7 }, { 11, 5 },
				{ 12, 11 } };

		// Level 11 maps
		levelMaps[11][0] = new byte[][] { { 3, 5 }, { 3, 6 }, { 3, 7 }, { 3, 8 }, { 3, 10 }, { 3, 11 }, { 3, 12 },
				{ 3, 13 }, { 3, 14 }, { 3, 15 }, { 4, 5 }, { 4, 8 }, { 4, 10 }, { 4, 15 }, { 5, 5 }, { 5, 8 }, { 5, 9 },
				{ 5, 10 }, { 5, 15 }, { 6, 5 }, { 6, 12 }, { 6, 13 }, { 6, 14 }, { 6, 15 }, { 7, 5 }, { 7, 6 }, { 7, 7 },
				{ 7, 8 }, { 7, 12 }, { 8, 8 }, { 8, 12 }, { 8, 13 }, { 8, 14 }, { 8, 15 }, { 9, 6 }, { 9, 7 }, { 9, 8 },
				{ 9, 15 }, { 10, 6 }, { 10, 14 }, { 10, 15 }, { 11, 3 }, { 11, 4 }, { 11, 5 }, { 11, 6 }, { 11, 14 },
				{ 12, 3 }, { 12, 10 }, { 12, 11 }, { 12, 12 }, { 12, 14 }, { 12, 15 }, { 13, 3 }, { 13, 5 }, { 13, 6 },
				{ 13, 7 }, { 13, 10 }, { 13, 12 }, { 13, 15 }, { 14, 3 }, { 14, 5 }, { 14, 7 }, { 14, 8 }, { 14, 9 },
				{ 14, 10 }, { 14, 12 }, { 14, 13 }, { 14, 14 }, { 14, 15 }, { 15, 3 }, { 15, 4 }, { 15, 5 } };
		levelMaps[11][1] = new byte[][] { { 4, 9 }, { 7, 13 }, { 8, 7 }, { 11, 15 }, { 13, 11 }, { 14, 6 } };

		// Level 12 maps
		levelMaps[12][0] = new byte[][] { { 1, 8 }, { 1, 15 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 4 }, { 2, 5 },
				{ 2, 6 }, { 2, 8 }, { 2, 9 }, { 2, 10 }, { 2, 11 }, { 2, 12 }, { 2, 13 }, { 2, 15 }, { 3, 6 }, { 3, 8 },
				{ 3, 13 }, { 3, 15 }, { 4, 2 }, { 4, 3 }, { 4, 4 }, { 4, 6 }, { 4, 8 }, { 4, 10 }, { 4, 11 }, { 4, 13 },
				{ 4, 15 }, { 5, 2 }, { 5, 8 }, { 5, 11 }, { 5, 15 }, { 6, 2 }, { 6, 4 }, { 6, 5 }, { 6, 6 }, { 6, 7 },
				{ 6, 8 }, { 6, 9 }, { 6, 11 }, { 6, 13 }, { 6, 14 }, { 6, 15 }, { 7, 2 }, { 7, 4 }, { 7, 11 }, { 8, 2 },
				{ 8, 6 }, { 8, 11 }, { 8, 12 }, { 8, 13 }, { 8, 14 }, { 8, 15 }, { 8, 16 }, { 9, 1 }, { 9, 2 }, { 9, 3 },
				{ 9, 4 }, { 9, 5 }, { 9, 6 }, { 9, 11 }, { 9, 15 }, { 10, 6 }, { 10, 13 }, { 10, 15 }, { 11, 2 },
				{ 11, 3 }, { 11, 4 }, { 11, 6 }, { 11, 8 }, { 11, 9 }, { 11, 10 }, { 11, 11 }, { 11, 12 }, { 11, 13 },
				{ 11, 15 }, { 12, 2 }, { 12, 6 }, { 12, 9 }, { 12, 15 }, { 13, 2 }, { 13, 4 }, { 13, 6 }, { 13, 7 },
				{ 13, 9 }, { 13, 11 }, { 13, 13 }, { 13, 14 }, { 13, 15 }, { 14, 2 }, { 14, 4 }, { 14, 9 }, { 14, 11 },
				{ 15, 2 }, { 15, 4 }, { 15, 5 }, { 15, 6 }, { 15, 7 }, { 15, 8 }, { 15, 9 }, { 15, 11 }, { 15, 12 },
				{ 15, 13 }, { 15, 14 }, { 15, 15 }, { 15, 16 }, { 16, 2 }, { 16, 9 } };
		levelMaps[12][1] = new byte[][] { { 1, 1 }, { 1, 9 }, { 1, 16 }, { 8, 1 }, { 9, 16 }, { 16, 1 }, { 16, 8 },
				{ 16, 16 } };
	}

	/**
	 * Thirteen entries, the same count as levelMaps and the level total drawn in drawLevelSelect.
	 * Every value fits in 4 bits.
	 */
	public static final int[][] pieceShapes = { { 2, 7, 2 }, { 3, 3 }, { 15, 9, 15 }, { 7, 2, 2 }, { 15, 15, 15, 15 },
			{ 7, 6, 7 }, { 9, 9, 15, 9, 9 }, { 15, 3, 6, 12, 15 }, { 2, 7, 5, 5, 7, 2 }, { 3, 3 }, { 7, 5, 7 },
			{ 2, 7, 5 }, { 6, 15, 6 } };

	String[][] helpTexts = new String[][] {
			{ "擅长做各种各样形", "状糖果的凯蒂猫糖", "果公司可以根据客", "户的需要，加工制", "作糖果。但是，客", "户所希望的糖果，", "有很多都是特殊形", "状，加工难度很", "大，所以运用你的", "智慧，帮助他们来", "制作完成所期望的", "糖果吧。" },
			{ "请使用方向键和相", "应的数字键来移动", "角糖。每次移动带", "动所有的角糖，角", "糖一旦相互接触就", "连成一整块不能分", "开，白色的糖块能", "阻挡角糖的移动。", "游戏中，玩家要把", "角糖连成客户所希", "望的图样，图样在", "屏幕下方出现。如", "果能够很好地按照", "图样完成的话，就", "会得分；如果失败", "了，则游戏结束。" },
			{ "【游戏中】", "上/2键：", "把糖向上移动一格", "左/4键：", "把糖向左移动一格", "下/8键：", "把糖向下移动一格", "右/6键：", "把糖向右移动一格 ", "右软键：副菜单", "左软键：暂停/恢复", "【菜单上】", "上下左右键：", "光标移动", "确定键/左软键：", "确定", "右软键：返回" },
			{ "客服电话：", "800 555 0100", "020-55550100", "客服信箱：", "kefu@publisher.example" } };
	String[] aboutTexts = new String[] { "发行商：示例发行", "客服电话：", "800 555 0100", "020-55550100", "客服信箱：",
			"kefu@publisher.example", "示例工作室版权所有" };

	public SugarCubeCanvas() {
		// Passing false keeps key events delivered to keyPressed.
		super(false);

		setFullScreenMode(true);
		loadImages();
		ensureRecordStore();
		slideOffset = 0;
		slidingIn = false;
		slidingOut = false;

		// paint and hideNotify read engine.state, so the engine must exist before the canvas is
		// first shown. Images and the record store are prepared before it is built.
		engine = new GameEngine(this);
	}

	/**
	 * Called when the canvas is hidden
	 */
	public void hideNotify() {
		// Pause game if it's running
		if (engine.state == GameEngine.STATE_PLAYING) {

			// Only a running game (PLAYING) is moved to the PAUSED state and has its sound stopped.
			// Menus keep their state when hidden.
			engine.state = GameEngine.STATE_PAUSED;
			engine.stopSound();
		}
	}

	/**
	 * Main paint method - handles all UI rendering based on current game state
	 */
	public void paint(final Graphics g) {
		// Draw soft key bar background based on current screen
		switch (engine.state) {
		// This first pass only paints the 12-px bar at y 208–219 in the screen's colour. The
		// screen painters below draw over the rest, and their soft-key labels go on top. The last
		// splash image gets no white bar.
		case GameEngine.STATE_LOADING:
			if (engine.stage != 2) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 208, 176, 12);
			}
			break;

		case GameEngine.STATE_MENU:
		case GameEngine.STATE_LEVEL_SELECT:
		case GameEngine.STATE_PAUSE_MENU:
		case GameEngine.STATE_SOUND_SETTINGS:
		case GameEngine.STATE_HELP_MENU:
		case GameEngine.STATE_HIGH_SCORES:
		case GameEngine.STATE_HELP_PAGE:
		case GameEngine.STATE_ABOUT:
		case GameEngine.STATE_EXIT_CONFIRM:
			g.setColor(248, 88, 160);
			g.fillRect(0, 208, 176, 12);
			break;

		case GameEngine.STATE_PLAYING:
		case GameEngine.STATE_LEVEL_CLEARED:
		case GameEngine.STATE_LEVEL_FAILED:
		case GameEngine.STATE_ALL_CLEARED:
			g.setColor(255, 207, 217);
			g.fillRect(0, 208, 176, 12);
			break;

		case GameEngine.STATE_PAUSED:
			g.setColor(0, 0, 0);
			g.fillRect(0, 208, 176, 12);
		}

		// Paint current screen content
		g.setColor(255, 255, 255);

		// The colour is reset to white before each screen painter, so text drawn without an
		// explicit colour is white.
		switch (engine.state) {
		case GameEngine.STATE_LOADING:
			drawSplash(g);
			break;
		case GameEngine.STATE_MENU:
			drawMainMenu(g);
			break;
		case GameEngine.STATE_LEVEL_SELECT:
			drawLevelSelect(g);
			break;
		case GameEngine.STATE_PLAYING:
			drawBoard(g);
			break;
		case GameEngine.STATE_PAUSE_MENU:
			drawPauseMenu(g);
			break;
		case GameEngine.STATE_SOUND_SETTINGS:
			drawMusicMenu(g);
			break;
		case GameEngine.STATE_HELP_MENU:
			drawHelpMenu(g);
			break;
		case GameEngine.STATE_HIGH_SCORES:
			drawHighScoreList(g);
			break;
		case GameEngine.STATE_LEVEL_CLEARED:
			drawWinScreen(g);
			break;
		case GameEngine.STATE_LEVEL_FAILED:
			drawLoseScreen(g);
			break;
		case GameEngine.STATE_HELP_PAGE:
			drawHelpScreen(g);
			break;
		case GameEngine.STATE_ABOUT:
			drawAboutScreen(g);
			break;
		case GameEngine.STATE_ALL_CLEARED:
			drawAllClearedScreen(g);
			break;
		case GameEngine.STATE_EXIT_CONFIRM:
			drawExitConfirm(g);
			break;
		case GameEngine.STATE_PAUSED:
			drawPauseScreen(g);
			break;
		}

	}

	/**
	 * Draws pause screen
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawPauseScreen(final Graphics g) {
		// Fill background
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 220);

		// Draw pause label
		g.setColor(255, 255, 255);
		g.drawString("暂停", 78, 110, Graphics.LEFT | Graphics.BOTTOM);

		// Draw soft keys
		g.drawString("返回", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Draws exit confirmation dialog
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawExitConfirm(final Graphics g) {
		// Draw background and board
		drawBackgroundTiles(g);
		final Font originalFont = g.getFont();
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);
		// Draw title
		drawImageClipped(g, 88, 36, characterIcon, 0, 95, 100,
				19, Graphics.TOP | Graphics.HCENTER);
		// Draw question
		g.drawString("是否退出游戏？", 96, 60, Graphics.HCENTER | Graphics.TOP);

		// Draw yes/no options
		if (engine.confirmSelected) {
			// The chosen option is drawn large and bold.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("是", 78, 110, Graphics.HCENTER | Graphics.TOP);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("否", 98, 110, Graphics.HCENTER | Graphics.TOP);

		} else {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("是", 78, 110, Graphics.HCENTER | Graphics.TOP);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("否", 98, 110, Graphics.HCENTER | Graphics.TOP);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString("/", 88, 110, Graphics.HCENTER | Graphics.TOP);
		g.setFont(originalFont);

		// Draw soft keys
		drawSoftKeys(g, "确定", "返回");
	}

	/**
	 * Draws the score screen after the last level is cleared
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawAllClearedScreen(final Graphics g) {
		// Draw game board in background
		drawBoard(g);

		// Draw result sprite
		drawImageClipped(g, 130, 160, spriteSheet, 126, 0, 60, 56,
				Graphics.LEFT | Graphics.TOP);

		// Draw result message
		drawImage(g, levelWinImage, 88, 110, Graphics.HCENTER
				| Graphics.VCENTER);
		// Draw score
		drawNumber(g, 116, 130, scoreNumbers, engine.score, 0, 0,
				scoreNumbers.getWidth(), scoreNumbers.getHeight());
	}

	/**
	 * Draws about screen with company information
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawAboutScreen(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and title
		final Font originalFont = g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);
		drawImageClipped(g, 88, 48, helpImage, 0, 72, 100, 18,
				Graphics.HCENTER | Graphics.VCENTER);

		// Draw scroll arrows
		if (engine.scroll != 0) {
			drawImageClipped(g, 88, 63
					- (scrollDirection == -1 ? 2 : 0), arrow, 0, 0, 10, 8,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		// Five lines are shown at once. The down arrow hides when the last five are visible, so
		// scroll must stay within 0..length-5; the loop below indexes up to scroll+4. The 7 about
		// lines allow 0–2.
		if (engine.scroll != aboutTexts.length - 5) {
			drawImageClipped(g, 88, 165
					+ (scrollDirection == 1 ? 2 : 0), arrow, 0, 8, 10, 8,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		// The 2-px arrow nudge lasts one frame only, because the direction is cleared once drawn.
		// The other menus reset it the same way.
		scrollDirection = 0;

		// Draw visible about text
		for (int i = engine.scroll; i < engine.scroll + 5; i++) {
			g.drawString(aboutTexts[i], 26, 70 + (i - engine.scroll) * 18,
					Graphics.LEFT | Graphics.TOP);
		}
		// Draw back button
		drawSoftKeys(g, "", "返回");
		g.setFont(originalFont);
	}

	/**
	 * Draws help screen with game instructions
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawHelpScreen(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);
		// The help title row is picked by the page index in 18-px steps. The about screen reuses
		// the fifth row, at 72.
		final int titleSrcY = engine.stage * 18;
		final Font originalFont = g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawImageClipped(g, 88, 48, helpImage, 0, titleSrcY, 100, 18,
				Graphics.HCENTER | Graphics.VCENTER);

		// Draw scroll arrows
		if (engine.scroll != 0) {
			drawImageClipped(g, 88, 63
					- (scrollDirection == -1 ? 2 : 0), arrow, 0, 0, 10, 8,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		// Help pages have 12, 16, 17 and 5 lines, so the last page only allows scroll 0.
		if (engine.scroll != helpTexts[engine.stage].length - 5) {
			drawImageClipped(g, 88, 165
					+ (scrollDirection == 1 ? 2 : 0), arrow, 0, 8, 10, 8,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		scrollDirection = 0;

		// Draw visible help text
		for (int i = engine.scroll; i < engine.scroll + 5; i++) {
			g.drawString(helpTexts[engine.stage][i], 26, 70 + (i - engine.scroll)
					* 18, Graphics.LEFT | Graphics.TOP);
		}
		g.setFont(originalFont);
		// Draw back button
		drawSoftKeys(g, "", "返回");
	}

	/**
	 * Draws the pause menu
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawPauseMenu(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and scroll arrows
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);
		if (engine.stage != 0) {
			drawImageClipped(g, 88, 48
					- (scrollDirection == -1 ? 2 : 0), arrow, 0, 0, 10, 8,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (engine.stage != 4) {
			drawImageClipped(g, 88, 156
					+ (scrollDirection == 1 ? 2 : 0), arrow, 0, 8, 10, 8,
					Graphics.HCENTER | Graphics.BOTTOM);
		}

		scrollDirection = 0;

		// Draw pause menu options
		int srcY = 135 + engine.cursorPos * 19;

		// Three rows are visible, starting at entry cursorPos. Their labels start at y 135 in the
		// sheet, 19 px apart. The row equal to stage is highlighted.
		for (int i = 0; i < 3; i++) {
			// Draw character with selection highlight if selected
			if (engine.stage == (i + engine.cursorPos)) {
				drawImage(g, menuBackSelected, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						selectedCharacter, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				drawImage(g, menuBackDim, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						characterIcon, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			srcY += 19;
		}
		// Draw soft keys
		drawSoftKeys(g, "确定", "返回");
	}

	/**
	 * Draws corner blocks for game pieces
	 * 
	 * @param g
	 *            Graphics context
	 * @param col
	 *            Color type
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 */
	private void drawBlockCorners(final Graphics g, final int col, final int x,
			final int y) {
		// Each 10x10 piece cell is built from four 5x5 quarters. A quarter index k (0–8) picks the
		// tile at column k%3, row k/3 of a 3x3 block, and col*15 picks which 15-px-wide block.
		// Example: col 2, k 4 reads from (35, 5).
		drawImageClipped(g, x, y, paneSheet, col * 15
				+ cornerIndices[0] % 3 * 5, cornerIndices[0] / 3 * 5, 5, 5,
				Graphics.LEFT | Graphics.TOP);
		drawImageClipped(g, x + 5, y, paneSheet, col * 15
				+ cornerIndices[1] % 3 * 5, cornerIndices[1] / 3 * 5, 5, 5,
				Graphics.LEFT | Graphics.TOP);
		drawImageClipped(g, x, y + 5, paneSheet, col * 15
				+ cornerIndices[2] % 3 * 5, cornerIndices[2] / 3 * 5, 5, 5,
				Graphics.LEFT | Graphics.TOP);
		drawImageClipped(g, x + 5, y + 5, paneSheet, col * 15
				+ cornerIndices[3] % 3 * 5, cornerIndices[3] / 3 * 5, 5, 5,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws lose screen when player loses
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawLoseScreen(final Graphics g) {
		// Draw game board in background
		drawBoard(g);

		// Draw result sprite
		drawImageClipped(g, 130, 160, spriteSheet, 63, 0, 60, 56,
				Graphics.LEFT | Graphics.TOP);

		// Draw lose message
		drawImage(g, loseImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

		// Draw score
		drawNumber(g, 111, 126, scoreNumbers, engine.score, 0, 0,
				scoreNumbers.getWidth(), scoreNumbers.getHeight());
	}

	/**
	 * Draws win screen when player completes level
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawWinScreen(final Graphics g) {
		// Draw game board in background
		drawBoard(g);
		// Draw result sprite
		drawImageClipped(g, 130, 160, spriteSheet, 126, 0, 60, 56,
				Graphics.LEFT | Graphics.TOP);
		// Draw win message
		drawImage(g, levelWinImage, 88, 110, Graphics.HCENTER
				| Graphics.VCENTER);

		// Draw score
		drawNumber(g, 111, 126, scoreNumbers, engine.score, 0, 0,
				scoreNumbers.getWidth(), scoreNumbers.getHeight());

	}

	/**
	 * Draws the main game board with all game elements
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawBoard(final Graphics g) {
		// Draw background
		drawImage(g, runBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Select piece color from the level
		int col = engine.savedLevel % 3 + 1;

		// The 16x16 grid of 10-px cells starts at (7,3), so it covers x 7–166 and y 3–162.
		final int startY = 3;
		int x = 7;
		int y = startY;

		// Draw game board grid
		for (int i = 0; i < 16; i++) {
			for (int n = 0; n < 16; n++) {
				// Only 1 (solid, drawn from the 10x10 tile at 0,0) and 2 (piece) are drawn; any
				// other value leaves the background showing. The first index moves down the screen
				// and the second moves across.
				if (engine.grid[i][n] == 1) {
					// Draw solid block
					drawImageClipped(g, x, y, paneSheet, 0, 0, 10, 10,
							Graphics.TOP | Graphics.LEFT);
				} else if (engine.grid[i][n] == 2) {
					// Draw piece blocks with corners based on neighbors
					cornerIndices[0] = 0;
					cornerIndices[1] = 2;
					cornerIndices[2] = 6;
					cornerIndices[3] = 8;
					// The corners start at 0, 2, 6 and 8, the outer corners of the 3x3 block. Each
					// same-kind neighbour moves the two quarters facing it one step toward the
					// block's centre, so joined cells show no edge between them. Example: left and
					// upper neighbours turn the top-left quarter from 0 into 1 and then 4.
					if (n > 0) {
						if (engine.grid[i][n - 1] == 2) {
							cornerIndices[0]++;
							cornerIndices[2]++;
						}
					}
					if (i > 0) {
						if (engine.grid[i - 1][n] == 2) {
							cornerIndices[0] += 3;
							cornerIndices[1] += 3;
						}
					}
					if (n < 15) {
						if (engine.grid[i][n + 1] == 2) {
							cornerIndices[1]--;
							cornerIndices[3]--;
						}
					}
					if (i < 15) {
						if (engine.grid[i + 1][n] == 2) {
							cornerIndices[2] -= 3;
							cornerIndices[3] -= 3;
						}
					}
					drawBlockCorners(g, col, x, y);
				}
				x += 10;
			}
			x = 7;
			y += 10;
		}
		// The flower panel slides up 3 px per paint and stops at y 165. It never moves down here,
		// so a larger dropY must be set to replay the slide.
		if (dropY > 165) {
			dropY -= 3;
			if (dropY < 165) {
				dropY = 165;
			}
		}
		drawImage(g, flowerImage, 15, dropY, Graphics.TOP | Graphics.LEFT);
		// Single-digit levels are centred at x 40. Two-digit levels put the tens right of x 38 and
		// the ones left of it, offset ±1 px vertically. The digits are 14 px wide.
		if (engine.savedLevel < 10) {
			drawImageClipped(g, 40, dropY + 20, numberDigits,
					14 * engine.savedLevel, 0, 14, 17, Graphics.TOP
							| Graphics.HCENTER);
		} else {
			drawImageClipped(g, 38, dropY + 21, numberDigits,
					14 * (engine.savedLevel / 10), 0, 14, 17, Graphics.TOP
							| Graphics.RIGHT);
			drawImageClipped(g, 38, dropY + 19, numberDigits,
					14 * (engine.savedLevel % 10), 0, 14, 17, Graphics.LEFT
							| Graphics.TOP);
		}

		// Draw score
		drawNumber(g, 115, 170, scoreNumbers, engine.score, 0, 0,
				scoreNumbers.getWidth(), scoreNumbers.getHeight());
		// Draw the target pattern
		drawImageClipped(g, 100, 192, referImage,
				(engine.savedLevel - 1) % 5 * 21,
				(engine.savedLevel - 1) / 5 * 18, 21, 18,
				Graphics.VCENTER | Graphics.HCENTER);

		// Draw sprite while the game is running
		if (engine.state == GameEngine.STATE_PLAYING) {
			// The sprite sheet holds 60x56 frames 63 px apart: x 0 while playing, 63 on the lose
			// screen and 126 on the win and score screens.
			drawImageClipped(g, 130, 160, spriteSheet, 0, 0, 60, 56,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws a number at specified position
	 * 
	 * @param g
	 *            Graphics context
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 * @param img
	 *            Number image sheet
	 * @param number
	 *            Number to draw
	 * @param srcX
	 *            Source X position in image
	 * @param srcY
	 *            Source Y position in image
	 * @param srcWidth
	 *            Source width in image
	 * @param srcHeight
	 *            Source height in image
	 */
	private void drawNumber(final Graphics g, int x, final int y,
			final Image img, int number, final int srcX, final int srcY,
			final int srcWidth, final int srcHeight) {
		// Assumes the strip holds ten equal digits 0–9 side by side, so a 100-px strip gives 10-px
		// digits.
		final int digitWidth = srcWidth / 10;
		int digit;

		// Zero is special-cased because the loop below would draw nothing for it. A negative
		// number draws nothing at all.
		if (number == 0) {
			drawImageClipped(g, x, y, img, srcX, srcY, digitWidth, srcHeight,
					Graphics.TOP | Graphics.RIGHT);
		} else {
			// Draw each digit from right to left
			while (number > 0) {
				// Digits go from least significant leftwards, each right-anchored at x. Example:
				// 305 with 10-px digits draws 5 at x, 0 at x-10 and 3 at x-20.
				digit = number % 10;
				number /= 10;
				drawImageClipped(g, x, y, img,
						srcX + digitWidth * digit, srcY, digitWidth,
						srcHeight, Graphics.TOP | Graphics.RIGHT);
				x -= digitWidth;
			}
		}
	}

	/**
	 * Draws the level picker with the chosen level and the level count
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawLevelSelect(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);
		drawImage(g, levelBoard, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

		// Draw labels
		drawImageClipped(g, 88, 87, levelNumbers, 0, 0, 65, 17,
				Graphics.HCENTER | Graphics.VCENTER);
		drawImageClipped(g, 88, 124, levelNumbers, 72, 0, 12, 17,
				Graphics.HCENTER | Graphics.VCENTER);

		// Draw level count
		drawNumber(g, 116, 122, levelNumbers, engine.levelCount, 0, 17, 100, 10);

		// Draw chosen level, in another digit row when it is not unlocked yet
		if (engine.level > engine.unlockedLevel) {
			// A level above the unlocked one is drawn from the digit row at y 27 instead of y 17.
			// Both rows are 10 px high with 10-px digits.
			drawNumber(g, 76, 122, levelNumbers, engine.level, 0, 27,
					100, 10);
		} else {
			drawNumber(g, 76, 122, levelNumbers, engine.level, 0, 17,
					100, 10);
		}

		// Draw arrows
		drawImageClipped(g, 88, 107 - (scrollDirection == -1 ? 2 : 0), arrow,
				0, 0, 10, 8, Graphics.HCENTER | Graphics.TOP);
		drawImageClipped(g, 88, 135 + (scrollDirection == 1 ? 2 : 0), arrow,
				0, 8, 10, 8, Graphics.HCENTER | Graphics.TOP);
		scrollDirection = 0;

		// Draw soft keys
		drawSoftKeys(g, "确定", "返回");
	}

	/**
	 * Draws music settings menu
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawMusicMenu(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and title
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);

		drawImageClipped(g, 88, 50, characterIcon, 0, 19, 100, 19,
				Graphics.TOP | Graphics.HCENTER);
		// Draw music options

		for (int i = 0; i < 2; i++) {
			// soundToggle is 0 or 1 and selects which of the two 47-px labels gets the arrow.
			if (i == engine.soundToggle) {// Draw selection indicator
				drawImage(g, rightArrow, 43, 88 + i * 32,
						Graphics.TOP | Graphics.LEFT);
			}

			drawImageClipped(g, 63, 85 + i * 32, musicImage, i * 47, 0, 47, 14,
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw soft keys
		drawSoftKeys(g, "确定", "返回");
	}

	/**
	 * Draws high score list screen
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawHighScoreList(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and title
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);

		drawImageClipped(g, 88, 36, characterIcon, 0, 57, 100, 19,
				Graphics.TOP | Graphics.HCENTER);
		// Draw high scores

		for (int i = 0; i < 5; i++) {
			// Draw rank and score

			drawNumber(g, 43, 63 + i * 20, hiscoreNumbers, i + 1, 0, 0, 120, 13);

			// rankedValues must hold at least five entries before the score list is shown.
			drawNumber(g, 138, 63 + i * 20, hiscoreNumbers, rankedValues[i], 0,
					0, 120, 13);
		}
		// Draw back button
		drawSoftKeys(g, "", "返回");
	}

	/**
	 * Draws the help menu
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawHelpMenu(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);
		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and scroll arrows
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);

		if (engine.stage != 0) {
			drawImageClipped(g, 88, 48
					- (scrollDirection == -1 ? 2 : 0), arrow, 0, 0, 10, 8,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (engine.stage != 3) {
			drawImageClipped(g, 88, 156
					+ (scrollDirection == 1 ? 2 : 0), arrow, 0, 8, 10, 8,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		scrollDirection = 0;

		// Draw help menu options
		int srcY = 361 + 19 * engine.scroll;

		for (int i = 0; i < 3; i++) {

			// Draw character with selection highlight if selected
			if (engine.stage == (i + engine.scroll)) {
				drawImage(g, menuBackSelected, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						selectedCharacter, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				drawImage(g, menuBackDim, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						characterIcon, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			srcY += 19;
			// This skips part of the sheet for the last visible row when scrolled by one. Example:
			// scroll 0 reads rows at 361, 380 and 399; scroll 1 reads 380, 399 and then 514.
			if (i == 1 && engine.scroll == 1) {
				srcY += 96;
			}
		}

		// Draw soft keys
		drawSoftKeys(g, "确定", "返回");
	}

	/**
	 * Draws main menu screen
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawMainMenu(final Graphics g) {
		// Draw background
		drawBackgroundTiles(g);

		// Handle transition animations
		if (slidingIn) {
			slideInTransition(g);
			return;
		}
		if (slidingOut) {
			slideOutTransition(g);
			return;
		}

		// Draw board and arrows
		drawImage(g, menuBackBoard, 88, 110,
				Graphics.HCENTER | Graphics.VCENTER);

		drawImageClipped(g, 88, 48
				- (scrollDirection == -1 ? 2 : 0), arrow, 0, 0, 10, 8,
				Graphics.HCENTER | Graphics.BOTTOM);
		drawImageClipped(g, 88, 156
				+ (scrollDirection == 1 ? 2 : 0), arrow, 0, 8, 10, 8,
				Graphics.HCENTER | Graphics.BOTTOM);

		// Reset scroll direction
		scrollDirection = 0;

		// Draw menu options
		int srcY;

		for (int i = 0; i < 3; i++) {
			// The six entries wrap around, so the window never ends and both arrows are always
			// drawn. Example: cursorPos 5 shows entries 5, 0 and 1, read from y 95, 0 and 19.
			srcY = 19 * ((engine.cursorPos + i) % 6);

			// Draw character with selection highlight if selected

			if (engine.stage == ((i + engine.cursorPos) % 6)) {
				drawImage(g, menuBackSelected, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						selectedCharacter, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				drawImage(g, menuBackDim, 88,
						65 + i * 33, Graphics.HCENTER | Graphics.VCENTER);

				drawImageClipped(g, 93, 65 + i * 33,
						characterIcon, 0, srcY, 100, 19,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// Draw soft keys
		drawSoftKeys(g, "确定", "退出");

	}

	/**
	 * Handles slide-in transition animation
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void slideInTransition(final Graphics g) {
		// The offset grows 4 px per paint up to 76, so a full slide-in takes 19 frames. It starts
		// from the current offset, so it opens from closed only if the last slide-out finished.
		slideOffset += 4;
		if (slideOffset >= 76) {
			slideOffset = 76;
			slidingIn = false;
		}

		// The board is revealed from its middle outwards. Its top slideOffset rows end at y 110,
		// and the same number of rows ending at source row 152 start at y 110. Example: offset 40
		// draws rows 0–39 above y 110 and rows 113–152 below it.
		drawImageClipped(g, 88, 110, menuBackBoard, 0, 0, 144, slideOffset,
				Graphics.HCENTER | Graphics.BOTTOM);
		drawImageClipped(g, 88, 110, menuBackBoard, 0, 153 - slideOffset, 144,
				slideOffset, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Handles slide-out transition animation
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void slideOutTransition(final Graphics g) {
		// Shrinks 4 px per paint and stops only after going below 0, so from 76 it takes 20 frames
		// and ends fully closed.
		slideOffset -= 4;
		if (slideOffset < 0) {
			slideOffset = 0;
			slidingOut = false;
		}

		drawImageClipped(g, 88, 110, menuBackBoard, 0, 0, 144, slideOffset,
				Graphics.HCENTER | Graphics.BOTTOM);
		drawImageClipped(g, 88, 110, menuBackBoard, 0, 153 - slideOffset, 144,
				slideOffset, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws background tiles for UI
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawBackgroundTiles(final Graphics g) {

		// The x position steps by 17 from 0 to 204, past the 176-px width, so the last tile is
		// clipped.
		for (int i = 0; i <= 220; i += 17) {

			drawImage(g, menuBackPiece, i, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws soft key labels
	 * 
	 * @param g
	 *            Graphics context
	 * @param leftText
	 *            Left soft key text
	 * @param rightText
	 *            Right soft key text
	 */
	private void drawSoftKeys(final Graphics g, final String leftText,
			final String rightText) {
		final Font originalFont = g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Labels sit on the bottom pixel row, 219, inside the bar painted in paint.
		g.drawString(leftText, 1, 219, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(rightText, 175, 219, Graphics.RIGHT | Graphics.BOTTOM);
		g.setFont(originalFont);

	}

	/**
	 * Draws splash screen with logos
	 * 
	 * @param g
	 *            Graphics context
	 */
	private void drawSplash(final Graphics g) {
		// Draw white background
		g.setColor(255, 255, 255);
		// Only the splash uses the stored dimensions. Every other layout hard-codes the same
		// 176x220 screen, which full-screen mode provides.
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draw appropriate logo based on stage

		switch (engine.stage) {
		case 0:
			drawImage(g, splashInternet, 88, 110, Graphics.HCENTER
					| Graphics.VCENTER);

			break;

		case 1:
			drawImage(g, splashPublisher, 88, 110, Graphics.HCENTER
					| Graphics.VCENTER);

			break;
		case 2:
			drawImage(g, splashLogo, 88, 110, Graphics.HCENTER
					| Graphics.VCENTER);

			break;
		}

	}

	/**
	 * Called when a key is pressed
	 * 
	 * @param keyCode
	 *            The key code
	 */
	public void keyPressed(final int keyCode) {
		// This only records the key code; nothing is acted on here.
		lastKeyCode = keyCode;
	}

	/**
	 * Loads all game images
	 */
	private void loadImages() {
		// A single try covers all loads, so the first failure leaves that image and every later
		// one null. drawImage skips null images.
		try {
			// Load splash screens
			splashInternet = Image.createImage("/images/internet.png");
			splashPublisher = Image.createImage("/images/bbmf.png");
			splashLogo = Image.createImage("/images/logo.png");

			// Load menu images
			menuBackPiece = Image.createImage("/images/menuBackPiece.png");
			menuBackBoard = Image.createImage("/images/menuBackBord.png");
			menuBackDim = Image.createImage("/images/menuBack2.png");
			menuBackSelected = Image.createImage("/images/menuBack1.png");
			selectedCharacter = Image.createImage("/images/menuCharacter1.png");
			characterIcon = Image.createImage("/images/menuCharacter2.png");

			// Load game images
			runBackground = Image.createImage("/images/runbg.png");
			levelBoard = Image.createImage("/images/levelBord.png");
			arrow = Image.createImage("/images/arrow.png");
			levelWinImage = Image.createImage("/images/levelWin.png");
			paneSheet = Image.createImage("/images/pane.png");
			spriteSheet = Image.createImage("/images/sprite.png");
			referImage = Image.createImage("/images/refer.png");
			flowerImage = Image.createImage("/images/flower.png");

			// Load number images
			numberDigits = Image.createImage("/images/number.png");
			scoreNumbers = Image.createImage("/images/scoreNum.png");
			levelNumbers = Image.createImage("/images/levelNum.png");
			overNumbers = Image.createImage("/images/overNum.png");
			arrow = Image.createImage("/images/arrow.png");
			rightArrow = Image.createImage("/images/rightArrow.png");
			hiscoreNumbers = Image.createImage("/images/hiscoreNumber.png");
			helpImage = Image.createImage("/images/help.png");
			musicImage = Image.createImage("/images/music.png");
			loseImage = Image.createImage("/images/lose.png");

		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("Exception in loadImage");
		}

	}

	/**
	 * Ensures record store exists and has proper records
	 */
	public void ensureRecordStore() {
		// Store layout: record 1 holds the level, and records 2–6 hold the five scores in
		// descending order. Each is a decimal string written with writeUTF. Record IDs in a new
		// store start at 1, so the adds below produce exactly these IDs.
		String value = null;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream outputData = new DataOutputStream(bos);
		byte[] rec = null;
		try {
			// Open or create record store
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			// Initialize records if empty
			if (recordStore.getNumRecords() == 0) {
				// Write initial level
				value = String.valueOf(1);
				outputData.writeUTF(value);
				rec = bos.toByteArray();
				recordStore.addRecord(rec, 0, rec.length);
				// The buffer is reset so the score record holds only "0", not the level string as
				// well.
				bos.reset();

				// Write initial score slots
				value = String.valueOf(0);
				outputData.writeUTF(value);
				rec = bos.toByteArray();
				// The same bytes are added once per score slot, giving scoreSlots records that all
				// read 0.
				for (int i = 0; i < scoreSlots; i++) {
					recordStore.addRecord(rec, 0, rec.length);
				}
			}

			recordStore.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("Exception in testRmsExist!");
		}

		finally {
			value = null;
			rec = null;
			System.gc();
		}

	}

	/**
	 * Reads saved level from record store
	 * 
	 * @return The saved level number
	 */
	public int readLevel() {
		// Returns 0 if the store or record cannot be read.
		int value = 0;
		ByteArrayInputStream bin = null;
		DataInputStream inputData = null;

		try {
			// Open record store for reading
			recordStore = RecordStore.openRecordStore(recordStoreName, false);

			// Read level record
			bin = new ByteArrayInputStream(recordStore.getRecord(1));
			inputData = new DataInputStream(bin);
			final String level = inputData.readUTF();
			value = Integer.parseInt(level);

			recordStore.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("in read level!");
		}

		finally {
			bin = null;
			inputData = null;
			System.gc();
		}
		return value;
	}

	/**
	 * Saves current level to record store
	 * 
	 * @param l
	 *            Level to save
	 */
	public void saveLevel(final int l) {
		final String value = String.valueOf(l);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream outputData = new DataOutputStream(bos);
		byte[] rec = null;
		try {
			outputData.writeUTF(value);

			recordStore = RecordStore.openRecordStore(recordStoreName, false);

			rec = bos.toByteArray();
			// Overwrites record 1 in place; it must already exist, which ensureRecordStore
			// guarantees.
			recordStore.setRecord(1, rec, 0, rec.length);

			recordStore.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("in save level!");
		} finally {
			rec = null;

			System.gc();
		}

	}

	/**
	 * Saves a new high score if it ranks in top 5
	 * 
	 * @param s
	 *            Score to save
	 */
	public void saveScore(final int s) {
		// Non-positive scores are never recorded.
		if (s <= 0) {
			return;
		}

		int i, j, k;
		final int[] rank = loadScores();
		for (i = 0; i < scoreSlots; i++) { // Look for a smaller value
			// The comparison is strict, so a score equal to an existing one goes below it.
			if (s > rank[i]) {
				break;
			}
		}
		// If no slot is found the score did not rank and nothing is written. Otherwise lower
		// entries shift down one slot and the last one is dropped. Example: {50,40,30,20,10} with
		// 35 becomes {50,40,35,30,20}.
		if (i < scoreSlots) {
			for (j = scoreSlots - 1; j > i; j--) {
				rank[j] = rank[j - 1];
			}
			rank[i] = s;

			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream outputData = new DataOutputStream(bos);

			byte[] rec = null;

			try {
				recordStore = RecordStore
						.openRecordStore(recordStoreName, false);
				// Only slots from the insertion point down changed, so only records i+2 to 6 are
				// rewritten. The buffer is reset each pass so every record holds one string.
				for (k = i; k < scoreSlots; k++) {
					outputData.writeUTF(String.valueOf(rank[k]));
					rec = bos.toByteArray();
					recordStore.setRecord(k + 2, rec, 0, rec.length);
					bos.reset();
					rec = null;
				}
				recordStore.closeRecordStore();
			} catch (final Exception e) {
				e.printStackTrace();
				System.out.println("save score");
			} finally {
				rec = null;
			}
		}
		System.gc();

	}

	/**
	 * Loads all high scores from record store
	 * 
	 * @return Array of high scores
	 */
	public int[] loadScores() {
		ByteArrayInputStream bin = null;
		DataInputStream inputData = null;
		String value = null;
		// Slots not read because of a failure stay 0.
		int rank[] = new int[scoreSlots];

		try {
			// Open record store for reading
			final RecordStore store = RecordStore.openRecordStore(recordStoreName, false);

			// Read all score records
			for (int k = 0; k < scoreSlots; k++) {
				bin = new ByteArrayInputStream(store.getRecord(k + 2));

				inputData = new DataInputStream(bin);

				value = inputData.readUTF();

				rank[k] = Integer.parseInt(value);

				bin = null;
				inputData = null;
			}
			store.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("in read score!");
		}
		System.gc();
		return rank;

	}

	/**
	 * Static method to draw an image at specified anchor position
	 * 
	 * @param g
	 *            Graphics context
	 * @param image
	 *            Image to draw
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 * @param anchor
	 *            Anchor point
	 */
	static public void drawImage(final Graphics g, final Image image,
			final int x, final int y, final int anchor) {
		// A null image is skipped instead of throwing, so screens draw whatever images loaded.
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	/**
	 * Static method to draw a clipped portion of an image
	 * 
	 * @param g
	 *            Graphics context
	 * @param tarX
	 *            Target X position
	 * @param tarY
	 *            Target Y position
	 * @param image
	 *            Image to draw from
	 * @param sourceX
	 *            Source X position in image
	 * @param sourceY
	 *            Source Y position in image
	 * @param width
	 *            Width of region to draw
	 * @param height
	 *            Height of region to draw
	 * @param anchor
	 *            Anchor point
	 */
	static public void drawImageClipped(final Graphics g, final int tarX,
			final int tarY, final Image image, final int sourceX,
			final int sourceY, final int width, final int height,
			final int anchor) {

		// Store current clip
		final int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };

		// Set new clip based on anchor
		switch (anchor) {

		// The clip is narrowed to the target rectangle and the whole image is drawn shifted by the
		// source offset, so only the wanted region shows. The caller's clip is restored
		// afterwards. An anchor not listed below draws nothing, though the clip is still restored.
		case Graphics.LEFT | Graphics.TOP:
			g.setClip(tarX, tarY, width, height);
			drawImage(g, image, tarX - sourceX, tarY - sourceY,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.RIGHT | Graphics.TOP:
			g.setClip(tarX - width, tarY, width, height);
			drawImage(g, image, tarX - sourceX - width, tarY - sourceY,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.HCENTER | Graphics.TOP:
			g.setClip(tarX - width / 2, tarY, width, height);
			drawImage(g, image, tarX - sourceX - width / 2, tarY - sourceY,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.LEFT | Graphics.BOTTOM:
			g.setClip(tarX, tarY - height, width, height);
			drawImage(g, image, tarX - sourceX, tarY - sourceY - height,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.RIGHT | Graphics.BOTTOM:
			g.setClip(tarX - width, tarY - height, width, height);
			drawImage(g, image, tarX - sourceX - width, tarY - sourceY - height,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.HCENTER | Graphics.BOTTOM:
			g.setClip(tarX - width / 2, tarY - height, width, height);
			drawImage(g, image, tarX - sourceX - width / 2, tarY - sourceY
					- height, Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.LEFT | Graphics.VCENTER:
			g.setClip(tarX, tarY - height / 2, width, height);
			drawImage(g, image, tarX - sourceX, tarY - sourceY - height / 2,
					Graphics.LEFT | Graphics.TOP);
			break;
		case Graphics.RIGHT | Graphics.VCENTER:
			g.setClip(tarX - width, tarY - height / 2, width, height);
			drawImage(g, image, tarX - sourceX - width,
					tarY - sourceY - height / 2, Graphics.LEFT
							| Graphics.TOP);
			break;
		case Graphics.HCENTER | Graphics.VCENTER:
			// Example: tarX 88, width 100, sourceX 0 gives a clip from x 38 to 137 and an image
			// origin at 38. Odd sizes round down: height 19 puts the top 9 px above tarY.
			g.setClip(tarX - width / 2, tarY - height / 2, width, height);
			drawImage(g, image, tarX - sourceX - width / 2,
					tarY - sourceY - height / 2, Graphics.LEFT
							| Graphics.TOP);
			break;

		}

		// Restore original clip
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

}
