package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import emulation.AppConfig;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JScrollBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;
import synefen.UVTermFixture;

/** The terminal screen in the running program, connected to a host played on loopback. */
public class ScreenTest {

	private static final String ESC = "\u001b";
	private static Terminal t;
	private static Host host;
	private static Robot robot;

	@BeforeClass
	public static void connect() throws Exception {
		freshHome();
		start();
		t = UVTerm.tDisplay;
		host = UVTermFixture.connect(t, "DEMO", "\u001a");
		robot = new Robot();
	}

	@AfterClass
	public static void close() throws Exception {
		host.close();
	}

	@Test
	public void hostOutputShowsAndKeysReachTheHostAsMapped() throws Exception {
		host.send(ESC + "+one\r\ntwoXX\b\bY" + at(3, 10) + "three" + at(4, 0) + "cut me" + at(4, 3) + ESC + "T"
				+ at(5, 0) + "gone" + at(6, 0) + "stays" + at(5, 0) + ESC + "R" + at(0, 0) + ESC + "E"
				+ at(8, 0) + "abcdef" + at(8, 1) + ESC + "C" + (char) 34 + at(9, 0) + "row9" + at(10, 0)
				+ "  row10" + at(9, 2) + ESC + "Y" + at(2, 0) + "x" + ESC + "t" + ESC + "zKF12\u007f");
		waitFor(() -> "F12".equals(t.getComms().fkeys[12]), 5000, "the screen");
		String[] rows = { "", "one", "x", "", "          three", "cut", "stays", "", "a  def", "ro", "" };
		for (int y = 0; y < rows.length; y++)
			assertEquals("row " + y, rows[y], row(t, y));

		click(10, 20);
		keys(KeyEvent.VK_A, KeyEvent.VK_TAB, KeyEvent.VK_UP, KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE,
				KeyEvent.VK_F12, KeyEvent.VK_ENTER);
		assertEquals("a\t\u000b\u000f\bF12\r\n", host.read("\r\n", 5000));
	}

	@Test
	public void coloursDimReverseAndHiddenCursorArePainted() throws Exception {
		host.send(ESC + "*" + "n" + ESC + "G4 " + ESC + "G0" + ESC + "f" + ESC + ")d" + ESC + "(b" + at(1, 0)
				+ ESC + "c41020#!" + at(5, 5) + ESC + "`0");
		waitFor(() -> !t.guiterminal.buffer.showCursor, 5000, "the screen");
		TerminalBuffer b = t.guiterminal.buffer;
		assertEquals("0~0~0~0~0~0~0", b.getAttributes(0, 0));
		assertEquals("0~66~65~0~0~0~0", b.getAttributes(1, 0));
		assertEquals("0~0~0~1~0~0~0", b.getAttributes(2, 0));
		assertEquals("0~0~0~0~0~0~0", b.getAttributes(3, 0));
		assertEquals("0~60~49~0~0~0~0", b.getAttributes(2, 1));

		BufferedImage screen = onEdt(() -> {
			BufferedImage image = new BufferedImage(t.guiterminal.getWidth(), t.guiterminal.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			t.guiterminal.paint(image.getGraphics());
			return image;
		});
		assertEquals(AppConfig.getColor("foreground", Color.WHITE), pixel(screen, 1, 0));
		assertEquals(new Color(0, 0, 170), pixel(screen, 2, 1));
		assertEquals(AppConfig.getColor("background", Color.BLUE), pixel(screen, 3, 1));
		// the hidden cursor is not painted at its cell
		assertEquals(AppConfig.getColor("background", Color.BLUE), pixel(screen, b.cursorX, b.cursorY));
		host.send(ESC + "`1");
	}

	@Test
	public void boxGraphicsAndSavedScreen() throws Exception {
		host.send("\u001a" + ESC + "Z\"!%#--------" + at(5, 0) + ESC + "H2" + ESC + "H:" + ESC + "s0\u001a" + "other"
				+ ESC + "s1" + at(7, 0) + "done");
		waitFor(() -> row(t, 7).equals("done"), 5000, "the restored screen");
		assertEquals("  \u250c\u2500\u2500\u2500\u2510", row(t, 1));
		assertEquals("  \u2502   \u2502", row(t, 2));
		assertEquals("  \u2514\u2500\u2500\u2500\u2518", row(t, 3));
		assertEquals("\u250c\u2500", row(t, 5));
		assertEquals("", row(t, 0));
	}

	@Test
	public void selectionIsCopiedAndPasted() throws Exception {
		host.send("\u001aHello world\r\nSecond line");
		waitFor(() -> row(t, 1).equals("Second line"), 5000, "the screen");
		drag(6, 0, 5, 1);
		assertEquals("world\nSecond", t.guiterminal.getSelection());
		editMenu("Copy");
		assertEquals("world\nSecond",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		editMenu("Paste");
		assertEquals("world\nSecond", host.read("Second", 5000));
	}

	@Test
	public void linesThatLeftTheTopScrollBackIntoViewWithAllColumnsShowing() throws Exception {
		StringBuilder lines = new StringBuilder("\u001a");
		for (int i = 0; i < 30; i++)
			lines.append(String.format("line %02d\r\n", i));
		host.send(lines + "\r\r" + at(0, 79) + "Z"); // returns on the bottom row add no scroll-back
		waitFor(() -> bar().isVisible(), 5000, "the scroll bar");
		assertTrue(row(t, 0).startsWith("line 07"));
		assertEquals("line 06", new String(t.guiterminal.buffer.bufferCharArray[23]).trim());
		assertTrue(onEdt(() -> t.guiterminal.getVisibleRect().width >= t.guiterminal.getPreferredSize().width));

		onEdt(() -> bar().setValue(bar().getMinimum()));
		drag(0, 0, 7, 1);
		assertEquals("line 00\nline 01", t.guiterminal.getSelection());
		onEdt(() -> bar().setValue(bar().getMaximum()));
		drag(0, 0, 7, 0);
		assertEquals("line 07", t.guiterminal.getSelection());
	}

	@Test
	public void fullLineWrapsBeforeTheNextCharacter() throws Exception {
		host.send("\u001a" + "x".repeat(80) + "y");
		waitFor(() -> row(t, 1).equals("y"), 5000, "the wrapped character");
	}

	@Test
	public void clearToEndOfScreenClearsWholeLowerRowsAndKeepsTheCursor() throws Exception {
		host.send("\u001a" + at(3, 0) + "keep" + at(4, 0) + "gone" + at(3, 2) + ESC + "Y!");
		waitFor(() -> row(t, 3).equals("ke!"), 5000, "the text after the clear");
		assertEquals("", row(t, 4));
	}

	@Test
	public void cellsCopiedRightInTwoReadsStayInTheirRows() throws Exception {
		host.send("\u001a" + at(3, 0) + "abcd" + at(4, 0) + "wxyz" + ESC + "h #$!1!");
		Thread.sleep(300); // the last character comes in a later read
		host.send("0");
		waitFor(() -> row(t, 3).equals(" abc"), 5000, "the copy");
		assertEquals("wxyz", row(t, 4));
	}

	private static String at(int row, int col) {
		return ESC + "=" + (char) (row + 32) + (char) (col + 32);
	}

	private static JScrollBar bar() {
		return find(t, JScrollBar.class);
	}

	private static Color pixel(BufferedImage image, int col, int row) {
		Point p = t.guiterminal.getScreenPoint(col, row);
		return new Color(image.getRGB(p.x + 1, p.y + 1));
	}

	private static Point onScreen(int col, int row) throws Exception {
		Point p = t.guiterminal.getScreenPoint(col, row);
		Point s = onEdt(() -> t.guiterminal.getLocationOnScreen());
		return new Point(s.x + p.x + 3, s.y + p.y + 5);
	}

	private static void click(int col, int row) throws Exception {
		Point p = onScreen(col, row);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		waitFor(() -> t.guiterminal.isFocusOwner(), 5000, "the terminal's focus");
	}

	private static void drag(int col1, int row1, int col2, int row2) throws Exception {
		Point a = onScreen(col1, row1);
		Point b = onScreen(col2, row2);
		robot.mouseMove(a.x, a.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove((a.x + b.x) / 2, (a.y + b.y) / 2);
		robot.mouseMove(b.x, b.y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			robot.keyPress(code);
			robot.keyRelease(code);
		}
		robot.waitForIdle();
	}

	/** Opens the Edit menu (which enables its items) and chooses one, as a user does. */
	private static void editMenu(String item) throws Exception {
		onEdt(() -> {
			JMenu edit = (JMenu) menuItem("Edit");
			edit.setSelected(true);
			menuItem("Edit", item).doClick();
			edit.setSelected(false);
		});
	}
}
