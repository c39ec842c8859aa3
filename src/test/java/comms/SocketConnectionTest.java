/*
 * Drives the one running terminal, started once for the class, through the socket connect path
 * against loopback servers. A port-list server on 2300 answers the terminal's probe line with the
 * port of a fixture Host, which then receives the login line and sends screen data. The first test
 * goes through the dialog, login, typing, protocol debug traffic, the saved settings, reconnecting
 * by the saved machine and disconnecting, each step relying on the state the step before left. The
 * second calls getConnectPorts directly, and the third closes the host side.
 */
package comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import display.ConnectSocket;
import display.Terminal;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/** Connect > Remote System with Options > Socket Connection on (the default). */
public class SocketConnectionTest {

	private static File home;

	@BeforeClass
	public static void startUVTerm() throws Exception {
		// The home directory is kept because the first test later reads UVTerm/settings.xml under
		// it.
		home = freshHome();
		start();
	}

	@Test
	public void remoteSystemAsksThePortListSendsTheLoginLineAndSavesTheMachine() throws Exception {
		Terminal t = UVTerm.tDisplay;
		// The lister replies with the Host's own listening port, so the terminal's login
		// connection lands on host.server.
		try (ServerSocket list = new ServerSocket(2300, 5, InetAddress.getLoopbackAddress()); Host host = new Host()) {
			AtomicReference<String> probe = new AtomicReference<>();
			Thread lister = new Thread(() -> {
				try (Socket s = list.accept()) {
					StringBuilder sb = new StringBuilder();
					InputStream in = s.getInputStream();
					// Collects the probe up to the newline, which the test later expects to be
					// "Wws2".
					for (int c; (c = in.read()) != -1 && c != '\n';)
						sb.append((char) c);
					probe.set(sb.toString());
					s.getOutputStream().write((host.server.getLocalPort() + "\n").getBytes());
				} catch (Exception e) {
				}
			});
			lister.start();

			SwingUtilities.invokeLater(menuItem("Connect", "Remote System...")::doClick);
			ConnectSocket dlg = showing(ConnectSocket.class, 10000);
			JButton ok = button(dlg, "OK");
			// With the host field still empty, OK only raises a message and the dialog stays open.
			SwingUtilities.invokeLater(ok::doClick);
			assertEquals("Please enter a host", closeMessage(5000));
			assertTrue(dlg.isShowing());
			// Host and user are set on the EDT, the user in the text field beside the combo.
			SwingUtilities.invokeAndWait(() -> {
				JComboBox combo = find(dlg, JComboBox.class);
				combo.getEditor().setItem("localhost");
				for (Component c : combo.getParent().getComponents())
					if (c instanceof JTextField)
						((JTextField) c).setText("demo");
			});
			SwingUtilities.invokeLater(ok::doClick);

			// The host is reached only after the lister has replied with its port, so this accept
			// also waits out the port-list exchange.
			host.accept();
			assertEquals("127.0.0.1~DEMO~o03.00.07~\r", host.readLine());
			assertEquals("Wws2", probe.get());
			host.send((char) 26 + "Welcome DEMO\r\n> ");
			// The first tab taking the host name marks the session as up.
			waitFor(() -> "localhost".equals(UVTerm.tabbedPane.getTitleAt(0)), 10000, "tab title");
			assertEquals("Welcome DEMO", row(t, 0));
			// The reader thread and the connect dialog each set the status, in either order.
			assertTrue(status(), status().matches("Connected to (host )?localhost on port " + host.server.getLocalPort()));
			assertEquals("UVTerm - localhost", UVTerm.frame.getTitle());

			// Protocol debugging logs both directions into the debug pane read below. Clicking the
			// same item again turns it off.
			SwingUtilities.invokeAndWait(menuItem("Options", "Debug", "Protocol")::doClick);
			SwingUtilities.invokeAndWait(() -> {
				// The keys go through the terminal component's own key handling. Enter is sent as
				// "\r\n" after the typed text.
				for (char c : "hi".toCharArray())
					t.guiterminal.dispatchEvent(new KeyEvent(t.guiterminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				t.guiterminal.dispatchEvent(new KeyEvent(t.guiterminal, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			});
			assertEquals("hi\r\n", host.read("\r\n", 5000));
			host.send("reply");
			JTextArea debug = find(t.getDebugPane(), JTextArea.class);
			waitFor(() -> debug.getText().contains("5 bytes read from Socket - Content - reply"), 5000, "debug traffic");
			assertTrue(debug.getText().contains("Sending data to Server h"));
			SwingUtilities.invokeAndWait(menuItem("Options", "Debug", "Protocol")::doClick);

			// The settings file is read as ISO-8859-1, one byte per char, so the machine entry can
			// be matched as text.
			String settings = new String(Files.readAllBytes(new File(home, "UVTerm/settings.xml").toPath()), "ISO-8859-1");
			assertTrue(settings, settings.contains("<machine name=\"LOCALHOST\" user=\"DEMO\" port=\"" + host.server.getLocalPort() + "\""));

			// Choosing the saved machine under Connect, even while connected, goes straight to its
			// saved port and stays connected.
			Socket first = host.socket;
			SwingUtilities.invokeLater(menuItem("Connect", "LOCALHOST")::doClick);
			host.accept();
			// The timeout bounds the wait for the old link's end of stream, read returning -1, to
			// five seconds.
			first.setSoTimeout(5000);
			assertEquals(-1, first.getInputStream().read());
			assertEquals("127.0.0.1~DEMO~o03.00.07~\r", host.readLine());
			host.send("again");
			waitFor(() -> "UVTerm - LOCALHOST".equals(UVTerm.frame.getTitle()), 10000, "reconnection");
			// null from message(1500) means no dialog appeared within that time.
			assertNull(message(1500));
			assertTrue(t.isConnected());
			assertEquals(host.server.getLocalPort(), t.port);

			// Disconnect closes the host's socket and resets the tab title.
			SwingUtilities.invokeAndWait(menuItem("Connect", "Disconnect")::doClick);
			assertEquals(-1, host.socket.getInputStream().read());
			assertNull(message(1500));
			assertFalse(t.isConnected());
			assertEquals("No Session", UVTerm.tabbedPane.getTitleAt(0));
		}
	}

	@Test
	public void portListSkipsAPortThatConnectsButNeverAnswers() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket silent = new ServerSocket(2300, 5, lo); ServerSocket list = new ServerSocket(2301, 5, lo)) {
			new Thread(() -> {
				try (Socket s = list.accept()) {
					for (int c; (c = s.getInputStream().read()) != -1 && c != '\n';)
						;
					s.getOutputStream().write("2400\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			assertEquals("2400", new ProtocolHandler().getConnectPorts("127.0.0.1", UVTerm.tDisplay));
		}
	}

	@Test
	public void hostClosingTheLinkGivesConnectionLost() throws Exception {
		// Closing the host side must end the session with a "Connection lost" message and a
		// disabled Disconnect item.
		Terminal t = UVTerm.tDisplay;
		Host host = connect(t, "DEMO", "Welcome");
		waitFor(() -> UVTerm.frame.getTitle().endsWith("127.0.0.1"), 5000, "connected title");
		host.close();
		assertEquals("Connection lost", closeMessage(5000));
		waitFor(() -> !menuItem("Connect", "Disconnect").isEnabled(), 5000, "offline");
		assertFalse(t.isConnected());
	}
}
