import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The high scores, kept in the record "DCGScr": the best SIZE values of table 0 (totals) and of
 * table -1 (play points), higher first, -1 for an empty rank.
 */
public class ScoreBoard {
	private static final int SIZE = 5;
	private final int[][] lists = new int[2][SIZE];
	private int shown;
	private boolean closed;

	public ScoreBoard() {
		reload();
	}

	/** Enters values[0] into the table's list; returns its rank there (1-based), 0 when it is not in it. */
	public int submit(int table, int[] values, Object extra) {
		int[] list = lists[table < 0 ? 1 : 0];
		int value = values[0];
		int i = 0;
		while (i < SIZE && list[i] > value) {
			i++;
		}
		if (i == SIZE) {
			return 0;
		}
		if (list[i] != value) {
			System.arraycopy(list, i, list, i + 1, SIZE - 1 - i);
			list[i] = value;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				for (int k = 0; k < 2 * SIZE; k++) {
					out.writeInt(lists[k / SIZE][k % SIZE]);
				}
			} catch (IOException e) {
			}
			ResourceLoader.saveRecord("DCGScr", bytes.toByteArray());
		}
		return i + 1;
	}

	public void show(int table) {
		shown = table < 0 ? 1 : 0;
		closed = false;
		ResourceLoader.clearSoftKeys();
		ResourceLoader.showSoftKey(5, 1);
	}

	public void paint(Graphics g) {
		int y = MenuView.drawPage(g, ResourceLoader.getText(ResourceLoader.getResource(3) != null ? 31 : 58));
		int w = ResourceLoader.getWidth();
		int step = Math.min((ResourceLoader.getHeight() - ResourceLoader.getSoftKeyBarHeight() - y) / SIZE, 2 * MenuView.TEXT.getHeight());
		int[] list = lists[shown];
		for (int i = 0; i < SIZE; i++, y += step) {
			g.drawString((i + 1) + ".", w / 3, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(list[i] < 0 ? "-" : String.valueOf(list[i]), w * 3 / 4, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void handleKey(int key, int arg) {
		if (arg == 3 && key == 5 || arg == 0 && ResourceLoader.getKeyAction(key) == 53) {
			closed = true;
		}
	}

	/** 1 when the player leaves, else 0. */
	public int update(int ms) {
		return closed ? 1 : 0;
	}

	/** The best count values of the table, 0 where empty. */
	public int[] getScores(int table, int count) {
		int[] scores = new int[count];
		for (int i = 0; i < count && i < SIZE; i++) {
			scores[i] = Math.max(lists[table < 0 ? 1 : 0][i], 0);
		}
		return scores;
	}

	/** Re-reads the record (nothing here depends on the language). */
	public void reload() {
		byte[] data = ResourceLoader.loadRecord("DCGScr");
		try {
			DataInputStream in = data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
			for (int k = 0; k < 2 * SIZE; k++) {
				lists[k / SIZE][k % SIZE] = in == null ? -1 : in.readInt();
			}
		} catch (IOException e) {
		}
	}
}
