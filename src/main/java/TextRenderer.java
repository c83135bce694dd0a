import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text in the current Graphics color. The glyph art and its data are
 * kept but the text is drawn with the Font given.
 */
public class TextRenderer
{
	private Image glyphImage;
	private byte[] glyphData;
	private Font font;

	public TextRenderer(Image glyphImage, byte[] glyphData, Font font)
	{
		this.glyphImage = glyphImage;
		this.glyphData = glyphData;
		this.font = font;
	}

	public void draw(Graphics g, String text, int x, int y, int anchor)
	{
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	public int measure(String text)
	{
		return font.stringWidth(text);
	}

	public int getLineHeight()
	{
		return font.getHeight();
	}

	/** With reload, loads the text table of the saved language again. */
	public static void init(boolean reload)
	{
		if (reload)
		{
			ResourceLoader.loadTexts(0, ResourceLoader.getLanguages()[ResourceLoader.getLanguageIndex()][1]);
		}
	}
}
