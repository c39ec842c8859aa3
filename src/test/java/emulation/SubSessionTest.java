package emulation;

import static org.junit.Assert.assertEquals;
import static synefen.UVTermFixture.*;

import display.Terminal;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/** Issue 13: ESC F S sub-sessions on a second link. Binds the port list port 2300: run under flock. */
public class SubSessionTest {

	private static final char F = (char) 253;
	private static Terminal t;
	/** The port the port list on 2300 answers with. */
	private static volatile int subPort;
	private Host main, sub;

	@BeforeClass
	public static void startWithAPortList() throws Exception {
		ServerSocket list = new ServerSocket(2300, 5, InetAddress.getLoopbackAddress());
		Thread lister = new Thread(() -> {
			while (true)
				try (Socket s = list.accept()) {
					s.getInputStream().read(new byte[16]); // "Wws2" LF
					s.getOutputStream().write((subPort + "\n").getBytes());
				} catch (Exception e) {
				}
		});
		lister.setDaemon(true);
		lister.start();
		freshHome();
		start();
		t = UVTerm.tDisplay;
	}

	@After
	public void hangUp() throws Exception {
		if (sub != null)
			sub.close();
		main.close();
		assertEquals("Connection lost", closeMessage(10000));
		// the old reader goes offline after the message: let it finish before the next connect
		waitFor(() -> !t.isConnected(), 5000, "the terminal to go offline");
		Thread.sleep(300);
	}

	/** The main host asks for a sub-session on "localhost" (the main link is to 127.0.0.1). */
	private void openSubSession(String menu) throws Exception {
		main.send("\033FSx" + F + "localhost" + F + "bob" + F + "acct" + F + menu + "\032");
	}

	/**
	 * Connects ALICE, has the main host open a sub-session on MENU1 and waits for its screen.
	 * Returns the login line the sub-session's host got.
	 */
	private String showSubSession() throws Exception {
		main = connect(t, "ALICE", "\032Main menu");
		sub = new Host();
		subPort = sub.server.getLocalPort();
		openSubSession("MENU1");
		sub.accept();
		String login = sub.readLine();
		sub.send("\032Sub menu");
		waitFor(() -> row(t, 0).equals("Sub menu"), 5000, "the sub-session's screen");
		return login;
	}

	private static String sent(Host host) throws Exception {
		return host.read("\001", 5000);
	}

	@Test
	public void subSessionShowsTheSecondLinkAndExitOrOffReturns() throws Exception {
		assertEquals("127.0.0.1~bob~" + UVTerm.getOSType() + "~~acct~MENU1\r", showSubSession());

		sub.send("\033FSEXIT\032");
		assertEquals("\001", sent(sub));
		assertEquals("\001", sent(main));
		main.send("Main again");
		waitFor(() -> row(t, 0).equals("Main again"), 5000, "the main session's screen");

		openSubSession("MENU2"); // the link is still open: only the menu line goes
		assertEquals("MENU2\r", sub.readLine());
		sub.send("\033FSOFF\032");
		assertEquals("\001", sent(sub));
		sub.socket.setSoTimeout(5000);
		assertEquals(-1, sub.socket.getInputStream().read()); // OFF closed it
		assertEquals("\001", sent(main));
		assertEquals(0, t.activeHandle);
	}

	@Test
	public void subSessionWhoseHostGoesAwayReturnsWithAMessage() throws Exception {
		showSubSession();
		sub.close();
		assertEquals("Sub-Session Connection lost", closeMessage(10000));
		assertEquals("\001", sent(main));
		assertEquals(0, t.activeHandle);
		main.send("Main again");
		waitFor(() -> !row(t, 0).isEmpty(), 5000, "the main session's screen");
		assertEquals("Main again", row(t, 0));
	}
}
