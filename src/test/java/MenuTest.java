/*
 * The tests drive the menus of a single running game, started once by startGame, so they share its
 * state and each must leave a screen from which toMainMenu can get back. Before each test,
 * toMainMenu presses the right soft key until screen 3 shows and selects row 0. The helpers
 * select, open and back move the selection, choose a row and wait for the screen it opens; waitFor
 * fails after twenty seconds if that screen never comes. Private fields of DCGretzky and Panel are
 * read through GameDriver.field or written through setField.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, pages and message boxes (Panel) as the player drives them with keys. */
public class MenuTest {
	private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
			RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE, SOFT_LEFT = GameDriver.SOFT_LEFT,
			SOFT_RIGHT = GameDriver.SOFT_RIGHT;

	@BeforeClass
	public static void startGame() {
		GameDriver.startToMainMenu();
	}

	/** Back (right soft key) until the main menu, its first row selected. */
	@Before
	public void toMainMenu() {
		// Ten presses bound the loop so a screen that ignores the soft key cannot hang the test;
		// waitFor then fails if the main menu is still not shown.
		for (int i = 0; i < 10 && GameDriver.screen() != 3; i++) {
			GameDriver.press(SOFT_RIGHT);
			GameDriver.sleep(200);
		}
		GameDriver.waitFor(3);
		select(3, 0);
	}

	@Test
	public void mainMenuRowsOpenTheirScreens() {
		// Each pair is a main-menu row and the screen it opens; back(3) returns to the main menu
		// before the next row is tried.
		int[][] rowScreen = { { 1, 11 }, { 2, 110 }, { 3, 4 }, { 6, 5 }, { 7, 10 } };
		for (int i = 0; i < rowScreen.length; i++) {
			open(3, rowScreen[i][0], rowScreen[i][1]);
			back(3);
		}
		select(3, 0);
	}

	@Test
	public void turningTheScreenOnTheHighScoresKeepsThem() {
		ResourceLoader.GameCanvas c = (ResourceLoader.GameCanvas) GameDriver.canvas();
		int w = c.getWidth(), h = c.getHeight();
		open(3, 2, 110);
		// Swapping width and height acts as a turn of the screen; the last sizeChanged restores
		// the size so later tests see the original canvas.
		c.sizeChanged(h, w);
		assertEquals(110, GameDriver.screen());
		back(3);
		c.sizeChanged(w, h);
	}

	@Test
	public void quitAskedAndNoReturnsToMainMenu() {
		GameDriver.press(SOFT_RIGHT);
		GameDriver.waitFor(19);
		// On the quit question (screen 19) the left soft key shows 2 and the right one 7, and the
		// right one leads back to the main menu without stopping the MIDlet.
		assertEquals(2, GameDriver.softKey(0));
		assertEquals(7, GameDriver.softKey(1));
		GameDriver.press(SOFT_RIGHT);
		GameDriver.waitFor(3);
		assertFalse(GameDriver.game().stopped);
	}

	@Test
	public void playMenuHasTheFourModes() {
		open(3, 1, 11);
		Panel p = GameDriver.panel(11);
		for (int row = 0; row < 4; row++) {
			assertEquals(ResourceLoader.getText(140 + row), GameDriver.rowText(p, row));
			assertEquals(row, p.selectedIndex);
			GameDriver.press(DOWN);
		}
		assertEquals("four rows, then wraps to the first", 0, p.selectedIndex);
		back(3);
	}

	@Test
	public void soundRowTogglesSound() {
		open(3, 3, 4);
		// Row 3 of the options is the sound row: FIRE toggles it, LEFT turns it off, RIGHT turns
		// it on, and getResult(3) reports the same state as 0 or 1.
		select(4, 3);
		assertTrue(soundOn());
		GameDriver.press(FIRE);
		assertFalse(soundOn());
		assertEquals(0, GameDriver.panel(4).getResult(3));
		GameDriver.press(FIRE);
		assertTrue(soundOn());
		GameDriver.press(LEFT);
		assertFalse(soundOn());
		GameDriver.press(RIGHT);
		assertTrue(soundOn());
		assertEquals(1, GameDriver.panel(4).getResult(3));
		select(4, 0);
		back(3);
	}

	@Test
	public void resetProgressAsksThenClears() {
		// Set to 5 by reflection so the reset has progress to clear; the assert reads it back as
		// 0.
		setField("unlockedCount", new Integer(5));
		resetProgress();
		assertEquals(0, ((Integer) GameDriver.field(DCGretzky.class, GameDriver.game(), "unlockedCount")).intValue());
		back(3);
	}

	@Test
	public void languageListSwitchesTheTexts() {
		// Text 78 is compared across the switches: Deutsch must change it, row 3 of the main menu
		// must show the new text, and FIRE on the reopened list must bring the English text back.
		String english = ResourceLoader.getText(78);
		open(3, 3, 4);
		open(4, 2, 6);
		assertEquals("Deutsch", GameDriver.rowText(GameDriver.panel(6), 1));
		select(6, 1);
		GameDriver.press(FIRE);
		GameDriver.waitFor(4);
		String german = ResourceLoader.getText(78);
		assertFalse(english.equals(german));
		assertEquals(german, GameDriver.rowText(GameDriver.panel(3), 3));
		open(4, 2, 6);
		GameDriver.press(FIRE);
		GameDriver.waitFor(4);
		assertEquals(english, ResourceLoader.getText(78));
		select(4, 0);
		back(3);
	}

	@Test
	public void helpTopicsAreTextPages() {
		open(3, 6, 5);
		// Rows 0 to 2 of the help menu open screens 7, 8 and 9; each shows soft key 5 on the
		// right, and back returns to screen 5.
		for (int row = 0; row < 3; row++) {
			open(5, row, 7 + row);
			assertEquals(5, GameDriver.softKey(1));
			back(5);
		}
		select(5, 0);
		back(3);
	}

	@Test
	public void lockedCoursesCannotBeChosen() {
		// After the reset, the states array marks row 0 with 0 and the checked rows with 1.
		resetProgress();
		back(3);
		open(3, 1, 11);
		open(11, 1, 13);
		Panel p = GameDriver.panel(13);
		int[] states = (int[]) GameDriver.field(Panel.class, p, "states");
		assertEquals(0, states[0]);
		// The step of 9 checks rows 1 and 10 only; after FIRE on each, screen 13 is still shown
		// 300 ms later.
		for (int row = 1; row < 11; row += 9) {
			assertEquals(1, states[row]);
			select(13, row);
			GameDriver.press(FIRE);
			GameDriver.sleep(300);
			assertEquals(13, GameDriver.screen());
		}
		select(13, 0);
		back(11);
		select(11, 0);
		back(3);
	}

	@Test
	public void pauseMenuResumesAndQuitsToMainMenu() {
		// In play, left soft key 9 opens screen 0, whose first row is text 147; FIRE returns to
		// play, and a second pause followed by SOFT_RIGHT leads to the main menu.
		GameDriver.playTourHole();
		assertEquals(9, GameDriver.softKey(0));
		GameDriver.press(SOFT_LEFT);
		GameDriver.waitFor(0);
		assertEquals(13, GameDriver.softKey(1));
		assertEquals(ResourceLoader.getText(147), GameDriver.rowText(GameDriver.panel(0), 0));
		GameDriver.press(FIRE);
		GameDriver.waitFor(36);
		GameDriver.press(SOFT_LEFT);
		GameDriver.waitFor(0);
		GameDriver.press(SOFT_RIGHT);
		GameDriver.waitFor(3);
	}

	/** Options, reset: the question (18), OK shows the message (114), its OK returns to options (4). */
	private void resetProgress() {
		open(3, 3, 4);
		select(4, 0);
		GameDriver.press(FIRE);
		GameDriver.waitFor(18);
		GameDriver.press(SOFT_LEFT);
		GameDriver.waitFor(114);
		GameDriver.sleep(400);
		Panel box = (Panel) GameDriver.field(DCGretzky.class, GameDriver.game(), "messagePanel");
		assertEquals(ResourceLoader.getText(84), GameDriver.rowText(box, 0));
		GameDriver.press(FIRE);
		GameDriver.waitFor(4);
	}

	/** Moves the selection of the shown panel with UP/DOWN to the row. */
	private static void select(int panel, int row) {
		Panel p = GameDriver.panel(panel);
		// At most 20 presses, DOWN while below the row and UP while above it; the assert fails if
		// the row is never reached.
		for (int i = 0; i < 20 && p.selectedIndex != row; i++) {
			GameDriver.press(p.selectedIndex < row ? DOWN : UP);
		}
		assertEquals(row, p.selectedIndex);
	}

	private static void open(int panel, int row, int screen) {
		select(panel, row);
		GameDriver.press(FIRE);
		GameDriver.waitFor(screen);
	}

	private static void back(int screen) {
		GameDriver.press(SOFT_RIGHT);
		GameDriver.waitFor(screen);
	}

	private static boolean soundOn() {
		return ((Boolean) GameDriver.field(DCGretzky.class, GameDriver.game(), "soundOn")).booleanValue();
	}

	/**
	 * Writes a private field of the running DCGretzky; any reflection failure is rethrown
	 * unchecked so the test fails.
	 */
	private static void setField(String name, Object value) {
		try {
			java.lang.reflect.Field f = DCGretzky.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(GameDriver.game(), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
