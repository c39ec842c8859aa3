/*
 * Starts UVTerm and an embedded Apache FtpServer on a free loopback port, whose root holds an "in"
 * folder and an "out" folder with a 100000-byte file made from seed 2. One test drives Upload File
 * and Download File through the Utilities menu dialogs; the other calls Utilities.UploadFTP and
 * DownloadFTP directly on a worker thread. The static server, root, work and host are set once in
 * setUp and read by every test. Each transfer ends in a message whose text closeMessage returns,
 * and file contents are checked byte for byte against data regenerated from the same seeds.
 */
package emulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import display.ConnectFTP;
import synefen.UVTerm;

/** Utilities > Upload File / Download File against Apache FtpServer on loopback. */
public class FtpTransferTest {

	/**
	 * Kept so tearDown can stop it; it stays null if setUp fails before the server is created.
	 */
	static FtpServer server;
	/**
	 * root is the FTP home of both users; work is the local folder holding upload sources and
	 * downloaded files.
	 */
	static File root, work;
	static String host;

	@BeforeClass
	public static void setUp() throws Exception {
		freshHome();
		start();
		root = Files.createTempDirectory("ftproot").toFile();
		work = Files.createTempDirectory("ftplocal").toFile();
		new File(root, "in").mkdir();
		new File(root, "out").mkdir();
		// The download test regenerates these bytes with random(100000, 2) instead of keeping a
		// copy.
		Files.write(new File(root, "out/remote.bin").toPath(), random(100000, 2));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 lets the listener take any free port; the port in use is only known after start,
		// when it is read back into host.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		// Only bob gets WritePermission; reader gets an empty authority list, so its uploads are
		// refused.
		addUser(factory, "bob", new WritePermission());
		addUser(factory, "reader");
		server = factory.createServer();
		server.start();
		// getListener is reached through the DefaultFtpServer implementation, because the
		// FtpServer interface is cast away here.
		host = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/**
	 * Every user shares the password "secret" and has root as home; with no rights given, the user
	 * gets an empty authority list.
	 */
	static void addUser(FtpServerFactory factory, String name, Authority... rights) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword("secret");
		user.setHomeDirectory(root.getAbsolutePath());
		user.setAuthorities(Arrays.asList(rights));
		factory.getUserManager().save(user);
	}

	@AfterClass
	public static void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * A Random with a fixed seed always gives the same bytes, so seed 2 rebuilds the remote file's
	 * contents.
	 */
	static byte[] random(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Opens the dialog from the Utilities menu; its text fields: host editor, user, password, source, dest. */
	static ConnectFTP open(String item, List<JTextField> fields) throws Exception {
		// The click is posted with invokeLater, so the test thread goes straight on to wait up to
		// ten seconds for the dialog instead of waiting on the click.
		SwingUtilities.invokeLater(() -> menuItem("Utilities", item).doClick());
		ConnectFTP dialog = showing(ConnectFTP.class, 10000);
		// The fields are listed in depth-first component order, and the indices 1 to 4 used by the
		// tests rely on that order.
		onEdt(() -> collect(dialog.getContentPane(), fields));
		return dialog;
	}

	/**
	 * A JTextField is added and not searched further; any other container is searched recursively.
	 */
	static void collect(java.awt.Container c, List<JTextField> fields) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField)
				fields.add((JTextField) child);
			else if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, fields);
		}
	}

	@Test
	public void uploadAndDownloadThroughTheMenusByteForByteAndTheSiteIsOfferedAgain() throws Exception {
		byte[] data = random(70000, 1);
		File local = new File(work, "local.bin");
		Files.write(local.toPath(), data);
		List<JTextField> f = new ArrayList<>();
		ConnectFTP dialog = open("Upload File", f);
		onEdt(() -> {
			// The host is chosen in the combo; user, password, source file and destination folder
			// go into fields 1 to 4.
			find(dialog, JComboBox.class).setSelectedItem(host);
			f.get(1).setText("bob");
			f.get(2).setText("secret");
			f.get(3).setText(local.getAbsolutePath());
			f.get(4).setText("/in");
		});
		SwingUtilities.invokeLater(() -> button(dialog, "OK").doClick());
		assertEquals("Upload File Completed Successfully", closeMessage(30000));
		// The upload lands in root/in under the local file's name.
		assertArrayEquals(data, Files.readAllBytes(new File(root, "in/local.bin").toPath()));

		List<JTextField> g = new ArrayList<>();
		ConnectFTP download = open("Download File", g);
		JComboBox<?> hosts = find(download, JComboBox.class);
		// The site saved by the upload is offered first, and its user and password fill the
		// dialog, which is checked at 343 and 344.
		assertEquals(host, onEdt(() -> hosts.getItemAt(0)));
		onEdt(() -> {
			hosts.setSelectedItem(host);
			g.get(3).setText("/out/remote.bin");
			g.get(4).setText(work.getAbsolutePath());
		});
		assertEquals("bob", onEdt(() -> g.get(1).getText()));
		assertEquals("secret", onEdt(() -> g.get(2).getText()));
		SwingUtilities.invokeLater(() -> button(download, "OK").doClick());
		assertEquals("Download File Completed Successfully", closeMessage(30000));
		assertArrayEquals(random(100000, 2), Files.readAllBytes(new File(work, "remote.bin").toPath()));
		// settings.xml is read as ISO-8859-1 and must hold the site element with the user and
		// password just used.
		String settings = new String(Files.readAllBytes(new File(AppConfig.filePath, "settings.xml").toPath()), "ISO-8859-1");
		assertTrue(settings, settings.contains("<site name=\"" + host + "\" user=\"bob\" password=\"secret\"/>"));
	}

	/**
	 * The call runs on its own thread so this thread can close the resulting message; the join
	 * waits up to ten seconds after that.
	 */
	static String transfer(boolean upload, String user, String password, String source, String dest) throws Exception {
		Thread t = new Thread(() -> {
			if (upload)
				Utilities.UploadFTP(UVTerm.frame, host, user, password, source, dest);
			else
				Utilities.DownloadFTP(UVTerm.frame, host, user, password, source, dest);
		});
		t.start();
		String message = closeMessage(30000);
		t.join(10000);
		return message;
	}

	@Test
	public void refusalsAreReportedAndNotSaved() throws Exception {
		File local = new File(work, "small.txt");
		Files.write(local.toPath(), "abc".getBytes());
		String path = local.getAbsolutePath();
		assertEquals("FTP - Unable to login to Server", transfer(true, "bob", "wrong", path, "/in"));
		FTPSite saved = AppConfig.getFTPforHost(host);
		// This passes when no site was saved, or when the saved one keeps a password other than
		// the wrong one.
		assertFalse(saved != null && "wrong".equals(saved.getPassword()));
		assertEquals("FTP - Unable to find directory /nowhere on Server", transfer(true, "bob", "secret", path, "/nowhere"));
		assertEquals("FTP - Unable to find file - none.bin on Server",
				transfer(false, "bob", "secret", "/out/none.bin", work.getAbsolutePath() + File.separator));
		// the server refuses every STOR: the resume loop gives up after its retries
		assertEquals("FTP - There was error uploading the file", transfer(true, "reader", "secret", path, "/in"));
		// The refused upload must leave no file behind.
		assertFalse(new File(root, "in/small.txt").exists());
	}
}
