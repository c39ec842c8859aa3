package synefen;

import display.Terminal;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts UVTerm as main does (with a fresh home folder), runs code on the event
 * thread, closes message dialogs and plays a loopback host for a terminal.
 */
public final class UVTermFixture {

	private UVTermFixture() {
	}

	/** A fresh user.home, so ~/UVTerm is empty; must run before AppConfig is loaded. */
	public static File freshHome() throws Exception {
		File home = Files.createTempDirectory("uvterm-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		return home;
	}

	/**
	 * Writes home/UVTerm/settings.xml with the elements AppConfig requires (socket connection,
	 * the given tabbing) and the extra XML given, so a start finds an existing settings file.
	 */
	public static File writeSettings(File home, String tabbing, String extraXml) throws Exception {
		File file = new File(home, "UVTerm/settings.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<UVTerm>" + extraXml
				+ "<font name=\"DejaVu Sans Mono\" size=\"12\" style=\"0\"></font><connecttype>1</connecttype>"
				+ "<screenSize>0</screenSize><debug>0</debug><tabbing>" + tabbing + "</tabbing><pole>Off</pole>"
				+ "<mouse>0</mouse><localEdit>0</localEdit></UVTerm>").getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	public static UVTerm start(String... args) throws Exception {
		Thread main = new Thread(() -> UVTerm.main(args));
		main.setDaemon(true);
		main.start();
		waitFor(() -> UVTerm.frame != null && UVTerm.frame.isShowing() && UVTerm.tDisplay != null, 30000, "main window");
		return UVTerm.frame;
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	public static void waitFor(BooleanSupplier condition, long millis, String what) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a message dialog, closes it and returns its message. It is closed a moment after it
	 * shows, as a user would: a modal dialog hidden before the thread that showed it starts waiting
	 * leaves that thread blocked.
	 */
	public static String closeMessage(long millis) throws Exception {
		AtomicReference<Window> dialog = new AtomicReference<>();
		AtomicReference<JOptionPane> message = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null) {
					dialog.set(w);
					message.set(find(w, JOptionPane.class));
					return true;
				}
			return false;
		}, millis, "a message dialog");
		Thread.sleep(300);
		SwingUtilities.invokeLater(() -> {
			message.get().setValue(JOptionPane.OK_OPTION);
			dialog.get().dispose();
		});
		return String.valueOf(message.get().getMessage());
	}

	/** The text of a message dialog showing within the time (which is closed), or null. */
	public static String message(long millis) throws Exception {
		try {
			return closeMessage(millis);
		} catch (AssertionError none) {
			return null;
		}
	}

	/** The first component of the given type inside c, depth first. */
	public static <T> T find(java.awt.Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The showing window of the given type (e.g. a dialog a menu action opened), waiting for it. */
	public static <T extends Window> T showing(Class<T> type, long millis) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		}, millis, type.getSimpleName());
		return found.get();
	}

	/** A menu item by its texts, e.g. menuItem("Options", "Debug", "Socket"). */
	public static javax.swing.JMenuItem menuItem(String... path) {
		javax.swing.JMenuBar bar = UVTerm.frame.getJMenuBar();
		javax.swing.JMenuItem item = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(path[0]))
				item = bar.getMenu(i);
		for (int p = 1; p < path.length && item != null; p++) {
			java.awt.Component[] items = ((javax.swing.JMenu) item).getMenuComponents();
			item = null;
			for (java.awt.Component c : items)
				if (c instanceof javax.swing.JMenuItem && path[p].equals(((javax.swing.JMenuItem) c).getText()))
					item = (javax.swing.JMenuItem) c;
		}
		return item;
	}

	/** The button with the given text inside c, e.g. a dialog's "OK". */
	public static javax.swing.JButton button(java.awt.Component c, String text) {
		if (c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) c).getText()))
			return (javax.swing.JButton) c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
				javax.swing.JButton found = button(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for a file chooser dialog and approves the given file in it, as a user would. */
	public static void chooseFile(File file, long millis) throws Exception {
		AtomicReference<javax.swing.JFileChooser> chooser = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, javax.swing.JFileChooser.class) != null)
					chooser.set(find(w, javax.swing.JFileChooser.class));
			return chooser.get() != null;
		}, millis, "a file chooser");
		onEdt(() -> {
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
	}

	/** The status bar text. */
	public static String status() throws Exception {
		java.lang.reflect.Field f = UVTerm.class.getDeclaredField("txtStatus");
		f.setAccessible(true);
		return onEdt(() -> ((javax.swing.JTextField) f.get(null)).getText()); // not halfway through a setText
	}

	/** The text of one screen row, trailing blanks trimmed. */
	public static String row(Terminal t, int y) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 80; x++)
			sb.append(t.guiterminal.buffer.getChar(x, y));
		return sb.toString().replaceAll("\\s+$", "");
	}

	/** Connects the terminal, as Connect > Remote System does, to a host played by the test. */
	public static Host connect(Terminal t, String user, String firstScreen) throws Exception {
		Host host = new Host();
		Thread online = new Thread(() -> {
			t.setProgressDialog("Connecting...", false, 0);
			t.online("127.0.0.1", host.server.getLocalPort(), user);
		});
		online.start();
		host.accept();
		host.login = host.readLine();
		host.send(firstScreen);
		online.join(20000);
		waitFor(t::isConnected, 5000, "connection");
		return host;
	}

	/** One end of a loopback link standing in for the host. */
	public static class Host implements AutoCloseable {
		public final ServerSocket server;
		public Socket socket;
		public String login;

		public Host() throws Exception {
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		}

		public void accept() throws Exception {
			server.setSoTimeout(20000);
			socket = server.accept();
		}

		public String readLine() throws Exception {
			StringBuilder sb = new StringBuilder();
			InputStream in = socket.getInputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n')
				sb.append((char) c);
			return sb.toString();
		}

		public void send(String text) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		/** What the terminal sends within the given time, until it contains the expected text. */
		public String read(String expected, long millis) throws Exception {
			StringBuilder sb = new StringBuilder();
			InputStream in = socket.getInputStream();
			long end = System.currentTimeMillis() + millis;
			socket.setSoTimeout(100);
			while (System.currentTimeMillis() < end && !sb.toString().contains(expected)) {
				try {
					int c = in.read();
					if (c == -1)
						break;
					sb.append((char) c);
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			return sb.toString();
		}

		public void close() throws Exception {
			if (socket != null)
				socket.close();
			server.close();
		}
	}
}
