/*
 * Shows one wrapped text in a framed box under a page title and reports through update() once the
 * player closes it; setText must come first, as it stores the text, reopens the dialog and puts
 * soft keys 1 and 5 on the bar.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The share dialog (JAD property 6): a text in a box, closed by OK, back or FIRE.
 */
public class DialogScreen {
	private static String text;
	private static boolean closed;

	public static void setText(String s) {
		text = s;
		closed = false;
		ResourceLoader.clearSoftKeys();
		ResourceLoader.showSoftKey(1, 0);
		ResourceLoader.showSoftKey(5, 1);
	}

	public static void paint(Graphics g) {
		int top = MenuView.drawPage(g, ResourceLoader.getText(26));
		int w = ResourceLoader.getWidth();
		int lh = MenuView.TEXT.getHeight();
		Vector lines = new Vector();
		Panel.wrapText(lines, text, MenuView.TEXT_RENDERER, w - 24);
		int h = lines.size() * lh + 8;
		// Centers the box between the title and the soft-key bar, never above the title: top 30,
		// screen 320, bar 20 and box 48 give (30+320-20-48)>>1 = 141.
		int y = Math.max(top, (top + ResourceLoader.getHeight() - ResourceLoader.getSoftKeyBarHeight() - h) >> 1);
		g.setColor(0x2f8a3a);
		g.fillRect(8, y, w - 16, h);
		g.setColor(0xffffff);
		g.drawRect(8, y, w - 17, h - 1);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 12, y + 4 + i * lh, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void handleKey(int key, int arg) {
		if (arg == 3 && (key == 1 || key == 5) || arg == 0 && ResourceLoader.getKeyAction(key) == 53) {
			closed = true;
		}
	}

	/** 0 while open, 1 once closed. */
	public static int update(int ms) {
		return closed ? 1 : 0;
	}
}
