package display;

import comms.ProtocolHandler;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * The character screen an emulation writes into: width x height cells, each a character and an
 * attribute string "a~fg~bg~dim~x~x~x", the cursor, and the scroll-back the emulation fills with
 * the lines that leave the top. SwingTerminal paints it.
 *
 * Cells outside the screen (the emulation reaches cursorX == width) read as blank and ignore
 * writes. The emulation writes from the reader thread while the EDT paints; the arrays are never
 * replaced, so painting at worst shows a half-updated screen until the next repaint.
 */
public class TerminalBuffer {

	private static final String BLANK_ATTRIBUTES = "0~0~0~0~0~0~0";

	public Terminal terminal;
	public int width;
	public int height;
	public int cursorX = 0;
	public int cursorY = 0;
	public boolean showCursor = true;
	public char[][] charArray;
	public String[][] charAttributes;
	// The scroll-back: EnhancedWyse50.copyToBuffer fixes it at 24 rows of 80, newest line at
	// row 23, valid rows bufferCursor+1..23 (0..23 once bufferCursor has reached 0).
	public char[][] bufferCharArray = new char[24][80];
	public String[][] bufferAttributeArray = new String[24][80];
	public int bufferCursor = 23;
	public String GRID_ATTRIBUTES = BLANK_ATTRIBUTES;

	private int bufferSize = 24;
	private int lastScrollLines = 0;

	public TerminalBuffer(int width, int height, Terminal terminal) {
		this.width = width;
		this.height = height;
		this.terminal = terminal;
		charArray = new char[height][width];
		charAttributes = new String[height][width];
		for (int row = 0; row < height; row++)
			blankRow(charArray[row], charAttributes[row]);
		for (int row = 0; row < bufferCharArray.length; row++)
			blankRow(bufferCharArray[row], bufferAttributeArray[row]);
	}

	/**
	 * Records the requested scroll-back size. The scroll-back itself stays at the 24 lines
	 * copyToBuffer works with.
	 */
	public void setBufferSize(int size) {
		bufferSize = size;
	}

	public int getColumns() {
		return width;
	}

	public int getRows() {
		return height;
	}

	public char getChar(int x, int y) {
		if (!inScreen(x, y))
			return ' ';
		return charArray[y][x];
	}

	public String getAttributes(int x, int y) {
		if (!inScreen(x, y) || charAttributes[y][x] == null)
			return BLANK_ATTRIBUTES;
		return charAttributes[y][x];
	}

	public void putChar(int x, int y, char c, String attributes) {
		if (!inScreen(x, y))
			return;
		charArray[y][x] = c;
		charAttributes[y][x] = attributes;
	}

	/**
	 * Moves the cursor, kept on the screen; x may equal width (just past the last column).
	 */
	public void setCursorPosition(int x, int y) {
		cursorX = Math.max(0, Math.min(x, width));
		cursorY = Math.max(0, Math.min(y, height - 1));
	}

	public void deleteArea(int x, int y, int w, int h, char c, String attributes) {
		for (int row = Math.max(y, 0); row < y + h && row < height; row++)
			for (int col = Math.max(x, 0); col < x + w && col < width; col++) {
				charArray[row][col] = c;
				charAttributes[row][col] = attributes;
			}
		markRefresh(y, h);
	}

	/**
	 * Lines y and below move down one, the bottom line is lost and line y becomes blank.
	 */
	public void insertLine(int y) {
		if (y < 0 || y >= height)
			return;
		for (int row = height - 1; row > y; row--)
			copyRow(row - 1, row);
		blankRow(charArray[y], charAttributes[y]);
		markRefresh(y, height - y);
	}

	/**
	 * Line y is removed, the lines below move up one and the bottom line becomes blank.
	 */
	public void deleteLine(int y) {
		if (y < 0 || y >= height)
			return;
		for (int row = y; row < height - 1; row++)
			copyRow(row + 1, row);
		blankRow(charArray[height - 1], charAttributes[height - 1]);
		markRefresh(y, height - y);
	}

	/**
	 * Scrolls the whole screen up one line, leaving a blank bottom line.
	 */
	public void shuffleUp() {
		deleteLine(0);
	}

	public void markRefresh(int row, int count) {
		redraw();
	}

	public void redraw() {
		if (terminal == null || terminal.guiterminal == null)
			return;
		checkScrollBack();
		terminal.guiterminal.repaint();
	}

	public void sendData(String s) {
		ProtocolHandler comms = terminal.getComms();
		if (comms == null || !comms.IsConnected())
			return;
		try {
			comms.sendData(s, terminal);
		} catch (IOException e) {
			System.out.println("Unable to send data - " + e.getMessage());
		}
	}

	/**
	 * When the number of scroll-back lines has changed, hands Terminal a scroll bar over the
	 * scroll-back plus the screen, at the bottom (the live screen). Terminal's bars start at 2.
	 */
	private synchronized void checkScrollBack() {
		final int lines = bufferCursor >= 23 ? 0 : (bufferCursor <= 0 ? 24 : 23 - bufferCursor);
		if (lines == lastScrollLines)
			return;
		lastScrollLines = lines;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				terminal.updateScrollBar(2 + lines, height, 2 + lines + height);
			}
		});
	}

	private boolean inScreen(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	private void copyRow(int from, int to) {
		System.arraycopy(charArray[from], 0, charArray[to], 0, width);
		System.arraycopy(charAttributes[from], 0, charAttributes[to], 0, width);
	}

	private static void blankRow(char[] chars, String[] attributes) {
		for (int col = 0; col < chars.length; col++) {
			chars[col] = ' ';
			attributes[col] = BLANK_ATTRIBUTES;
		}
	}
}
