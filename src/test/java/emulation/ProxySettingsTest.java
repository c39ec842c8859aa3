/*
 * Runs UVTerm on a fresh home to test the Proxy Settings form, how AppConfig stores proxy and FTP
 * site values, and the About dialog. The tests share settings.xml and AppConfig's in-memory state,
 * so they run in name order: a saves through the form, b clears the proxy, the c tests write the
 * file or call AppConfig directly, and d reads the About labels. Each check calls
 * AppConfig.readConfig after saving, so values are read back from the file as on a restart, not
 * from memory.
 */
package emulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import UNIBASE_UPDATER.Forms.SettingsForm;

import display.AboutDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: Options > Proxy Settings saved through AppConfig and read back, and About > About UVTerm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxySettingsTest {

	// Longer than 57 bytes, so its base64 is broken into 76-character lines.
	private static final String PASS = "a proxy password that is long enough to need two base64 lines!";
	/**
	 * Set once by freshHome; settings() resolves to home/UVTerm/settings.xml.
	 */
	private static File home;

	@BeforeClass
	public static void startUVTerm() throws Exception {
		home = freshHome();
		start();
	}

	private static File settings() {
		return new File(home, "UVTerm/settings.xml");
	}

	/**
	 * Collects c itself and every descendant of the given type, depth first; the list is returned
	 * so a call can end in get(0).
	 */
	private static <T extends Component> List<T> all(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				all(child, type, found);
		return found;
	}

	/** Options > Proxy Settings: fills server, port, user, password and web path, then OK. */
	private static void proxySettings(String... values) throws Exception {
		// Posted with invokeLater, so the test thread can wait up to five seconds for the form to
		// show.
		SwingUtilities.invokeLater(() -> menuItem("Options", "Proxy Settings...").doClick());
		SettingsForm form = showing(SettingsForm.class, 5000);
		onEdt(() -> {
			List<JTextField> fields = all(form, JTextField.class, new ArrayList<>());
			// The first four text fields in depth-first order take server, port, user and
			// password; a JPasswordField is a JTextField, so it is counted among them.
			for (int i = 0; i < 4; i++)
				fields.get(i).setText(values[i]);
			// The web path is written into the combo's editor, so it need not already be one of
			// the listed items.
			all(form, JComboBox.class, new ArrayList<>()).get(0).getEditor().setItem(values[4]);
			// Clicks each OK button found in the form.
			for (AbstractButton b : all(form, AbstractButton.class, new ArrayList<>()))
				if ("OK".equals(b.getText()))
					b.doClick();
		});
		// The menu action saves the settings, then disposes of the form.
		waitFor(() -> !form.isDisplayable(), 5000, "the settings to be saved");
	}

	@Test
	public void a_proxySettingsAreSavedEncodedAndReadBackAfterARestart() throws Exception {
		proxySettings("proxy.example", "8080", "bob", PASS, "http://updates.example/uv/");
		String xml = new String(Files.readAllBytes(settings().toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(xml.contains("<proxyServer>proxy.example</proxyServer>"));
		// Only the plain password is ruled out here; its decoding is checked through getProxyParms
		// after readConfig.
		assertFalse("the password is stored encoded", xml.contains(PASS));
		assertTrue(xml.contains("<WebPath>http://updates.example/uv/</WebPath>"));

		AppConfig.readConfig(); // what a restart reads
		// getProxyParms returns server, port, user and password in that order.
		assertArrayEquals(new String[] { "proxy.example", "8080", "bob", PASS }, AppConfig.getProxyParms());
		assertEquals("http://updates.example/uv/", AppConfig.getWebPath());
	}

	@Test
	public void b_anEmptyServerRemovesTheProxy() throws Exception {
		proxySettings("", "", "", "", "http://updates.example/uv/");
		AppConfig.readConfig();
		// Once the server is empty, no proxy parameters are returned at all.
		assertNull(AppConfig.getProxyParms());
	}

	@Test
	public void c_passwordFromTheOldEncoderReadsBackAndAnEmptyOneReadsEmpty() throws Exception {
		// sun.misc.BASE64Encoder broke its output into 76-character lines.
		String old = Base64.getEncoder().encodeToString(PASS.getBytes());
		// The 62-byte PASS encodes to 84 base64 characters, so a newline after character 76 leaves
		// a second line of 8 characters.
		old = old.substring(0, 76) + "\n" + old.substring(76);
		writeSettings(home, "0", "<proxy><proxyServer>p</proxyServer><proxyPort>1</proxyPort><proxyUser>u</proxyUser><proxyPass>"
				+ old + "</proxyPass></proxy>");
		AppConfig.readConfig();
		assertEquals(PASS, AppConfig.getProxyParms()[3]);

		// With no proxyUser element and an empty proxyPass, both user and password read back as
		// empty strings.
		writeSettings(home, "0", "<proxy><proxyServer>p</proxyServer><proxyPort>1</proxyPort><proxyPass></proxyPass></proxy>");
		AppConfig.readConfig();
		assertArrayEquals(new String[] { "p", "1", "", "" }, AppConfig.getProxyParms());
	}

	@Test
	public void c_anEmptyTrailingFieldIsKeptEmptyAndSaved() throws Exception {
		// The tilde-separated fields are server, port, user and password; the empty password after
		// the last tilde still yields a fourth entry.
		AppConfig.updateProxy("p~1~u~");
		assertArrayEquals(new String[] { "p", "1", "u", "" }, AppConfig.getProxyParms());
		AppConfig.writeConfig();
		AppConfig.readConfig();
		assertArrayEquals(new String[] { "p", "1", "u", "" }, AppConfig.getProxyParms());
	}

	@Test
	public void c_quotesAmpersandsAndBracketsAreSavedAndReadBack() throws Exception {
		// Quote, apostrophe, ampersand and angle brackets are used in the FTP user and password,
		// and in the proxy user and web path.
		AppConfig.addFTPSite("ftp.example", "o'neil", "p<&\">");
		proxySettings("proxy.example", "8080", "<bob> & co", PASS, "http://updates.example/uv/?a=1&b=2");
		AppConfig.readConfig();
		assertArrayEquals(new String[] { "proxy.example", "8080", "<bob> & co", PASS }, AppConfig.getProxyParms());
		assertEquals("http://updates.example/uv/?a=1&b=2", AppConfig.getWebPath());
		assertEquals("p<&\">", AppConfig.getFTPforHost("ftp.example").getPassword());
		assertEquals("o'neil", AppConfig.getFTPforHost("ftp.example").getUser());
	}

	@Test
	public void d_aboutShowsTheProductNameAndVersion() throws Exception {
		SwingUtilities.invokeLater(() -> menuItem("About", "About UVTerm").doClick());
		AboutDialog about = showing(AboutDialog.class, 5000);
		// The label texts are joined on the EDT, and the dialog is disposed in the same task.
		String text = onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			for (JLabel l : all(about, JLabel.class, new ArrayList<>()))
				sb.append(l.getText());
			about.dispose();
			return sb.toString();
		});
		assertTrue(text, text.contains("UVTerm") && text.contains("Version: " + synefen.UVTerm.versionNo));
	}
}
