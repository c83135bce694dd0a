import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start as a player sees it: loading, the language list, the tips, the sound question. */
public class StartTest {
	@Test
	public void loadingRunsToTheSoundQuestion() {
		GameDriver.start();
		GameDriver.waitFor(1);
		assertEquals("English", GameDriver.rowText(GameDriver.panel(1), 0));
		assertEquals("Deutsch", GameDriver.rowText(GameDriver.panel(1), 1));
		GameDriver.press(GameDriver.DOWN);
		assertEquals("Wählen", ResourceLoader.getText(3));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(113);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(2);
		assertEquals("Ton einschalten?", GameDriver.rowText(GameDriver.panel(2), 1));
		assertEquals(2, GameDriver.softKey(0));
		assertEquals(7, GameDriver.softKey(1));
	}
}
