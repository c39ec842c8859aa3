package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JEditorPane;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import synefen.UVTerm;
import synefen.UVTermFixture.Host;

/** ESC F L URL; (Help frame), ESC F B (web save) and ESC F R (web browse) sent by a loopback host. */
public class HelpAndWebSaveTest {

	static final String ESC = "\u001b", END = "\u001a", SEP = "\u00fd";
	static HttpServer http;
	static String base;
	static Host host;
	static volatile String posted = "";

	@BeforeClass
	public static void setUp() throws Exception {
		freshHome();
		start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/help.html", x -> answer(x, 200, "<html><body><h1>Order Entry Help</h1></body></html>"));
		http.createContext("/upload/", x -> {
			posted = new String(x.getRequestBody().readAllBytes(), "ISO-8859-1");
			answer(x, 200, "saved");
		});
		http.createContext("/full/", x -> answer(x, 500, "Disk full on server"));
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		host = connect(UVTerm.tDisplay, "TEST", END);
	}

	static void answer(HttpExchange x, int code, String body) throws java.io.IOException {
		x.getRequestBody().readAllBytes();
		byte[] b = body.getBytes("ISO-8859-1");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		host.close();
		http.stop(0);
	}

	static void noDialog() throws Exception {
		waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()), 5000, "the message to close");
	}

	static String helpText() throws Exception {
		return onEdt(() -> find(UVTerm.tDisplay.URLPane, JEditorPane.class).getText());
	}

	@Test
	public void helpPageFromTheHostIsShownInTheHelpFrame() throws Exception {
		host.send(ESC + "FLURL;" + base + "/help.html" + END);
		waitFor(() -> {
			try {
				return helpText().contains("Order Entry Help") && UVTerm.tDisplay.URLPane.isShowing();
			} catch (Exception e) {
				return false;
			}
		}, 10000, "the help page");
		host.send(ESC + "FLURL;http://127.0.0.1:1/none.html" + END);
		waitFor(() -> {
			try {
				return helpText().contains("Unable to load url");
			} catch (Exception e) {
				return false;
			}
		}, 10000, "the load error in the help pane");
	}

	@Test
	public void webSaveSendsTheChosenFileAndTellsTheHostWhereItLies() throws Exception {
		File file = File.createTempFile("invoice", ".txt");
		Files.write(file.toPath(), "Invoice 42\r\nline two\n".getBytes("ISO-8859-1"));
		host.send(ESC + "FB" + base + "/upload/" + SEP + "inv42.txt" + SEP + "txt" + SEP + "http://files.example/docs/" + END);
		chooseFile(file, 10000);
		String reply = host.read("\u0002", 10000);
		assertTrue(reply, reply.endsWith("UrlSaveDone" + SEP + SEP + "http://files.example/docs/inv42.txt\u0002"));
		assertTrue(posted, posted.contains("filename=\"inv42.txt\""));
		assertTrue(posted, posted.contains("\r\n\r\nInvoice 42\r\nline two\n\r\n--"));

		host.send(ESC + "FB" + base + "/full/" + SEP + "inv42.txt" + END);
		chooseFile(file, 10000);
		assertEquals("Disk full on server", closeMessage(10000));
		noDialog();
	}

	@Test
	public void webBrowseOpensTheAddressInTheDesktopsBrowser() throws Exception {
		Assume.assumeFalse(java.awt.Desktop.isDesktopSupported()
				&& java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE));
		File browsed = new File("browsed.txt"); // written by src/test/bin/xdg-open
		browsed.delete();
		host.send(ESC + "FR" + base + "/help.html" + END);
		waitFor(() -> browsed.length() > 0, 10000, "the address to reach the browser");
		assertEquals(base + "/help.html\n", new String(Files.readAllBytes(browsed.toPath()), "ISO-8859-1"));
	}
}
