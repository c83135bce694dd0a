/*
 * Runs the whole game's screen flow as one integer state machine, where currentState picks which
 * panel, pop-up message, loading bar or game screen is updated and painted each frame. update()
 * drives it in a fixed order: level loading, queued messages, the clock, queued keys, then
 * per-state logic, including the fixed 20 ms play steps. Panels and message boxes return action
 * arrays that dispatchInput routes through handleAction, handleNavAction and handleGameAction, and
 * these call changeState. changeState resets input, remembers return states, runs one entry
 * handler chosen by the numeric range of the new state and reselects music. Per-hole best scores
 * and goals for 11 courses of 9 holes sit in parallel arrays; they are saved with the unlock count
 * and last hole, and summed for score submission. handleInput runs on key events, keeping held-key
 * bit flags and queuing up to 16 events for the next update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Exposes restoreState, update, paint and handleInput as public entry points; action 194 sets the
 * inherited stopped field.
 */
public class DCGretzky extends GameMidlet 
{
	/**
	 * Set when a settings record exists or resource 7 is present; while false with several
	 * languages, startup loading ends on the language picker (state 1).
	 */
	private boolean settingsLoaded;
	/**
	 * Language index picked in panel 6; state 131 applies it again.
	 */
	private int chosenLanguage;
	private ScoreBoard scoreBoard;
	/**
	 * Help view from ResourceLoader.createHelpView; when open(n) returns true the flow goes to
	 * state 113.
	 */
	private static MenuView menuPanel;
	/**
	 * When true, leaving state 113 goes to the sound prompt (state 2) instead of the main menu
	 * (state 3); it is cleared on exit.
	 */
	private static boolean returnToMenu;
	/**
	 * Result of the last total submission, kept when a submit throws.
	 */
	private int score;
	/**
	 * Loading step counter: loadImages runs one case per frame and then increments it, over 28
	 * steps; during level loading it holds advanceLoading's step instead.
	 */
	private int animFrame;
	/**
	 * Index of the language whose texts are loaded while browsing panel 1, so texts reload only
	 * when the highlighted entry changes.
	 */
	private int shownLanguage;
	private String[][] languages;
	private boolean soundOn;
	/**
	 * Makes the next paint call draw nothing and clear itself.
	 */
	private boolean skipPaint;
	/**
	 * State 132 sets this on its first frame and starts the hole on the second.
	 */
	private boolean waitingRestart;
	/**
	 * True while switchLanguage rebuilds resources; paint then shows only the progress bar and
	 * keeps it until it reaches 100.
	 */
	private boolean loading;
	private static int currentState;
	private static int previousState;
	/**
	 * Indexed by panel state 0–19; holds the state that back actions 5 and 195 return to, written
	 * only when changeState is called with remember true.
	 */
	private int[] stateHistory = new int[20];
	/**
	 * State to resume after the cheat notice, restored by action 191.
	 */
	private static int pendingState;
	/**
	 * Target state once the reload states 121 and 130 finish their 28 steps.
	 */
	private static int stateAfterReload;
	/**
	 * State entered when level loading in state 123 reaches step 10.
	 */
	private static int returnState;
	/**
	 * Once set, score submissions and game saves are skipped, and key action 35 maps to flag 4096.
	 */
	private boolean cheatsOn = false;
	/**
	 * Shift register of the low 4 bits of each pressed key, newest in the lowest nibble; its low
	 * 28 bits cover the last seven presses.
	 */
	private int inputKeys;
	/**
	 * Slot 0 holds the playing track id or -1, slot 1 the fixed-step play clock in milliseconds,
	 * slot 2 the course row used to choose the track.
	 */
	public static int[] layerState = new int[4];
	/**
	 * Bit mask of held game keys, changed by handleInput only in play, tutorial and splash states,
	 * and reset on every state change.
	 */
	private static int inputFlags;
	private static int savedFlags;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Milliseconds left on splash state 20 (3000) or 21 (5000).
	 */
	private int timeout;
	public static int currentPanel;
	/**
	 * Indexed by state number 0–19 and built by createPanels; slots 1 and 6 exist only with
	 * several languages.
	 */
	private Panel[] panels;
	public static Image[] images;
	/**
	 * Pop-up built by showMessage; it grows in over 350 ms (messageTimer) before it takes input.
	 */
	private Panel messagePanel;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int messageTimer;
	private int messageDuration;
	/**
	 * Full-screen panel from showHint, painted in states 32, 35, 37, 38 and 114.
	 */
	private Panel infoPanel;
	/**
	 * One code per hole, 99 entries for 11 courses of 9 holes, indexed by row * 9 + column; when a
	 * hole starts, the top bit is tested for mirroring and then masked off.
	 */
	private static final int[] holeCodes = {
		65551,
		65552,
		65553,
		65554,
		65555,
		65556,
		65557,
		65558,
		65559,
		65560,
		65561,
		65562,
		65563,
		65564,
		65565,
		65566,
		65567,
		65568,
		65569,
		65570,
		65571,
		65572,
		65573,
		65574,
		65575,
		65576,
		65577,
		65578,
		65579,
		65580,
		65581,
		65582,
		65583,
		65584,
		65585,
		65586,
		65587,
		65588,
		65589,
		65590,
		65591,
		65592,
		65593,
		65594,
		65595,
		65596,
		65597,
		65598,
		65599,
		65600,
		65601,
		65602,
		65603,
		65604,
		65605,
		65606,
		65607,
		65608,
		65609,
		65610,
		65611,
		65612,
		65613,
		65614,
		65615,
		65616,
		65617,
		65618,
		65619,
		65620,
		65621,
		65622,
		65623,
		65624,
		65625,
		65626,
		65627,
		65628,
		65629,
		65630,
		65631,
		65632,
		65633,
		65634,
		65635,
		65636,
		65637,
		65638,
		65639,
		65640,
		65641,
		65642,
		65643,
		65644,
		65645,
		65646,
		65647,
		65648,
		65649
	};
	/**
	 * Best score per hole; sums feed the submitted total, and the ratio to levelGoals picks a
	 * rating image.
	 */
	private short[] levelScores = new short[DCGretzky.holeCodes.length];
	/**
	 * Per-hole value taken from RaceScreen.state[48] each time a hole is finished.
	 */
	private short[] levelGoals = new short[DCGretzky.holeCodes.length];
	/**
	 * Highest hole index that can be picked; holes 0 through this value are open, and
	 * unlockNextHole raises it.
	 */
	private int unlockedCount;
	/**
	 * Set when the hole just played opened a new one; the course and hole lists use it to move the
	 * selection, then clear it.
	 */
	private boolean newHoleUnlocked;
	/**
	 * Last hole index played, 0–98; it is saved and restores the course and hole selection on
	 * load.
	 */
	private int lastHole;
	/**
	 * 1 for two-team play, 4 for progressive play that unlocks holes, 5 for one random open hole,
	 * 6 for the first course's nine holes in order; advance and the message handlers branch on it.
	 */
	private int gameMode;
	private int playerCount;
	private int pickedCount;
	/**
	 * Choice per player, 1 or 2, passed to startLevel and used as the row index in single-player
	 * standings.
	 */
	private int[] picks = new int[3];
	/**
	 * Each player's score on the hole just played.
	 */
	private int[] roundScores = new int[3];
	/**
	 * Running totals per player or team across holes; they decide leaderTeam.
	 */
	private int[] teamScores = new int[3];
	/**
	 * Per course, the hole last chosen in panel 14; it becomes the default selection when that
	 * list is rebuilt.
	 */
	private int[] lastHoleOfCourse = new int[11];
	private int currentCol;
	private int currentPlayer;
	private int boardRow;
	private int boardCol;
	/**
	 * Team 1 or 2 currently ahead; lastLeader is the earlier leader, and while they differ state
	 * 37 animates a 1500 ms swap of the rows.
	 */
	private int leaderTeam = 1;
	private int lastLeader = 1;
	private boolean musicOn;
	/**
	 * While true, action 118 goes through the tutorial entry (state 128) before normal play.
	 */
	private boolean tutorialPending;
	private static RaceScreen gameCanvas;
	/**
	 * Milliseconds summed from update's elapsed values; it drives the play steps, prompt blinking
	 * and the points time bonus.
	 */
	private int clock;
	/**
	 * Makes the next updateMusic leave the track unchanged; set when page navigation exits with
	 * result 1.
	 */
	private boolean skipSoundUpdate = false;
	/**
	 * Key events queued by handleInput and replayed by handleKeysQueue; inputArgs holds the
	 * matching press (0) or release (1) value.
	 */
	private int[] inputQueue = new int[16];
	private int[] inputArgs = new int[16];
	private int inputCount;
	/**
	 * Text ids of the 11 course names, indexed by course row; rowTextIds holds the 9 hole names.
	 */
	public final int[] cellTextIds = {103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113};
	public final int[] rowTextIds = {114, 115, 116, 117, 118, 119, 120, 121, 122};
	private Image[] iconImages;
	/**
	 * Filled at indices 1 and 2 so it can be indexed by team number.
	 */
	private String[] golferNames;
	private String[] levelLabels;
	/**
	 * State of nextRandom, seeded from the system time at start.
	 */
	private int seed;
	/**
	 * Milliseconds left in the leader-swap animation of state 37.
	 */
	private int messageCountdown;
	/**
	 * 0 idle, 1 while the step's key is held, 2 once it is released after being held; 2 moves a
	 * tutorial step on.
	 */
	private int pressState;
	private int repeatTimer;
	private int[] soundIds;
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final Font largeFont = Font.getFont(0, 0, 8);
	private Image titleImage;
	private Image buttonImage;
	private Image bannerImage;
	private TextRenderer smallTextRenderer;
	private TextRenderer selectedTextRenderer;
	private TextRenderer titleTextRenderer;
	/**
	 * A negative value delays state 131 by that many frames before the language is applied.
	 */
	private int pendingCount = 0;
	/**
	 * Percent shown by paint's progress bar; 0 means no bar.
	 */
	public static int progressValue;
	public static boolean dimBackground = false;
	/**
	 * Clock value at the last play-points submission; it bounds the elapsed-time bonus.
	 */
	public static int lastSaveClock;
	/**
	 * Text queued by setPendingMessage; paint draws nothing while it is set, and the next update
	 * turns it into the message panel with pendingMessageId as its action.
	 */
	public String pendingMessage;
	public int pendingMessageId;
	/**
	 * Set by pause-type events; the next update reselects music and may open the pause menu, and
	 * updateMusic plays nothing while it is set.
	 */
	public boolean needsRefresh;
	private static Image[] moreGamesImages;

	/**
	 * Clamps to 1..100 so that a zero never switches the bar off, stores the value for paint and
	 * resets the loader's state; it always returns true. Example: 0 becomes 1, 250 becomes 100.
	 */
	public static boolean setProgress(int value)
	{
		if (value == 0)
			value = 1;
		if (value > 100) 
		{
			value = 100;
		}
		progressValue = value;
		ResourceLoader.resetState();
		return true;
	}

	/**
	 * Sums all 99 best hole scores and submits them to board 0, returning the board's result, or
	 * -1 when cheats are on.
	 */
	private int submitTourTotal() 
	{
		if (cheatsOn) {
			return -1;
		}
		int sum = 0;

		for (int row = 0; row < 11; row++) 
		{
			for (int col = 0; col < 9; col++) 
			{
				sum += levelScores[(row * 9) + col];
			}
		}

		try 
		{
			// If submit throws, score keeps its earlier value and that value is returned.
			score = scoreBoard.submit(0, new int[] { sum }, null);
		} catch (Exception ignore) {
		}

		return score;
	}

	/**
	 * Runs only when resource 3 is present and the score is not negative. Points are score * 5950
	 * / 40000 plus 50 per hour since the last submission. Example: score 4000 two hours later
	 * gives 595 + 100 = 695.
	 */
	private void submitPlayPoints(int roundScore) 
	{
		if (cheatsOn) {
			return;
		}
		try {
			long value;
			if (ResourceLoader.getResource(3) != null && (value = roundScore) >= 0L) 
			{
				long delta;
				// Caps the time bonus at 48 hours (172800000 ms), which is at most 2400 points.
				if ((delta = clock - lastSaveClock) > 172800000L) 
				{
					delta = 172800000L;
				}
				// Long arithmetic keeps the products from overflowing before the division.
				int points = (int) (((value * 5950L) / 40000L) + ((delta * 50L) / 3600000L));

				scoreBoard.submit(-1, new int[] { points }, null);
				lastSaveClock = clock;
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Stores the interrupted state in previousState so action 102 can resume it, activates pause
	 * panel 0 and sets its sound option from soundOn. It sets currentState directly rather than
	 * through changeState, so no entry handler runs and stateHistory is untouched.
	 */
	private void showPauseMenu() 
	{
		inputFlags = 0;
		previousState = currentState;
		currentPanel = 0;
		panels[currentPanel].activate();
		currentState = 0;
		if (soundOn) 
		{
			panels[0].setOption(2, 1);
		} 
		else 
		{
			panels[0].setOption(2, 0);
		}
		updateMusic();
	}

	private void goToMenu() 
	{
		changeState(3, false);
	}

	/**
	 * Chooses the state after a finished hole's closing message, defaulting to options panel 4.
	 * Two-team mode moves to the next player and shows the standings (37) once all have played,
	 * otherwise starts the next hole (28). Modes 4 and 5 go to the standings, and mode 6 starts
	 * the next hole until all 9 are done, then returns to panel 11.
	 */
	private void advance() {
		int next = 4;
		if (gameMode == 1) {
			currentPlayer++;
			if (currentPlayer >= playerCount) {
				next = 37;
			} 
			else 
			{
				next = 28;
			}
		}
		if (gameMode == 4 || gameMode == 5) 
		{
			next = 37;
		}
		if (gameMode == 6) 
		{
			boardCol++;
			if (boardCol < 9) 
			{
				next = 28;
			} else {
				next = 11;
			}
		}
		changeState(next, false);
	}

	/**
	 * Reads the language index only when more than one language exists, mirroring saveSettings; a
	 * read failure is ignored, and the settings still count as loaded.
	 */
	private void loadSettings() 
	{
		// load settings
		byte[] data;
		if ((data = ResourceLoader.loadRecord("DCGSet")) != null) 
		{
			try
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream stream1 = new DataInputStream(stream);
				if (ResourceLoader.getLanguages().length > 1)
				{
					ResourceLoader.setLanguageIndex(stream1.readInt());
				}
			} catch (Exception ignore) {}
			settingsLoaded = true;
		}
		if (ResourceLoader.getResource(7) != null) 
		{
			settingsLoaded = true;
		}
	}

	/**
	 * The record holds only the language index, written only when several languages exist;
	 * otherwise an empty record is still saved.
	 */
	private static void saveSettings() 
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1 = new DataOutputStream(stream);
		try 
		{
			if (ResourceLoader.getLanguages().length > 1)
			{
				stream1.writeInt(ResourceLoader.getLanguageIndex());
			}
		} catch (Exception e1) {}
		ResourceLoader.saveRecord("DCGSet", stream.toByteArray(), 1);
	}

	/**
	 * Defaults are set first so that a missing record leaves music on and the tutorial pending.
	 * The read order must match saveGameState: two flag ints, the unlock count, 99 scores, 99
	 * goals, then the last hole. A truncated record resets only the two flags; the arrays keep
	 * whatever was read before the failure.
	 */
	private void loadGameState() 
	{
		musicOn = true;
		tutorialPending = true;
		try 
		{
			byte[] data;
			if ((data = ResourceLoader.loadRecord("DCGGmS")) != null) 
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream stream1 = new DataInputStream(stream);
				// Stored as 0 for true, so a flag is on when it reads 0.
				int musicFlag = stream1.readInt();
				int sfxFlag = stream1.readInt();
				musicOn = (musicFlag == 0);
				tutorialPending = (sfxFlag == 0);
				unlockedCount = stream1.readInt();
				for (int i = 0; i < levelScores.length; i++)
				{
					levelScores[i] = stream1.readShort();
				}
				for (int i = 0; i < levelGoals.length; i++)
				{
					levelGoals[i] = stream1.readShort();
				}
				lastHole = stream1.readInt();
				// Example: lastHole 20 restores course 2 with hole 2 selected in it.
				currentCol = lastHole / 9;
				lastHoleOfCourse[currentCol] = lastHole % 9;
			}
		} 
		catch (Exception ignore) 
		{
			musicOn = true;
			tutorialPending = true;
		}
	}

	/**
	 * Skipped while cheats are on, so progress opened by the cheat is never written.
	 */
	private void saveGameState() 
	{
		if (cheatsOn)
		{
			return;
		}
		try 
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);

			// Flags are inverted, 0 for true, to match loadGameState.
			stream1.writeInt(musicOn ? 0 : 1);
			stream1.writeInt(tutorialPending ? 0 : 1);
			stream1.writeInt(unlockedCount);
			for (int i = 0; i < levelScores.length; i++)
			{
				stream1.writeShort(levelScores[i]);
			}
			for (int i = 0; i < levelGoals.length; i++)
			{
				stream1.writeShort(levelGoals[i]);
			}
			stream1.writeInt(lastHole);

			byte[] data = stream.toByteArray();
			stream1.close();
			stream.close();
			ResourceLoader.saveRecord("DCGGmS", data);
		} catch (Exception ignore) {}
	}

	public final void setPendingMessage(String text, int id)
	{
		this.pendingMessage = text;
		this.pendingMessageId = id;
	}

	/**
	 * Sizes the pop-up to 90% of the width, a 5% margin each side, and half the height. Height is
	 * at least four small-font lines plus padding and at most the space above the soft-key bar,
	 * where the pop-up is anchored. Example: 240x320 gives x 12, width 216, height 160.
	 */
	private void showMessage(String text, int action) 
	{
		int screenW = ResourceLoader.getWidth();
		int screenH = ResourceLoader.getHeight();
		int x0 = (screenW * 5) / 100;
		// Four lines of font height plus one, plus 6 pixels of padding.
		int minH = ((smallFont.getHeight() + 1) << 2) + 6;
		panelWidth = screenW - (x0 * 2);
		panelHeight = screenH >> 1;
		if (panelHeight < minH) 
		{
			panelHeight = minH;
		}
		if (panelHeight > screenH - ResourceLoader.getSoftKeyBarHeight()) 
		{
			panelHeight = screenH - ResourceLoader.getSoftKeyBarHeight();
		}
		panelX = x0;
		panelY = screenH - panelHeight - ResourceLoader.getSoftKeyBarHeight();
		messagePanel = new Panel();
		messagePanel.setGrid(2, 1, 1);
		messagePanel.addItem(0, 1, text, null, -1);
		messagePanel.setColors(16777215, 16777215);
		messagePanel.scroll = 0;
		messagePanel.setRenderer(selectedTextRenderer);
		messagePanel.setBounds(panelWidth, panelHeight);
		messagePanel.select(1, 0);
		messagePanel.activate();
		messagePanel.setAction(1, action);
		messageTimer = 350;
		messageDuration = 2000;
	}

	/**
	 * Opens a hole only when the one just played is the newest open hole, so replaying earlier
	 * holes changes nothing; lastHole stops at 98, the last index.
	 */
	private void unlockNextHole() 
	{
		int cell = (boardRow * 9) + boardCol;
		if (cell == unlockedCount) 
		{
			unlockedCount++;
			if (lastHole < 98) {
				lastHole++;
			}
			newHoleUnlocked = true;
			return;
		}
		newHoleUnlocked = false;
	}

	/**
	 * Builds a full-screen panel that shows only footer text; with a negative action it has no
	 * selectable item to fire.
	 */
	private void showHint(String text, int action) 
	{
		infoPanel = new Panel();
		infoPanel.setGrid(1, 0, 1);
		infoPanel.setFooter(text, null);
		infoPanel.setRenderer(selectedTextRenderer);
		infoPanel.setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		infoPanel.select(-1, 1);
		// A non-negative action is bound to item 1 so the panel can report it.
		if (action >= 0) 
		{
			infoPanel.select(1, 0);
			infoPanel.setAction(1, action);
		} 
		else 
		{
			infoPanel.select(-1, 0);
		}
		infoPanel.activate();
	}

	/**
	 * Entry work for states up to 21. The course list (13) and hole list (14) are rebuilt on every
	 * entry, each entry showing a rating image from 0 to 5 and locked entries beyond the unlock
	 * count.
	 */
	private void onEnterState() 
	{
		switch (currentState) 
		{
			case 3:
				return;
			case 4:
				panels[4].setOption(3, soundOn ? 1 : 0);
				panels[4].refresh();
				return;
			case 11:
				return;
			case 13:
				for (int row = 0; row < 11; row++) 
				{
					int sum = 0;
					int goal = 0;
					for (int col = 0; col < 9; col++) 
					{
						int cell = (row * 9) + col;
						sum += levelScores[cell];
						goal += levelGoals[cell];
					}
					int level = 0;
					// Rating is five times the course sum over its goal sum, capped at 5, and 0
					// when no goal is recorded. Example: sum 30 against goal 40 gives 150 / 40 =
					// 3.
					if (goal > 0 && (level = (5 * sum) / goal) > 5) 
					{
						level = 5;
					}
					// A course opens once the index of its first hole is within the unlock count.
					// After an unlock the last open course ends up selected, otherwise the course
					// chosen before.
					if (unlockedCount >= (row * 9)) {
						Image[] rowImages = 
						{
							images[121 + level],
							images[121 + level],
							images[15]
						};
						panels[13].addItem(row, 0, ResourceLoader.getText(cellTextIds[row]), rowImages, 111);
						panels[13].setItemState(row, 0);
						if (newHoleUnlocked) 
						{
							panels[13].setSelected(row);
						} 
						else 
						{
							panels[13].setSelected(currentCol);
						}
					} 
					else 
					{
						panels[13].setItemState(row, 1);
					}
				}
				panels[13].refresh();
				newHoleUnlocked = false;
				return;
			case 14:
				for (int col = 0; col < 9; col++) 
				{
					int cell = (boardRow * 9) + col;
					int level = 0;
					// Same 0–5 rating per hole, using the rating images from index 3.
					if (levelGoals[cell] > 0 && (level = (5 * levelScores[cell]) / levelGoals[cell]) > 5) {
						level = 5;
					}
					// After an unlock the last open hole ends up selected; otherwise the hole
					// remembered for this course.
					if (unlockedCount >= cell) 
					{
						Image[] cellImages = 
						{
							images[3 + level],
							images[3 + level],
							images[15]
						};
						panels[14].addItem(col, 0, ResourceLoader.getText(rowTextIds[col]), cellImages, 112);
						panels[14].setItemState(col, 0);
						if (newHoleUnlocked) 
						{
							panels[14].setSelected(col);
						} 
						else 
						{
							panels[14].setSelected(lastHoleOfCourse[boardRow]);
						}
					} 
					else 
					{
						panels[14].setItemState(col, 1);
					}
				}
				panels[14].refresh();
				newHoleUnlocked = false;
				return;
			case 15:
				{
					// Footer names the player now choosing, numbered from 1.
					String[] args = 
					{
						getLabel(pickedCount + 1)
					};
					String text = ResourceLoader.formatText(ResourceLoader.getText(102), args);
					panels[15].setFooter(text, null);
					panels[15].refresh();
					return;
				}
			case 20:
			case 21:
				// Splash durations: 3000 ms for state 20 and 5000 ms for state 21, counted down in
				// update.
				timeout = ((currentState == 20) ? 3000 : 5000);
				inputFlags = 0;
				ResourceLoader.clearSoftKeys();
				break;
			default:
				break;
		}
	}

	/**
	 * Entry work for states 22–40: starting a hole, queuing the messages shown before and after
	 * play, and the flow after each hole.
	 */
	private void handleStateActions() 
	{
		switch (currentState) 
		{
			case 28:
				{
					// Hole index into the 99-entry tables; the masked code, the current player's
					// choice and the index start loading, and state 123 waits for it before moving
					// to returnState 33.
					int cell = (boardRow * 9) + boardCol;
					ResourceLoader.clearSoftKeys();
					// the top bit of a cell code marks a mirrored level
					DCGretzky.gameCanvas.mirrored = (holeCodes[cell] & 0x80000000) != 0;
					DCGretzky.gameCanvas.startLevel(cell, picks[currentPlayer], 0, holeCodes[cell] & 0x7FFFFFFF, 0);
					progressValue = 1;
					roundScores[0] = 0;
					roundScores[1] = 0;
					roundScores[2] = 0;
					// Clears the hole score slot read after play.
					RaceScreen.state[30] = 0;
					// Course row selects the music track in updateMusic.
					layerState[2] = boardRow;
					returnState = 33;
					changeState(123, false);
					return;
				}
			case 32:
				return;
			case 33:
				// Messages before play all carry action 119, which enters play state 36. Mode 4
				// shows one only on a course's first hole when it is the newest open hole, and
				// otherwise starts play at once.
				if (gameMode == 5) 
				{
					setPendingMessage(ResourceLoader.getText(134), 119);
				}
				if (gameMode == 6) 
				{
					int[] ids = {123, 124, 125, 126, 127, 128, 129, 130, 131};
					// One intro text per hole of the course run, indexed by hole.
					setPendingMessage(ResourceLoader.getText(ids[boardCol]), 119);
				}
				if (gameMode == 4) 
				{
					int cell = (boardRow * 9) + boardCol;
					if (boardCol == 0 && cell == unlockedCount) 
					{
						setPendingMessage(
							(boardRow == 0) ? ResourceLoader.getText(133) : (ResourceLoader.getText(139) + " " + ResourceLoader.getText(cellTextIds[boardRow])),
							119);
					} 
					else 
					{
						changeState(36, false);
					}
				}
				if (gameMode == 1) 
				{
					String[] args = 
					{
						getLabel(currentPlayer + 1)
					};
					setPendingMessage(ResourceLoader.formatText(ResourceLoader.getText(157), args), 119);
					return;
				}
				break;
			case 34:
				{
					// A value of 1 in state[23] selects text 149; any other value fills text 151
					// with it and the hole score, and both messages lead to state 40.
					if (RaceScreen.state[23] == 1) 
					{
						setPendingMessage(ResourceLoader.getText(149), 121);
						return;
					} 
					String[] args = 
					{
						getLabel(RaceScreen.state[23]),
						getLabel(RaceScreen.state[30])
					};
					setPendingMessage(ResourceLoader.formatText(ResourceLoader.getText(151), args), 121);
					return;
				}
			case 35:
				return;
			case 36:
				RaceScreen.state[9] = 9;
				ResourceLoader.clearSoftKeys();
				ResourceLoader.showSoftKey(9, 0);
				return;
			case 37:
				// A change of leader starts the 1500 ms swap that drawTopBoard animates.
				if (leaderTeam != lastLeader) 
				{
					messageCountdown = 1500;
				}
				showHint((gameMode == 1) ? ResourceLoader.getText(155) : ResourceLoader.getText(154), 122);
				break;
			case 40:
				{
					String text = null;
					// After the last hole of a set a closing message is queued whose action 125
					// calls advance; otherwise advance runs at once. In two-team mode it waits
					// until the second player (index 1) has played; a tie has its own text, else
					// the team with the higher total is named.
					if (gameMode == 4 && (boardCol + 1) == 9 && newHoleUnlocked) 
					{
						// The last course (row 10) gets its own closing text.
						text = (boardRow == 10) ? ResourceLoader.getText(138) : ResourceLoader.getText(135);
					} 
					else if (gameMode == 1 && (boardCol + 1) == 9 && currentPlayer == 1) 
					{
						if (teamScores[0] == teamScores[1]) 
						{
							text = ResourceLoader.getText(150);
						} 
						else 
						{
							int winner = (teamScores[0] > teamScores[1]) ? 1 : 2;
							String[] args = 
							{
								Integer.toString(winner)
							};
							text = ResourceLoader.formatText(ResourceLoader.getText(153), args);
						}
					} 
					else if (gameMode == 6 && (boardCol + 1) == 9) 
					{
						text = ResourceLoader.getText(132);
					}
					if (text != null) {
						setPendingMessage(text, 125);
						return;
					}
					advance();
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Tutorial chain 101–107: odd states queue a message whose action enters the next even state,
	 * and even states run play until the prompted key is pressed and released (handled in update).
	 */
	private void handleMenuActions() 
	{
		switch (currentState) 
		{
			case 101:
				setPendingMessage(ResourceLoader.getText(164), 171);
				return;
			case 102:
			case 104:
			case 106:
				ResourceLoader.clearSoftKeys();
				ResourceLoader.showSoftKey(9, 0);
				pressState = 0;
				break;
			case 103:
				setPendingMessage(ResourceLoader.getText(165), 172);
				return;
			case 105:
				setPendingMessage(ResourceLoader.getText(166), 173);
				return;
			case 107:
				setPendingMessage(ResourceLoader.getText(167), 174);
				return;
			default:
				break;
		}
	}

	private void handleStartActions() 
	{
		switch (currentState) 
		{
			// Resets all saved progress and writes it straight away; the follow-up message's
			// action 189 returns to options panel 4.
			case 114:
				leaderTeam = 1;
				lastLeader = leaderTeam;
				musicOn = true;
				tutorialPending = true;
				unlockedCount = 0;
				newHoleUnlocked = false;
				for (int i = 0; i < levelScores.length; i++)
				{
					levelScores[i] = 0;
				}
				for (int i = 0; i < levelGoals.length; i++)
				{
					levelGoals[i] = 0;
				}
				lastHole = 0;
				currentCol = 0;
				for (int i = 0; i < lastHoleOfCourse.length; i++)
				{
					lastHoleOfCourse[i] = 0;
				}
				saveGameState();
				showHint(ResourceLoader.getText(80), -1);
				setPendingMessage(ResourceLoader.getText(84), 189);
				return;
			case 120:
			case 121:
			case 130:
				// Cases fall through: 120, 121 and 130 restart the loading counter, those and 132
				// clear waitingRestart, and every one of them clears the soft keys.
				animFrame = 0;
			case 132:
				waitingRestart = false;
			case 131:
				ResourceLoader.clearSoftKeys();
				break;
			// Tutorial entry: loads the current hole with message 163 queued to appear after
			// loading, then state 123 hands over to state 100.
			case 128:
				{
					ResourceLoader.clearSoftKeys();
					setPendingMessage(ResourceLoader.getText(163), 170);
					int cell = (boardRow * 9) + boardCol;
					DCGretzky.gameCanvas.startLevel(cell, picks[currentPlayer], 0, holeCodes[cell], 0);
					progressValue = 1;
					returnState = 100;
					changeState(123, false);
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Single path for state changes. Key flags and the queue are reset so input cannot carry into
	 * the new state, and list selections are saved from panels 13 and 14 when they are left.
	 * Entering a panel state activates that panel and, if remember is true, records where back
	 * should return; one entry handler runs by range, then music is reselected.
	 */
	private void changeState(int state, boolean remember) {
		int previous = currentState;
		inputFlags = 0;
		inputCount = 0;
		currentState = state;
		if (previous == 13) 
		{
			// Read before the new state's handler runs, since entering 13 or 14 rebuilds and
			// reselects these lists.
			currentCol = panels[13].selectedIndex;
		}
		if (previous == 14 && gameMode == 4) 
		{
			lastHoleOfCourse[boardRow] = panels[14].selectedIndex;
		}
		if (currentState >= 0 && currentState <= 19) 
		{
			// History is indexed by the panel being entered, so each panel keeps its own return
			// state.
			if (remember) {
				stateHistory[currentState - 0] = previous;
			}
			int panelIndex = currentState - 0;
			panels[panelIndex].activate();
		}
		if (currentState <= 21) 
		{
			onEnterState();
		} 
		else if (currentState >= 22 && currentState <= 40) 
		{
			handleStateActions();
		} 
		else if (currentState >= 41 && currentState <= 107) 
		{
			handleMenuActions();
		} 
		else if (currentState >= 108 && currentState <= 132) 
		{
			handleStartActions();
		}
		updateMusic();
	}

	/**
	 * Draws one standings row: a box, the icon, then a name and a right-aligned value on the first
	 * line; modes other than 5 and 6 add a second line and a divider. In two-team mode index is
	 * the team number 1 or 2, hence teamScores[index - 1].
	 */
	private void drawRow(Graphics graphics, int selected, int index, int x, int y, int width, int height) 
	{
		int rowIndex = index;
		// Other modes show only the first player's hole score.
		int value = (gameMode == 1) ? teamScores[index - 1] : roundScores[0];
		int cell = (boardRow * 9) + boardCol;
		short score = levelScores[cell];
		boolean active = (selected == 0);
		Panel.drawBox(graphics, x, y, width, height, active, false);
		int textX = x + 6;
		int textY = y + 6;
		int iconW = 0;
		int iconH = 0;
		if (iconImages[rowIndex] != null) 
		{
			iconW = iconImages[rowIndex].getWidth();
			graphics.drawRect(textX - 1, textY - 1, iconW + 1, iconImages[rowIndex].getHeight() + 1);
			graphics.drawImage(iconImages[rowIndex], textX, textY, 20);
		}
		graphics.setFont(smallFont);
		graphics.setColor(0);
		String blank = "";
		smallTextRenderer.draw(graphics, blank, textX + iconW + x, textY, 20);
		int nameX = textX + iconW + x + smallTextRenderer.measure(blank) + 1;
		String nameText = (gameMode != 1) ? ResourceLoader.getText(136) : golferNames[index];
		smallTextRenderer.draw(graphics, nameText, nameX, textY, 20);
		int valueX = x + width - 6;
		String valueText = (gameMode != 1) ? Integer.toString(value) : levelLabels[index - 1];
		// Anchor 24 is TOP|RIGHT, so values end at valueX; 20 (TOP|LEFT) is used for left-aligned
		// text.
		smallTextRenderer.draw(graphics, valueText, valueX, textY, 24);
		int lineY = textY + smallTextRenderer.getLineHeight();
		if (gameMode == 6) 
		{
			return;
		}
		if (gameMode != 5) 
		{
			String labelText = (gameMode != 1) ? ResourceLoader.getText(137) : ResourceLoader.getText(136);
			smallTextRenderer.draw(graphics, labelText, nameX, lineY + 3, 20);
			String scoreText = (gameMode != 1) ? Integer.toString(score) : Integer.toString(value);
			smallTextRenderer.draw(graphics, scoreText, valueX, lineY + 3, 24);
			int lineX = textX + iconW + 3;
			// Divider colour marks the row drawn as active.
			graphics.setColor(active ? 12932916 : 4295070);
			graphics.fillRect(lineX, lineY, valueX - lineX, 1);
		}
	}

	/**
	 * Lays out the standings over the info panel, centred about its middle, with side margins of
	 * 1/20 of the screen width. During the swap animation the order follows lastLeader, afterwards
	 * leaderTeam.
	 */
	private void drawTopBoard(Graphics graphics) 
	{
		int w = screenWidth;
		int h = screenHeight;
		int cellW = w / 20;
		int cellH = h / 20;
		int leftTeam;
		int rightTeam;
		if (messageCountdown > 0) 
		{
			leftTeam = (lastLeader == 1) ? 1 : 2;
			rightTeam = (lastLeader == 1) ? 2 : 1;
		} 
		else 
		{
			leftTeam = (leaderTeam == 1) ? 1 : 2;
			rightTeam = (leaderTeam == 1) ? 2 : 1;
		}
		int panelH = infoPanel.height;
		int iconH = 0;
		if (iconImages[2] != null) 
		{
			iconH = iconImages[2].getHeight() + 12;
		}
		// Rows are tall enough for the icon or two text lines, plus 12 pixels of padding.
		int rowH = Math.max(iconH, (smallFont.getHeight() << 1) + 12);
		int boxW = w - (cellW << 1);
		int boxX = cellW;
		int boxY = infoPanel.y + (panelH >> 1) - (rowH + (cellH >> 1));
		if (gameMode == 4 || gameMode == 6 || gameMode == 5) 
		{
			drawRow(graphics, 1, picks[0], cellW, boxY, boxW, rowH);
		}
		if (gameMode == 1) 
		{
			if (messageCountdown > 0) 
			{
				// rows swap places while the leader changes
				int slide = (rowH + cellH) * (1500 - messageCountdown) / 1500;
				int yA = boxY + slide;
				int yB = (boxY + rowH + cellH) - slide;
				drawRow(graphics, 0, leftTeam, boxX, yA, boxW, rowH);
				drawRow(graphics, 1, rightTeam, boxX, yB, boxW, rowH);
				return;
			}
			drawRow(graphics, 0, leftTeam, boxX, boxY, boxW, rowH);
			drawRow(graphics, 1, rightTeam, boxX, boxY + (rowH + cellH), boxW, rowH);
		}
	}

	/**
	 * Does nothing while a message is still queued. For the first 350 ms it draws an empty box
	 * growing from the centre, then the panel itself. Example: 175 ms left on a 216-wide panel
	 * draws a box 108 wide.
	 */
	private void drawMessage(Graphics graphics) 
	{
		if (pendingMessage != null)
		{
			return;
		}
		if (messageTimer > 0) 
		{
			int boxW = (panelWidth * (350 - messageTimer)) / 350;
			int boxH = (panelHeight * (350 - messageTimer)) / 350;
			int boxX = panelX + (panelWidth >> 1) - (boxW >> 1);
			int boxY = panelY + (panelHeight >> 1) - (boxH >> 1);
			// Background dimming is on only for messages over play, states 33 and 100.
			if (currentState != 33 && currentState != 100) 
			{
				dimBackground = false;
			} 
			else 
			{
				dimBackground = true;
			}
			Panel.drawBox(graphics, boxX, boxY, boxW, boxH, false, false);
			return;
		}
		messagePanel.draw(graphics, panelX, panelY);
	}

	private void tickMessage(int delta) 
	{
		if (messageDuration > 0) 
		{
			messageDuration -= delta;
		}
	}

	/**
	 * Draws the preview only on the choice panel (state 15), for the highlighted entry numbered
	 * from 1.
	 */
	private void drawGolferPreview(Graphics graphics, int percent, boolean enabled) 
	{
		if (currentState == 15 && enabled) 
		{
			gameCanvas.stageView.drawPreview(clock, percent, graphics);
		}
	}

	/**
	 * With full true it clears to white and draws a plain black bar; otherwise it dims the screen
	 * and draws a framed bar, moved below logo image 43 when present and not loading. Example: 240
	 * wide gives margin 45, inner width 150 and bar height 13, so 50% fills 75 pixels.
	 */
	private void drawProgressBar(Graphics graphics, int percent, boolean full) 
	{
		int margin = (screenWidth >> 3) + (screenWidth >> 4);
		int barX = margin;
		int barY = (screenHeight >> 1) + (screenHeight >> 6) + 3 + 2;
		int innerW = screenWidth - (margin << 1);
		int barH = (innerW >> 4) + (innerW >> 5);
		int fillW = (percent * innerW) / 100;
		if (!full) 
		{
			Panel.dimScreen(graphics);
			if (images[43] != null && !loading) {
				int gap = screenHeight >> 4;
				int totalH = images[43].getHeight() + barH + gap;
				int iconY = (screenHeight >> 1) - (totalH >> 1);
				barY = (screenHeight >> 1) + (totalH >> 1) - barH;
				graphics.drawImage(images[43], screenWidth >> 1, iconY, 17);
			}
			graphics.setColor(1313804);
			graphics.fillRect(barX - 3 + 1, barY - 3 + 1, innerW + 6, barH + 6);
			graphics.setColor(16735813);
			graphics.fillRect(barX, barY, fillW, barH);
			graphics.setColor(15408896);
			graphics.fillRect(barX, barY + 2, fillW, barH - 3);
			graphics.setColor(2892378);
			graphics.drawRect(barX - 3, barY - 3, innerW + 6 - 1, barH + 6 - 1);
			graphics.setColor(10944511);
			graphics.drawRect(barX - 3 + 1, barY - 3 + 1, innerW + 6 - 3, barH + 6 - 3);
			graphics.setColor(8389636);
			graphics.drawRect(barX - 3 + 2, barY - 3 + 2, innerW + 6 - 5, barH + 6 - 5);
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawRect(barX - 2, barY - 2, innerW + 4 - 1, barH + 4 - 1);
		graphics.fillRect(barX, barY, fillW, barH);
	}

	/**
	 * Checks run in priority order, and each stops painting before the per-state switch: skip
	 * flag, restart screen, pending progress bar, loading, level loading and queued messages.
	 */
	public final void paint(Graphics graphics) 
	{
		if (skipPaint) {
			skipPaint = false;
			return;
		}
		if (currentState == 132) {
			drawProgressBar(graphics, 1, false);
			return;
		}
		// A bar set through setProgress is drawn once and then cleared, except while loading below
		// 100, so it stays up through switchLanguage.
		if (progressValue > 0) {
			if (currentState == 1) {
				drawProgressBar(graphics, progressValue, true);
			} else {
				drawProgressBar(graphics, progressValue, false);
			}
			if (!loading || progressValue == 100) 
			{
				progressValue = 0;
			}
			return;
		}
		if (loading) {
			return;
		}
		if (currentState == 123) {
			return;
		}
		if (pendingMessage != null) {
			return;
		}
		switch (currentState) {
			case 20:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
				return;
			case 21:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[2], screenWidth >> 1, screenHeight >> 1, 3);
				graphics.drawImage(images[43], screenWidth >> 1, screenHeight - ((images[43].getHeight() * 6) / 5), 17);
				return;
			case 32:
			case 35:
			case 38:
			case 114:
				infoPanel.draw(graphics, 0, 0);
				drawMessage(graphics);
				return;	
			case 33:
			case 34:
			case 40:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115:
				gameCanvas.paint(graphics);
				drawMessage(graphics);
				return;
			case 36:
			case 102:
			case 104:
			case 106:
				gameCanvas.paint(graphics);
				if (currentState == 102) 
				{
					// Bit 10 of the clock flips every 1024 ms, alternating the two prompt images.
					int blink = (clock >> 10) & 1;
					graphics.drawImage(images[96 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				} 
				if (currentState == 104) 
				{
					int blink = (clock >> 10) & 1;
					graphics.drawImage(images[100 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				} 
				if (currentState == 106) 
				{
					int blink = (clock >> 10) & 1;
					graphics.drawImage(images[98 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				}
				break;
			case 37:
				infoPanel.draw(graphics, 0, 0);
				drawTopBoard(graphics);
				return;
			case 110:
				scoreBoard.paint(graphics);
				return;
			case 111:
				if (ResourceLoader.getResource(5) != null) {
					Panel.drawFill(graphics, 0, 0, ResourceLoader.getWidth(),
							ResourceLoader.getHeight(), 16769400, 16769400, 4);
					PageNavigator.paint(graphics);
					return;
				}
				break;
			case 112:
				if (ResourceLoader.getResource(6) != null) {
					DialogScreen.paint(graphics);
					return;
				}
				break;
			case 113:
				menuPanel.paint(graphics);
				break;
			case 120:
				{
					// The 28 loading steps mapped to a percentage, with -1 meaning done. Example:
					// step 14 shows 50%.
					int percent1 = animFrame * 100 / 28;
					if (animFrame == -1) {
						percent1 = 100;
					}
					drawProgressBar(graphics, percent1, true);
					return;
				}
			case 121:
			case 130:
				{
					int percent2 = animFrame * 100 / 28;
					if (animFrame == -1) {
						percent2 = 100;
					}
					drawProgressBar(graphics, percent2, false);
					return;
				}
			case 123:
				{
					int percent3 = animFrame * 10;
					if (animFrame == -1) {
						percent3 = 100;
					}
					drawProgressBar(graphics, percent3, false);
					return;
				}
			default:
				if (currentState >= 0 && currentState <= 19) 
				{
					int panelIndex = currentState - 0;
					panels[panelIndex].draw(graphics, 0, 0);
				}
				if (currentState == 15) 
				{
					drawGolferPreview(graphics, panels[15].selectedIndex + 1, true);
					return;
				}
				break;
		}
	}

	/**
	 * Replays the queued events to whatever owns input in the current state; play and tutorial
	 * states react only to key 9 with argument 3, which requests the pause menu.
	 */
	private void handleKeysQueue() {
		for (int i = 0; i < inputCount; i++) {
			int key = inputQueue[i];
			int arg = inputArgs[i];
			switch (currentState) {
				case 32:
				case 33:
				case 34:
				case 35:
				case 38:
				case 40:
				case 100:
				case 101:
				case 103:
				case 105:
				case 107:
				case 114:
				case 115:
					messagePanel.handleKey(key, arg);
					break;
				case 36:
				case 102:
				case 104:
				case 106:
					// Sets needsRefresh, so the next update opens the pause menu.
					if (arg == 3 && key == 9) {
						needsRefresh = true;
					}
					break;
				case 37:
					infoPanel.handleKey(key, arg);
					break;
				case 110:
					scoreBoard.handleKey(key, arg);
					break;
				case 111:
					if (ResourceLoader.getResource(5) != null) {
						PageNavigator.onKey(key, arg);
					}
					break;
				case 112:
					if (ResourceLoader.getResource(6) != null) {
						DialogScreen.handleKey(key, arg);
					}
					break;
				case 113:
					menuPanel.handleKey(key, arg);
					break;
				default:
					if (currentState >= 0 && currentState <= 19) {
						int panelIndex = currentState - 0;
						panels[panelIndex].handleKey(key, arg);
					}
					break;
			}
			// With cheats on, pressing key 35 sets the hole score to 1000 and puts the game screen
			// in mode 9.
			if (arg == 0 && key == 35 && cheatsOn && gameCanvas != null) {
				RaceScreen.state[30] = 1000;
				RaceScreen.setMode(9);
			}
		}
	}

	/**
	 * Effects and music levels are set together, to 3 or 0, before the track is reselected.
	 */
	private void setSoundEnabled(boolean enabled) 
	{
		soundOn = enabled;
		if (enabled) 
		{
			ResourceLoader.setSfx(3);
			ResourceLoader.setMusic(3);
		} 
		else 
		{
			ResourceLoader.setSfx(0);
			ResourceLoader.setMusic(0);
		}
		updateMusic();
	}

	/**
	 * First of three chained switches on action[1]; ids not handled here fall to handleNavAction
	 * and then handleGameAction.
	 */
	private void handleAction(int[] action) {
		switch (action[1]) {
			case 104:
				switchLanguage(panels[1].selectedIndex);
				saveSettings();
				// After choosing a language at startup the help view may open first, and
				// returnToMenu makes its exit lead to the sound prompt, panel 2.
				if (menuPanel.open(2)) 
				{
					changeState(113, false);
					returnToMenu = true;
					return;
				}
				changeState(2, false);
				return;
			case 105:
				chosenLanguage = panels[6].selectedIndex;
				switchLanguage(chosenLanguage);
				saveSettings();
				changeState(4, false);
				return;
			case 180:
				{
					int soundToggle;
					// Item 3 of options panel 4 is the sound toggle; a nonzero result turns sound
					// on.
					if ((soundToggle = panels[4].getResult(3)) != 0) {
						setSoundEnabled(true);
						return;
					}
					setSoundEnabled(false);
					return;
				}
			case 181:
				setSoundEnabled(true);
				changeState(20, false);
				saveSettings();
				return;
			case 182:
				setSoundEnabled(false);
				changeState(20, false);
				saveSettings();
				return;
			case 187:
				changeState(114, false);
				return;
			case 189:
				changeState(4, false);
				return;
			case 198:
				changeState(18, true);
				return;
			default:
				handleNavAction(action);
				return;
		}
	}

	/**
	 * Handles resume, menu navigation and the setup of each game mode before handing play to
	 * states 13, 15, 28 or 128.
	 */
	private void handleNavAction(int[] action) {
		switch (action[1]) {
			case 102:
				ResourceLoader.clearSoftKeys();
				// Resume from pause: play state 36 is restored directly, without rerunning its
				// entry handler, so the hole goes on. State 100 reactivates its message panel and
				// falls through to changeState.
				switch (previousState) {
					case 36:
						ResourceLoader.showSoftKey(9, 0);
						currentState = previousState;
						if (RaceScreen.state[4] == 1) {
							RaceScreen.state[4] = 0;
						}
						break;
					case 100:
						messagePanel.activate();
					default:
						changeState(previousState, false);
						break;
				}
				updateMusic();
				return;
			case 103:
				goToMenu();
				return;
			case 107:
				// Two-team setup: fixed choices 1 and 2, cleared scores, then course selection
				// with history.
				picks[0] = 1;
				picks[1] = 2;
				roundScores[0] = 0;
				roundScores[1] = 0;
				roundScores[2] = 0;
				teamScores[0] = 0;
				teamScores[1] = 0;
				teamScores[2] = 0;
				playerCount = 2;
				pickedCount = 2;
				gameMode = 1;
				boardCol = 0;
				currentPlayer = 0;
				changeState(13, true);
				return;
			case 111:
				boardRow = panels[13].selectedIndex;
				// With several players the chosen course starts at hole 0 at once; a single player
				// picks a hole first.
				if (playerCount > 1) {
					changeState(28, false);
					return;
				}
				changeState(14, true);
				return;
			case 112:
				boardCol = panels[14].selectedIndex;
				// Remembered and saved so that the course and hole selection survive a restart.
				lastHole = (boardRow * 9) + boardCol;
				changeState(28, false);
				return;
			case 113:
				playerCount = panels[12].selectedIndex + 1;
				pickedCount = 0;
				gameMode = 1;
				changeState(15, true);
				return;
			case 114:
				pickedCount = 1;
				playerCount = 1;
				boardRow = 1;
				boardCol = 0;
				currentPlayer = 0;
				// Panel 15 entries are 0-based, while choices are stored 1-based.
				picks[pickedCount - 1] = panels[15].selectedIndex + 1;
				changeState(13, true);
				return;
			case 117:
				goToMenu();
				return;
			case 118:
				if (tutorialPending) {
					changeState(128, false);
					return;
				}
				changeState(28, false);
				return;
			case 119:
				changeState(36, false);
				return;
			case 120:
				changeState(132, false);
				return;
			case 121:
				changeState(40, false);
				return;
			case 123:
				goToMenu();
				return;
			case 125:
				advance();
				return;
			case 197:
				changeState(15, true);
				return;
			case 199:
				roundScores[0] = 0;
				roundScores[1] = 0;
				roundScores[2] = 0;
				teamScores[0] = 0;
				teamScores[1] = 0;
				teamScores[2] = 0;
				playerCount = 1;
				pickedCount = 0;
				boardCol = 0;
				currentPlayer = 0;
				gameMode = 4;
				changeState(15, true);
				return;
			case 200:
				{
					picks[0] = (nextRandom() % 1) + 1;
					roundScores[0] = 0;
					roundScores[1] = 0;
					roundScores[2] = 0;
					teamScores[0] = 0;
					teamScores[1] = 0;
					teamScores[2] = 0;
					playerCount = 1;
					pickedCount = 0;
					currentPlayer = 0;
					// A random hole from 0 through unlockedCount, split into course and hole.
					// Example: cell 21 is course 2, hole 3.
					int cell = nextRandom() % (unlockedCount + 1);
					boardRow = cell / 9;
					boardCol = cell % 9;
					gameMode = 5;
					changeState(28, false);
					return;
				}
			case 201:
				picks[0] = (nextRandom() % 1) + 1;
				roundScores[0] = 0;
				roundScores[1] = 0;
				roundScores[2] = 0;
				teamScores[0] = 0;
				teamScores[1] = 0;
				teamScores[2] = 0;
				playerCount = 1;
				pickedCount = 0;
				boardCol = 0;
				boardRow = 0;
				currentPlayer = 0;
				gameMode = 6;
				// The course run enters through state 128, which loads the first hole with the
				// tutorial message and returns to state 100.
				changeState(128, false);
				return;
			default:
				handleGameAction(action);
				return;
		}
	}

	/**
	 * Last switch of the chain: standings exit, tutorial steps, external screens, resume after the
	 * cheat notice, exit, back, and plain panel ids.
	 */
	private void handleGameAction(int[] action) {
		switch (action[1]) {
			// Leaving the standings: mode 4 returns to the hole list, or to the course list after
			// the ninth hole when a hole opened. Mode 5 returns to panel 11. Mode 1 starts the
			// next hole with player 0, or returns to panel 11 after nine holes.
			case 122:
				{
					int target = -1;
					if (gameMode == 4) 
					{
						if ((boardCol + 1) == 9) 
						{
							if (newHoleUnlocked) 
							{
								target = 13;
							} 
							else 
							{
								target = 14;
							}
						} 
						else 
						{
							target = 14;
						}
					} 
					else if (gameMode == 5) 
					{
						target = 11;
					} else if (gameMode == 1) 
					{
						currentPlayer = 0;
						boardCol++;
						lastLeader = leaderTeam;
						if (boardCol >= 9) 
						{
							target = 11;
						} 
						else 
						{
							changeState(28, false);
						}
					}
					if (target != -1) 
					{
						changeState(target, false);
						return;
					}
					break;
				}
			case 170:
				changeState(101, false);
				return;
			case 171:
				changeState(102, false);
				return;
			case 172:
				changeState(104, false);
				return;
			case 173:
				changeState(106, false);
				return;
			case 174:
				tutorialPending = false;
				changeState(28, false);
				return;
			case 183:
				{
					ResourceLoader.pauseMusic();
					scoreBoard.show(0);
					changeState(110, true);
					return;
				}
			case 184:
				if (ResourceLoader.getResource(5) != null) {
					ResourceLoader.pauseMusic();
					showMoreGames();
					changeState(111, true);
					return;
				}
				break;
			case 185:
				if (ResourceLoader.getResource(6) != null) {
					// The top entry from board 0 fills text 168 for the dialog.
					int score = scoreBoard.getScores(0, 1)[0];
					String[] args = 
					{
						Integer.toString(score)
					};
					String text;
					DialogScreen.setText(text = ResourceLoader.formatText(ResourceLoader.getText(168), args));
					ResourceLoader.pauseMusic();
					changeState(112, true);
					return;
				}
				break;
			case 191:
				inputFlags = 0;
				// Set directly so the play state is resumed without rerunning its entry handler.
				currentState = pendingState;
				ResourceLoader.clearSoftKeys();
				ResourceLoader.showSoftKey(9, 0);
				return;
			case 194:
				this.stopped = true;
				return;
			case 195:
				changeState(stateHistory[currentState - 0], false);
				return;
			case 196:
				{
					int soundToggle;
					if ((soundToggle = panels[0].getResult(2)) != 0) 
					{
						setSoundEnabled(true);
						return;
					}
					setSoundEnabled(false);
					break;
				}
			case 212:
				{
					menuPanel.open(4);
					changeState(113, true);
					return;
				}
			default:
				// Any other id in 0–19 opens that panel and records the return state.
				if (action[1] >= 0 && action[1] <= 19) 
				{
					changeState(action[1], true);
					return;
				}
				break;
		}
	}

	/**
	 * Type 1 actions carry ids for the handler chain; other types use 5 for back and 6 for the
	 * exit confirmation, panel 19.
	 */
	private void dispatchInput(int[] action) {
		if (action != null) 
		{
			if (action[0] == 1) 
			{
				handleAction(action);
				return;
			}
			switch (action[1]) 
			{
				case 5:
					changeState(stateHistory[currentState - 0], false);
					break;
				case 6:
					changeState(19, true);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Per-frame driver, in this order: restart, level loading, queued messages, then clock, queued
	 * input, pause request and per-state logic.
	 */
	public final void update(int elapsed) {
		// State 132 waits one frame before starting the hole again, so its screen is painted
		// first.
		if (currentState == 132) {
			if (waitingRestart) {
				changeState(28, false);
			}
			waitingRestart = true;
		}

		switch (currentState) {
			case 33:
			case 34:
			case 36:
			case 40:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 115:
			case 123:
				// While the game screen reports a step below 11 it is still loading. The bar shows
				// step * 10 + 1 and input is dropped; step 1 stops the music, and step 10 moves to
				// returnState.
				animFrame = gameCanvas.advanceLoading();
				if (animFrame < 11) {
					if (animFrame == 1) {
						ResourceLoader.stopTrack();
						layerState[0] = -1;
					}
					progressValue = animFrame * 10 + 1;
					inputFlags = 0;
					if (animFrame == 10) {
						updateMusic();
						changeState(returnState, false);
					}
					return;
				}
				break;
			default:
				break;
		}
		// A queued message is built here, outside paint, and uses up the frame.
		if (pendingMessage != null) {
			showMessage(pendingMessage, pendingMessageId);
			pendingMessage = null;
			return;
		}

		clock += elapsed;
		savedFlags = inputFlags;

		screenWidth = ResourceLoader.getWidth();
		screenHeight = ResourceLoader.getHeight();

		if (inputCount > 0) {
			handleKeysQueue();
			inputCount = 0;
		}

		// Pause request: music is reselected, and play-type states open the pause menu; menus,
		// loaders and external screens stay as they are.
		if (needsRefresh && currentState != 20 && currentState != 21) {
			updateMusic();
			if (currentState > 19
					&& currentState != 110
					&& currentState != 112
					&& currentState != 114
					&& currentState != 120
					&& currentState != 121
					&& currentState != 130
					&& currentState != 20
					&& currentState != 21
					&& currentState != 111
					&& currentState != 113) {
				showPauseMenu();
			}
			needsRefresh = false;
		}

		switch (currentState) {
			case 20:
			case 21:
				// A select press (flag 1024) ends the splash early.
				if (timeout > 0 && (inputFlags & 1024) == 0) {
					timeout -= elapsed;
					return;
				}
				changeState((currentState == 20) ? 21 : 3, false);
				return;
			case 32:
			case 35:
			case 38:
			case 114:
				{
					infoPanel.update(elapsed);
					if (messageTimer > 0) 
					{
						messageTimer -= elapsed;
						return;
					}
					int[] action = messagePanel.update(elapsed);
					tickMessage(elapsed);
					dispatchInput(action);
					return;
				}
			case 33:
			case 34:
			case 40:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115:
				{
					gameCanvas.frameHandler(0, 0);
					if (messageTimer > 0) 
					{
						messageTimer -= elapsed;
						return;
					}
					int[] action = messagePanel.update(elapsed);
					tickMessage(elapsed);
					dispatchInput(action);
					return;
				}
			case 36:
				// Play runs in fixed 20 ms steps; the step clock is kept between 140 ms behind and
				// 20 ms ahead of real time, so a 500 ms stall runs only seven steps.
				if (layerState[1] < clock - 140) 
				{
					layerState[1] = clock - 140;
				}
				if (layerState[1] > clock + 20) 
				{
					layerState[1] = clock + 20;
				}
				while (layerState[1] < clock) 
				{
					layerState[1] += 20;
					// Step result 11 or the cheat flag 4096 ends the hole.
					if (gameCanvas.frameHandler(inputFlags, 20) == 11 || (inputFlags & 4096) != 0) 
					{
						inputFlags = 0;
						if (currentState == 36) {
							submitPlayPoints(RaceScreen.state[30]);
							int cell = (boardRow * 9) + boardCol;
							// The goal is stored on every finish; the best score only rises, and a
							// new best resubmits the total.
							levelGoals[cell] = (short) RaceScreen.state[48];
							if (gameMode == 4) 
							{
								if (levelScores[cell] < RaceScreen.state[30]) 
								{
									levelScores[cell] = (short) RaceScreen.state[30];
									submitTourTotal();
								}
								if (gameMode == 4) 
								{
									unlockNextHole();
								}
							}
							roundScores[currentPlayer] = RaceScreen.state[30];
							// Totals build up across holes, and a tie counts for team 1. On the
							// first hole lastLeader is set to match, so no swap animates.
							teamScores[currentPlayer] += roundScores[currentPlayer];
							if (gameMode == 1) 
							{
								leaderTeam = (teamScores[0] >= teamScores[1]) ? 1 : 2;
								if (boardCol == 0) 
								{
									lastLeader = leaderTeam;
								}
							}
							saveGameState();
							changeState(34, false);
							break;
						}
					}
					// Flag 2048 lasts a single step.
					inputFlags &= ~2048;
				}
				// a fixed sequence of key presses during play unlocks everything
				if (currentState == 36 && (inputKeys & 0xFFFFFFF) == 102982519) 
				{
					inputKeys = 0;
					cheatsOn = true;
					unlockedCount = 99;
					pendingState = currentState;
					// Set directly so play is not entered again; action 191 restores pendingState.
					currentState = 115;
					setPendingMessage(ResourceLoader.getText(169), 191);
					return;
				}
				break;
			case 37:
				{
					int[] action = infoPanel.update(elapsed);
					if (messageCountdown > 0) 
					{
						messageCountdown -= elapsed;
					}
					dispatchInput(action);
					return;
				}
			// Tutorial steps keep only the bits for their key: 64 for 102, 128 for 104, and for
			// 106 the mask of 64, 128 and 1024, tested with 1024. Releasing after holding advances
			// 102 and 104, and arms a one-frame timer for 106.
			case 102:
			case 104:
			case 106:
				{
					int flag = 0;
					int bit;
					if (currentState == 102) 
					{
						inputFlags &= 64;
						bit = 64;
					} 
					else if (currentState == 104) 
					{
						inputFlags &= 128;
						bit = 128;
					} 
					else 
					{
						inputFlags &= 1216;
						bit = 1024;
					}
					if ((inputFlags & bit) != 0) 
					{
						pressState = 1;
					} 
					else if (pressState == 1) 
					{
						pressState = 2;
					} 
					else 
					{
						pressState = 0;
					}
					if (layerState[1] < clock - 140) 
					{
						layerState[1] = clock - 140;
					}
					if (layerState[1] > clock + 20) 
					{
						layerState[1] = clock + 20;
					}
					while (layerState[1] < clock) 
					{
						layerState[1] += 20;
						gameCanvas.frameHandler(inputFlags, 20);
					}
					if (pressState > 1) 
					{
						if (currentState == 102) 
						{
							changeState(103, false);
						} 
						else if (currentState == 104) 
						{
							changeState(105, false);
						} 
						else 
						{
							pressState = 0;
							// A timer of 1 runs out on the next frame, moving on to 107.
							repeatTimer = 1;
						}
					}
					if (repeatTimer > 0) 
					{
						repeatTimer -= elapsed;
						if (repeatTimer <= 0) 
						{
							changeState(107, false);
							return;
						}
					}
					break;
				}
			case 110:
				{
					int result;
					if ((result = scoreBoard.update(elapsed)) == 1) {
						ResourceLoader.resumeMusic();
						changeState(3, false);
						return;
					}
					break;
				}
			case 111:
				{
					int result;
					if (ResourceLoader.getResource(5) != null
							&& (result = PageNavigator.update(elapsed)) != 0) {
						if (result == 1) {
							skipSoundUpdate = true;
						}
						ResourceLoader.resumeMusic();
						changeState(3, false);
						return;
					}
					break;
				}
			case 112:
				{
					int result;
					if (ResourceLoader.getResource(6) != null
							&& (result = DialogScreen.update(elapsed)) != 0) {
						ResourceLoader.resumeMusic();
						changeState(3, false);
						return;
					}
					break;
				}
			case 113:
				{
					int result;
					// Result 3 keeps the help view open; any other nonzero result closes it.
					if ((result = menuPanel.update(elapsed)) != 0 && result != 3) {
						if (returnToMenu) 
						{
							changeState(2, false);
						} 
						else 
						{
							changeState(3, false);
						}
						returnToMenu = false;
						return;
					}
					break;
				}
			case 120:
			case 121:
			case 130:
				loadImages();
				break;
			case 131:
				// Frames are counted up from a negative pendingCount before the chosen language is
				// applied.
				if (pendingCount < 0) 
				{
					pendingCount++;
					return;
				}
				switchLanguage(chosenLanguage);
				pendingCount = 0;
				saveSettings();
				changeState(4, false);
				return;
			default:
				if (currentState >= 0 && currentState <= 19) 
				{
					int panelIndex = currentState - 0;
					dispatchInput(panels[panelIndex].update(elapsed));
					if (currentState == 1) 
					{
						// Moving through the language list loads that language's texts at once for
						// preview, and the frame ends after the reload.
						int selected = panels[1].selectedIndex;
						if (shownLanguage != selected) 
						{
							shownLanguage = selected;
							ResourceLoader.loadTexts(0, languages[shownLanguage][1]);
							return;
						}
					}
				}
				break;
		}
	}

	/**
	 * Maps the key's game action to flag bits, 0 when none applies.
	 */
	public final void handleInput(int key, int pressed) {
		int keyAction = ResourceLoader.getKeyAction(key);
		int flag = 0;
		switch (keyAction) {
			case 35:
				if (cheatsOn)
					flag = 4096;
				break;
			case 48:
				flag = 2048;
				break;
			case 49:
				flag = 1;
				break;
			case 50:
				flag = 272;
				break;
			case 51:
				flag = 2;
				break;
			case 52:
				flag = 64 | 4194304;
				break;
			case 53:
				flag = 1024;
				break;
			case 54:
				flag = 128 | 8388608;
				break;
			case 55:
				flag = 4;
				break;
			case 56:
				flag = 544;
				break;
			case 57:
				flag = 8;
				break;
			default:
				break;
		}

		switch (keyAction) {
			case 50:
				flag |= 16;
				flag |= 256;
				break;
			case 52:
				flag |= 64;
				flag |= 4194304;
				break;
			case 53:
				flag |= 1024;
				break;
			case 54:
				flag |= 128;
				flag |= 8388608;
				break;
			case 56:
				flag |= 32;
				flag |= 512;
				break;
			default:
				break;
		}
		// Flags change only in play, tutorial and splash states; a press (0) sets bits in both
		// masks, and a release (1) clears only inputFlags.
		if (currentState == 36
				|| currentState == 102
				|| currentState == 104
				|| currentState == 106
				|| currentState == 20
				|| currentState == 21) {
			switch (pressed) {
				case 0:
					inputFlags |= flag;
					savedFlags |= flag;
					break;
				case 1:
					inputFlags &= ~flag;
					break;
				default:
					break;
			}
		}
		// At most 16 events per frame are kept; further ones are dropped until update drains the
		// queue.
		if (inputCount < 16) {
			inputQueue[inputCount] = key;
			inputArgs[inputCount] = pressed;
			inputCount++;
		}

		if (pressed == 0) {
			// Example: presses of keys 50 then 51 leave 0x23 in the low byte.
			inputKeys <<= 4;
			inputKeys |= key & 15;
		}
	}

	/**
	 * Linear congruential step with multiplier 1664525 and increment 1013904223, wrapping at 32
	 * bits; returns bits 16–31 as 0–65535.
	 */
	public final int nextRandom() {
		seed = seed * 1664525 + 1013904223;
		return seed >> 16 & 65535;
	}

	private static void registerSprites() {
		ResourceLoader.registerSprite(0, 3, null, 0);
		ResourceLoader.registerSprite(1, 2, null, 0);
		ResourceLoader.registerSprite(2, 4, null, 0);
		ResourceLoader.registerSprite(3, 5, null, 1);
		ResourceLoader.registerSprite(4, 6, null, 1);
		ResourceLoader.registerSprite(5, 7, null, 2);
		ResourceLoader.registerSprite(6, 8, null, 3);
		ResourceLoader.registerSprite(7, 9, null, 2);
		ResourceLoader.registerSprite(8, 10, null, 4);
		ResourceLoader.registerSprite(9, 11, ResourceLoader.loadImage(65661), 2);
		ResourceLoader.registerSprite(10, 12, null, 0);
		ResourceLoader.registerSprite(11, 13, null, 2);
		ResourceLoader.registerSprite(12, 15, null, 0);
		ResourceLoader.registerSprite(13, 16, null, 2);
		ResourceLoader.registerSprite(14, 17, null, 0);
		ResourceLoader.registerSprite(15, 18, null, 0);
		ResourceLoader.registerSprite(16, 19, null, 0);
	}

	/**
	 * Builds the three bitmap-font renderers from an image and glyph data each and passes them to
	 * Panel; switchLanguage and loading step 0 call it.
	 */
	private void initTextRenderers() {
		smallTextRenderer = null;
		selectedTextRenderer = null;
		titleTextRenderer = null;
		titleImage = ResourceLoader.loadImage(131112);
		smallTextRenderer = new TextRenderer(titleImage, ResourceLoader.loadData(65650), smallFont);
		buttonImage = ResourceLoader.loadImage(131113);
		selectedTextRenderer = new TextRenderer(buttonImage, ResourceLoader.loadData(65651), smallFont);
		bannerImage = ResourceLoader.loadImage(131114);
		titleTextRenderer = new TextRenderer(bannerImage, ResourceLoader.loadData(65652), largeFont);
		Panel.setFonts(titleTextRenderer, selectedTextRenderer, smallTextRenderer);
	}

	/**
	 * Sound is off during the reload and turned back on afterwards if the options toggle was set;
	 * the bar moves from 10 to 100 between stages, and loading keeps it on screen.
	 */
	private void switchLanguage(int levelIndex) {
		int wasSoundOn = 0;
		int soundToggle;
		if ((soundToggle = panels[4].getResult(3)) != 0) {
			setSoundEnabled(false);
		}
		loading = true;
		ResourceLoader.clearSoftKeys();
		setProgress(10);
		ResourceLoader.setLanguageIndex(levelIndex);
		setProgress(30);
		// Renderers are rebuilt before createPanels, which sizes panels using them.
		TextRenderer.init(true);
		initTextRenderers();
		setProgress(40);
		images[43] = ResourceLoader.loadImage(131099);
		setProgress(60);
		createPanels();
		setProgress(70);
		if (scoreBoard != null) {
			scoreBoard.reload();
		}
		if (menuPanel != null) {
			menuPanel.release();
		}
		setProgress(80);
		registerSprites();
		setProgress(100);
		if (soundToggle != 0) {
			setSoundEnabled(true);
		}
		loading = false;
	}

	/**
	 * Builds every panel fresh from the current texts and images. It must run after loading images
	 * and after the help view exists, since panel 3 reads its title.
	 */
	private void createPanels() {
		Image[] images = {
			DCGretzky.images[31],
			DCGretzky.images[31]
		};
		Image[] images1 = {
			DCGretzky.images[1]
		};
		Image[] images2 = {
			DCGretzky.images[16],
			DCGretzky.images[16]
		};
		Image[] images3 = {
			DCGretzky.images[17],
			DCGretzky.images[17]
		};
		Image[] images4 = {
			DCGretzky.images[18],
			DCGretzky.images[18]
		};
		Image[] images5 = {
			DCGretzky.images[19],
			DCGretzky.images[19]
		};
		Image[] images6 = {
			DCGretzky.images[20],
			DCGretzky.images[20]
		};
		Image[] images7 = {
			DCGretzky.images[21],
			DCGretzky.images[21]
		};
		Image[] images8 = {
			DCGretzky.images[22],
			DCGretzky.images[22]
		};
		Image[] images9 = {
			DCGretzky.images[25],
			DCGretzky.images[25]
		};
		Image[] images10 = {
			DCGretzky.images[26],
			DCGretzky.images[26]
		};
		Image[] images11 = {
			DCGretzky.images[33],
			DCGretzky.images[33]
		};
		Image[] images12 = {
			DCGretzky.images[34],
			DCGretzky.images[34]
		};
		Image[] images13 = {
			DCGretzky.images[35],
			DCGretzky.images[35]
		};
		Image[] images14 = {
			DCGretzky.images[37],
			DCGretzky.images[37]
		};
		Image[] images15 = {
			DCGretzky.images[38],
			DCGretzky.images[38]
		};
		Image[] images16 = {
			DCGretzky.images[40],
			DCGretzky.images[40],
			DCGretzky.images[15]
		};
		Image[] images17 = {
			DCGretzky.images[41],
			DCGretzky.images[41],
			DCGretzky.images[15]
		};
		Image[] images18 = {
			DCGretzky.images[3],
			DCGretzky.images[3],
			DCGretzky.images[15]
		};
		Image[] images19 = {
			DCGretzky.images[120]
		};
		String[] ss = {
			ResourceLoader.getText(160),
			ResourceLoader.getText(159)
		};
		// Slots are filled by state number, so state n shows panels[n].
		panels = null;
		panels = new Panel[21];
		if (ResourceLoader.getLanguages().length > 1
				&& ResourceLoader.getResource(7) == null) 
		{
			languages = ResourceLoader.getLanguages();
			int length = languages.length;
			panels[1] = new Panel();
			panels[1].setGrid(0, length, 3);
			for (int i = 0; i < length; i++) {
				String s = languages[i][0];
				panels[1].addItem(i, 0, s, null, 104);
			}
			panels[1].setColors(16777215, 16777215);
			panels[1].scroll = 0;
			panels[1].wrap = false;
			panels[1].scrollable = false;
			panels[1].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
			panels[1].select(0, 0);
			panels[1].select(-1, 1);
		}
		panels[2] = new Panel();
		panels[2].setGrid(1, 2, 3);
		panels[2].addItem(0, 1, null, images1, -1);
		panels[2].addItem(1, 1, ResourceLoader.getText(76), null, -1);
		panels[2].setColors(16777215, 16777215);
		panels[2].scroll = 0;
		panels[2].wrap = false;
		panels[2].scrollable = false;
		panels[2].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[2].select(2, 0);
		panels[2].select(7, 1);
		panels[2].setAction(2, 181);
		panels[2].setAction(7, 182);
		panels[3] = new Panel();
		panels[3].setGrid(0, 9, 0);
		String s;
		// The help view's title, when present, adds the first main-menu entry, which opens it.
		if ((s = menuPanel.getTitle()) != null) {
			panels[3].addItem(0, 0, s, images5, 212);
		}
		panels[3].addItem(1, 0, ResourceLoader.getText(77), images10, 11);
		if (ResourceLoader.getResource(3) != null) {
			panels[3].addItem(2, 0, ResourceLoader.getText(31), images6, 183);
		} else {
			panels[3].addItem(2, 0, ResourceLoader.getText(58), images6, 183);
		}
		panels[3].addItem(3, 0, ResourceLoader.getText(78), images11, 4);
		if (ResourceLoader.getResource(5) != null) {
			panels[3].addItem(4, 0, ResourceLoader.getText(23), images5, 184);
		}
		if (ResourceLoader.getResource(6) != null) {
			panels[3].addItem(5, 0, ResourceLoader.getText(26), images14, 185);
		}
		panels[3].addItem(6, 0, ResourceLoader.getText(79), images7, 5);
		panels[3].addItem(7, 0, ResourceLoader.getText(88), images2, 10);
		if (DCGretzky.images[43] != null) {
			panels[3].setFooter(null, DCGretzky.images[43]);
		} else {
			panels[3].setFooter(ResourceLoader.getText(73), null);
		}
		panels[3].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[3].select(0, 0);
		panels[3].select(6, 1);
		panels[4] = new Panel();
		panels[4].setGrid(0, 4, 0);
		panels[4].addItem(0, 0, ResourceLoader.getText(80), images15, 198);
		if (ResourceLoader.getLanguages().length > 1) {
			panels[4].addItem(2, 0, ResourceLoader.getText(82), images8, 6);
		}
		// Sound toggle is item 3 with on and off labels; actions 180 and switchLanguage read it.
		panels[4].addOption(3, ResourceLoader.getText(81), images13, ss, null, 180);
		panels[4].setFooter(ResourceLoader.getText(78), null);
		panels[4].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[4].select(0, 0);
		panels[4].select(5, 1);
		if (ResourceLoader.getLanguages().length > 1) {
			String[][] levels;
			int length = (levels = ResourceLoader.getLanguages()).length;
			panels[6] = new Panel();
			panels[6].setGrid(0, length, 0);
			for (int i = 0; i < length; i++) {
				String s1 = levels[i][0];
				panels[6].addItem(i, 0, s1, null, 105);
			}
			panels[6].setFooter(ResourceLoader.getText(82), null);
			panels[6].scrollable = false;
			panels[6].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
			panels[6].select(0, 0);
			panels[6].select(5, 1);
		}
		panels[18] = new Panel();
		panels[18].setGrid(1, 1, 3);
		panels[18].addItem(0, 1, ResourceLoader.getText(83), null, -1);
		panels[18].setFooter(ResourceLoader.getText(80), null);
		panels[18].setRenderer(selectedTextRenderer);
		panels[18].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[18].select(1, 0);
		panels[18].select(5, 1);
		panels[18].setAction(1, 187);
		panels[18].scroll = 0;
		panels[5] = new Panel();
		panels[5].setGrid(0, 4, 0);
		panels[5].addItem(0, 0, ResourceLoader.getText(85), images7, 7);
		panels[5].addItem(1, 0, ResourceLoader.getText(86), images7, 8);
		panels[5].addItem(2, 0, ResourceLoader.getText(87), images7, 9);
		panels[5].setFooter(ResourceLoader.getText(79), null);
		panels[5].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[5].select(0, 0);
		panels[5].select(5, 1);
		panels[7] = new Panel();
		panels[7].setGrid(1, 4, 0);
		panels[7].addItem(0, 1, ResourceLoader.getText(91), null, -1);
		panels[7].setFooter(ResourceLoader.getText(85), null);
		panels[7].setRenderer(selectedTextRenderer);
		panels[7].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[7].select(5, 1);
		panels[7].scroll = 0;
		panels[8] = new Panel();
		panels[8].setGrid(1, 4, 0);
		panels[8].addItem(0, 1, ResourceLoader.getText(92), null, -1);
		panels[8].setFooter(ResourceLoader.getText(86), null);
		panels[8].setRenderer(selectedTextRenderer);
		panels[8].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[8].select(5, 1);
		panels[8].scroll = 0;
		panels[9] = new Panel();
		panels[9].setGrid(1, 4, 0);
		panels[9].addItem(0, 1, ResourceLoader.getText(93), null, -1);
		panels[9].setFooter(ResourceLoader.getText(87), null);
		panels[9].setRenderer(selectedTextRenderer);
		panels[9].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[9].select(5, 1);
		panels[9].scroll = 0;
		panels[10] = new Panel();
		panels[10].setGrid(1, 4, 0);
		if (ResourceLoader.getResource(10) == null) {
			panels[10].addItem(0, 1, ResourceLoader.getText(94), null, -1);
		} else {
			panels[10].addItem(0, 1, ResourceLoader.getText(95), null, -1);
		}
		panels[10].addItem(1, 1, null, images19, 2);
		panels[10].addItem(2, 1, ResourceLoader.getText(96), null, -1);
		panels[10].setFooter(ResourceLoader.getText(88), null);
		panels[10].setRenderer(selectedTextRenderer);
		panels[10].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[10].select(5, 1);
		panels[10].scroll = 0;
		panels[11] = new Panel();
		panels[11].setGrid(0, 6, 0);
		panels[11].addItem(0, 0, ResourceLoader.getText(140), images12, 199);
		panels[11].addItem(1, 0, ResourceLoader.getText(141), images9, 107);
		panels[11].addItem(2, 0, ResourceLoader.getText(142), images, 201);
		panels[11].addItem(3, 0, ResourceLoader.getText(143), images3, 200);
		panels[11].setFooter(ResourceLoader.getText(97), null);
		panels[11].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[11].select(0, 0);
		panels[11].select(5, 1);
		panels[13] = new Panel();
		panels[13].setGrid(0, 12, 0);
		panels[13].addItem(0, 0, ResourceLoader.getText(103), images18, 111);
		panels[13].addItem(1, 0, ResourceLoader.getText(104), images18, 111);
		panels[13].addItem(2, 0, ResourceLoader.getText(105), images18, 111);
		panels[13].addItem(3, 0, ResourceLoader.getText(106), images18, 111);
		panels[13].addItem(4, 0, ResourceLoader.getText(107), images18, 111);
		panels[13].addItem(5, 0, ResourceLoader.getText(108), images18, 111);
		panels[13].addItem(6, 0, ResourceLoader.getText(109), images18, 111);
		panels[13].addItem(7, 0, ResourceLoader.getText(110), images18, 111);
		panels[13].addItem(8, 0, ResourceLoader.getText(111), images18, 111);
		panels[13].addItem(9, 0, ResourceLoader.getText(112), images18, 111);
		panels[13].addItem(10, 0, ResourceLoader.getText(113), images18, 111);
		panels[13].setFooter(ResourceLoader.getText(100), null);
		panels[13].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[13].select(0, 0);
		panels[13].select(5, 1);
		panels[14] = new Panel();
		panels[14].setGrid(0, 11, 0);
		panels[14].addItem(0, 0, ResourceLoader.getText(114), images18, 112);
		panels[14].addItem(1, 0, ResourceLoader.getText(115), images18, 112);
		panels[14].addItem(2, 0, ResourceLoader.getText(116), images18, 112);
		panels[14].addItem(3, 0, ResourceLoader.getText(117), images18, 112);
		panels[14].addItem(4, 0, ResourceLoader.getText(118), images18, 112);
		panels[14].addItem(5, 0, ResourceLoader.getText(119), images18, 112);
		panels[14].addItem(6, 0, ResourceLoader.getText(120), images18, 112);
		panels[14].addItem(7, 0, ResourceLoader.getText(121), images18, 112);
		panels[14].addItem(8, 0, ResourceLoader.getText(122), images18, 112);
		panels[14].setFooter(ResourceLoader.getText(101), null);
		panels[14].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[14].select(0, 0);
		panels[14].select(5, 1);
		panels[15] = new Panel();
		panels[15].setGrid(0, 4, 0);
		panels[15].addItem(0, 0, ResourceLoader.getText(144), images16, 114);
		panels[15].addItem(1, 0, ResourceLoader.getText(145), images17, 114);
		panels[15].setFooter(ResourceLoader.getText(102), null);
		panels[15].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[15].select(0, 0);
		panels[15].select(5, 1);
		panels[19] = new Panel();
		panels[19].setGrid(1, 1, 3);
		panels[19].addItem(0, 1, ResourceLoader.getText(75), null, -1);
		panels[19].setFooter(ResourceLoader.getText(74), null);
		panels[19].setRenderer(selectedTextRenderer);
		panels[19].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[19].select(2, 0);
		panels[19].select(7, 1);
		panels[19].setAction(2, 194);
		panels[19].setAction(7, 195);
		panels[19].scroll = 0;
		panels[0] = new Panel();
		panels[0].setGrid(0, 4, 0);
		panels[0].addItem(0, 0, ResourceLoader.getText(147), images4, 102);
		panels[0].addOption(2, ResourceLoader.getText(81), images13, ss, null, 196);
		panels[0].setFooter(ResourceLoader.getText(146), null);
		panels[0].setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
		panels[0].select(0, 0);
		panels[0].select(13, 1);
		panels[0].setAction(13, 103);
		// Filled for team numbers 1 and 2, matching drawRow's index.
		golferNames = new String[3];
		golferNames[1] = ResourceLoader.getText(144);
		golferNames[2] = ResourceLoader.getText(145);
		levelLabels = new String[2];
		// Example: i = 0 fills text 156 with "1".
		for (int i = 0; i < 2; i++) {
			String[] labelArgs = {
				new StringBuffer().append("").append(i + 1).toString()
			};
			levelLabels[i] = ResourceLoader.formatText(ResourceLoader.getText(156), labelArgs);
		}
	}

	/**
	 * One loading step per frame, indexed by animFrame, so the bar moves while images load. State
	 * 130 loads only a subset and skips creating the game screen and panels. After 28 steps,
	 * reload states go to stateAfterReload; startup goes to the language picker, help view or
	 * sound prompt.
	 */
	private void loadImages() {
		switch (animFrame) {
			case 0:
				registerSprites();
				initTextRenderers();
				break;
			case 1:
				RaceScreen.clearData();
				if (images == null) 
				{
					// The image table is created once and kept across reloads.
					images = new Image[127];
				}
				if (currentState != 130) 
				{
					images[0] = ResourceLoader.loadImage(65663);
					images[2] = ResourceLoader.loadImage(131100);
					images[120] = ResourceLoader.loadImage(65664);
					images[1] = ResourceLoader.loadImage(65665);
					images[3] = ResourceLoader.loadImage(65668);
					images[4] = ResourceLoader.loadImage(65669);
				}
				break;
			case 2:
				if (currentState != 130) 
				{
					images[5] = ResourceLoader.loadImage(65670);
					images[6] = ResourceLoader.loadImage(65671);
					images[7] = ResourceLoader.loadImage(65672);
					images[8] = ResourceLoader.loadImage(65673);
				}
				break;
			case 3:
				images[15] = ResourceLoader.loadImage(131074);
				images[12] = ResourceLoader.loadImage(131075);
				images[13] = ResourceLoader.loadImage(131076);
				break;
			case 4:
				images[14] = ResourceLoader.loadImage(131077);
				if (currentState != 130) 
				{
					images[16] = ResourceLoader.loadImage(131078);
					images[17] = ResourceLoader.loadImage(131079);
					images[18] = ResourceLoader.loadImage(131080);
					images[19] = ResourceLoader.loadImage(131081);
				}
				break;
			case 5:
				if (currentState != 130) 
				{
					images[20] = ResourceLoader.loadImage(131082);
					images[21] = ResourceLoader.loadImage(131083);
					images[22] = ResourceLoader.loadImage(131084);
					images[23] = ResourceLoader.loadImage(131085);
					images[24] = ResourceLoader.loadImage(131086);
				}
				break;
			case 6:
				if (currentState != 130) 
				{
					images[25] = ResourceLoader.loadImage(131087);
					images[26] = ResourceLoader.loadImage(131088);
				}
				break;
			case 7:
				if (currentState != 130) 
				{
					images[31] = ResourceLoader.loadImage(131089);
					images[32] = ResourceLoader.loadImage(131090);
					images[33] = ResourceLoader.loadImage(131091);
					images[34] = ResourceLoader.loadImage(131092);
					images[35] = ResourceLoader.loadImage(131093);
					images[36] = ResourceLoader.loadImage(131094);
				}
				break;
			case 8:
				if (currentState != 130) 
				{
					images[37] = ResourceLoader.loadImage(131095);
					images[38] = ResourceLoader.loadImage(131096);
				}
				images[40] = ResourceLoader.loadImage(131097);
				images[41] = ResourceLoader.loadImage(131098);
				break;
			case 9:
				if (currentState != 130) 
				{
					images[43] = ResourceLoader.loadImage(131099);
				}
				images[121] = ResourceLoader.loadImage(65674);
				images[122] = ResourceLoader.loadImage(65675);
				images[123] = ResourceLoader.loadImage(65676);
				images[124] = ResourceLoader.loadImage(65677);
				images[125] = ResourceLoader.loadImage(131072);
				images[126] = ResourceLoader.loadImage(131073);
				break;
			case 10:
				if (currentState != 130) 
				{}
				break;
			case 11:
				if (currentState != 130) 
				{}
				break;
			case 22:
				if (currentState != 130) 
				{
					images[96] = ResourceLoader.loadImage(131101);
					images[97] = ResourceLoader.loadImage(131102);
					images[98] = ResourceLoader.loadImage(131103);
					images[99] = ResourceLoader.loadImage(131104);
					images[100] = ResourceLoader.loadImage(131105);
					images[101] = ResourceLoader.loadImage(131106);
				}
				break;
			case 23:
				// These load only if absent, so later runs keep them.
				if (images[115] == null) 
				{
					images[115] = ResourceLoader.loadImage(131107);
				}
				if (images[116] == null) 
				{
					images[116] = ResourceLoader.loadImage(131108);
				}
				if (images[117] == null) 
				{
					images[117] = ResourceLoader.loadImage(131109);
				}
				if (images[118] == null) 
				{
					images[118] = ResourceLoader.loadImage(131110);
				}
				if (images[119] == null) 
				{
					images[119] = ResourceLoader.loadImage(131111);
				}
				break;
			case 24:
				if (currentState != 130) 
				{
					gameCanvas = new RaceScreen(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
				}
				break;
			case 25:
				iconImages = new Image[3];
				iconImages[1] = ResourceLoader.loadImage(65666);
				iconImages[2] = ResourceLoader.loadImage(65667);
				break;
			case 27:
				if (currentState != 130) {
					createPanels();
				}
				break;
			default:
				break;
		}

		animFrame++;

		// animFrame is held at 28 so the reload bar shows full.
		if (animFrame >= 28) {
			if (currentState == 121 || currentState == 130) {
				changeState(stateAfterReload, false);
				animFrame = 28;
				return;
			}
			if (currentState == 120) {
				// A first start with several languages and no stored choice goes to the picker.
				if (ResourceLoader.getLanguages().length > 1 && !settingsLoaded) {
					changeState(1, false);
					return;
				}
				if (menuPanel.open(2)) {
					changeState(113, false);
					returnToMenu = true;
					return;
				}
				changeState(2, false);
			}
		}
	}

	/**
	 * Entries of -1 mean no track, for which updateMusic stops the music.
	 */
	private void initIdTable() {
		soundIds = new int[12];
		soundIds[0] = 65653;
		soundIds[1] = -1;
		soundIds[2] = -1;
		soundIds[3] = -1;
		soundIds[4] = -1;
		soundIds[5] = 65660;
		soundIds[6] = 65654;
		soundIds[7] = 65655;
		soundIds[8] = 65656;
		soundIds[9] = 65657;
		soundIds[10] = 65658;
		soundIds[11] = 65659;
	}

	/**
	 * Lifecycle codes: 4 redoes layout for a new screen size and pauses play-type states, 2 is
	 * first start, 0 requests a pause refresh, 1 only clears input, and 5 opens the help view.
	 */
	public final void restoreState(int state) 
	{
		if (state == 4) 
		{
			screenHeight = ResourceLoader.getHeight();
			if (panels != null) 
			{
				for (int i = 0; i <= 19; i++) 
				{
					if (panels[i] != null) 
					{
						panels[i].setBounds(ResourceLoader.getWidth(), screenHeight);
					}
				}
			}
			if (infoPanel != null) 
			{
				infoPanel.setBounds(ResourceLoader.getWidth(), screenHeight);
			}
			if (messagePanel != null) 
			{
				messagePanel.setBounds(panelWidth, screenHeight >> 1);
				// panelY is recomputed to keep the pop-up above the soft-key bar.
				panelY = screenHeight - panelHeight - ResourceLoader.getSoftKeyBarHeight();
			}
			if (currentState > 19
					&& currentState != 110
					&& currentState != 112
					&& currentState != 114
					&& currentState != 120
					&& currentState != 121
					&& currentState != 130
					&& currentState != 20
					&& currentState != 21
					&& currentState != 111) {
				gameCanvas.advanceLoading();
				showPauseMenu();
			} else if (currentState <= 19) {
				panels[currentState - 0].activate();
			}
		}
		if (state == 2)	
		{
			initIdTable();
			loadSettings();
			loadGameState();
			// Seeded from the time so random holes differ between runs.
			seed = (int) System.currentTimeMillis();
			scoreBoard = ResourceLoader.createScoreBoard();
			menuPanel = ResourceLoader.createHelpView();
			changeState(120, false);
		}
		if (state == 0)
		{
			inputFlags = 0; 
			needsRefresh = true;
		}
		if (state == 1)
		{
			inputFlags = 0;
			return;
		}
		if (state == 5) 
		{
			changeState(113, true);
		}
	}

	public final String[][] getState() {
		return new String[][]{{ResourceLoader.getText(89), ResourceLoader.getText(90)}};
	}

	public final String getLabel(int value) {
		return new StringBuffer().append("").append(value).toString();
	}

	/**
	 * Menus play soundIds[0], and play states pick by the course row in layerState[2]; sound off,
	 * a pending pause or any other state gives -1.
	 */
	public final void updateMusic() {
		int track = -1;
		if (soundOn && !needsRefresh) {
			switch (currentState) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 18:
					track = soundIds[0];
					break;
				case 28:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 40:
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
					// Rows share tracks in groups: 0, 3, 7; 1, 5, 9; 2, 6, 10; and 4, 8.
					switch (layerState[2]) {
						case 0:
						case 3:
						case 7:
							track = soundIds[2];
							break;
						case 1:
						case 5:
						case 9:
							track = soundIds[1];
							break;
						case 2:
						case 6:
						case 10:
							track = soundIds[3];
							break;
						case 4:
						case 8:
							track = soundIds[4];
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

		// The track restarts only when it differs from the one playing, and skipSoundUpdate
		// suppresses a single change.
		if (track != layerState[0] && !skipSoundUpdate) {
			if (track == -1) {
				ResourceLoader.stopTrack();
				layerState[0] = -1;
			} else {
				ResourceLoader.stopTrack();
				ResourceLoader.stopTrack();
				ResourceLoader.playTrack(track, -1);
				layerState[0] = track;
			}
		}
		skipSoundUpdate = false;
	}

	private static final void showMoreGames() {
		String[] top = {
			ResourceLoader.getText(66),
			ResourceLoader.getText(67),
			ResourceLoader.getText(68),
			ResourceLoader.getText(23)
		};
		String[] bottom = {
			ResourceLoader.getText(69),
			ResourceLoader.getText(70),
			ResourceLoader.getText(71),
			ResourceLoader.getText(21)
		};
		// Images load once and are reused; the fourth page has none.
		if (moreGamesImages == null) {
			moreGamesImages = new Image[] {
				ResourceLoader.loadImage(131119),
				ResourceLoader.loadImage(131120),
				ResourceLoader.loadImage(131121),
				null
			};
		}
		PageNavigator.loadPages(top, null, bottom, moreGamesImages);
	}
}
