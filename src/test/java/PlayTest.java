/*
 * Each mode is played in its own isolated game through GameDriver.isolated, so every scenario
 * starts with no records; onlineScores uses a different descriptor. Scenarios start at the main
 * menu, pick a mode with mode and wait for the screens each step leads to. They read private state
 * of DCGretzky, StageView, ScoreBoard and RaceScreen.state by reflection. The helpers that take a
 * driver class go through GameDriver.call, so they also work on the driver that restart returns.
 * That driver's classes come from a fresh loader and cannot be cast to this test's types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every play mode, played from the main menu with the keys. */
public class PlayTest {
	private static Object view(String name) {
		// gameCanvas is a static field of DCGretzky, cast to RaceScreen; the named field is then
		// read from its stageView.
		return GameDriver.field(StageView.class, ((RaceScreen) GameDriver.field(DCGretzky.class, null, "gameCanvas")).stageView, name);
	}

	private static String message() {
		return GameDriver.rowText((Panel) GameDriver.field(DCGretzky.class, GameDriver.game(), "messagePanel"), 0);
	}

	private static int unlocked(Class driver) throws Exception {
		Object game = GameDriver.call(driver, "game");
		// game.getClass() is DCGretzky as loaded by the driver's own loader, so the field lookup
		// matches the object's real class.
		return ((Integer) GameDriver.call(driver, "field", game.getClass(), game, "unlockedCount")).intValue();
	}

	/** Opens the high scores from the main menu, reads the best total and goes back. */
	static int highScore(Class driver) throws Exception {
		GameDriver.call(driver, "waitFor", 3);
		GameDriver.call(driver, "choose", 2);
		GameDriver.call(driver, "waitFor", 110);
		Object game = GameDriver.call(driver, "game");
		Object board = GameDriver.call(driver, "field", game.getClass(), game, "scoreBoard");
		// getScores is called by reflection because board comes from the driver's loader; the best
		// total is the first entry of getScores(0, 1).
		int best = ((int[]) board.getClass().getMethod("getScores", int.class, int.class).invoke(board, 0, 1))[0];
		GameDriver.call(driver, "press", GameDriver.SOFT_RIGHT);
		GameDriver.call(driver, "waitFor", 3);
		return best;
	}

	/** Opens the play menu and chooses its row. */
	private static void mode(int row) {
		// Relies on row 0 being selected on the main menu: DOWN then FIRE opens the play menu, and
		// the given number of DOWN presses then reaches the mode's row.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(11);
		for (int i = 0; i < row; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
	}

	/** Sinks the ball and reads the result box, then leaves it: the screen after the hole. */
	private static void sinkAndConfirm() {
		// A shot at power 512 sinks the ball here; screen 34 then shows text 149 in the result
		// box, and SOFT_LEFT leaves it.
		GameDriver.shoot(512);
		GameDriver.waitFor(34);
		assertEquals(GameDriver.text(149), message());
		GameDriver.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void tour() throws Throwable {
		GameDriver.isolated(PlayTest.class, "playTourHole");
	}

	@Test
	public void twoPlayers() throws Throwable {
		GameDriver.isolated(PlayTest.class, "playTwoPlayers");
	}

	@Test
	public void onlineScores() throws Throwable {
		GameDriver.isolated("src/test/resources/online.jad", PlayTest.class, "keepPlayPoints");
	}

	@Test
	public void training() throws Throwable {
		GameDriver.isolated(PlayTest.class, "playTraining");
	}

	@Test
	public void randomHole() throws Throwable {
		GameDriver.isolated(PlayTest.class, "playRandomHole");
	}

	static void playTourHole() throws Exception {
		GameDriver.startToMainMenu();
		GameDriver.playTourHole();
		GameDriver.press(GameDriver.UP);
		// UP moves the StageView zoom away from 0.6. Holding LEFT makes the heading state[7]
		// positive and holding RIGHT makes it negative. The heading is then set back to 0 before
		// the shot.
		assertNotEquals(0.6f, ((Float) view("zoom")).floatValue(), 0.001f);
		GameDriver.hold(GameDriver.LEFT, 300);
		assertTrue(RaceScreen.state[7] > 0);
		GameDriver.hold(GameDriver.RIGHT, 300);
		assertTrue(RaceScreen.state[7] < 0);
		RaceScreen.state[7] = 0;
		// '0' is pressed twice, and after the first press the StageView state reads 0.
		GameDriver.press('0');
		assertEquals(0, ((Integer) view("state")).intValue());
		GameDriver.press('0');
		sinkAndConfirm();
		GameDriver.waitFor(37);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(14);
		assertEquals(1, unlocked(GameDriver.class));
		// SOFT_RIGHT is pressed until the main menu shows, however many screens lie in between.
		while (GameDriver.screen() != 3) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		// The single hole gives a best total of 1000, and currentTrack must hold 65653 back on the
		// main menu.
		assertEquals(1000, highScore(GameDriver.class));
		assertEquals(65653, ((Integer) GameDriver.field(ResourceLoader.class, null, "currentTrack")).intValue());

		// restart reloads the classes but keeps the records, so the unlocked count of 1 and the
		// best total of 1000 must be read again through the new driver.
		Class again = GameDriver.restart();
		GameDriver.call(again, "answerFirstScreens");
		assertEquals(1, unlocked(again));
		assertEquals(1000, highScore(again));
	}

	static void playTwoPlayers() {
		GameDriver.startToMainMenu();
		mode(1);
		GameDriver.waitFor(13);
		GameDriver.press(GameDriver.FIRE);
		// Nine holes, two turns each. On hole 1 both players sink the ball, on hole 2 player 1
		// uses the cheat, and every other turn ends with '#'. Each team score must be 1000 times
		// the hole number, for example 3000 after hole 3, so a hole ended with '#' also counts
		// 1000.
		for (int hole = 1; hole <= 9; hole++) {
			for (int player = 1; player <= 2; player++) {
				GameDriver.waitFor(33);
				assertEquals("Player " + player + ", your turn!", message());
				GameDriver.press(GameDriver.SOFT_LEFT);
				GameDriver.waitFor(36);
				if (hole == 1) {
					sinkAndConfirm();
					continue;
				}
				if (hole == 2 && player == 1) {
					cheatThroughTheHole();
				} else {
					GameDriver.press('#');
					GameDriver.waitFor(34);
				}
				GameDriver.press(GameDriver.SOFT_LEFT);
			}
			// Only after the ninth hole does screen 40 show text 150 before the scores on screen
			// 37.
			if (hole == 9) {
				GameDriver.waitFor(40);
				assertEquals(GameDriver.text(150), message());
				GameDriver.press(GameDriver.SOFT_LEFT);
			}
			GameDriver.waitFor(37);
			int[] teams = (int[]) GameDriver.field(DCGretzky.class, GameDriver.game(), "teamScores");
			assertEquals(1000 * hole, teams[0]);
			assertEquals(1000 * hole, teams[1]);
			GameDriver.press(GameDriver.SOFT_LEFT);
		}
		// After the last scores the game returns to the play menu, screen 11.
		GameDriver.waitFor(11);
	}

	/** The cheat unlocks every hole, then '#' ends each hole at once. */
	private static void cheatThroughTheHole() {
		// These seven key presses bring up screen 115 with text 169 and set unlockedCount to 99;
		// '#' then ends the hole at once.
		int[] keys = { '6', '2', '3', '6', '3', '7', '7' };
		for (int i = 0; i < keys.length; i++) {
			GameDriver.press(keys[i]);
		}
		GameDriver.waitFor(115);
		assertEquals(GameDriver.text(169), message());
		assertEquals(99, ((Integer) GameDriver.field(DCGretzky.class, GameDriver.game(), "unlockedCount")).intValue());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(36);
		GameDriver.press('#');
		GameDriver.waitFor(34);
	}

	/** With the online scores (property 3) the high-score row has its other text and a hole's play points are kept. */
	static void keepPlayPoints() {
		GameDriver.startToMainMenu();
		assertEquals(GameDriver.text(31), GameDriver.rowText(GameDriver.panel(3), 2));
		GameDriver.playTourHole();
		sinkAndConfirm();
		GameDriver.waitFor(37);
		ScoreBoard board = (ScoreBoard) GameDriver.field(DCGretzky.class, GameDriver.game(), "scoreBoard");
		// Integer division makes the bound 1000 * 5950 / 40000 = 5950000 / 40000 = 148.
		assertTrue(board.getScores(-1, 1)[0] >= 1000 * 5950 / 40000);
	}

	static void playTraining() {
		GameDriver.startToMainMenu();
		mode(2);
		// Positive entries are screens to wait for and negative entries are keys to press. Screen
		// 100 and odd screens such as 101 are dismissed with SOFT_LEFT. The even screens 102, 104
		// and 106 are left for the key that follows them.
		int[] prompts = { 100, 101, 102, GameDriver.LEFT, 103, 104, GameDriver.RIGHT, 105, 106, GameDriver.FIRE, 107 };
		for (int i = 0; i < prompts.length; i++) {
			if (prompts[i] < 0) {
				GameDriver.press(prompts[i]);
			} else {
				GameDriver.waitFor(prompts[i]);
				if (prompts[i] % 2 == 1 || prompts[i] == 100) {
					GameDriver.press(GameDriver.SOFT_LEFT);
				}
			}
		}
		GameDriver.waitFor(33);
		assertEquals(GameDriver.text(123), message());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(36);
		cheatThroughTheHole();
	}

	static void playRandomHole() {
		GameDriver.startToMainMenu();
		mode(3);
		GameDriver.waitFor(33);
		// The random hole opens with text 134; after the shot and the scores the game returns to
		// the play menu.
		assertEquals(GameDriver.text(134), message());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(36);
		sinkAndConfirm();
		GameDriver.waitFor(37);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(11);
	}
}
