/*
 * Checks Options > Preferences, Full Screen and closing the window against the running terminal.
 * socat makes a pseudo-terminal pair whose one end is listed to RXTX as the only serial port. The
 * helpers all, window and button search the AWT component tree and the open windows for what each
 * test needs. Most tests apply a change through the UI, wait for its effect on the EDT, then write
 * and reread the settings through AppConfig to see what the next start would load. The exit test
 * runs ExitYes in a JVM of its own, because answering Yes ends the process.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import emulation.AppConfig;
import emulation.ColorScheme;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;
import synefen.UVTermFixture;

/** Issue 13: Options > Preferences and Full Screen, and closing the window. Bound port: 4546 on exit (run under flock). */
public class PreferencesTest {

	private static Process socat;
	private static String pole;

	@BeforeClass
	public static void startWithASerialPort() throws Exception {
		File home = freshHome();
		pole = home + "/ttyPREF0";
		// socat links both pty ends into the fresh home, so pole is a stable path to one of them.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pole, "pty,raw,echo=0,link=" + home + "/ttyPREF1").start();
		waitFor(() -> new File(pole).exists(), 5000, "the socat pty");
		// The property has to be set before start, so that the serial port list offered in
		// Preferences contains pole.
		System.setProperty("gnu.io.rxtx.SerialPorts", pole);
		start();
	}

	@AfterClass
	public static void stopSocat() {
		// Ends socat so the pty pair does not outlive the test run.
		socat.destroy();
	}

	/**
	 * Depth first, parent before children, including c itself. The list is in tree order, which
	 * the index-based combo lookups below depend on.
	 */
	static <T> List<T> all(java.awt.Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (java.awt.Component child : ((Container) c).getComponents())
				all(child, type, found);
		return found;
	}

	/** The showing window that passes the test, waiting for it. */
	static Window window(Predicate<Window> test) throws Exception {
		// The search is repeated on each poll until a showing window passes. If several pass, the
		// last in getWindows order is kept.
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					found.set(w);
			return found.get() != null;
		}, 10000, "a window");
		return found.get();
	}

	/**
	 * Matches on exact button text and fails the test with AssertionError when nothing matches.
	 */
	static AbstractButton button(Window w, String text) {
		for (AbstractButton b : all(w, AbstractButton.class, new ArrayList<>()))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	@Test
	public void preferencesApplyToTheTerminalAndAreKeptInTheSettings() throws Exception {
		File images = Files.createTempDirectory("images").toFile();
		ColorScheme green = null;
		// The Green Screen scheme's position in schemeProps is also the name of its ColorButton in
		// the dialog.
		for (Object s : AppConfig.schemeProps)
			if (((ColorScheme) s).getName().equals("Green Screen"))
				green = (ColorScheme) s;
		String greenIndex = String.valueOf(AppConfig.schemeProps.indexOf(green));
		SwingUtilities.invokeLater(() -> menuItem("Options", "Preferences...").doClick());
		Window dialog = window(w -> find(w, PreferenceChooser.class) != null);
		// By position, combo 2 takes the font size "16" and combo 3 the serial port.
		List<JComboBox> combos = all(dialog, JComboBox.class, new ArrayList<>());
		onEdt(() -> {
			combos.get(2).setSelectedItem("16");
			combos.get(3).setSelectedItem(pole); // RXTX listed the pty
			for (ColorButton b : all(dialog, ColorButton.class, new ArrayList<>()))
				if (greenIndex.equals(b.getName()))
					b.doClick();
			for (JCheckBox box : all(dialog, JCheckBox.class, new ArrayList<>()))
				box.setSelected(true); // Mouse Support, Local Edit, Allow Multiple Tabs
		});
		assertEquals(pole, onEdt(() -> combos.get(3).getSelectedItem()));
		// The "..." button opens a chooser for the image folder, saved later as imagePath.
		SwingUtilities.invokeLater(() -> button(dialog, "...").doClick());
		JFileChooser chooser = find(window(w -> find(w, JFileChooser.class) != null), JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(images);
			chooser.approveSelection();
		});
		SwingUtilities.invokeLater(() -> button(dialog, "OK").doClick());

		Terminal t = UVTerm.tDisplay;
		// The font size changing is the sign that OK has been applied. The other values are then
		// checked without waiting.
		waitFor(() -> t.guiterminal.getFont().getSize() == 16, 10000, "the new font");
		assertEquals(green.getColor("background"), t.getBackground());
		assertEquals("1", t.table.get("MouseSupport"));
		assertEquals("1", t.table.get("LocalEdit"));
		assertTrue(onEdt(() -> UVTerm.tabbedPane.isShowTabArea()));

		// Writing then reading the config checks the saved values, not only those held in memory.
		AppConfig.writeConfig();
		AppConfig.readConfig(); // as the next start reads them
		assertEquals(16, AppConfig.getFont().getSize());
		assertEquals(green.getColor("background"), AppConfig.getColor("background", java.awt.Color.BLUE));
		assertEquals(pole, AppConfig.getProperty("A", "pole"));
		assertEquals(images.getAbsolutePath(), AppConfig.getProperty("A", "imagePath"));
		assertEquals("1", AppConfig.getProperty("A", "mouse"));
		assertEquals("1", AppConfig.getProperty("A", "localEdit"));
		assertEquals("1", AppConfig.getProperty("A", "tabbing"));
	}

	@Test
	public void fullScreenEnlargesTheWindowAndIsKeptInTheSettings() throws Exception {
		UVTerm frame = UVTerm.frame;
		JMenuItem item = menuItem("Options", "Full Screen");
		Rectangle normal = onEdt(() -> frame.getBounds());
		onEdt(() -> item.doClick());
		Rectangle screen = frame.getGraphicsConfiguration().getBounds();
		Insets in = frame.getToolkit().getScreenInsets(frame.getGraphicsConfiguration());
		// The frame takes 92% of the usable screen: a 1920-pixel width with no insets gives (int)
		// (1920 * 0.92) = 1766.
		assertEquals((int) ((screen.width - in.left - in.right) * 0.92), (int) onEdt(() -> frame.getWidth()));
		assertEquals((int) ((screen.height - in.top - in.bottom) * 0.92), (int) onEdt(() -> frame.getHeight()));
		AppConfig.writeConfig();
		AppConfig.readConfig();
		assertTrue(AppConfig.isfullScreen());

		// A second click restores the earlier size and sets screenSize back to "0".
		onEdt(() -> item.doClick());
		assertEquals(normal.getSize(), onEdt(() -> frame.getSize()));
		assertEquals("0", AppConfig.getProperty("A", "screenSize"));
	}

	@Test
	public void screenStaysAtTheTopLeftOfItsPanelWhereverThePanelSits() throws Exception {
		Terminal t = UVTerm.tDisplay;
		JComponent parent = (JComponent) t.getParent();
		onEdt(() -> {
			// With a 20-pixel top and 10-pixel left border, the terminal must sit at (10, 20) and
			// its guiterminal at (0, 0) inside it.
			parent.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 0)); // as a tab's insets
			parent.validate();
		});
		assertEquals(new Point(10, 20), t.getLocation());
		assertEquals(new Point(0, 0), t.guiterminal.getLocation());
		// Removes the border so later tests see the panel unchanged.
		onEdt(() -> parent.setBorder(null));
	}

	@Test
	public void closingWithALiveSessionAsksAndNoKeepsTheWindow() throws Exception {
		Host host = connect(UVTerm.tDisplay, "BOB", "\032Live");
		SwingUtilities.invokeLater(() -> UVTerm.frame.dispatchEvent(new WindowEvent(UVTerm.frame, WindowEvent.WINDOW_CLOSING)));
		Window confirm = window(w -> find(w, JOptionPane.class) != null);
		JOptionPane pane = find(confirm, JOptionPane.class);
		assertEquals("There is an active connection\nAre you sure you wish to exit?", pane.getMessage());
		// Answering No must leave the window up and the session connected. The half-second sleep
		// gives a wrong close time to happen.
		onEdt(() -> pane.setValue(JOptionPane.NO_OPTION));
		waitFor(() -> !confirm.isShowing(), 5000, "the question to close");
		Thread.sleep(500);
		assertTrue(UVTerm.frame.isShowing());
		assertTrue(UVTerm.tDisplay.isConnected());
		// Closing the host and its message ends the session, so later tests start offline.
		host.close();
		assertEquals("Connection lost", closeMessage(10000));
	}

	/** Yes ends the program (System.exit), so it runs in a JVM of its own. */
	@Test
	public void closingAfterYesWritesTheSettingsAndRemovesTheSessionFiles() throws Exception {
		// A separate home keeps the child's settings and session files apart from this JVM's.
		// out.txt collects everything it prints.
		File home = Files.createTempDirectory("uvterm-exit").toFile();
		File out = new File(home, "out.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), ExitYes.class.getName())
				.directory(home).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the program did not end", p.waitFor(90, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(out.toPath()));
		// ExitYes ends with status 3 after 30 seconds when the program is still running, so 0
		// means the Yes answer ended it.
		assertEquals(output, 0, p.exitValue());
		assertTrue(output, output.contains("There is an active connection"));
		assertTrue(output, output.contains("host saw the link close"));
		File dir = new File(home, "UVTerm");
		assertTrue(new String(Files.readAllBytes(new File(dir, "settings.xml").toPath())).contains("<screenSize>1</screenSize>"));
		// Only settings.xml is left: the session file ExitYes created has been removed.
		assertEquals(1, dir.list().length); // settings.xml; the session file is gone
	}

	public static class ExitYes {
		public static void main(String[] args) throws Exception {
			UVTermFixture.start();
			Host host = connect(UVTerm.tDisplay, "BOB", "\032Live");
			// A session file with content, which the exit must remove.
			Files.write(new File(AppConfig.createSessionFile("print", ".txt")).toPath(), "data".getBytes());
			AppConfig.setfullScreen(true); // only in memory until the settings are written
			// Prints its line once the host's socket reaches end of stream, showing that exiting
			// closed the link.
			Thread watch = new Thread(() -> {
				try {
					if (host.socket.getInputStream().read() == -1)
						System.out.println("host saw the link close");
				} catch (Exception e) {
				}
			});
			watch.start();
			SwingUtilities.invokeLater(() -> UVTerm.frame.dispatchEvent(new WindowEvent(UVTerm.frame, WindowEvent.WINDOW_CLOSING)));
			// Prints the question's text, which the parent test looks for in out.txt.
			System.out.println(closeMessage(10000)); // answers Yes
			// Reached only when Yes did not end the program, and the exit status 3 then fails the
			// parent test.
			Thread.sleep(30000);
			System.exit(3);
		}
	}
}
