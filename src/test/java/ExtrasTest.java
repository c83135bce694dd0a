/*
 * Each test runs its scenario through GameDriver.isolated, so it gets freshly loaded classes and
 * no saved records, and one test uses a descriptor without more-games links. The scenarios are
 * static because isolated calls them by name in the fresh class loader. Each one starts at the
 * main menu, chooses rows with keys, waits for the screen number each step leads to and reads
 * private state by reflection, such as PageNavigator's static pageIndex through page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tips (MenuView), the share dialog and the more-games pages, from the main menu. */
public class ExtrasTest {
	/**
	 * Reads a static field, so the owner is null; the int value comes back boxed as an Integer.
	 */
	private static int page() {
		return ((Integer) GameDriver.field(PageNavigator.class, null, "pageIndex")).intValue();
	}

	@Test
	public void tipsShareAndMoreGames() throws Throwable {
		GameDriver.isolated(ExtrasTest.class, "useTheExtras");
	}

	@Test
	public void moreGamesWithoutLinksReturnsToTheMainMenu() throws Throwable {
		GameDriver.isolated("src/test/resources/nolinks.jad", ExtrasTest.class, "openMoreGamesWithoutLinks");
	}

	static void openMoreGamesWithoutLinks() {
		GameDriver.startToMainMenu();
		// Read before row 4 is chosen, so the test can check that currentTrack holds the same
		// value once the game is back on the main menu.
		Object music = GameDriver.field(ResourceLoader.class, null, "currentTrack");
		GameDriver.choose(4);
		GameDriver.sleep(300);
		// Without links, row 4 leads straight back to screen 3, the main menu.
		assertEquals(3, GameDriver.screen());
		assertEquals("the music plays again", music, GameDriver.field(ResourceLoader.class, null, "currentTrack"));
	}

	static void useTheExtras() {
		GameDriver.startToMainMenu();
		assertEquals(GameDriver.text(89), GameDriver.rowText(GameDriver.panel(3), 0));
		GameDriver.choose(0);
		GameDriver.waitFor(113);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(3);

		GameDriver.choose(5);
		GameDriver.waitFor(112);
		// The expected text is text 168 with its placeholder filled by "0", compared with
		// DialogScreen's static text field.
		assertEquals(ResourceLoader.formatText(GameDriver.text(168), new String[] { "0" }), GameDriver.field(DialogScreen.class, null, "text"));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(3);

		GameDriver.choose(4);
		GameDriver.waitFor(111);
		assertEquals(0, page());
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, page());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(200);
		// The first SOFT_LEFT turns page 2 into -2, the second turns it back into 2, and LEFT then
		// steps down to page 1.
		assertEquals(-2, page());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(200);
		assertEquals(2, page());
		GameDriver.press(GameDriver.LEFT);
		assertEquals(1, page());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor(3);

		GameDriver.choose(4);
		GameDriver.waitFor(111);
		// On this second opening, SOFT_LEFT sets the MIDlet's stopped flag within 300 ms.
		assertFalse(GameDriver.game().stopped);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(300);
		assertTrue(GameDriver.game().stopped);
	}
}
