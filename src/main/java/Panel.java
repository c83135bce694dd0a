/*
 * Builds and draws one panel, either a list of selectable rows, a scrolling text page or a
 * centered message box, and turns key input into results. Callers size it with setGrid, fill slots
 * with addItem or addOption, set the title, renderer, bounds and soft keys, then call activate
 * before passing keys. Every setter that changes the look sets a dirty flag, and draw() recomputes
 * the layout lazily from it before painting. Key handling stores {1, action} for an action or {0,
 * soft key id} for a plain soft key, which update() hands out once and then clears.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every menu (kind 0), text page (kind 1) and message box (kind 2).
 * Rows are slots by index; empty slots are skipped. A chosen row or soft key
 * is returned once by update().
 */
public class Panel
{
	/**
	 * Shared by all panels; setFonts must run before the first draw, because layout reads the
	 * selected and small line heights, and the title font's as well once a title wraps to any
	 * lines.
	 */
	private static TextRenderer titleFont;
	private static TextRenderer selectedFont;
	private static TextRenderer smallFont;

	/**
	 * A slot index, not a position among the shown rows; activate moves it onto a selectable slot
	 * when it is not one.
	 */
	public int selectedIndex;
	/** Pixels the content is scrolled by. */
	public int scroll;
	/**
	 * When true, moving past the last or first row continues from the other end; when false the
	 * selection stays put.
	 */
	public boolean wrap = true;
	/** Whether the scroll arrows are drawn. */
	public boolean scrollable = true;
	/** Top and height of the content box, set when drawn. */
	public int y;
	public int height;

	private int kind;
	private int style;
	private int w;
	private int h;
	/**
	 * The gradient is painted for lists and pages only; the top color also decides whether the
	 * title is drawn black or white.
	 */
	private int topColor = 0x0E4D24;
	private int bottomColor = 0x4CAF50;
	// per slot: type -1 empty, 0 row, 1 block, 2 option row
	private int[] types = new int[0];
	/**
	 * These arrays are parallel, indexed by slot and sized by setGrid, so each row argument must
	 * lie below the row count given there.
	 */
	private String[] texts;
	private Image[][] images;
	private int[] actions;
	private String[][] values;
	private Image[][] valueImages;
	/**
	 * For option rows, the index of the chosen value in values[row] and valueImages[row].
	 */
	private int[] results;
	/**
	 * State 1 locks a row: it is drawn grayed and choose() ignores it.
	 */
	private int[] states;
	private String title;
	private Image titleImage;
	private TextRenderer renderer;
	private int[] softKeys = { -1, -1 };
	private int[] softKeyActions = { -1, -1 };
	/**
	 * The one-shot result for update(); a later key press before update() overwrites it.
	 */
	private int[] pending;
	private boolean dirty = true;
	// layout, relative to the panel's top left: box (bx, by, bw, bh), view inside it
	private int bx, by, bw, bh, vx, vy, vw, vh;
	/**
	 * Computed by layout(): list row height, widest row icon and the full content height used for
	 * scrolling and centering.
	 */
	private int rowH, iconW, contentH;
	/**
	 * For pages and boxes, the wrapped strings with the slots' first images interleaved, in
	 * drawing order.
	 */
	private Vector lines = new Vector();
	private Vector titleLines = new Vector();

	public static void setFonts(TextRenderer title, TextRenderer selected, TextRenderer small)
	{
		titleFont = title;
		selectedFont = selected;
		smallFont = small;
	}

	/**
	 * Replaces every slot array, so earlier rows, results and states are lost and all slots start
	 * empty.
	 */
	public void setGrid(int kind, int rows, int style)
	{
		this.kind = kind;
		this.style = style;
		types = new int[rows];
		for (int i = 0; i < rows; i++)
		{
			types[i] = -1;
		}
		texts = new String[rows];
		images = new Image[rows][];
		actions = new int[rows];
		values = new String[rows][];
		valueImages = new Image[rows][];
		results = new int[rows];
		states = new int[rows];
		dirty = true;
	}

	public void addItem(int row, int type, String text, Image[] images, int action)
	{
		types[row] = type;
		texts[row] = text;
		this.images[row] = images;
		actions[row] = action;
		dirty = true;
	}

	/**
	 * values must not be empty, since cycle() takes the result modulo its length; valueImages,
	 * when given, needs an image for each value index.
	 */
	public void addOption(int row, String text, Image[] images, String[] values, Image[] valueImages, int action)
	{
		addItem(row, 2, text, images, action);
		this.values[row] = values;
		this.valueImages[row] = valueImages;
	}

	public int getResult(int row)
	{
		return results[row];
	}

	/**
	 * No range check; drawRow later indexes values[row] with it, so it must be a valid value
	 * index.
	 */
	public void setOption(int row, int value)
	{
		results[row] = value;
	}

	/** The title drawn at the top: the image, else the text. */
	public void setFooter(String text, Image image)
	{
		title = text;
		titleImage = image;
		dirty = true;
	}

	/** The background gradient, top and bottom. */
	public void setColors(int top, int bottom)
	{
		topColor = top;
		bottomColor = bottom;
	}

	public void setRenderer(TextRenderer renderer)
	{
		this.renderer = renderer;
		dirty = true;
	}

	public void setBounds(int w, int h)
	{
		this.w = w;
		this.h = h;
		dirty = true;
	}

	/** Shows soft key id on side 0 (left) or 1 (right), -1 for none. */
	public void select(int id, int side)
	{
		softKeys[side] = id;
		softKeyActions[side] = -1;
	}

	/**
	 * Binds the action to whichever side shows id; select() resets it to -1, so this must follow
	 * select().
	 */
	public void setAction(int id, int action)
	{
		for (int s = 0; s < 2; s++)
		{
			if (softKeys[s] == id)
			{
				softKeyActions[s] = action;
			}
		}
	}

	public void setItemState(int row, int state)
	{
		states[row] = state;
	}

	public void setSelected(int row)
	{
		selectedIndex = row;
		dirty = true;
	}

	public void refresh()
	{
		dirty = true;
	}

	public void activate()
	{
		// Drops any result left from an earlier showing so it is not reported again.
		pending = null;
		if (kind != 0)
		{
			scroll = 0;
		}
		// Walks slots 0, 1, 2, ... until the selection is selectable: with types {-1, 1, 0} it
		// ends on slot 2; with none selectable it ends on the last slot.
		for (int i = 0; i < types.length && !selectable(selectedIndex); i++)
		{
			selectedIndex = i;
		}
		dirty = true;
		// Replaces the bar with this panel's soft keys; sides set to -1 stay empty.
		ResourceLoader.clearSoftKeys();
		for (int s = 0; s < 2; s++)
		{
			if (softKeys[s] >= 0)
			{
				ResourceLoader.showSoftKey(softKeys[s], s);
			}
		}
	}

	public int[] update(int ms)
	{
		int[] r = pending;
		pending = null;
		return r;
	}

	public void handleKey(int key, int action)
	{
		// Soft-key presses arrive with action 3 and the soft key's id as key, not a key code.
		if (action == 3)
		{
			for (int s = 0; s < 2; s++)
			{
				if (key >= 0 && softKeys[s] == key)
				{
					press(s);
				}
			}
			return;
		}
		// Only presses (action 0) are handled further; releases and other actions are dropped.
		if (action != 0)
		{
			return;
		}
		int k = ResourceLoader.getKeyAction(key);
		// UP (50) moves or scrolls back, DOWN (56) forward.
		int d = (k == 50) ? -1 : (k == 56) ? 1 : 0;
		if (kind == 0)
		{
			if (d != 0)
			{
				move(d);
			}
			else if (k == 53)
			{
				choose();
			}
			else if ((k == 52 || k == 54) && selectable(selectedIndex) && types[selectedIndex] == 2)
			{
				// LEFT steps the option's value back and RIGHT forward.
				cycle(k == 52 ? -1 : 1);
			}
		}
		else if (d != 0)
		{
			// Scrolls a page or box by one line; layout() clamps the value on the next draw, which
			// the dirty flag below forces.
			scroll += d * font(renderer).getLineHeight();
		}
		else if (k == 53 && softKeys[0] >= 0)
		{
			// pages and boxes without rows: FIRE is the left soft key
			press(0);
		}
		dirty = true;
	}

	private boolean selectable(int i)
	{
		return i >= 0 && i < types.length && (types[i] == 0 || types[i] == 2);
	}

	private void move(int d)
	{
		int n = types.length;
		int i = selectedIndex;
		// At most n steps, so the search ends even when no slot is selectable: with n = 4,
		// selection 3 and d = 1, wrapping gives slot 0.
		for (int c = 0; c < n; c++)
		{
			i += d;
			if (i < 0 || i >= n)
			{
				if (!wrap)
				{
					return;
				}
				i = (i + n) % n;
			}
			if (selectable(i))
			{
				selectedIndex = i;
				return;
			}
		}
	}

	/**
	 * Locked and non-selectable rows do nothing, option rows step to their next value, and plain
	 * rows report their action unless it is negative.
	 */
	private void choose()
	{
		int i = selectedIndex;
		if (!selectable(i) || states[i] == 1)
		{
			return;
		}
		if (types[i] == 2)
		{
			cycle(1);
		}
		else if (actions[i] >= 0)
		{
			pending = new int[] { 1, actions[i] };
		}
	}

	private void cycle(int d)
	{
		int i = selectedIndex;
		int n = values[i].length;
		// Adding n keeps the sum non-negative when stepping back: result 0 of 3 values with d = -1
		// gives (0-1+3)%3 = 2.
		results[i] = (results[i] + d + n) % n;
		pending = new int[] { 1, actions[i] };
	}

	private void press(int side)
	{
		// Soft key 0 on a list acts like FIRE on the selected row.
		if (softKeys[side] == 0 && kind == 0)
		{
			choose();
		}
		else
		{
			// A bound action is reported as {1, action}, else the soft key itself as {0, id}.
			pending = (softKeyActions[side] >= 0) ? new int[] { 1, softKeyActions[side] } : new int[] { 0, softKeys[side] };
		}
	}

	private static TextRenderer font(TextRenderer r)
	{
		return (r != null) ? r : smallFont;
	}

	private void layout()
	{
		// Cleared first, so only a later setter call triggers the next layout.
		dirty = false;
		int pad = 4;
		// Message boxes use the full height; lists and pages stop above the soft-key bar.
		int bottom = (kind == 2) ? h : h - ResourceLoader.getSoftKeyBarHeight();
		titleLines.removeAllElements();
		wrapText(titleLines, title, titleFont, w - 2 * pad);
		by = (kind == 2) ? 0 : (titleImage != null) ? titleImage.getHeight() + 2 * pad
				: (titleLines.size() > 0) ? titleLines.size() * titleFont.getLineHeight() + 2 * pad : pad;
		// Lists are inset by a twelfth of the width on each side: w = 176 gives bx = 14 and bw =
		// 148; pages use the padding and boxes the full width.
		bx = (kind == 2) ? 0 : (kind == 0) ? w / 12 : pad;
		bw = w - 2 * bx;
		bh = bottom - by - ((kind == 2) ? 0 : pad);
		height = bh;
		// List rows touch the box edge; page and box text is inset by 6 pixels.
		int in = (kind == 0) ? 0 : pad + 2;
		vx = bx + in;
		vy = by + in;
		vw = bw - 2 * in;
		vh = bh - 2 * in;
		lines.removeAllElements();
		TextRenderer f = font(renderer);
		int lh = f.getLineHeight();
		int count = 0;
		iconW = 0;
		// A list row is at least as tall as either row font, grows to its tallest icon, then gets
		// 6 pixels more below.
		rowH = Math.max(selectedFont.getLineHeight(), smallFont.getLineHeight());
		contentH = 0;
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] < 0)
			{
				continue;
			}
			Image im = (images[i] != null) ? images[i][0] : null;
			if (kind == 0)
			{
				count++;
				if (im != null)
				{
					iconW = Math.max(iconW, im.getWidth());
					rowH = Math.max(rowH, im.getHeight());
				}
				continue;
			}
			if (im != null)
			{
				lines.addElement(im);
				contentH += im.getHeight() + pad;
			}
			int n = lines.size();
			wrapText(lines, texts[i], f, vw);
			contentH += (lines.size() - n) * lh;
		}
		if (kind == 0)
		{
			rowH += 6;
			// Rows are spaced rowH + 2 apart, matching rowTop() and the drawing loop.
			contentH = count * (rowH + 2);
			// Scrolls just enough to show the selected row: rows 22 apart with rowH 20, the fifth
			// row's top is 88, and with vh 60 and scroll 0 the scroll becomes 88+20-60 = 48.
			int top = rowTop(selectedIndex);
			if (top < scroll)
			{
				scroll = top;
			}
			if (top + rowH > scroll + vh)
			{
				scroll = top + rowH - vh;
			}
		}
		// Keeps scroll within 0..contentH-vh; when the content fits, the upper bound is negative
		// and scroll becomes 0.
		scroll = Math.max(0, Math.min(scroll, contentH - vh));
	}

	/**
	 * Sums the spacing of non-empty slots before the given one, so empty slots take no space.
	 */
	private int rowTop(int slot)
	{
		int t = 0;
		for (int i = 0; i < slot; i++)
		{
			if (types[i] >= 0)
			{
				t += rowH + 2;
			}
		}
		return t;
	}

	/** Adds the lines of text, wrapped at spaces to width; "\n" starts a new line. */
	static void wrapText(Vector out, String text, TextRenderer f, int width)
	{
		if (text == null)
		{
			return;
		}
		int n = text.length();
		// Runs once per "\n"-separated part: an empty text gives one empty line, and a trailing
		// "\n" gives an empty last line.
		for (int start = 0; start <= n; )
		{
			int nl = text.indexOf('\n', start);
			if (nl < 0)
			{
				nl = n;
			}
			String line = "";
			for (int i = start; i < nl; )
			{
				int sp = text.indexOf(' ', i);
				if (sp < 0 || sp > nl)
				{
					sp = nl;
				}
				String word = text.substring(i, sp);
				String t = (line.length() == 0) ? word : line + " " + word;
				// A word starts a new line only when the line already holds text, so a word wider
				// than the limit stays whole on its own line.
				if (line.length() > 0 && f.measure(t) > width)
				{
					out.addElement(line);
					t = word;
				}
				line = t;
				i = sp + 1;
			}
			out.addElement(line);
			start = nl + 1;
		}
	}

	public void draw(Graphics g, int x, int y)
	{
		if (dirty)
		{
			// Layout must come first, because by, scroll and the line lists below come from it.
			layout();
		}
		// The content box's top in screen coordinates, for callers that place things inside it.
		this.y = y + by;
		if (kind == 2)
		{
			if (DCGretzky.dimBackground)
			{
				dimScreen(g);
			}
			drawBox(g, x, y, w, h, false, false);
		}
		else
		{
			drawFill(g, x, y, w, h, topColor, bottomColor, 8);
			// Weights red, green and blue by 3, 6 and 1, up to 2550; above 1280 the title is
			// black, else white: 0x0E4D24 gives 14*3+77*6+36 = 540, so white.
			int lum = (topColor >> 16 & 255) * 3 + (topColor >> 8 & 255) * 6 + (topColor & 255);
			g.setColor((lum > 1280) ? 0 : 0xFFFFFF);
			if (titleImage != null)
			{
				g.drawImage(titleImage, x + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
			}
			for (int i = 0; titleImage == null && i < titleLines.size(); i++)
			{
				titleFont.draw(g, (String) titleLines.elementAt(i), x + w / 2, y + 4 + i * titleFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			if (kind == 1)
			{
				drawBox(g, x + bx, y + by, bw, bh, false, false);
			}
		}
		// The clip is saved so it can be restored after the content is clipped to the view.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + vx, y + vy, vw, vh);
		int yy = y + vy - scroll;
		// lists and message boxes center content that fits
		if (kind != 1 && contentH < vh)
		{
			// Content shorter than the view is centered in lists and boxes; pages always start at
			// the top.
			yy += (vh - contentH) / 2;
		}
		if (kind == 0)
		{
			for (int i = 0; i < types.length; i++)
			{
				if (types[i] >= 0)
				{
					drawRow(g, i, x + vx, yy);
					yy += rowH + 2;
				}
			}
		}
		else
		{
			TextRenderer f = font(renderer);
			g.setColor(0);
			for (int i = 0; i < lines.size(); i++)
			{
				Object o = lines.elementAt(i);
				if (o instanceof Image)
				{
					g.drawImage((Image) o, x + vx + vw / 2, yy, Graphics.TOP | Graphics.HCENTER);
					// Advances the image height plus 4, the same padding layout() added to
					// contentH.
					yy += ((Image) o).getHeight() + 4;
					continue;
				}
				// message boxes center their text
				if (kind == 2)
				{
					f.draw(g, (String) o, x + vx + vw / 2, yy, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					f.draw(g, (String) o, x + vx, yy, Graphics.TOP | Graphics.LEFT);
				}
				yy += f.getLineHeight();
			}
		}
		g.setClip(cx, cy, cw, ch);
		// The up arrow shows when scrolled down, the down arrow while content remains below.
		if (scrollable && contentH > vh)
		{
			g.setColor(0xC55834);
			int ax = x + vx + vw - 6;
			int ay = y + vy;
			if (scroll > 0)
			{
				g.fillTriangle(ax, ay, ax - 4, ay + 5, ax + 4, ay + 5);
			}
			ay += vh;
			if (scroll < contentH - vh)
			{
				g.fillTriangle(ax, ay, ax - 4, ay - 5, ax + 4, ay - 5);
			}
		}
	}

	private void drawRow(Graphics g, int i, int x, int y)
	{
		boolean sel = (i == selectedIndex);
		boolean locked = (states[i] == 1);
		drawBox(g, x, y, vw, rowH, sel, false);
		Image[] im = images[i];
		if (im != null)
		{
			// A locked row uses its third image when it has one, else a selected row its second,
			// else the first.
			Image icon = (locked && im.length > 2) ? im[2] : im[(sel && im.length > 1) ? 1 : 0];
			g.drawImage(icon, x + 4, y + rowH / 2, Graphics.VCENTER | Graphics.LEFT);
		}
		TextRenderer f = sel ? selectedFont : smallFont;
		int ty = y + (rowH - f.getLineHeight()) / 2;
		g.setColor(locked ? 0x808080 : 0);
		// Text is indented past the widest icon of the list so all row texts align.
		f.draw(g, texts[i], x + 4 + ((iconW > 0) ? iconW + 4 : 0), ty, Graphics.TOP | Graphics.LEFT);
		if (types[i] == 2)
		{
			int r = results[i];
			if (valueImages[i] != null)
			{
				// The option's value is right-aligned: its image when value images were given,
				// else its text in angle brackets.
				g.drawImage(valueImages[i][r], x + vw - 4, y + rowH / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
			else
			{
				f.draw(g, "< " + values[i][r] + " >", x + vw - 4, ty, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/** A framed box; active ones are highlighted. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean active, boolean flag)
	{
		// The fill leaves the outer pixel for the two-pixel frame drawn below.
		g.setColor(active ? 0xFFF2C0 : 0xEAF2F5);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(active ? 0xC55834 : 0x41899E);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Darkens the screen with black lines on every other row (no alpha in MIDP 1). */
	public static void dimScreen(Graphics g)
	{
		g.setColor(0);
		int w = ResourceLoader.getWidth();
		// Blacks out alternate rows, starting from the bottom one.
		for (int i = ResourceLoader.getHeight() - 1; i >= 0; i -= 2)
		{
			g.fillRect(0, i, w, 1);
		}
	}

	/** A vertical gradient from topColor to bottomColor in steps bands. */
	public static void drawFill(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int steps)
	{
		for (int i = 0; i < steps; i++)
		{
			int c = 0;
			// Interpolates each channel separately (blue, green, red at shifts 0, 8 and 16); band
			// i gets the fraction i/(steps-1), so the first band is exactly topColor and the last
			// bottomColor.
			for (int s = 0; s <= 16; s += 8)
			{
				int a = topColor >> s & 255;
				c |= (a + ((bottomColor >> s & 255) - a) * i / Math.max(1, steps - 1)) << s;
			}
			g.setColor(c);
			// Band edges come from h*i/steps so the bands fill h without gaps: h = 100 with 8
			// steps gives bands 0..12, 12..25 and so on.
			int y0 = y + h * i / steps;
			g.fillRect(x, y0, w, y + h * (i + 1) / steps - y0);
		}
	}
}
