import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	/**
	 * Splits text into lines that end at '\n' or before they would pass width. A line that
	 * overflows breaks after the last of breakChars it holds, or else before the character that
	 * does not fit.
	 */
	public static Vector wrapText(String text, Font font, int width, String breakChars) {
		Vector lines = new Vector();
		int start = 0;
		int breakAt = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				breakAt = -1;
				continue;
			}
			if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
				int end = breakAt > start ? breakAt : i;
				lines.addElement(text.substring(start, end));
				start = end;
				breakAt = -1;
				// measure the new line again from its first character
				i = start - 1;
				continue;
			}
			if (breakChars.indexOf(c) >= 0)
				breakAt = i + 1;
		}
		if (start < text.length())
			lines.addElement(text.substring(start));
		return lines;
	}

	/**
	 * Draws the wrapped lines from (x, y), lineHeight apart. They break where the canvas measures
	 * them, after " ,?!".
	 */
	public static void drawText(Graphics g, String text, int x, int y, int width,
			int lineHeight, int color, Font font) {
		Vector lines = wrapText(text, font, width, " ,?!");
		g.setColor(color);
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), x, y + i * lineHeight,
					Graphics.TOP | Graphics.LEFT);
	}
}
