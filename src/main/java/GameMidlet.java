import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * <p>
 * Abstract application base class providing the game loop, lifecycle management
 * and frame timing.
 *
 * <p>
 * Subclasses must implement:
 * <ul>
 * <li>{@link #paint(Graphics)} &mdash; render the current frame</li>
 * <li>{@link #update(int)} &mdash; advance game logic</li>
 * <li>{@link #handleInput(int, int)} &mdash; respond to key events</li>
 * <li>{@link #restoreState(int)} &mdash; react to application state
 * changes</li>
 * <li>{@link #getState()} &mdash; return a two-dimensional string array</li>
 * <li>{@link #getLabel(int)} &mdash; return a label for an index</li>
 * </ul>
 *
 * <p>
 * The game loop runs in a background thread. Frame times are kept in an
 * 8-sample ring buffer and averaged before being passed to
 * {@link #update(int)}.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
	private long lastTime;
	private int frameIndex;
	private int[] frameTimes;
	private int frameTimeSum;
	private boolean started;
	private boolean initialized;

	/**
	 * Set to {@code true} to signal the game loop to terminate. Visible to
	 * subclasses so they can stop the loop.
	 */
	public volatile boolean stopped;
	private boolean unconditional;
	private boolean paused;
	private boolean resumePending;

	/** Singleton instance for static access. */
	private static GameMidlet instance;

	/** The background game-loop thread. */
	private static Thread loopThread;

	/**
	 * When {@code true}, the next frame's time is not reported to
	 * {@link ResourceLoader}.
	 */
	private static boolean skipTiming;

	/**
	 * Construct the GameMidlet and register it with {@link ResourceLoader}.
	 */
	public GameMidlet() {
		instance = this;
		ResourceLoader.setMidlet(this);
		ResourceLoader.setEnabled(true);
	}

	/**
	 * Return the singleton GameMidlet instance.
	 * 
	 * @return the running GameMidlet
	 */
	public static GameMidlet getInstance() {
		return instance;
	}

	/**
	 * Game loop thread entry point. Initializes timing on the first pass,
	 * then loops calling {@link #tickFrame()} and {@link #update(int)}.
	 */
	public void run() {
		while (true) {
			try {
				if (!initialized) {
					frameTimes = new int[8];
					resetTiming();
					ResourceLoader.init();
					restoreState(2);
					initialized = true;
				}
				if (resumePending) {
					restoreState(1);
					ResourceLoader.handleState(1);
					paused = false;
					resumePending = false;
					ResourceLoader.refresh();
				}
				if (!paused && !stopped) {
					int frameTicks = tickFrame();

					// Report the last frame time unless skipping was requested
					if (!skipTiming) {
						ResourceLoader.getFrameMonitor().addFrameTime(lastFrameTime());
					}
					skipTiming = false;

					update(frameTicks);
					ResourceLoader.handleState(2);
					ResourceLoader.refresh();
				}
				Thread.sleep(3);
			} catch (Exception e) {
			}
			if (!stopped) {
				continue;
			}
			if (stopped && !unconditional) {
				ResourceLoader.stop();
				ResourceLoader.shutdown();
				restoreState(3);
				notifyDestroyed();
			}
			break;
		}
	}

	/** {@inheritDoc} */
	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		ResourceLoader.stop();
		ResourceLoader.shutdown();
		this.unconditional = unconditional;
		stopped = true;
		if (unconditional) {
			restoreState(3);
			try {
				if (loopThread != null) {
					loopThread.join();
					loopThread = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/** {@inheritDoc} */
	public void pauseApp() {
		if (!paused) {
			ResourceLoader.suspend();
			ResourceLoader.stop();
			restoreState(0);
			ResourceLoader.handleState(0);
			paused = true;
		}
	}

	/** {@inheritDoc} */
	public void startApp() throws MIDletStateChangeException {
		if (started) {
			lastTime = System.currentTimeMillis();
			resumePending = true;
			return;
		}
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
		started = true;
	}

	/**
	 * <p>
	 * Render the current game frame.
	 * 
	 * @param gr
	 *            the Graphics context to draw into
	 */
	public abstract void paint(Graphics gr);

	/**
	 * <p>
	 * Advance game logic.
	 * 
	 * @param frameTicks
	 *            average frame time in milliseconds over the last eight frames
	 */
	public abstract void update(int frameTicks);

	/**
	 * <p>
	 * Handle a key event.
	 * 
	 * @param key
	 *            the key code
	 * @param action
	 *            the action
	 */
	public abstract void handleInput(int key, int action);

	/**
	 * <p>
	 * Called when the application changes state: 0 on pause, 1 on resume, 2
	 * on first start and 3 on destruction.
	 * 
	 * @param state
	 *            the application state
	 */
	public abstract void restoreState(int state);

	/**
	 * <p>
	 * Return the current state as a two-dimensional array of strings.
	 * 
	 * @return two-dimensional array of strings
	 */
	public abstract String[][] getState();

	/**
	 * <p>
	 * Return the label for the given index.
	 * 
	 * @param index
	 *            the index
	 * @return label string
	 */
	public abstract String getLabel(int index);

	/**
	 * <p>
	 * Create a new settings object.
	 * 
	 * @return a new Panel object
	 */
	public static Panel createSettings() {
		return new Panel();
	}

	/**
	 * <p>
	 * Reset frame timing state to eight samples of 40ms each. Called
	 * automatically by the game loop on first entry.
	 */
	public final void resetTiming() {
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40;
		}
		frameTimeSum = 320;
	}

	/**
	 * <p>
	 * Sample the system clock and update the timing ring buffer. Each sample
	 * counts toward the running sum with a 500ms ceiling.
	 * 
	 * @return average frame time in milliseconds over the last eight frames
	 */
	public final int tickFrame() {
		long currentTime = System.currentTimeMillis();
		int elapsed = (int) (currentTime - lastTime);
		lastTime = currentTime;

		frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
		frameTimeSum += Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		frameIndex = (frameIndex + 1) & 7;
		return frameTimeSum >> 3;
	}

	/**
	 * <p>
	 * Return raw elapsed time for the most recent frame, without clamping or
	 * averaging.
	 * 
	 * @return elapsed milliseconds of the previous frame
	 */
	public final int lastFrameTime() {
		int idx = frameIndex - 1;
		if (idx < 0) {
			idx = 7;
		}
		return frameTimes[idx];
	}

	/**
	 * <p>
	 * Set the current Displayable on the singleton instance's display.
	 * 
	 * @param d
	 *            the Displayable to activate
	 */
	public static void setDisplay(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	/**
	 * <p>
	 * Pass a URL to the platform, then destroy the application.
	 * 
	 * @param url
	 *            the URL to load
	 * @return false if the request or the destruction threw an exception
	 */
	public static boolean requestUrl(String url) {
		try {
			instance.platformRequest(url);
			instance.destroyApp(false);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * Skip reporting the frame time of the next frame.
	 */
	public static void requestSkip() {
		skipTiming = true;
	}
}
