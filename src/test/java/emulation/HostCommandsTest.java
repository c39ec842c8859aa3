package emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import display.ProgressDialog;
import display.Terminal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/** Issue 13: what the host asks of the terminal: printing, the pole display, titles, a new port. */
public class HostCommandsTest {

	private static Process socat;
	private static String pole, poleDevice;
	private static Terminal t;
	private Host host;

	@BeforeClass
	public static void startWithASerialPort() throws Exception {
		File home = freshHome();
		pole = home + "/ttyHOST0";
		poleDevice = home + "/ttyHOST1";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pole, "pty,raw,echo=0,link=" + poleDevice).start();
		waitFor(() -> new File(poleDevice).exists(), 5000, "the socat pty");
		System.setProperty("gnu.io.rxtx.SerialPorts", pole);
		start();
		t = UVTerm.tDisplay;
	}

	@AfterClass
	public static void stopSocat() {
		socat.destroy();
	}

	/** The host hangs up, so the next test starts from no session. */
	@After
	public void hangUp() throws Exception {
		host.close();
		assertEquals("Connection lost", closeMessage(10000));
		// the old reader goes offline after the message: let it finish before the next connect
		waitFor(() -> !t.isConnected(), 5000, "the terminal to go offline");
		Thread.sleep(300);
	}

	/** Waits for the print dialog (an error message when there is no printer) and cancels it. */
	private static void cancelPrintDialog() throws Exception {
		Window[] dialog = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !(w instanceof ProgressDialog) && w != UVTerm.frame)
					dialog[0] = w;
			return dialog[0] != null;
		}, 10000, "the print dialog");
		if (find(dialog[0], JOptionPane.class) != null)
			assertEquals("Could not print Document", closeMessage(1000));
		else {
			assertEquals("sun.print.ServiceDialog", dialog[0].getClass().getName());
			onEdt(() -> cancel(dialog[0]));
		}
		waitFor(() -> t.getProgressDialog() == null, 10000, "the print to end");
	}

	private static void cancel(Component c) {
		if (c instanceof AbstractButton && "Cancel".equals(((AbstractButton) c).getText()))
			((AbstractButton) c).doClick();
		else if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				cancel(child);
	}

	private static String printed(File file) throws Exception {
		waitFor(file::exists, 10000, "the print file");
		cancelPrintDialog();
		String text = new String(Files.readAllBytes(file.toPath()));
		file.delete();
		return text;
	}

	@Test
	public void printedDataGoesToTheSessionFileAndThePrintDialog() throws Exception {
		host = connect(t, "PRN", "\032Ready");
		File file = new File(AppConfig.getSessionFileName("print", ".txt"));
		host.send("\022Line one\r\nLine two\024 after");
		assertEquals("Line one\r\nLine two", printed(file));
		waitFor(() -> row(t, 0).equals("Ready after"), 5000, "the text after the print");

		host.send("\033$part one, ");
		Thread.sleep(300); // the rest comes in a later read
		host.send("part two\032.");
		assertEquals("part one, part two", printed(file));
		waitFor(() -> row(t, 0).equals("Ready after."), 5000, "the text after the print");

		String big = "long print ".repeat(2000); // more than the 16 KB the buffer starts with
		host.send("\022" + big + "\024");
		assertEquals(big.length(), printed(file).length());
		host.send("\032\033$page\032Menu"); // the clear screen before the print ends no print
		assertEquals("page", printed(file));
		waitFor(() -> row(t, 0).equals("Menu"), 5000, "the text after the print");
	}

	@Test
	public void poleTextGoesToTheSerialPortAt9600_8N1() throws Exception {
		AppConfig.setProperty("A", "pole", pole); // as Preferences stores it
		host = connect(t, "POS", "\032Till");
		try (FileInputStream device = new FileInputStream(poleDevice)) {
			// RXTX flushes the port (TCIOFLUSH) as it closes it, which now and then beats socat to
			// the bytes of the pty stand-in; the host then sends the command again.
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < 3 && got.length() == 0; i++) {
				host.send("\033FpTOTAL 9.99~");
				long end = System.currentTimeMillis() + 3000;
				while (got.length() < 10 && System.currentTimeMillis() < end)
					if (device.available() > 0)
						got.append((char) device.read());
					else
						Thread.sleep(20);
			}
			assertEquals("TOTAL 9.99", got.toString());
		}
		host.send(" open");
		waitFor(() -> row(t, 0).equals("Till open"), 5000, "the text after the pole command");
		Process stty = new ProcessBuilder("stty", "-F", pole, "-a").redirectErrorStream(true).start();
		String modes = new String(stty.getInputStream().readAllBytes());
		assertTrue(modes, modes.contains("speed 9600 baud") && modes.contains(" cs8 ") && modes.contains("-parenb") && modes.contains("-cstopb"));

		AppConfig.setProperty("A", "pole", pole + "-gone");
		host.send("\033FpX~!");
		assertEquals("Error Updating Pole Display\nInvalid Port - \nPlease check your Settings", closeMessage(10000));
		waitFor(() -> row(t, 0).equals("Till open!"), 5000, "the text after the message");
		AppConfig.setProperty("A", "pole", "Off");
	}

	@Test
	public void titleCommandSetsTheTabAndWindowTitles() throws Exception {
		host = connect(t, "TT", "\032Menu");
		host.send("\033FTAccounts\032");
		waitFor(() -> UVTerm.tabbedPane.getTitleAt(0).equals("127.0.0.1-Accounts"), 5000, "the tab title");
		assertEquals("UVTerm - Accounts", UVTerm.frame.getTitle());
		assertEquals("Connected to Accounts", status());
		host.send("\033FTSa");
		Thread.sleep(300); // the rest comes in a later read
		host.send("les\032");
		waitFor(() -> UVTerm.frame.getTitle().equals("UVTerm - Sales"), 5000, "the title from two reads");
		host.send("\033FT\032");
		waitFor(() -> UVTerm.tabbedPane.getTitleAt(0).equals("127.0.0.1"), 5000, "the host as tab title");
		assertEquals("UVTerm - 127.0.0.1", UVTerm.frame.getTitle());
	}

	@Test
	public void newPortCommandMovesTheSessionToThatPort() throws Exception {
		Host old = connect(t, "NP", "\032Old port");
		host = new Host();
		old.send("\033FP" + host.server.getLocalPort() + "\032");
		host.accept();
		host.send("\032New port");
		waitFor(() -> row(t, 0).equals("New port"), 20000, "the screen from the new port");
		old.socket.setSoTimeout(5000);
		assertEquals(-1, old.socket.getInputStream().read());
		assertEquals(host.server.getLocalPort(), t.getComms().getPort());
		onEdt(() -> t.guiterminal.dispatchEvent(new KeyEvent(t.guiterminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x')));
		assertEquals("x", host.read("x", 5000));
		old.close();
	}

	/** When the new port can't be had, the session goes back to the controller it came from. */
	@Test
	public void newPortThatFailsReconnectsToTheController() throws Exception {
		host = connect(t, "NP", "\032Old port");
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		host.send("\033FP" + dead + "\032");
		host.accept(); // after ten tries on the dead port, about five seconds
		assertTrue(host.readLine().contains("~NP~"));
		host.send("\032Back on the controller");
		waitFor(() -> row(t, 0).equals("Back on the controller"), 10000, "the controller's screen");
		for (String more : new String[] { ",", " a", "nd", " on" }) {
			Thread.sleep(100);
			host.send(more); // each read by the one reader left
		}
		waitFor(() -> row(t, 0).equals("Back on the controller, and on"), 5000, "the rest of the screen");
	}
}
