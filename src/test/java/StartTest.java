/*
 * Drives one game through a first start and then a restart via GameDriver, with each press
 * following a waitFor so input reaches the intended screen. The restarted game is reached by
 * method name through GameDriver.call on the returned class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts as a player sees them: loading, languages, tips, the sound question, the splash, quitting, a restart. */
public class StartTest {
	@Test
	public void firstStartAsksLanguageAndSoundThenRestartKeepsTheLanguage() throws Exception {
		GameDriver.start();
		GameDriver.waitFor(1);
		assertEquals("English", GameDriver.rowText(GameDriver.panel(1), 0));
		assertEquals("Deutsch", GameDriver.rowText(GameDriver.panel(1), 1));
		assertEquals("Select", GameDriver.text(3));
		GameDriver.press(GameDriver.DOWN);
		// Moving to the second row switches the soft key text to German before FIRE selects it.
		assertEquals("Wählen", GameDriver.text(3));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(113);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(2);
		assertEquals("Ton einschalten?", GameDriver.rowText(GameDriver.panel(2), 1));
		assertEquals(2, GameDriver.softKey(0));
		assertEquals(7, GameDriver.softKey(1));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor(20);
		// SOFT_RIGHT on the sound question leaves sound off.
		assertFalse(GameDriver.soundOn());
		GameDriver.waitFor(21);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(3);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(4);
		assertEquals(0, GameDriver.panel(4).getResult(3));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor(3);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor(19);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(500);
		// The pause gives the game time to set stopped after SOFT_LEFT.
		assertTrue(GameDriver.game().stopped);

		Class again = GameDriver.restart();
		GameDriver.call(again, "waitFor", 113);
		// German is still shown after the restart, so the language choice outlived the first run.
		assertEquals("Wählen", GameDriver.call(again, "text", 3));
		GameDriver.call(again, "press", GameDriver.FIRE);
		GameDriver.call(again, "waitFor", 2);
		GameDriver.call(again, "press", GameDriver.SOFT_LEFT);
		GameDriver.call(again, "waitFor", 20);
		// SOFT_LEFT answers the same question the other way, so sound is on.
		assertEquals(Boolean.TRUE, GameDriver.call(again, "soundOn"));
	}
}
