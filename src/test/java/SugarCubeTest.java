/*
 * Runs the SugarCube game end to end: start boots PaneMIDlet in MicroEmulator's headless mode, and
 * attach pulls the canvas, its GameEngine and the engine's Player array out by reflection. Keys go
 * through press, which hands each one to the canvas and waits for the engine thread to clear
 * canvas.lastKeyCode, so every step sees the key before it already handled. waitFor polls engine
 * fields for up to 15 seconds. Results come from engine fields, the record store through readLevel
 * and loadScores, and single pixels of an offscreen paint. stopEngine ends the engine thread after
 * each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each test starts the real PaneMIDlet in MicroEmulator's headless mode, presses keys as the phone
 * does and reads the results from the engine's fields, the record store and a painted screen.
 */
public class SugarCubeTest {
	/**
	 * Key codes handed to canvas.keyPressed; play turns the letters U, D, L, R into UP, DOWN,
	 * LEFT, RIGHT by position.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, BACK = -11;
	// Colours of the placeholder art (src/main/resources/images)
	static final int ROW_SELECTED = 0xffaa3c, ROW = 0xf08cbe, DIGIT = 0xb41e5a, DIGIT_LOCKED = 0x969696,
			WALL = 0x965a32, CUBE_LEVEL1 = 0xebf5ff, SPRITE_PLAYING = 0xf0c83c, SPRITE_LOST = 0x6464a0,
			SPRITE_WON = 0x3cb450;
	/**
	 * Moves that join level 1's five cubes into its shape; the tests play it and also replay its
	 * first 12 or 14 keys.
	 */
	static final String CLEAR_LEVEL1 = "URRUDDDDRRRRRRR";

	/**
	 * Both are set by attach and replaced when the MIDlet is started again.
	 */
	SugarCubeCanvas canvas;
	GameEngine engine;
	Player[] players; // the engine's sounds: 0 music, 1 merge, 2 cleared, 3 failed, 4 all cleared

	/**
	 * Engine stays null if a test failed before attach, so there is no thread to stop; the join
	 * waits up to 5 s for the loop to see running == false before the next test boots a new
	 * MIDlet.
	 */
	@After
	public void stopEngine() throws Exception {
		if (engine != null) {
			engine.running = false;
			((Thread) field(engine, "thread")).join(5000);
		}
	}

	@Test
	public void startShowsThreeSplashesWithMusicThenTheMenu() throws Exception {
		start();
		assertEquals(0x5078c8, pixel(paint(), 88, 110)); // internet.png
		waitFor(() -> engine.stage == 1); // the first splash ends by itself
		press(FIRE);
		assertEquals(2, engine.stage);
		// The music player starts on the second splash and is released, leaving a null slot, once
		// the menu opens.
		assertEquals(Player.STARTED, players[0].getState());
		press(FIRE);
		assertEquals(GameEngine.STATE_MENU, engine.state);
		assertNull(players[0]);
	}

	@Test
	public void mainMenuWindowWrapsWithTheSelection() throws Exception {
		// From entry 0, UP wraps to entry 5; the DOWNs then select 0, 1 and 2 while cursorPos
		// stays 5 and drops to 0 only on the third step.
		toMenu();
		press(UP);
		assertMenu(5, 5);
		press(DOWN);
		assertMenu(0, 5);
		press(DOWN);
		assertMenu(1, 5);
		press(DOWN);
		assertMenu(2, 0);
		Image screen = paint();
		// The top row is drawn unselected and the selection lower down, at y 131.
		assertEquals(ROW, pixel(screen, 32, 65));
		assertEquals(ROW_SELECTED, pixel(screen, 32, 131));
		press(SOFT_RIGHT);
		assertEquals(GameEngine.STATE_EXIT_CONFIRM, engine.state);
	}

	@Test
	public void levelPickerWrapsAndStartsOnlyUnlockedLevels() throws Exception {
		toMenu();
		// FIRE opens the picker at level 1, and DOWN wraps it to level 13, which is still locked.
		press(FIRE, DOWN);
		assertEquals(GameEngine.STATE_LEVEL_SELECT, engine.state);
		assertEquals(13, engine.level);
		assertEquals(DIGIT_LOCKED, pixel(paint(), 70, 126));
		// FIRE on a locked level leaves the picker open; UP then wraps from 13 back to 1.
		press(FIRE);
		assertEquals(GameEngine.STATE_LEVEL_SELECT, engine.state);
		press(UP);
		assertEquals(1, engine.level);
		assertEquals(DIGIT, pixel(paint(), 70, 126));
		press(BACK);
		assertEquals(GameEngine.STATE_MENU, engine.state);
		press(FIRE, FIRE);
		assertEquals(GameEngine.STATE_PLAYING, engine.state);
		assertEquals(1, engine.savedLevel);
	}

	@Test
	public void movesMergeGroupsUntilOneIsLeft() throws Exception {
		startLevel1();
		int walls = 0, cubes = 0;
		// Grid cells hold 1 for a wall and 2 for a cube, and each count must match its entry list
		// in levelMaps.
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++) {
				walls += engine.grid[i][j] == 1 ? 1 : 0;
				cubes += engine.grid[i][j] == 2 ? 1 : 0;
			}
		assertEquals(SugarCubeCanvas.levelMaps[0][0].length, walls);
		assertEquals(SugarCubeCanvas.levelMaps[0][1].length, cubes);
		Image board = paint();
		assertEquals(WALL, pixel(board, 29, 55)); // wall at row 5, column 2
		assertEquals(CUBE_LEVEL1, pixel(board, 49, 85)); // cube at row 8, column 4
		assertEquals(SPRITE_PLAYING, pixel(board, 150, 190));
		// The first 14 keys of the clearing sequence on the number keys: merges on the 12th and 14th
		int[] groupsAfter = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 2 };
		for (int k = 0; k < groupsAfter.length; k++) {
			// Index in "ULRD" times 2 plus 50 gives MIDP's number-key codes: U gives 50 (key 2), L
			// 52, R 54, D 56.
			press(50 + 2 * "ULRD".indexOf(CLEAR_LEVEL1.charAt(k)));
			assertEquals("groups after key " + (k + 1), groupsAfter[k], groups());
			// The merge sound (players[1]) is started from the first merge, key 12 (k == 11),
			// onward.
			assertEquals(k >= 11, players[1].getState() == Player.STARTED);
		}
		assertEquals(GameEngine.STATE_PLAYING, engine.state);
	}

	@Test
	public void clearingALevelScoresUnlocksAndLoadsTheNext() throws Exception {
		startLevel1();
		play(CLEAR_LEVEL1);
		waitFor(() -> players[2].getState() == Player.STARTED);
		assertEquals(GameEngine.STATE_LEVEL_CLEARED, engine.state);
		// A stopped Player returns to PREFETCHED, so this shows the merge sound was stopped rather
		// than closed.
		assertEquals(Player.PREFETCHED, players[1].getState()); // the merge sound was stopped
		assertEquals(100, engine.score);
		assertEquals(2, engine.unlockedLevel);
		assertEquals(2, canvas.readLevel());
		assertEquals(SPRITE_WON, pixel(paint(), 150, 190));
		Player cleared = players[2];
		waitForLevel2();
		assertEquals(2, engine.savedLevel);
		assertEquals(Player.CLOSED, cleared.getState()); // the next level's load closes the old sounds
	}

	@Test
	public void joiningTheWrongShapeFailsAndSavesTheScore() throws Exception {
		startLevel1();
		play("URRUURRURRRR");
		// Set by hand just before the failing move, so the saved score 250 can only come from this
		// field.
		engine.score = 250;
		play("R"); // joins all five three rows high, but not as the level's shape
		waitFor(() -> players[3].getState() == Player.STARTED);
		assertEquals(GameEngine.STATE_LEVEL_FAILED, engine.state);
		assertEquals(250, canvas.loadScores()[0]);
		assertEquals(1, canvas.readLevel());
		assertEquals(SPRITE_LOST, pixel(paint(), 150, 190));
		// After the failure the game returns to the picker with the score reset to 0.
		waitFor(() -> engine.state == GameEngine.STATE_LEVEL_SELECT);
		assertEquals(0, engine.score);
	}

	@Test
	public void clearingLevel13ShowsTheAllClearScreen() throws Exception {
		startLevel1();
		// Level 13's cubes one move short of its shape: seven joined and blocked below by walls,
		// the eighth one cell above its place.
		engine.level = 13;
		// The board is rebuilt by hand; levelMaps coordinates are 1-based, so each wall is written
		// at index minus 1.
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++)
				engine.grid[i][j] = 0;
		for (byte[] wall : SugarCubeCanvas.levelMaps[12][0])
			engine.grid[wall[0] - 1][wall[1] - 1] = 1;
		byte[][] cubes = { { 7, 8 }, { 8, 6 }, { 8, 7 }, { 8, 8 }, { 8, 9 }, { 9, 7 }, { 9, 8 }, { 6, 7 } };
		for (byte[] cube : cubes)
			engine.grid[cube[0]][cube[1]] = 2;
		// positions lists the cubes in grid order (row, column); groupEnds {6,0,0,0,0,0,0,7}
		// counts as 2 groups in groups(): index 0 always counts and index 7 is the only other
		// non-zero entry.
		setField(engine, "positions", cubes);
		setField(engine, "groupEnds", new byte[] { 6, 0, 0, 0, 0, 0, 0, 7 });
		// DOWN moves the eighth cube from row 6 to row 7, completing the shape, while the walls
		// hold the group of seven.
		press(DOWN);
		waitFor(() -> players[4].getState() == Player.STARTED);
		assertEquals(GameEngine.STATE_ALL_CLEARED, engine.state);
		assertEquals(13, canvas.readLevel());
		assertEquals(100, canvas.loadScores()[0]);
		assertEquals(SPRITE_WON, pixel(paint(), 150, 190));
		waitFor(() -> engine.state == GameEngine.STATE_LEVEL_SELECT);
		// After the all-clear screen the picker reopens at level 1.
		assertEquals(1, engine.level);
	}

	@Test
	public void pauseMenuContinuesAndExitsToTheMenuSavingTheScore() throws Exception {
		startLevel1();
		clearLevel1();
		press(BACK);
		assertEquals(GameEngine.STATE_PAUSE_MENU, engine.state);
		paint();
		press(FIRE);
		assertEquals(GameEngine.STATE_PLAYING, engine.state);
		// SOFT_RIGHT opens the pause menu and five DOWNs leave entry 4 selected with cursorPos 2;
		// UP then picks entry 3, which exits to the main menu.
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, engine.stage);
		assertEquals(2, engine.cursorPos);
		press(UP, FIRE);
		waitFor(() -> engine.state == GameEngine.STATE_MENU);
		assertEquals(100, canvas.loadScores()[0]);
		assertEquals(2, canvas.readLevel());
		press(FIRE, FIRE, BACK, DOWN, DOWN, DOWN, FIRE); // level 1 again, then exit to the menu
		waitFor(() -> engine.state == GameEngine.STATE_MENU);
		assertEquals(2, canvas.readLevel()); // level 2 stays unlocked
	}

	@Test
	public void pauseScreenAndHidingTheCanvasStopTheGame() throws Exception {
		startLevel1();
		press(SOFT_LEFT);
		assertEquals(GameEngine.STATE_PAUSED, engine.state);
		// The paused screen paints black at its corner.
		assertEquals(0, pixel(paint(), 10, 10));
		// Moves are ignored while paused.
		press(RIGHT);
		assertEquals(GameEngine.STATE_PAUSED, engine.state);
		press(SOFT_LEFT);
		assertEquals(GameEngine.STATE_PLAYING, engine.state);
		// The first 12 moves of the level 1 sequence end in a merge, which starts the merge sound.
		play(CLEAR_LEVEL1.substring(0, 12));
		assertEquals(Player.STARTED, players[1].getState());
		// Showing another Displayable hides the canvas; the engine then pauses by itself and stops
		// the merge sound.
		Display.getDisplay(PaneMIDlet.instance).setCurrent(new Form(""));
		waitFor(() -> engine.state == GameEngine.STATE_PAUSED);
		assertEquals(Player.PREFETCHED, players[1].getState());
	}

	@Test
	public void soundSettingAppliesOnFireAndBackCancels() throws Exception {
		toMenu();
		// Entry 1 opens sound settings; DOWN changes soundToggle to 1 without applying it.
		press(DOWN, FIRE, DOWN);
		assertEquals(GameEngine.STATE_SOUND_SETTINGS, engine.state);
		assertEquals(1, engine.soundToggle);
		paint();
		// BACK discards the change, so the toggle returns to 0.
		press(BACK);
		waitFor(() -> engine.state == GameEngine.STATE_MENU);
		assertEquals(0, engine.soundToggle);
		// FIRE applies the toggle and returns to the menu with entry 1 selected.
		press(FIRE, DOWN, FIRE);
		waitFor(() -> engine.state == GameEngine.STATE_MENU);
		assertEquals(1, engine.stage);
		assertEquals(1, engine.soundToggle);
		press(UP, FIRE, FIRE);
		// With soundToggle 1 the merge after these 12 moves happens but its sound is not started.
		play(CLEAR_LEVEL1.substring(0, 12));
		assertEquals(4, groups());
		assertNotEquals(Player.STARTED, players[1].getState());
	}

	@Test
	public void helpOpensATopicAndScrollsItsText() throws Exception {
		toMenu();
		press(DOWN, DOWN, FIRE);
		settle();
		assertEquals(GameEngine.STATE_HELP_MENU, engine.state);
		paint();
		// Three DOWNs scroll the topic list by one; UP then selects topic 2, whose text
		// helpTexts[2] opens.
		press(DOWN, DOWN, DOWN);
		assertEquals(1, engine.scroll);
		press(UP, FIRE);
		settle();
		assertEquals(GameEngine.STATE_HELP_PAGE, engine.state);
		// Fourteen DOWNs are enough to reach the last scroll position, the text length minus 5.
		for (int i = 0; i < 14; i++)
			press(DOWN);
		assertEquals(canvas.helpTexts[2].length - 5, engine.scroll);
		paint();
		press(BACK);
		settle();
		assertEquals(GameEngine.STATE_HELP_MENU, engine.state);
		// Leaving a topic resets the scroll to 0.
		assertEquals(0, engine.scroll);
		backToMenu(2);
	}

	@Test
	public void highScoresShowTheStoredScores() throws Exception {
		toMenu();
		canvas.saveScore(300);
		canvas.saveScore(120);
		press(DOWN, DOWN, DOWN, FIRE);
		settle();
		assertEquals(GameEngine.STATE_HIGH_SCORES, engine.state);
		// Empty slots of the five-entry table show as 0.
		assertArrayEquals(new int[] { 300, 120, 0, 0, 0 }, canvas.rankedValues);
		paint();
		backToMenu(3);
	}

	@Test
	public void aboutScrollsAndReturnsToTheMenu() throws Exception {
		toMenu();
		press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN);
		assertEquals(GameEngine.STATE_ABOUT, engine.state);
		assertEquals(canvas.aboutTexts.length - 5, engine.scroll);
		paint();
		backToMenu(4);
	}

	@Test
	public void exitConfirmTogglesAndYesEndsTheMidlet() throws Exception {
		toMenu();
		// RIGHT moves the choice off its starting option, so the FIRE below answers no; without
		// RIGHT, FIRE answers yes.
		press(SOFT_RIGHT, RIGHT);
		assertEquals(GameEngine.STATE_EXIT_CONFIRM, engine.state);
		paint();
		press(FIRE); // no
		assertEquals(GameEngine.STATE_MENU, engine.state);
		// BACK in the main menu stays there.
		press(BACK, BACK);
		assertEquals(GameEngine.STATE_MENU, engine.state);
		// Kept in a local variable so the check still reads this MIDlet after it is destroyed.
		PaneMIDlet midlet = PaneMIDlet.instance;
		press(SOFT_RIGHT, FIRE); // yes
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void progressStaysForTheNextRun() throws Exception {
		startLevel1();
		clearLevel1();
		PaneMIDlet midlet = PaneMIDlet.instance;
		// From the pause menu, entry 4 then two FIREs end the MIDlet.
		press(BACK, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // exit the game from the pause menu
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // the phone starts it again
		// The restarted MIDlet has a new canvas and engine, so they are read again.
		attach();
		assertEquals(2, engine.unlockedLevel);
		assertEquals(100, canvas.loadScores()[0]);
		// Three FIREs reach the menu, the fourth opens the picker at level 1 and UP moves it to
		// level 2.
		press(FIRE, FIRE, FIRE, FIRE, UP, FIRE);
		assertEquals(GameEngine.STATE_PLAYING, engine.state);
		assertEquals(2, engine.savedLevel);
	}

	@Test
	public void wallsAndTheEdgeBlockAWholeGroupButOtherCubesDoNot() throws Exception {
		startLevel1();
		// The fourth LEFT joins a cube to the one a wall stopped, leaving 4 groups.
		play("LLLL"); // the fourth key joins a cube to the one a wall stopped
		assertEquals(4, groups());
		play("L"); // the wall holds the whole pair; the lone cube on row 8 still moves
		assertEquals(2, engine.grid[8][3]);
		assertEquals(2, engine.grid[8][4]);
		assertEquals(2, engine.grid[8][7]);
		assertEquals(0, engine.grid[8][8]);
		// Ten RIGHTs take three joined cubes to the right edge; the extra RIGHT must leave them at
		// columns 13 to 15 and column 12 empty.
		play("RRRRRRRRRR"); // three cubes joined against the right edge
		play("R");
		assertEquals(0, engine.grid[8][12]);
		for (int j = 13; j < 16; j++)
			assertEquals(2, engine.grid[8][j]);
		assertEquals(2, engine.grid[6][14]);
	}

	@Test
	public void highScoresKeepTheFiveBestInOrder() throws Exception {
		start();
		// Five scores fill the table, sorted high to low; 35 then pushes out the lowest, 10, and 5
		// is below all five and is dropped.
		for (int s : new int[] { 30, 50, 10, 40, 20 })
			canvas.saveScore(s);
		assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, canvas.loadScores());
		canvas.saveScore(35);
		assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, canvas.loadScores());
		canvas.saveScore(5);
		assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, canvas.loadScores());
	}

	private void start() throws Exception {
		// Record stores are kept in memory, and the system class loader lets the MIDlet's classes
		// be the test's own, so the casts in attach hold.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PaneMIDlet" });
		attach();
	}

	private void attach() throws Exception {
		canvas = PaneMIDlet.instance.canvas;
		engine = (GameEngine) field(canvas, "engine");
		players = (Player[]) field(engine, "players");
	}

	/**
	 * Three FIREs take the game past the splash screens to the main menu.
	 */
	private void toMenu() throws Exception {
		start();
		press(FIRE, FIRE, FIRE);
	}

	/**
	 * The first FIRE opens the level picker at level 1 and the second starts that level.
	 */
	private void startLevel1() throws Exception {
		toMenu();
		press(FIRE, FIRE);
	}

	private void clearLevel1() throws Exception {
		play(CLEAR_LEVEL1);
		waitForLevel2();
	}

	/** Waits until level 2 is loaded: its cube at row 6, column 6 is placed after savedLevel and the walls. */
	private void waitForLevel2() throws Exception {
		waitFor(() -> engine.state == GameEngine.STATE_PLAYING && engine.grid[6][6] == 2);
	}

	/** Presses each key once the game takes keys again, and waits until the engine has handled it. */
	private void press(int... keys) throws Exception {
		// Outside loading, each key waits for the countdown and slide-in to end so it is not taken
		// early; during loading it is sent at once.
		for (int key : keys) {
			if (engine.state != GameEngine.STATE_LOADING)
				settle();
			canvas.keyPressed(key);
			// The engine thread clears lastKeyCode once it has handled the key, so the next step
			// sees its effect.
			waitFor(() -> canvas.lastKeyCode == 0);
		}
	}

	/** Back from a screen that the main menu opened, which comes back with that entry selected. */
	private void backToMenu(int entry) throws Exception {
		press(BACK);
		waitFor(() -> engine.state == GameEngine.STATE_MENU);
		assertEquals(entry, engine.stage);
	}

	/** Waits until a countdown and a slide-in are over. */
	private void settle() throws Exception {
		waitFor(() -> engine.timer == 0 && !canvas.slidingIn);
	}

	/**
	 * Position in "UDLR" maps U to -1, D to -2, L to -3, R to -4; a letter outside it gives key
	 * code 0.
	 */
	private void play(String moves) throws Exception {
		for (char move : moves.toCharArray())
			press(-1 - "UDLR".indexOf(move));
	}

	/**
	 * The failure message reads engine.state on each poll, so this needs attach to have run; it
	 * polls every 10 ms and fails after 15 s.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + engine.state, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private void assertMenu(int stage, int cursorPos) {
		assertEquals(stage, engine.stage);
		assertEquals(cursorPos, engine.cursorPos);
	}

	/**
	 * Counts the non-zero ends after index 0 and adds one for index 0: for example,
	 * {6,0,0,0,0,0,0,7} gives 2.
	 */
	private int groups() throws Exception {
		byte[] ends = (byte[]) field(engine, "groupEnds");
		int groups = 1;
		for (int i = 1; i < ends.length; i++)
			groups += ends[i] != 0 ? 1 : 0;
		return groups;
	}

	private Image paint() {
		// Paints into a 176 by 220 offscreen image, so pixel checks do not depend on the
		// emulator's display.
		Image image = Image.createImage(176, 220);
		canvas.paint(image.getGraphics());
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so colours compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
