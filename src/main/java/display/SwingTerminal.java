package display;

import emulation.AppConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Paints a TerminalBuffer cell by cell in the terminal font and hands keys and (with mouse
 * support on) mouse clicks and wheel movements to the emulation behind it. With mouse support off
 * a drag selects a stream of cells and the wheel scrolls back through the lines that left the top.
 */
public class SwingTerminal extends JComponent {

	// The 16 colours of attribute codes other than 0, 65 and 66 (code mod 16): black, blue,
	// green, cyan, red, magenta, brown, light grey, then the same eight bright.
	private static final Color[] PALETTE = new Color[] { new Color(0, 0, 0), new Color(0, 0, 170),
			new Color(0, 170, 0), new Color(0, 170, 170), new Color(170, 0, 0), new Color(170, 0, 170),
			new Color(170, 85, 0), new Color(170, 170, 170), new Color(85, 85, 85), new Color(85, 85, 255),
			new Color(85, 255, 85), new Color(85, 255, 255), new Color(255, 85, 85), new Color(255, 85, 255),
			new Color(255, 255, 85), new Color(255, 255, 255) };

	public TerminalBuffer buffer;
	public boolean bMouse = false;

	private Color foreground;
	private Color background;
	private Color invert;

	private int charWidth = 1;
	private int charHeight = 1;
	private int charAscent = 0;

	private JScrollBar scrollBar = null;
	// Number of scroll-back lines shown above the screen; 0 is the live screen.
	private int viewOffset = 0;

	// Selection in view cells, from the press cell to the drag cell; selEnd is null while nothing
	// is selected.
	private Point selStart = null;
	private Point selEnd = null;

	private AdjustmentListener scrollListener = new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			updateViewOffset();
		}
	};

	public SwingTerminal(TerminalBuffer buffer, Font font) {
		this.buffer = buffer;
		setOpaque(true);
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		setColors();
		setFont(font);

		addKeyListener(new KeyListener() {
			// Tab and Delete are sent as mapped on the press; the character they type is not sent too.
			private char pressSent = KeyEvent.CHAR_UNDEFINED;

			public void keyPressed(KeyEvent e) {
				pressSent = e.getKeyCode() == KeyEvent.VK_TAB ? '\t'
						: e.getKeyCode() == KeyEvent.VK_DELETE ? (char) 127 : KeyEvent.CHAR_UNDEFINED;
				if (SwingTerminal.this.buffer instanceof ITerminalInput)
					((ITerminalInput) SwingTerminal.this.buffer).keyPressed(e);
			}

			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == pressSent)
					return;
				if (SwingTerminal.this.buffer instanceof ITerminalInput)
					((ITerminalInput) SwingTerminal.this.buffer).keyTyped(e);
			}

			public void keyReleased(KeyEvent e) {
			}
		});

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				if (bMouse || !SwingUtilities.isLeftMouseButton(e))
					return;
				boolean hadSelection = selEnd != null;
				selStart = getCharPoint(e.getPoint());
				selEnd = null;
				if (hadSelection)
					repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (bMouse || selStart == null || !SwingUtilities.isLeftMouseButton(e))
					return;
				selEnd = getCharPoint(e.getPoint());
				repaint();
			}

			public void mouseClicked(MouseEvent e) {
				if (bMouse && SwingTerminal.this.buffer instanceof ITerminalInput)
					((ITerminalInput) SwingTerminal.this.buffer).mouseClicked(e.getButton(),
							e.getClickCount(), getCharPoint(e.getPoint()));
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (bMouse) {
					if (SwingTerminal.this.buffer instanceof ITerminalInput)
						((ITerminalInput) SwingTerminal.this.buffer).mouseWheelMoved(e.getScrollType(),
								e.getScrollAmount());
				} else if (scrollBar != null && scrollBar.isVisible()) {
					scrollBar.setValue(scrollBar.getValue() + e.getUnitsToScroll());
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	/**
	 * Loads the scheme colours from the settings.
	 */
	public void setColors() {
		foreground = AppConfig.getColor("foreground", Color.WHITE);
		background = AppConfig.getColor("background", Color.BLUE);
		invert = AppConfig.getColor("invert", Color.YELLOW);
		repaint();
	}

	/**
	 * Uses the given scheme colours: foreground, background and invert (the cursor). The fourth,
	 * the dialog background, is not drawn by the terminal.
	 */
	public void setColors(Color[] colors) {
		foreground = colors[0];
		background = colors[1];
		invert = colors[2];
		repaint();
	}

	/**
	 * Sets the terminal font: the cells take its size, and Terminal's local edit field follows.
	 */
	public void setFont(Font font) {
		if (font == null)
			return;
		super.setFont(font);
		FontMetrics fm = getFontMetrics(font);
		charWidth = Math.max(1, fm.charWidth('W'));
		charHeight = Math.max(1, fm.getHeight());
		charAscent = fm.getAscent();
		revalidate();
		repaint();
		if (buffer != null && buffer.terminal != null) {
			buffer.terminal.updateLocalEditFont(font);
			buffer.terminal.updateLocalEditPosition();
		}
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		return new Dimension(charWidth * buffer.width, charHeight * buffer.height);
	}

	public void updateMouse(String value) {
		bMouse = "1".equals(value);
	}

	/**
	 * The character cell (column, row) under a pixel, kept on the screen.
	 */
	public Point getCharPoint(Point pixel) {
		int col = Math.max(0, Math.min(buffer.width - 1, pixel.x / charWidth));
		int row = Math.max(0, Math.min(buffer.height - 1, pixel.y / charHeight));
		return new Point(col, row);
	}

	/**
	 * The pixel at the top left of a character cell.
	 */
	public Point getScreenPoint(int col, int row) {
		return new Point(col * charWidth, row * charHeight);
	}

	/**
	 * Takes over the scroll bar Terminal hands over. A bar not yet in a container replaces the
	 * previous one in its parent. The bar shows once there is scroll-back.
	 */
	public void setScrollbar(JScrollBar bar) {
		if (scrollBar != null) {
			scrollBar.removeAdjustmentListener(scrollListener);
			Container parent = scrollBar.getParent();
			if (bar.getParent() == null && parent != null && scrollBar != bar) {
				parent.remove(scrollBar);
				parent.add(bar, BorderLayout.EAST);
				parent.revalidate();
				parent.repaint();
			}
		}
		scrollBar = bar;
		bar.setVisible(buffer.bufferCursor < 23);
		bar.addAdjustmentListener(scrollListener);
		updateViewOffset();
	}

	/**
	 * The selected text, rows joined by "\n" with their trailing spaces trimmed, or null when
	 * nothing is selected.
	 */
	public String getSelection() {
		if (selStart == null || selEnd == null)
			return null;
		Point[] range = selectionRange();
		StringBuilder text = new StringBuilder();
		for (int row = range[0].y; row <= range[1].y; row++) {
			int from = row == range[0].y ? range[0].x : 0;
			int to = row == range[1].y ? range[1].x : buffer.width - 1;
			StringBuilder line = new StringBuilder();
			for (int col = from; col <= to; col++) {
				char c = viewChar(col, row);
				line.append(c < ' ' ? ' ' : c);
			}
			int end = line.length();
			while (end > 0 && line.charAt(end - 1) == ' ')
				end--;
			if (row > range[0].y)
				text.append('\n');
			text.append(line, 0, end);
		}
		return text.toString();
	}

	public void clearSelection() {
		selStart = null;
		selEnd = null;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Map<?, ?> hints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (hints != null)
			g2.addRenderingHints(hints);
		else
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(getFont());

		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		g.setColor(background);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		Point[] range = selEnd == null ? null : selectionRange();
		int firstRow = Math.max(0, clip.y / charHeight);
		int lastRow = Math.min(buffer.height - 1, (clip.y + clip.height) / charHeight);
		int firstCol = Math.max(0, clip.x / charWidth);
		int lastCol = Math.min(buffer.width - 1, (clip.x + clip.width) / charWidth);
		int cursorCol = Math.min(buffer.cursorX, buffer.width - 1);
		boolean cursorOn = buffer.showCursor && viewOffset == 0;

		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				String[] attr = viewAttributes(col, row).split("~");
				Color fg = codeColor(field(attr, 1), foreground);
				Color bg = codeColor(field(attr, 2), background);
				if (field(attr, 3) == 1)
					fg = blend(fg, bg);
				if (range != null && inSelection(range, col, row)) {
					Color swap = fg;
					fg = bg;
					bg = swap;
				}
				if (cursorOn && row == buffer.cursorY && col == cursorCol) {
					bg = invert;
					fg = background;
				}
				int x = col * charWidth;
				int y = row * charHeight;
				if (!bg.equals(background)) {
					g.setColor(bg);
					g.fillRect(x, y, charWidth, charHeight);
				}
				char c = viewChar(col, row);
				if (c > ' ') {
					g.setColor(fg);
					g.drawString(String.valueOf(c), x, y + charAscent);
				}
			}
		}
	}

	/**
	 * Works out the view offset from the scroll bar: the distance of its value from the bottom.
	 */
	private void updateViewOffset() {
		int offset = 0;
		if (scrollBar != null && scrollBar.isVisible()) {
			offset = scrollBar.getMaximum() - scrollBar.getVisibleAmount() - scrollBar.getValue();
			offset = Math.max(0, Math.min(buffer.bufferCharArray.length, offset));
		}
		if (offset != viewOffset) {
			viewOffset = offset;
			repaint();
		}
	}

	/**
	 * The character shown at a view cell: scroll-back lines fill the top viewOffset rows.
	 */
	private char viewChar(int col, int row) {
		int offset = viewOffset;
		if (row < offset) {
			char[] line = buffer.bufferCharArray[buffer.bufferCharArray.length - offset + row];
			return col < line.length ? line[col] : ' ';
		}
		return buffer.getChar(col, row - offset);
	}

	private String viewAttributes(int col, int row) {
		int offset = viewOffset;
		String attr;
		if (row < offset) {
			String[] line = buffer.bufferAttributeArray[buffer.bufferAttributeArray.length - offset + row];
			attr = col < line.length ? line[col] : null;
		} else {
			attr = buffer.getAttributes(col, row - offset);
		}
		return attr == null ? "" : attr;
	}

	/**
	 * The selection's first and last cell, in reading order.
	 */
	private Point[] selectionRange() {
		Point a = selStart;
		Point b = selEnd;
		if (a.y > b.y || (a.y == b.y && a.x > b.x))
			return new Point[] { b, a };
		return new Point[] { a, b };
	}

	private static boolean inSelection(Point[] range, int col, int row) {
		if (row < range[0].y || row > range[1].y)
			return false;
		if (row == range[0].y && col < range[0].x)
			return false;
		if (row == range[1].y && col > range[1].x)
			return false;
		return true;
	}

	private static int field(String[] attr, int index) {
		if (index >= attr.length)
			return 0;
		try {
			return Integer.parseInt(attr[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Attribute colour codes: 0 is the scheme's own colour, 65 and 66 the scheme's foreground and
	 * background, anything else a palette entry.
	 */
	private Color codeColor(int code, Color own) {
		if (code == 0)
			return own;
		if (code == 65)
			return foreground;
		if (code == 66)
			return background;
		return PALETTE[Math.floorMod(code, 16)];
	}

	private static Color blend(Color fg, Color bg) {
		return new Color((fg.getRed() + bg.getRed()) / 2, (fg.getGreen() + bg.getGreen()) / 2,
				(fg.getBlue() + bg.getBlue()) / 2);
	}
}
