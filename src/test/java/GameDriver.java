import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts DCGretzky headless in MicroEmulator and plays it with keys, as a player would. */
final class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private GameDriver() {
	}

	/**
	 * Starts the MIDlet, its records kept in files under a new home folder of this test run; the descriptor
	 * is DCGretzky.jad unless the property dcg.jad names another.
	 */
	static void start() {
		if (System.getProperty("dcg.home") == null) {
			String home;
			try {
				home = Files.createTempDirectory("dcg").toString();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.setProperty("dcg.home", home);
			System.setProperty("user.home", home);
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", System.getProperty("dcg.jad", "DCGretzky.jad"), "DCGretzky" });
	}

	/**
	 * Starts the MIDlet again, as after a restart of the phone: the classes are loaded afresh, the records
	 * are kept. Returns the GameDriver of the new start, to be called through {@link #call}.
	 */
	static Class restart() throws Exception {
		game().destroyApp(true);
		Class driver = fresh("GameDriver");
		call(driver, "start");
		return driver;
	}

	/** Runs a static method of a test class on a new phone: classes loaded afresh, no records. */
	static void isolated(Class test, String scenario) throws Throwable {
		System.clearProperty("dcg.home");
		Class driver = fresh("GameDriver");
		try {
			call(driver.getClassLoader().loadClass(test.getName()), scenario);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			Object game = call(driver, "game");
			if (game != null) {
				game.getClass().getMethod("destroyApp", boolean.class).invoke(game, Boolean.TRUE);
			}
		}
	}

	/** {@link #isolated} with a descriptor other than DCGretzky.jad. */
	static void isolated(String jad, Class test, String scenario) throws Throwable {
		System.setProperty("dcg.jad", jad);
		try {
			isolated(test, scenario);
		} finally {
			System.clearProperty("dcg.jad");
		}
	}

	private static Class fresh(String name) throws Exception {
		URL[] urls;
		if (GameDriver.class.getClassLoader() instanceof URLClassLoader) {
			urls = ((URLClassLoader) GameDriver.class.getClassLoader()).getURLs();
		} else {
			String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
			urls = new URL[path.length];
			for (int i = 0; i < path.length; i++) {
				urls[i] = new File(path[i]).toURI().toURL();
			}
		}
		return new URLClassLoader(urls, null).loadClass(name);
	}

	/** Calls a static method of a GameDriver that {@link #restart} returned. */
	static Object call(Class driver, String name, Object... args) throws Exception {
		for (Method m : driver.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Starts the MIDlet and answers the first screens: English, the tips, sound on, the splash screens. */
	static void startToMainMenu() {
		start();
		waitFor(1);
		press(FIRE);
		answerFirstScreens();
	}

	/** From the tips shown at each start to the main menu: sound on, the splash screens passed. */
	static void answerFirstScreens() {
		waitFor(113);
		press(FIRE);
		waitFor(2);
		press(SOFT_LEFT);
		waitFor(20);
		press(FIRE);
		waitFor(21);
		press(FIRE);
		waitFor(3);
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

	static boolean soundOn() {
		return ((Boolean) field(DCGretzky.class, game(), "soundOn")).booleanValue();
	}

	static String text(int id) {
		return ResourceLoader.getText(id);
	}

	static Panel panel(int index) {
		return ((Panel[]) field(DCGretzky.class, game(), "panels"))[index];
	}

	/** Waits until the game shows the screen, failing after twenty seconds. */
	static void waitFor(int screen) {
		long end = System.currentTimeMillis() + 20000;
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

	/** Moves the selection of the panel shown to its row and chooses it. */
	static void choose(int row) {
		Panel panel = panel(screen());
		for (int i = 0; i < 20 && panel.selectedIndex != row; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Holds FIRE while the power bar swings up to the power, then releases it. */
	static void shoot(int power) {
		ResourceLoader.GameCanvas c = (ResourceLoader.GameCanvas) canvas();
		c.keyPressed(FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (RaceScreen.state[6] < power && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		c.keyReleased(FIRE);
	}

	/** From the main menu into play on a hole of the tour: the first golfer, the course and hole selected. */
	static void playTourHole() {
		press(DOWN);
		press(FIRE);
		waitFor(11);
		press(FIRE);
		waitFor(15);
		press(FIRE);
		waitFor(13);
		press(FIRE);
		waitFor(14);
		press(FIRE);
		waitFor(33);
		press(SOFT_LEFT);
		waitFor(36);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
