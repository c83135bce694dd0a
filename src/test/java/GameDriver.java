import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts DCGretzky headless in MicroEmulator and plays it with keys, as a player would. */
final class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private GameDriver() {
	}

	/** Starts the MIDlet and waits for the first screen after loading. */
	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "DCGretzky.jad", "DCGretzky" });
	}

	static DCGretzky game() {
		return (DCGretzky) GameMidlet.getInstance();
	}

	static Object field(Class type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int screen() {
		return ((Integer) field(DCGretzky.class, null, "currentState")).intValue();
	}

	static Panel panel(int index) {
		return ((Panel[]) field(DCGretzky.class, game(), "panels"))[index];
	}

	/** Waits until the game shows the screen, failing after ten seconds. */
	static void waitFor(int screen) {
		long end = System.currentTimeMillis() + 10000;
		while (screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " expected, " + screen() + " shown");
			}
			sleep(20);
		}
		sleep(100);
	}

	/** The text of a panel's row, as the panel draws it. */
	static String rowText(Panel panel, int row) {
		return ((String[]) field(Panel.class, panel, "texts"))[row];
	}

	/** The soft key shown on a side, -1 for none. */
	static int softKey(int side) {
		return ((int[]) field(ResourceLoader.class, null, "shownSoftKeys"))[side];
	}

	static Canvas canvas() {
		return (Canvas) Display.getDisplay(game()).getCurrent();
	}

	/** Presses and releases a key. */
	static void press(int keyCode) {
		hold(keyCode, 60);
	}

	static void hold(int keyCode, int ms) {
		ResourceLoader.GameCanvas c = (ResourceLoader.GameCanvas) canvas();
		c.keyPressed(keyCode);
		sleep(ms);
		c.keyReleased(keyCode);
		sleep(100);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
