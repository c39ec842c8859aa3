/*
 * Switches Socket Connection off once for the class, so Connect uses telnet on port 23, then plays
 * the server side byte by byte on a loopback ServerSocket. One test checks the terminal's answers
 * to type and window-size negotiation, automatic login and the saved machine entry. The other
 * checks that commands are kept out of the data when split across reads, and that unknown options
 * are refused. send writes raw bytes in one write, and read returns the terminal's replies as hex
 * strings, so a failing assertion shows the exact byte sequence.
 */
package comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import display.ConnectTelnet;
import display.Terminal;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/** Connect > Remote System with Options > Socket Connection off: telnet on port 23. */
public class TelnetConnectionTest {

	/**
	 * Telnet command bytes. TTYPE and NAWS are the terminal-type and window-size options.
	 */
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	private static final int TTYPE = 24, NAWS = 31;
	private static File home;

	@BeforeClass
	public static void startUVTermWithTelnet() throws Exception {
		home = freshHome();
		start();
		// Unchecking Socket Connection is what the saved settings later record as connecttype 0.
		SwingUtilities.invokeAndWait(menuItem("Options", "Socket Connection")::doClick);
	}

	@Test
	public void remoteSystemAnswersTypeAndSizeAndLogsInAutomatically() throws Exception {
		Terminal t = UVTerm.tDisplay;
		try (ServerSocket server = new ServerSocket(23, 5, InetAddress.getLoopbackAddress())) {
			// The 20-second accept timeout makes a terminal that never connects fail the test
			// instead of hanging it.
			server.setSoTimeout(20000);
			SwingUtilities.invokeLater(menuItem("Connect", "Remote System...")::doClick);
			ConnectTelnet dlg = showing(ConnectTelnet.class, 10000);
			SwingUtilities.invokeAndWait(() -> {
				JComboBox combo = find(dlg, JComboBox.class);
				combo.getEditor().setItem("127.0.0.1");
				for (Component c : combo.getParent().getComponents())
					if (c instanceof JTextField)
						((JTextField) c).setText("Demo");
				// Selecting the dialog's only check box is what later shows as autoLogin="1" in
				// the settings.
				find(dlg, JCheckBox.class).setSelected(true);
			});
			SwingUtilities.invokeLater(button(dlg, "OK")::doClick);

			try (Socket s = server.accept()) {
				// The terminal opens every telnet session by asking the server to send binary, DO
				// option 0.
				assertEquals(hex(IAC, DO, 0), read(s, 3));
				// One write asks for the terminal type with SEND (1) and for the window size.
				send(s, IAC, DO, TTYPE, IAC, SB, TTYPE, 1, IAC, SE, IAC, DO, NAWS);
				// The expected reply is WILL TTYPE, "wy50" in an IS (0) sub-negotiation, WILL
				// NAWS, then width 80 and height 24 each as two bytes, high byte first.
				assertEquals(hex(IAC, WILL, TTYPE, IAC, SB, TTYPE, 0, 'w', 'y', '5', '0', IAC, SE,
						IAC, WILL, NAWS, IAC, SB, NAWS, 0, 80, 0, 24, IAC, SE), read(s, 25));
				// Seeing "login: " makes the terminal send the saved user, typed as "Demo", in
				// lower case with CR LF.
				send(s, 'l', 'o', 'g', 'i', 'n', ':', ' ');
				assertEquals(hex('d', 'e', 'm', 'o', '\r', '\n'), read(s, 6));
				waitFor(() -> "login:".equals(row(t, 0)), 5000, "login prompt");
			}
			// Closing the socket at the end of the try block gives the terminal its "Connection
			// lost" message.
			assertEquals("Connection lost", closeMessage(5000));
			waitFor(() -> !menuItem("Connect", "Disconnect").isEnabled(), 5000, "offline");
			String settings = new String(Files.readAllBytes(new File(home, "UVTerm/settings.xml").toPath()), "ISO-8859-1");
			assertTrue(settings, settings.contains("<machine name=\"127.0.0.1\" user=\"demo\" autoLogin=\"1\"/>"));
			assertTrue(settings, settings.contains("<connecttype>0</connecttype>"));

			// The saved host under Connect reconnects the same way, logging in again.
			assertNotNull(menuItem("Connect", "127.0.0.1"));
			// Reconnecting from the saved entry repeats the opening DO BINARY and the automatic
			// login without a dialog.
			SwingUtilities.invokeLater(menuItem("Connect", "127.0.0.1")::doClick);
			try (Socket s = server.accept()) {
				assertEquals(hex(IAC, DO, 0), read(s, 3));
				send(s, 'l', 'o', 'g', 'i', 'n', ':', ' ');
				assertEquals(hex('d', 'e', 'm', 'o', '\r', '\n'), read(s, 6));
			}
			assertEquals("Connection lost", closeMessage(5000));
			waitFor(() -> !menuItem("Connect", "Disconnect").isEnabled(), 5000, "offline");
		}
	}

	@Test
	public void negotiationIsKeptOutOfTheDataAcrossReadsAndUnknownOptionsAreRefused() throws Exception {
		Terminal t = UVTerm.tDisplay;
		// Debugging stays on for the whole test, and the finally block turns it off again.
		SwingUtilities.invokeAndWait(menuItem("Options", "Debug", "Protocol")::doClick);
		JTextArea debug = find(t.getDebugPane(), JTextArea.class);
		try (ServerSocket server = new ServerSocket(23, 5, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			// Connects straight to port 23 through Terminal.online, without the dialog.
			SwingUtilities.invokeLater(() -> t.online("127.0.0.1", 23, "", false));
			try (Socket s = server.accept()) {
				assertEquals(hex(IAC, DO, 0), read(s, 3));
				// WILL BINARY answers the terminal's DO: no reply. Option 99 is refused both ways.
				send(s, IAC, WILL, 0, 'p', IAC, DO, 99, IAC, WILL, 99, 'q');
				// Only the option-99 requests get replies, and the data bytes p and q between the
				// commands reach the screen together.
				assertEquals(hex(IAC, WONT, 99, IAC, DONT, 99), read(s, 6));
				waitFor(() -> debug.getText().contains("2 bytes read from Socket - Content - pq\n"), 5000, "pq");
				// A doubled IAC is one data byte 255, also when split between two reads, and so is a
				// sub-negotiation split between reads.
				send(s, 'a', IAC);
				// The pauses make each write arrive as a read of its own, so the doubled IAC and
				// the SB sequence are each cut across reads.
				Thread.sleep(300);
				send(s, IAC, 'b', IAC, SB, TTYPE);
				Thread.sleep(300);
				send(s, 1, IAC, SE);
				// The terminal answers the TTYPE SEND only after the SE arrives in the third
				// write, proving the partial sub-negotiation was held over.
				assertEquals(hex(IAC, SB, TTYPE, 0, 'w', 'y', '5', '0', IAC, SE), read(s, 10));
				SwingUtilities.invokeAndWait(() -> {
				}); // the debug lines queued before that reply are in
				assertTrue(debug.getText(), debug.getText().contains("Content - a\n"));
				assertTrue(debug.getText(), debug.getText().contains("2 bytes read from Socket - Content - \u00ffb\n"));
			}
			assertEquals("Connection lost", closeMessage(5000));
			waitFor(() -> !menuItem("Connect", "Disconnect").isEnabled(), 5000, "offline");
		} finally {
			SwingUtilities.invokeAndWait(menuItem("Options", "Debug", "Protocol")::doClick);
		}
	}

	/** Sends the bytes in one write, so the terminal gets them in one read. */
	private static void send(Socket s, int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		s.getOutputStream().write(b);
	}

	/** The next n bytes from the terminal, as hex. */
	private static String read(Socket s, int n) throws Exception {
		// The five-second timeout turns a missing byte into a failure instead of a hang. A closed
		// stream gives -1, which hex shows as "ffffffff".
		s.setSoTimeout(5000);
		InputStream in = s.getInputStream();
		int[] got = new int[n];
		for (int i = 0; i < n; i++)
			got[i] = in.read();
		return hex(got);
	}

	private static String hex(int... bytes) {
		StringBuilder sb = new StringBuilder();
		for (int b : bytes)
			sb.append(String.format("%02x ", b));
		return sb.toString().trim();
	}
}
