import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help screen: the game's {title, text} entries (GameMidlet.getState()), one a page,
 * LEFT/RIGHT to flip, FIRE or back to close. Also the page helpers of ScoreBoard and DialogScreen.
 */
public class MenuView {
	static final Font TITLE = Font.getFont(0, 1, 16);
	static final Font TEXT = Font.getFont(0, 0, 8);
	static final TextRenderer TEXT_RENDERER = new TextRenderer(null, null, TEXT);
	// the entries while shown, null once closed
	private String[][] entries;
	private int page;

	/** Shows the help entries (mode is not used); false when there are none. */
	public boolean open(int mode) {
		entries = GameMidlet.getInstance().getState();
		page = 0;
		if (entries.length == 0) {
			entries = null;
			return false;
		}
		ResourceLoader.clearSoftKeys();
		ResourceLoader.showSoftKey(5, 1);
		return true;
	}

	public String getTitle() {
		String[][] e = GameMidlet.getInstance().getState();
		return e.length > 0 ? e[0][0] : null;
	}

	public void paint(Graphics g) {
		if (entries == null) {
			return;
		}
		int y = drawPage(g, entries[page][0]);
		int w = ResourceLoader.getWidth();
		Vector lines = new Vector();
		Panel.wrapText(lines, entries[page][1], TEXT_RENDERER, w - 8);
		for (int i = 0; i < lines.size(); i++, y += TEXT.getHeight()) {
			g.drawString((String) lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
		}
		if (entries.length > 1) {
			GameMidlet m = GameMidlet.getInstance();
			g.drawString(m.getLabel(page + 1) + "/" + m.getLabel(entries.length), w >> 1,
					ResourceLoader.getHeight() - ResourceLoader.getSoftKeyBarHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public void handleKey(int key, int arg) {
		if (entries == null) {
			return;
		}
		int action = arg == 0 ? ResourceLoader.getKeyAction(key) : 0;
		if (arg == 3 && key == 5 || action == 53) {
			entries = null;
		} else if (action == 52 || action == 54) {
			page = (page + (action == 54 ? 1 : entries.length - 1)) % entries.length;
		}
	}

	/** 0 while shown, 1 once closed. */
	public int update(int ms) {
		return entries == null ? 1 : 0;
	}

	/** Drops the entries; they are re-read on the next open. */
	public void release() {
		entries = null;
	}

	/** Fills the screen and draws the title on top; returns the y below it, with TEXT set in white. */
	static int drawPage(Graphics g, String title) {
		int w = ResourceLoader.getWidth();
		g.setColor(0x1e6b2a);
		g.fillRect(0, 0, w, ResourceLoader.getHeight());
		g.setColor(0xffffff);
		g.setFont(TITLE);
		g.drawString(title, w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		g.setFont(TEXT);
		return TITLE.getHeight() + 10;
	}
}
