/*
 * Keeps a scrolling chat view on a device screen: each added message is trimmed, kept unwrapped in
 * a raw buffer, wrapped to the view width into a display buffer, and then drawn by paint with a
 * scrollbar. Both buffers hold at most MAX_LINES entries and drop their oldest entries when full,
 * and optional RGB colours are kept per index in hashtables keyed by Integer. setFont must run
 * before any addLine, paint or resize, since wrapping calls stringWidth on the font and resize
 * divides by lineHeight. resize rebuilds the display lines from the raw ones, and each change ends
 * with a refresh call on the TabBar listener.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatLog {
	private int width;
	private int height;
	
	private static int MAX_LINES = 100;
	private String[] lines;
	private String[] rawLines;
	
	private Hashtable lineColors;
	private Hashtable rawColors;
	
	private int lineHeight = 0;
	private Font font = null;
	private TabBar listener = null;
	private int padding = 3;
	/**
	 * Screen y of the view, taken from the first paint call and used by onPointerPressed to place
	 * its hit zones.
	 */
	private int top = -1;
	
	private int lineCount = 0;
	private int writeIndex = 0;
	
	private int rawCount = 0;
	private int rawWriteIndex = 0;
	
	private int scrollOffset = 0;
	private int visibleLines = 0;
	
	public ChatLog(int aWidth, int aHeight, TabBar aListener) {
		listener = aListener;
		width = aWidth;
		height = aHeight;
		
		rawColors = new Hashtable();
		lineColors = new Hashtable();
		
		rawLines = new String[MAX_LINES];
		lines = new String[MAX_LINES];
	}
	
	public final void setFont(Font aFont) {
		font = aFont;
		// Four pixels of spacing per line; a font 12 pixels high gives lineHeight 16, and with
		// height 200 and padding 3 visibleLines is 197 / 16 = 12.
		lineHeight = (font.getHeight() + 4);
		visibleLines = (height - padding) / lineHeight;
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final void paint(Graphics g, int x, int y, int w, int h) {
		if (top == -1) {
			top = y;
		}
		
		g.setColor(255, 255, 255);
		g.fillRect(0, y, w, h);
		
		// Draws only the window from scrollOffset, capped at lineCount so a short log never reads
		// unused slots.
		int endline = (scrollOffset + visibleLines);
		if (lineCount < endline) {
			endline = lineCount;
		}
		
		int ty = y + 4;
		
		g.setFont(this.font);
		for (int i = scrollOffset; i < endline; i++) {
			Integer line = new Integer(i);
			if (lineColors.containsKey(line)) {
				int[] colors = (int[]) lineColors.get(line);
				g.setColor(colors[0], colors[1], colors[2]);
			}
			else {
				g.setColor(0, 0, 0);
			}
			
			g.drawString(lines[i], 4, ty, Graphics.LEFT | Graphics.TOP);
			ty += lineHeight;
		}
		
		g.setColor(215, 215, 215);
		g.fillRect(w - 4, y, 5, h);
		
		int last = scrollOffset + visibleLines;
		int scrollHeight = 0;
		int scrollY = 0;
		
		if (lineCount == 0) {
			scrollHeight = h - 5;
		}
		else {
			// The thumb is twice the pixels per line; h 200 with 50 lines gives (200 / 50) * 2 =
			// 8.
			scrollHeight = (h / lineCount) << 1;
		}
		
		if (last > lineCount) {
			last = lineCount;
		}
		if (last < 0) {
			last = 0;
		}
		
		double scrollFraction = 0;
		if (lineCount > 0) {
			scrollFraction = (double) last / lineCount;
		}
		if (scrollOffset == 0) {
			scrollY = 0;
		}
		else {
			// The thumb sits by how far the last visible line is through the log; with 50 lines,
			// 12 visible and offset 38, last is 50, the fraction is 1.0 and scrollY is 200, which
			// the next step pulls back to 192 so the thumb ends at the bottom.
			scrollY = (int) (scrollFraction * h);
		}
		
		if (scrollY > 0) {
			scrollY -= scrollHeight;
		}
		
		g.setColor(100, 100, 100);
		g.fillRect(w - 4, y + scrollY, 5, scrollHeight);
	}

	public final void addLine(String text) {
		addLine(text, null, true);
	}
	
	/**
	 * Keeps the message as it was given, so resize can wrap it again for a new width; once full,
	 * the entries shift down one place and rawWriteIndex stays on the last slot.
	 */
	private void storeRaw(String text, int[] color) {
		if (rawCount == MAX_LINES) {
			for (int i = 0; i < MAX_LINES - 1; i++) {
				if (i == 0) {
					rawColors.remove(new Integer(i));
				}
				
				rawLines[i] = rawLines[i + 1];
			}
			
			rawCount--;
		}
		
		rawLines[rawWriteIndex] = text;
		Integer rawLine = new Integer(rawWriteIndex);
		
		if (color != null) {
			rawColors.put(rawLine, color);
		}
		else {
			rawColors.remove(rawLine);
		}
		
		rawCount++;
		if (rawWriteIndex < MAX_LINES - 1) {
			rawWriteIndex++;
		}
	}
	
	public final void addLine(String text, int[] color) {
		addLine(text, color, true);
	}
	
	private void addLine(String text, int[] color, boolean store) {
		addLine(text, color, store, false);
	}
	
	/**
	 * When store is false the raw buffer is left alone, which lets resize replay raw lines without
	 * adding copies; delay pauses the calling thread for 70 ms before the refresh.
	 */
	public final void addLine(String text, int[] color, boolean store, boolean delay) {
		text = text.trim();
		
		if (lineCount == MAX_LINES) {
			for (int i = 0; i < MAX_LINES - 1; i++) {
				if (i == 0) {
					lineColors.remove(new Integer(i));
				}
				
				lines[i] = lines[i + 1];
			}

			lineCount--;
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		}
		
		if (store) {
			storeRaw(text, color);
		}
		
		// Leaves 30 pixels of the width unused for text, where the scrollbar is drawn.
		double max = width - 30;
		double textSize = font.stringWidth(text);
		
		if (textSize <= max) {
			if (lineCount == MAX_LINES) {
				for (int i = 0; i < MAX_LINES - 1; i++) {
					if (i == 0) {
						lineColors.remove(new Integer(i));
					}
					
					lines[i] = lines[i + 1];

					if (i == MAX_LINES - 2) {
						writeIndex = i;
					}

					if (scrollOffset > 0) {
						scrollOffset--;
					}
				}
				
				lineCount--;
			}
			
			lines[writeIndex] = text;

			Integer line = new Integer(writeIndex);
			if (color != null) {
				lineColors.put(line, color);
			}
			else {
				lineColors.remove(line);
			}
			
			lineCount++;
			if (writeIndex < MAX_LINES - 1) {
				writeIndex++;
			}
		}
		else {
			// Split the text into pieces that fit the available width
			Vector fixedText = new Vector();
			String realText = text;
			
			boolean reassemble = true;
			do {
				// Guesses how many characters fit by scaling the length by the width ratio; with
				// max 210, 60 characters and 420 pixels, len is 30.
				int len = (int) ((max * realText.length()) / textSize);
				String tmpStr = realText.substring(0, len);
				
				// Breaks at the last space of the piece when it doesn't already end in one, so
				// words stay whole; a space only at index 0 is not used, as that would give an
				// empty piece.
				if (!(tmpStr.charAt(tmpStr.length() - 1) == ' ') && tmpStr.indexOf(' ') > -1 && tmpStr.lastIndexOf(' ') > 0) {
					len = tmpStr.lastIndexOf(' ');
					tmpStr = tmpStr.substring(0, len);
				}
				else {
					tmpStr = tmpStr.trim();
				}
				
				fixedText.addElement(tmpStr);
				
				if (realText.length() > len) {
					realText = realText.substring(len);
				}
				
				// Estimates the remainder's width by subtracting the piece just taken; the loop
				// ends once that estimate fits, and the remainder becomes the last piece.
				textSize -= font.stringWidth(tmpStr);
				
				if (textSize <= max) {
					reassemble = false;
				}
			}
			while(reassemble);
			
			fixedText.addElement(realText);
			
			int steps = fixedText.size();
			// Makes room for every wrapped piece at once by shifting the lines down by steps and
			// pulling writeIndex, lineCount and the offset back by the same amount.
			if (lineCount + steps >= MAX_LINES) {
				for (int i = 0; i < MAX_LINES - steps; i++) {
					if (i < steps) {
						lineColors.remove(new Integer(i));
					}
					
					lines[i] = lines[i + steps];
				}

				if (scrollOffset > 0) {
					scrollOffset -= steps;
				}

				writeIndex -= steps;
				lineCount -= steps;
			}
			
			for (int i = 0; i < fixedText.size(); i++) {
				lines[writeIndex] = ((String) fixedText.elementAt(i)).trim();
				
				Integer line = new Integer(writeIndex);
				if (color != null) {
					lineColors.put(line, color);
				}
				else {
					lineColors.remove(line);
				}
				
				if (writeIndex < MAX_LINES - 1) {
					writeIndex++;
				}
			}
			
			lineCount += steps;
		}
		
		// Moves the view to the newest line whenever it would fall below the visible window.
		int linesBelow = lineCount - (scrollOffset + visibleLines);
		if (linesBelow > 0) {
			scrollOffset += linesBelow;
		}
		
		if (delay) {
			try {
				Thread.sleep(70);
			} catch (InterruptedException e) {}
		}
		
		if (listener != null) {
			listener.refresh();
		}
	}

	public final void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
		
		listener.refresh();
	}
	
	public final void scrollDown() {
		int linesBelow = lineCount - (scrollOffset + visibleLines);
		if (linesBelow > 0) {
			scrollOffset++;
		}
		
		listener.refresh();
	}
	
	public final boolean canScrollDown() {
		if (scrollOffset + visibleLines < lineCount) {
			return true;
		}
		
		return false;
	}
	
	public final void onPointerPressed(int x, int y) {
		// Taps in the rightmost 40 pixels scroll: the top 26 pixels of the view scroll up and the
		// bottom 26 pixels scroll down.
		if (x > width - 40 && x < width && y > top && y < (26 + top)) {
			scrollUp();
		}
		else if (x > width - 40 && x < width && y > (height - 26 + top) && y < (height + top)) {
			scrollDown();
		}
	}

	public final void resize(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		
		visibleLines = (height - padding) / lineHeight;

		// Clears the display lines and wraps every raw line again for the new width, then scrolls
		// to the end; 30 lines with 12 visible gives an offset of 18.
		for (int i = 0; i < MAX_LINES; i++) {
			lines[i] = "";
		}

		lineColors.clear();

		lineCount = 0;
		writeIndex = 0;
		
		for (int i = 0; i < rawCount; i++) {
			int[] theColor = null;
			
			Integer line = new Integer(i);
			if (rawColors.containsKey(line)) {
				theColor = (int[])rawColors.get(line);
			}
			
			addLine(rawLines[i], theColor, false);
		}
		
		scrollOffset = lineCount - visibleLines;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}
	
	public final int getLineCount() {
		return lineCount;
	}
	
	public final int getVisibleLines() {
		return visibleLines;
	}
	
	public final int getScrollOffset() {
		return scrollOffset;
	}
	
	/**
	 * Stored without any range check; paint starts drawing at this index.
	 */
	public final void setScrollOffset(int offset) {
		scrollOffset = offset;
	}
}
