import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static facade over the host: the game's Canvas and its soft-key bar, key
 * mapping, texts and languages, resources by id, records, application
 * properties and sound.
 *
 * <p>
 * A resource id is {@code (pack << 16) | index}; its data is the class path
 * resource named by the id in decimal. A language's texts are the resource
 * {@code text.<code>}, one text a line ({@code \n} inside a text breaks it);
 * the resource {@code languages} lists the languages as {@code code<TAB>name}.
 */
public final class ResourceLoader {
	private static GameMidlet midlet;
	private static boolean enabled;
	private static GameCanvas canvas;
	private static final FrameMonitor frameMonitor = new FrameMonitor();

	private static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static int[] softKeyTexts = new int[32];
	private static Image[] softKeyImages = new Image[32];
	private static int[] shownSoftKeys = { -1, -1 };

	private static String[][] languages;
	private static int languageIndex;
	private static String[] texts;

	private static int musicVolume;
	private static int sfxVolume;
	private static Player trackPlayer;
	private static Player soundPlayer;
	private static int currentTrack = -1;
	private static int stoppedTrack = -1;

	private ResourceLoader() {
	}

	/** Takes the frame times that the game loop reports. */
	static final class FrameMonitor {
		int frames;
		int totalTime;

		void addFrameTime(int ms) {
			frames++;
			totalTime += ms;
		}
	}

	/** The game's full-screen Canvas: paints the MIDlet, then the soft-key bar. */
	static final class GameCanvas extends Canvas {
		private int width;
		private int height;

		GameCanvas() {
			setFullScreenMode(true);
			width = getWidth();
			height = getHeight();
		}

		protected void paint(Graphics g) {
			midlet.paint(g);
			if (shownSoftKeys[0] == -1 && shownSoftKeys[1] == -1) {
				return;
			}
			int h = getSoftKeyBarHeight();
			int y = getHeight() - h;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x202040);
			g.fillRect(0, y, getWidth(), h);
			g.setFont(softKeyFont);
			g.setColor(0xFFFFFF);
			for (int side = 0; side < 2; side++) {
				int id = shownSoftKeys[side];
				if (id < 0) {
					continue;
				}
				int x = side == 0 ? 2 : getWidth() - 2;
				int anchor = Graphics.TOP | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
				if (softKeyImages[id] != null) {
					g.drawImage(softKeyImages[id], x, y + h / 2, Graphics.VCENTER | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
					x += side == 0 ? softKeyImages[id].getWidth() + 2 : -softKeyImages[id].getWidth() - 2;
				}
				g.drawString(getText(softKeyTexts[id]), x, y + 2, anchor);
			}
		}

		protected void keyPressed(int keyCode) {
			if (!enabled) {
				return;
			}
			// the soft keys: -6 left, -7 right
			int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
			if (side >= 0) {
				if (shownSoftKeys[side] >= 0) {
					midlet.handleInput(shownSoftKeys[side], 3);
				}
				return;
			}
			midlet.handleInput(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			if (enabled && keyCode != -6 && keyCode != -7) {
				midlet.handleInput(keyCode, 1);
			}
		}

		protected void sizeChanged(int w, int h) {
			// the host also calls this each time the canvas is shown
			if (w != width || h != height) {
				width = w;
				height = h;
				midlet.restoreState(4);
			}
		}
	}

	public static void setMidlet(GameMidlet m) {
		midlet = m;
	}

	/** Whether key presses reach the game. */
	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static void init() {
		canvas = new GameCanvas();
		GameMidlet.setDisplay(canvas);
	}

	/** Paints the current frame at once. */
	public static void refresh() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** Shows the loading progress at once. */
	public static void resetState() {
		refresh();
	}

	/** 0 on pause, 1 on resume (the music stopped on pause plays again), 2 after each frame. */
	public static void handleState(int state) {
		if (state == 1) {
			resumeMusic();
		}
	}

	public static FrameMonitor getFrameMonitor() {
		return frameMonitor;
	}

	public static void suspend() {
		pauseMusic();
	}

	public static void stop() {
		stopTrack();
		stopSound();
	}

	/** After {@link #stop()} on exit: the stopped music is not resumed. */
	public static void shutdown() {
		stoppedTrack = -1;
	}

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	/** The height of the soft-key bar at the bottom of the screen. */
	public static int getSoftKeyBarHeight() {
		return softKeyFont.getHeight() + 4;
	}

	/** The height of a panel's title line, above the ball preview. */
	public static int getTitleHeight() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 6;
	}

	/** The keypad code the game switches on: '#', '0'..'9', or the digit of a game action. */
	public static int getKeyAction(int keyCode) {
		if (keyCode == 35 || (keyCode >= 48 && keyCode <= 57)) {
			return keyCode;
		}
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return 0;
		}
	}

	public static void registerSprite(int id, int textId, Image image, int kind) {
		softKeyTexts[id] = textId;
		softKeyImages[id] = image;
	}

	/** Puts soft key {@code id} on side 0 (left) or 1 (right); -1 for none. */
	public static void showSoftKey(int id, int side) {
		shownSoftKeys[side] = id;
	}

	public static void clearSoftKeys() {
		shownSoftKeys[0] = -1;
		shownSoftKeys[1] = -1;
	}

	public static String getText(int id) {
		if (texts == null) {
			loadTexts(0, getLanguages()[languageIndex][1]);
		}
		return texts[id];
	}

	/** Replaces {0}, {1}, ... in the text by the arguments. */
	public static String formatText(String text, String[] args) {
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int open;
		while ((open = text.indexOf('{', pos)) >= 0) {
			int close = text.indexOf('}', open);
			out.append(text.substring(pos, open));
			out.append(args[Integer.parseInt(text.substring(open + 1, close))]);
			pos = close + 1;
		}
		return out.append(text.substring(pos)).toString();
	}

	/** The languages as {name, code}; only the fixed one when property 7 names it. */
	public static String[][] getLanguages() {
		if (languages == null) {
			Vector lines = readLines("/languages");
			String fixed = getResource(7);
			Vector found = new Vector();
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				int tab = line.indexOf('\t');
				String code = line.substring(0, tab);
				if (fixed == null || fixed.equals(code)) {
					found.addElement(new String[] { line.substring(tab + 1), code });
				}
			}
			languages = new String[found.size()][];
			found.copyInto(languages);
		}
		return languages;
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	public static void setLanguageIndex(int index) {
		languageIndex = index;
	}

	/** Loads the text table of the language {@code code}. */
	public static void loadTexts(int kind, String code) {
		Vector lines = readLines("/text." + code);
		String[] table = new String[lines.size()];
		for (int i = 0; i < table.length; i++) {
			String line = (String) lines.elementAt(i);
			StringBuffer text = new StringBuffer();
			int pos = 0;
			int esc;
			while ((esc = line.indexOf("\\n", pos)) >= 0) {
				text.append(line.substring(pos, esc)).append('\n');
				pos = esc + 2;
			}
			table[i] = text.append(line.substring(pos)).toString();
		}
		texts = table;
	}

	private static Vector readLines(String name) {
		Vector lines = new Vector();
		try {
			String all = new String(readAll(ResourceLoader.class.getResourceAsStream(name)), "UTF-8");
			int pos = 0;
			while (pos < all.length()) {
				int end = all.indexOf('\n', pos);
				if (end < 0) {
					end = all.length();
				}
				lines.addElement(all.substring(pos, end));
				pos = end + 1;
			}
		} catch (Exception e) {
		}
		return lines;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadData(int id) {
		try {
			return readAll(ResourceLoader.class.getResourceAsStream("/" + id));
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream openStream(int id) {
		return new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + id));
	}

	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data) {
		saveRecord(name, data, 1);
	}

	/** Writes the data as record {@code id} of the store {@code name}. */
	public static void saveRecord(String name, byte[] data, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			while (store.getNumRecords() < id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The application property {@code DCG-n}, null when unset. */
	public static String getResource(int n) {
		return midlet.getAppProperty("DCG-" + n);
	}

	/** Music volume: 0 off, 3 on. */
	public static void setMusic(int volume) {
		musicVolume = volume;
		if (musicVolume == 0) {
			stopTrack();
		}
	}

	/** Effects volume: 0 off, 3 on. */
	public static void setSfx(int volume) {
		sfxVolume = volume;
	}

	/** Plays the music {@code id}; -1 loops it forever. */
	public static void playTrack(int id, int loops) {
		if (musicVolume > 0) {
			stopTrack();
			trackPlayer = startPlayer(id, loops);
		}
		currentTrack = id;
	}

	public static void playSound(int id, int loops) {
		if (sfxVolume > 0) {
			stopSound();
			soundPlayer = startPlayer(id, loops);
		}
	}

	private static Player startPlayer(int id, int loops) {
		try {
			Player player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/" + id), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	public static void stopTrack() {
		currentTrack = -1;
		trackPlayer = close(trackPlayer);
	}

	private static void stopSound() {
		soundPlayer = close(soundPlayer);
	}

	private static Player close(Player player) {
		if (player != null) {
			player.close();
		}
		return null;
	}

	/** Stops the music until {@link #resumeMusic()}. */
	public static void pauseMusic() {
		int track = currentTrack;
		stop();
		stoppedTrack = track;
	}

	public static void resumeMusic() {
		if (stoppedTrack != -1) {
			playTrack(stoppedTrack, -1);
			stoppedTrack = -1;
		}
	}

	public static void freeMemory() {
		System.gc();
	}

	public static ScoreBoard createScoreBoard() {
		return new ScoreBoard();
	}

	public static MenuView createHelpView() {
		return new MenuView();
	}
}
