/*
 * Writes two blank 120 by 80 JPEGs into a temporary folder set as imagePath, then calls
 * Utilities.displayImage on a worker thread. The test checks that exactly one viewer process, a
 * descendant of this JVM whose command line names imageServer.jar, is running and accepting
 * connections on port 4546. It then checks that a name leading out of the folder is refused, and
 * that closing the main window ends the viewer. noViewerLeft sends CLOSE and destroys any leftover
 * viewer however the test ended.
 */
package emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import synefen.UVTerm;

/**
 * ESC F I (Utilities.displayImage) with the image viewer UVTerm starts itself (imageServer.jar in
 * the working folder, port 4546). Run under flock /tmp/uvterm-ports.lock.
 */
public class ImageViewerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		freshHome();
		start();
		File images = Files.createTempDirectory("images").toFile();
		for (String name : new String[] { "a", "b" }) {
			BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
			ImageIO.write(image, "jpg", new File(images, name + ".jpg"));
		}
		AppConfig.setProperty("A", "imagePath", images.getAbsolutePath());
	}

	/**
	 * Only live descendants of this JVM are matched, picked out by their command line.
	 */
	static java.util.stream.Stream<ProcessHandle> viewerProcesses() {
		return ProcessHandle.current().descendants()
				.filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("imageServer.jar"));
	}

	static long viewers() {
		return viewerProcesses().count();
	}

	@AfterClass
	public static void noViewerLeft() throws Exception {
		// A failed connection is ignored: no listener means there is no viewer to close.
		try (Socket s = new Socket("localhost", 4546); OutputStream out = s.getOutputStream()) {
			out.write("CLOSE".getBytes());
		} catch (Exception nothingListening) {
		}
		viewerProcesses().forEach(ProcessHandle::destroy);
	}

	/**
	 * True when a connection to port 4546 can be opened.
	 */
	static boolean listening() {
		try (Socket s = new Socket("localhost", 4546)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the started thread, so the caller can join it or leave it running while a message is
	 * closed.
	 */
	static Thread display(String names) {
		Thread t = new Thread(() -> Utilities.displayImage(UVTerm.frame, names));
		t.start();
		return t;
	}

	@Test
	public void imagesGoToTheViewerUVTermStartsAndClosingUVTermClosesIt() throws Exception {
		// Both created names are passed in one string; waiting up to twenty seconds for the call
		// to return leaves time for the viewer to start.
		Thread show = display("a\u00fdb");
		show.join(20000);
		for (Window w : Window.getWindows())
			assertFalse("an error dialog", w instanceof JDialog && w.isShowing());
		assertFalse(show.isAlive());
		assertEquals(1, viewers());
		assertTrue(listening());

		display("../outside");
		assertEquals("Invalid image name - ../outside", closeMessage(10000));

		// closing the window: the handler ends with System.exit, which is stopped here
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			onEdt(() -> {
				try {
					// The SecurityException thrown by checkExit is caught inside the EDT task, so
					// onEdt returns normally.
					UVTerm.frame.dispatchEvent(new WindowEvent(UVTerm.frame, WindowEvent.WINDOW_CLOSING));
				} catch (SecurityException exit) {
				}
			});
		} finally {
			System.setSecurityManager(null);
		}
		// The viewer counts as gone only when its process has ended and the port no longer accepts
		// connections.
		waitFor(() -> viewers() == 0 && !listening(), 10000, "the viewer to close");
	}
}
