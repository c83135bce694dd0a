import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball rules of RaceScreen, played on small holes built here in the stream format of RaceScreen.loadLevel.
 * The game runs headless on its main menu, which leaves RaceScreen alone; the test drives its own RaceScreen
 * frame by frame (20 ms each) with the input bits the game passes: 1024 = FIRE held, 0 = nothing.
 */
public class RaceScreenTest {
	/** The green of the shipped hole: tiles (2,20)-(46,28), height 0; and its rails around it, in half tiles. */
	private static final int[] GREEN = { 1, 2, 20, 46, 28, 0 };
	private static final int[] RAILS = { 4, 40, 92, 40, 0, 92, 40, 92, 56, 0, 92, 56, 4, 56, 0, 4, 56, 4, 40, 0 };
	private static final int[] NONE = {};
	/** The ball's start in half tiles: x 3072, y 24576 in world units (1024 a tile), on the hole's row. */
	private static final int SX = 5, SY = 47, START_X = 3072, LINE_Y = 24576;
	private static final int EAST = 0, SOUTH = 256, WEST = 512, FULL = 1000;
	private static int[] s;
	private static RaceScreen race;

	@BeforeClass
	public static void startGame() {
		GameDriver.startToMainMenu();
		race = new RaceScreen(0, 0, 176, 208);
		s = RaceScreen.state;
	}

	@Test
	public void fullPowerShotAtARailComesBackOntoTheGreen() {
		load(level(GREEN, RAILS, NONE, SX, SY));
		shoot(EAST, FULL);
		int farthest = 0;
		for (int i = 0; i < 3000 && s[4] == 4; i++) {
			step(0);
			farthest = Math.max(farthest, s[15]);
		}
		assertTrue("reached the rail at x 47104: " + farthest, farthest > 46000);
		assertEquals("at rest, not out of bounds", 0, s[4]);
		assertTrue("came back off the rail: " + s[15], s[15] < farthest - 20000 && s[15] > 2048);
		assertEquals(LINE_Y, s[16]);
		assertEquals("on the green", 1, RaceScreen.getTileType(s[15] >> 10, s[16] >> 10));
	}

	/** The hole (sprite type 1) at half tiles (62, 47): its centre is x 32256 on the ball's line. */
	private static final int[] HOLE = { 62, 47, 0, 0, 1 };

	@Test
	public void holeTakesASlowBallAndScoresByStrokes() {
		load(level(GREEN, RAILS, HOLE, 56, SY));
		shoot(EAST, 40);
		assertEquals("short of the hole", 0, roll());
		assertEquals(0, s[30]);
		shoot(EAST, 200);
		assertEquals("in the hole", 9, roll());
		assertEquals(2, s[23]);
		assertEquals("in with the second stroke: scoreTable[1]", 800, s[30]);
		int frames = framesToTheEnd();
		// 101 frames until 2 s in the hole are over, 151 more until the 3 s of the result are
		assertEquals("the hole ends after 2 s in the hole and 3 s of the result", 252, frames);
		assertEquals(800, s[30]);
	}

	@Test
	public void fastBallRollsOverTheHole() {
		load(level(GREEN, RAILS, HOLE, 56, SY));
		shoot(EAST, FULL);
		for (int i = 0; i < 3000 && s[4] == 4 && s[15] < 33500; i++) {
			step(0);
		}
		assertTrue("past the hole: " + s[15], s[15] >= 33500);
		assertEquals("still rolling", 4, s[4]);
		assertEquals(0, s[30]);
	}

	@Test
	public void coinAddsFiftyOnce() {
		load(level(GREEN, RAILS, new int[] { 30, 47, 0, 0, 6 }, SX, SY));
		shoot(EAST, 400);
		assertEquals(0, roll());
		assertTrue("rolled past the coin at x 15872: " + s[15], s[15] > 17500);
		assertEquals(50, s[30]);
		assertEquals("the coin is taken", 110, RaceScreen.sprites[0][0]);
	}

	@Test
	public void teleportSendsTheBallToTheNextExit() {
		// an exit (type 3) before the entry (type 2), the entry at x 7680, the exit after it at x 41216, y 21760
		load(level(GREEN, RAILS, new int[] { 20, 47, 0, 0, 3, 14, 47, 0, 0, 2, 80, 41, 0, 0, 3 }, SX, SY));
		shoot(EAST, 250);
		for (int i = 0; i < 3000 && s[4] == 4 && s[15] < 8704; i++) {
			step(0);
		}
		assertEquals("at the exit after the entry", 41216, s[15]);
		assertEquals(21760, s[16]);
		assertEquals(0, roll());
		assertEquals(41216, s[15]);
		assertEquals(21760, s[16]);
	}

	@Test
	public void ninthStrokeEndsTheHole() {
		load(level(GREEN, RAILS, NONE, SX, SY));
		assertEquals(9, s[9]);
		for (int stroke = 1; stroke < 9; stroke++) {
			shoot(EAST, 40);
			assertEquals("aiming again after stroke " + stroke, 0, roll());
			assertEquals(stroke, s[23]);
		}
		shoot(EAST, 40);
		assertEquals("the hole is over", 12, roll());
		assertEquals(9, s[23]);
		int frames = framesToTheEnd();
		assertEquals("the hole ends after 3 s", 151, frames);
		assertEquals(0, s[30]);
	}

	@Test
	public void ballOutOfBoundsIsPutBackAfterASecond() {
		load(level(GREEN, NONE, NONE, SX, SY));
		shoot(WEST, 200);
		assertEquals("out of bounds", 15, roll());
		int x = s[15];
		assertTrue("on an outside tile: " + x, x < 2048 && RaceScreen.getTileType(x >> 10, s[16] >> 10) == 7);
		for (int i = 0; i < 50; i++) {
			assertEquals(15, step(0));
		}
		assertEquals(x, s[15]);
		assertEquals("back in play after a second", 4, step(0));
		assertEquals("put back where the stroke started", START_X, s[15]);
		assertEquals(LINE_Y, s[16]);
		assertEquals(0, roll());
		assertEquals(START_X, s[15]);
		assertEquals(1, s[23]);
	}

	@Test
	public void ballNudgedOnASlopeRollsDownhill() {
		// a slope (type 5: falls towards +x) on tiles 10..19, a flat green from tile 20, the ball on tile 15
		int[] rails = { 20, 40, 92, 40, 0, 92, 40, 92, 56, 0, 92, 56, 20, 56, 0, 20, 56, 20, 40, 0 };
		load(level(new int[] { 5, 10, 20, 20, 28, 0, 1, 20, 20, 46, 28, 0 }, rails, NONE, 30, SY));
		shoot(SOUTH, 1); // the weakest shot, across the slope
		assertEquals(0, roll());
		assertTrue("rolled down off the slope: " + s[15], s[15] > 20480);
		assertEquals(1, RaceScreen.getTileType(s[15] >> 10, s[16] >> 10));
	}

	/** Builds a level stream: terrain blocks (6 bytes each), rails (5), sprites (5, type last), the start. */
	private static byte[] level(int[] blocks, int[] rails, int[] sprites, int startX, int startY) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(blocks.length / 6);
		write(out, blocks);
		out.write(rails.length / 5);
		write(out, rails);
		out.write(sprites.length / 5);
		write(out, sprites);
		// no heading zones, the start, theme 0, origin (0, 0), one byte 0, goal score 1000, no decoration
		write(out, new int[] { 0, startX, startY, 0, 0, 0, 0, 3, 232, 0 });
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, int[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			out.write(bytes[i]);
		}
	}

	/**
	 * Starts a level as the game does (golfer 1: StageView has a ball figure for golfers 1 and 2 only), then reads the test's stream in its place and runs the loading steps. */
	private static void load(byte[] level) {
		race.startLevel(0, 1, 0, 65551, 0);
		try {
			Method m = RaceScreen.class.getDeclaredMethod("loadLevel", DataInputStream.class);
			m.setAccessible(true);
			m.invoke(race, new DataInputStream(new ByteArrayInputStream(level)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		while (race.advanceLoading() < 11) {
		}
		step(0);
		assertEquals("aiming after loading", 0, s[4]);
	}

	private static int step(int input) {
		return race.frameHandler(input, 20);
	}

	/** Aims, holds FIRE until the power bar reaches the power, releases it and steps to the stroke (mode 4). */
	private static void shoot(int heading, int power) {
		s[7] = heading;
		for (int i = 0; i < 200 && (s[4] != 1 || s[6] < power); i++) {
			step(1024);
		}
		for (int i = 0; i < 200 && s[4] != 4; i++) {
			step(0);
		}
		assertEquals("rolling after the shot", 4, s[4]);
	}

	/** Steps until the ball stops rolling; returns the mode then. */
	private static int roll() {
		for (int i = 0; i < 3000 && s[4] == 4; i++) {
			step(0);
		}
		return s[4];
	}

	/** Steps until the hole is over (frameHandler returns 11); the frames it took, at most 1000. */
	private static int framesToTheEnd() {
		int frames = 1;
		while (step(0) != 11 && frames < 1000) {
			frames++;
		}
		return frames;
	}
}
