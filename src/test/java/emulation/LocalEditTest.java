package emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static synefen.UVTermFixture.*;

import display.Terminal;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/**
 * Local edit: ESC F L cols;x;y;mode;text ^Z opens a field over the screen when the terminal's
 * LocalEdit setting is "1" (as Preferences and the tab mini menu set it); keys are typed for real.
 */
public class LocalEditTest {

	private static final String ESC = "\u001b";
	private static final String FIELD = ESC + "FL20;5;3;0;abc\u001a";
	private static Terminal t;
	private static Robot robot;

	@BeforeClass
	public static void startUVTerm() throws Exception {
		freshHome();
		start();
		t = UVTerm.tDisplay;
		robot = new Robot();
	}

	@Test
	public void hostFieldIsEditedSentBackAndHidden() throws Exception {
		t.table.put("LocalEdit", "1");
		try (Host host = connect(t, "DEMO", "\u001a")) {
			focusWindow();
			openField(host, FIELD);
			assertEquals(t.guiterminal.getScreenPoint(5, 3), t.txtLocal.getLocation());
			assertEquals("abc", new String(t.txtLocal.getPassword()));
			keys(KeyEvent.VK_X, KeyEvent.VK_Y, KeyEvent.VK_ENTER);
			assertEquals("\r\u0001abcxy\u0001", host.read("xy\u0001", 5000));

			openField(host, FIELD);
			host.send(ESC + "FLRMOFF\u001a");
			waitFor(() -> !t.txtLocal.isVisible(), 5000, "the field to close");
			disconnect();
		}
	}

	@Test
	public void withLocalEditOffTheHostGetsTheZeroAnswer() throws Exception {
		t.table.put("LocalEdit", "0");
		try (Host host = connect(t, "DEMO", "\u001a")) {
			host.send(FIELD);
			assertEquals("0\u00010\u0001", host.read("0\u00010\u0001", 5000));
			assertFalse(t.txtLocal.isVisible());
			disconnect();
		}
	}

	@Test
	public void typedAheadKeysAreReplayedAndEscapeOrArrowsEndTheField() throws Exception {
		t.table.put("LocalEdit", "1");
		try (Host host = connect(t, "DEMO", "\u001a")) {
			focusWindow();
			openField(host, FIELD);
			keys(KeyEvent.VK_ENTER);
			assertEquals("\r\u0001\u0002\u0001", host.read("\r\u0001\u0002\u0001", 5000));

			// typed on the screen while no field shows: kept for the next field
			keys(KeyEvent.VK_P, KeyEvent.VK_Q);
			openField(host, FIELD);
			waitFor(() -> "abcpq".equals(new String(t.txtLocal.getPassword())), 5000, "the replayed keys");
			keys(KeyEvent.VK_ESCAPE);
			waitFor(() -> "abc".equals(new String(t.txtLocal.getPassword())), 5000, "Escape to restore the text");
			keys(KeyEvent.VK_ESCAPE);
			assertEquals("\u001b\u0001\u0002\u0001", host.read("\u001b\u0001\u0002\u0001", 5000));

			openField(host, FIELD);
			keys(KeyEvent.VK_Z, KeyEvent.VK_UP);
			assertEquals("\u000b\u0001abcz\u0001", host.read("z\u0001", 5000));
			waitFor(() -> !t.txtLocal.isVisible(), 5000, "the field to close");
			disconnect();
		}
	}

	private static void openField(Host host, String request) throws Exception {
		host.send(request);
		waitFor(() -> t.txtLocal.isShowing() && t.txtLocal.isFocusOwner(), 5000, "the local edit field");
	}

	/** Connect > Disconnect, before the host goes, so no "Connection lost" message stays up. */
	private static void disconnect() throws Exception {
		onEdt(() -> menuItem("Connect", "Disconnect").doClick());
	}

	/** Clicks the screen, so the window has the keyboard. */
	private static void focusWindow() throws Exception {
		Point p = onEdt(() -> t.guiterminal.getLocationOnScreen());
		robot.mouseMove(p.x + 300, p.y + 300);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		waitFor(() -> t.guiterminal.isFocusOwner(), 5000, "the terminal's focus");
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			robot.keyPress(code);
			robot.keyRelease(code);
			robot.delay(30);
		}
		robot.waitForIdle();
	}
}
