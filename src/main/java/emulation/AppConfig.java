/*
 * Holds the terminal program's settings in static fields that the rest of the program shares,
 * loads them from an XML settings file in a per-user folder, and writes them back. readSchemes
 * parses a separate stream of color schemes and font names. readConfig then either parses the
 * settings file to fill the machine, FTP site, color, proxy, application and web path tables, or,
 * when no file exists, builds defaults from the scheme marked default, so readSchemes has to run
 * first. Callers read and change values through typed accessors and the string-keyed getProperty
 * and setProperty. writeConfig serializes the tables, except the viewer settings, to a backup file
 * and then moves it over the settings file; readConfig also starts a session id that names
 * temporary files for later cleanup.
 */
package emulation;

import comms.UUIDGenerator;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import synefen.UVTerm;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppConfig
{
	/**
	 * Machine entries in the order they were read or added; addMachine puts a newly used host at
	 * the front, and writeConfig writes them in this order.
	 */
	public static ArrayList machineProps = null;
	/**
	 * FTPSite entries, looked up by host name without regard to case.
	 */
	public static ArrayList ftpProps = null;
	/**
	 * Color name to "r,g,b" string, for example foreground mapped to "0,0,0"; getColor and
	 * setColor convert between these strings and Color objects.
	 */
	private static Properties colorProps = null;
	public static Properties viewerProps = null;
	private static Properties appProps = null;
	/**
	 * Four proxy values: server, port, user and plain-text password. A null array means no proxy
	 * block is read or written.
	 */
	private static String[] proxyParms = null;
	public static ArrayList schemeProps = null;
	public static ArrayList fontProps = null;
	/**
	 * File name inside filePath; it has to be set before readConfig or writeConfig, since both
	 * build paths from it.
	 */
	public static String settingsFileName = null;
	/**
	 * Name and "r,g,b" main color of the current scheme, read from the colors element or the
	 * default scheme and returned by getActiveSchemeInfo.
	 */
	private static String activeScheme = "default";
	private static String activeSchemeColor = "";
	/**
	 * Parsed settings file; set only when the file exists, and read by the private get* helpers
	 * that readConfig calls right after parsing.
	 */
	private static Document configDoc = null;
	private static String webPath = "";

	/**
	 * Per-user folder, such as the home directory plus UVTerm and a trailing separator; settings
	 * and session files are named by appending to it.
	 */
	public static String filePath = System.getProperty("user.home") + 
		System.getProperty("file.separator") + "UVTerm" + 
		System.getProperty("file.separator");

	/**
	 * UUID made in readConfig; it is part of every session file name, so files from different runs
	 * do not clash.
	 */
	public static String sessionNumber = null;
	public static ArrayList sessionFiles = null;


	/**
	 * Reads color schemes and font names from the given stream
	 *
	 * @param schemeStream - stream to use to read the schemes
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public static void readSchemes(InputStream schemeStream) 
		throws IOException, SAXException
	{
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(schemeStream));
		Document schemesDoc = parser.getDocument();

		// Reset here so a stream with no scheme elements still leaves an empty list rather than
		// null or the previous run's schemes.
		schemeProps = new ArrayList();

		NodeList nodes = schemesDoc.getElementsByTagName("scheme");

		int count = nodes.getLength();
		if (count > 0) {
			schemeProps = new ArrayList(count);
			ColorScheme objColorScheme = null;

			for (int i = 0; i < count; i++) {
				Element scheme = (Element) nodes.item(i); 
				// Style stays 0 when the fontstyle attribute is absent, because getAttribute
				// returns an empty string for a missing attribute; a non-numeric value throws
				// NumberFormatException out of this method.
				int style = 0;
				// Order matters: ColorScheme receives foreground, background, invert, dialog
				// background and main color by position.
				String[] colors = new String[5];

				colors[0] = scheme.getAttribute("foreground");
				colors[1] = scheme.getAttribute("background");
				colors[2] = scheme.getAttribute("invert");
				colors[3] = scheme.getAttribute("dlgbackground");
				colors[4] = scheme.getAttribute("main");
				boolean defaultScheme = false;
				// Only the presence of the default attribute counts, not its value;
				// getDefaultSettings uses the first scheme that has it.
				if (scheme.hasAttribute("default")) {
					defaultScheme = true;
				}
				if (!scheme.getAttribute("fontstyle").equals("")) {
					style = Integer.parseInt(scheme.getAttribute("fontstyle"));
				}

				objColorScheme = new ColorScheme(colors, 
										scheme.getAttribute("name"), 
										defaultScheme,
										style);
				schemeProps.add(i, objColorScheme);
			}
		}

		fontProps = new ArrayList();

		nodes = schemesDoc.getElementsByTagName("font");
		count = nodes.getLength();
		if (count > 0) {
			fontProps = new ArrayList(count);

			for (int i = 0; i < count; i++) {
				Element font = (Element) nodes.item(i); 
				// Font names are upper-cased, so a caller that compares against this list has to
				// upper-case the name it checks.
				fontProps.add(i, font.getAttribute("name").toUpperCase());
			}

		}

	}

	/**
	 * reads the configuration XML file and pulls out all the appropriate values
	 *
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public static void readConfig() throws IOException, SAXException
	{
		boolean exists = new File(filePath).exists();
		// The folder is created on first run; if mkdirs fails, the user only sees a dialog and
		// loading goes on, so a later write to this path can fail.
		if (exists == false) {
			exists = new File(filePath).mkdirs();

			if (exists == false) {
				JOptionPane.showMessageDialog(null, 
					"Unable to create application settings path", 
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}

		exists = new File(filePath + settingsFileName).exists();

		if (exists) {
			DOMParser parser = new DOMParser();
			parser.parse(new File(filePath + settingsFileName).toURI().toString());
			configDoc = parser.getDocument();

			// Each helper reads configDoc independently, but all of them need it parsed first,
			// which is why the parse comes before these calls.
			getAppSettings();
			getMachines();
			getFTP();
			getColors();
			getProxy();
			readWebPath();
		}
		else {
			// With no settings file the defaults come from schemeProps, so readSchemes must
			// already have run or this call fails on a null list.
			getDefaultSettings();
		}

		// A new session id is made on every call, and sessionFiles is replaced, so files recorded
		// before a second readConfig are no longer tracked for removal.
		UUIDGenerator gen = new UUIDGenerator(false);
		sessionNumber = gen.getUUID();
		sessionFiles = new ArrayList();

	}

	/**
	 * Sets up the application properties for running executable without
	 * an existing settings file.
	 */
	private static void getDefaultSettings()
	{
		appProps = new Properties();
		appProps.setProperty("fontName", "Bitstream Vera Sans Mono");

		appProps.setProperty("fontSize", "12");
		appProps.setProperty("fontSyle", String.valueOf(Font.PLAIN));
		appProps.setProperty("screenSize", "0");
		appProps.setProperty("connection", "1");
		appProps.setProperty("debug", "0");
		appProps.setProperty("tabbing", "0");
		appProps.setProperty("mouse", "0");
		appProps.setProperty("localEdit", "0");
		appProps.setProperty("imagePath", System.getProperty("user.dir") +
			System.getProperty("file.separator") + "images" + 
			System.getProperty("file.separator"));

		appProps.setProperty("pole", "Off");

		// Empty lists rather than null, so getHosts, getFTPHosts and writeConfig can iterate them
		// without checks.
		machineProps = new ArrayList(0);
		ftpProps = new ArrayList(0);
		webPath = UVTerm.webPath;

		colorProps = new Properties();
		ColorScheme objColorScheme = null;

		// Only the first scheme with the default flag is copied; if none has it, colorProps stays
		// empty and writeConfig writes no colors element.
		int count = schemeProps.size();
		for (int i = 0; i < count; i++) {
			objColorScheme = (ColorScheme) schemeProps.get(i);
			if (objColorScheme.isDefault()) {
				colorProps.setProperty("foreground", objColorScheme.getColorString("foreground"));
				colorProps.setProperty("background", objColorScheme.getColorString("background"));
				colorProps.setProperty("invert", objColorScheme.getColorString("invert"));
				colorProps.setProperty("dlgbackground", objColorScheme.getColorString("dlgbackground"));
				activeScheme = objColorScheme.getName();
				activeSchemeColor = objColorScheme.getColorString("main");
				appProps.setProperty("fontStyle", String.valueOf(objColorScheme.getStyle()));
				break;
			}
		}

		// Four empty strings instead of null, so writeConfig writes an empty proxy block for a
		// fresh install.
		proxyParms = new String[4];
		Arrays.fill(proxyParms, "");

	}

	private static void getProxy()
	{
		// Cleared first, so a settings file without a proxyServer element leaves no proxy
		// configured.
		proxyParms = null;

		NodeList nodes = configDoc.getElementsByTagName("proxyServer");

		int count = nodes.getLength();
		if (count == 0) {
				return;
		}

		proxyParms = new String[4];

		Element element = (Element) nodes.item(0);
		if (element.hasChildNodes()) {
			// The trimmed text of the element's first child is used; an element with no children
			// gives an empty string.
			proxyParms[0] = ((Text) element.getFirstChild()).getData().trim();
		}
		else {
			proxyParms[0] = "";
		}
	
		// No length check here; a file that has proxyServer is expected to have proxyPort as well.
		nodes = configDoc.getElementsByTagName("proxyPort");
		element = (Element) nodes.item(0);
		if (element.hasChildNodes()) { 
			proxyParms[1] = ((Text) element.getFirstChild()).getData().trim();
		}
		else {
			proxyParms[1] = "";
		}


		nodes = configDoc.getElementsByTagName("proxyUser");
		if (nodes.getLength() == 0) {
			proxyParms[2] = "";
		}
		else {
			element = (Element) nodes.item(0);
			if (element.hasChildNodes()) {
				proxyParms[2] = ((Text) element.getFirstChild()).getData().trim();
			}
			else {
				proxyParms[2] = "";			
			}
		}


		nodes = configDoc.getElementsByTagName("proxyPass");
		if (nodes.getLength() == 0) {
			proxyParms[3] = "";
		}
		else {
	
			try {
				element = (Element) nodes.item(0);
				if (element.hasChildNodes()) {
					String pass = ((Text) element.getFirstChild()).getData().trim();
			
					if (!pass.equals("")) {
						// The stored password is MIME Base64 text, the same form writeConfig
						// produces, decoded with the platform default charset. Bad Base64 throws
						// IllegalArgumentException, which the catch below turns into an empty
						// password.
						byte[] b = Base64.getMimeDecoder().decode(pass);
						proxyParms[3] = new String(b);
					}
				}
				else {
					// An empty proxyPass element is handled through the same catch, so it also
					// ends as an empty password.
					throw new Exception("exc");
				}
			}
			catch (Exception exc) {
				proxyParms[3] = "";
			}
		}

	}

	private static void readWebPath()
	{
		NodeList nodes = configDoc.getElementsByTagName("WebPath");

		if (nodes.getLength() == 0) {
			// With no WebPath element the built-in path from UVTerm is used, just as in
			// getDefaultSettings.
			webPath = UVTerm.webPath;
		}
		else {
	
			Element element = (Element) nodes.item(0);
			// Assumes WebPath has text; an empty element has no first child, and reading it would
			// throw.
			webPath = ((Text) element.getFirstChild()).getData().trim();
		}
	}

	public static String getWebPath()
	{
		return webPath;
	}

	public static void updateWebPath(String path)
	{
		webPath = path;
	}

	/**
	 * Takes four values joined by tildes in server, port, user, password order. A null argument
	 * clears the proxy.
	 */
	public static void updateProxy(String pSettings)
	{
		if (pSettings != null) {
			proxyParms = new String[4];
			// A limit of -1 keeps trailing empty fields, so "host~8080~~" still gives four
			// entries, and "host~8080~null~NULL" gives host, 8080 and two empty strings.
			String[] settings = pSettings.split("~", -1);

			for (int i = 0; i < settings.length; i++) {
				if (settings[i].toLowerCase().equals("null")) {
					proxyParms[i] = "";
				}
				else {
					proxyParms[i] = settings[i];
				}
			}
		}
		else {
			proxyParms = null;
		}
	}

	public static String[] getProxyParms()
	{
		return proxyParms;
	}

	public static String[] getActiveSchemeInfo()
	{
		// Element 0 is the "r,g,b" main color and element 1 the scheme name with " (Current)"
		// added, for example "default (Current)".
		String[] returnString = new String[2];
		returnString[0] = activeSchemeColor;
		returnString[1] = activeScheme + " (Current)";

		return returnString;
	}

	public static void setActiveSchemeInfo(Color color, String name)
	{
		//color is converted to a color RGB string
		String colorRGB = String.valueOf(color.getRed()) + 
			"," + String.valueOf(color.getGreen()) +
			"," + String.valueOf(color.getBlue());
		activeSchemeColor = colorRGB;
		activeScheme = name;
	}

	private static void getAppSettings()
	{
		// A fresh table means any key whose element is empty stays unset, and readers get their
		// own defaults, such as getFont's Monospaced 11.
		appProps = new Properties();

		// font name
  		Element element = (Element) configDoc.getElementsByTagName("font").item(0);
		String setting = element.getAttribute("name").trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("fontName", setting);
		}

		// font size
		setting = element.getAttribute("size").trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("fontSize", setting);
		}

		// font style
		setting = element.getAttribute("style").trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("fontStyle", setting);
		}

		// full screen setting
		element = (Element) configDoc.getElementsByTagName("screenSize").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();

		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("screenSize", setting);
		}

		// connection type setting
		element = (Element) configDoc.getElementsByTagName("connecttype").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("connection", setting);
		}

		// debug mode on or off
		element = (Element) configDoc.getElementsByTagName("debug").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("debug", setting);
		}

		// pole display
		element = (Element) configDoc.getElementsByTagName("pole").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("pole", setting);
		}
	
		// mouse on or off
		element = (Element) configDoc.getElementsByTagName("mouse").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("mouse", setting);
		}

		// localEdit on or off
		element = (Element) configDoc.getElementsByTagName("localEdit").item(0);
		setting = ((Text) element.getFirstChild()).getData().trim();
		if (!setting.equalsIgnoreCase("")) {
			appProps.setProperty("localEdit", setting);
		}

		// tab setting
		try {
			element = (Element) configDoc.getElementsByTagName("tabbing").item(0);
			setting = ((Text) element.getFirstChild()).getData().trim();
			if (!setting.equalsIgnoreCase("")) {
				appProps.setProperty("tabbing", setting);
			}
		}
		catch (Exception exc) {
			appProps.setProperty("tabbing", "0");
		}

		// image path
		try {
			element = (Element) configDoc.getElementsByTagName("imagePath").item(0);
			setting = ((Text) element.getFirstChild()).getData().trim();
			if (!setting.equalsIgnoreCase("")) {
				appProps.setProperty("imagePath", setting);
			}
		}
		catch (Exception exc) {
			// The fallback is an images folder under the working directory, the same as in
			// getDefaultSettings.
			appProps.setProperty("imagePath", System.getProperty("user.dir") +
				System.getProperty("file.separator") + "images" + 
				System.getProperty("file.separator"));
		}

	}

	private static void getMachines()
	{
		machineProps = new ArrayList();

		NodeList nodes = configDoc.getElementsByTagName("machine");

		int count = nodes.getLength();
		if (count == 0) {
			return;
		}

		machineProps = new ArrayList(count);
		Machine objmachine = null;

		for (int i = 0; i < count; i++) {
			Element machine = (Element) nodes.item(i); 
			boolean autoLogin = false;
			try {
				// getAttribute returns an empty string for a missing attribute, so only an
				// explicit "1" turns auto-login on.
				String attribute = machine.getAttribute("autoLogin");
				if (attribute != null && attribute.equals("1")) {
					autoLogin = true;
				}
			}
			catch (Exception e)
			{
				// attribute does not exist.  Ignore it
			}
			// The port goes to Machine as a string; writeConfig leaves the attribute out when the
			// stored port is 0.
			objmachine = new Machine(machine.getAttribute("name").trim(),
									machine.getAttribute("user").trim(),
									machine.getAttribute("port").trim(),
									autoLogin);
			machineProps.add(i, objmachine);
		}
	}

	private static void getFTP()
	{
		ftpProps = new ArrayList();

		NodeList nodes = configDoc.getElementsByTagName("site");

		int count = nodes.getLength();
		if (count == 0) {
			return;
		}

		ftpProps = new ArrayList(count);
		FTPSite objftp = null;

		for (int i = 0; i < count; i++) {
			Element ftp = (Element) nodes.item(i); 
			objftp = new FTPSite(ftp.getAttribute("name").trim(),
									ftp.getAttribute("user").trim(),
									ftp.getAttribute("password").trim());
			ftpProps.add(i, objftp);
		}
	}

	public static FTPSite getFTPforHost(String host)
	{
		// Returns the first site whose host matches without regard to case, or null when none
		// does.
		FTPSite objFTP = null;
		FTPSite retFTP = null;

		int count = ftpProps.size();

		for (int i = 0; i < count; i++) {
			objFTP = (FTPSite) ftpProps.get(i);

			if (objFTP.getHost().equalsIgnoreCase(host)) {
				retFTP = objFTP;
				break;
			}
		}
	
		return retFTP;
	}

	public static Machine getMachineforHost(String host)
	{
		Machine objMachine = null;
		Machine retMachine = null;
		int count = machineProps.size();

		for (int i = 0; i < count; i++) {
			objMachine = (Machine) machineProps.get(i);

			if (objMachine.getHost().equalsIgnoreCase(host)) {
				retMachine = objMachine;
				break;
			}
		}
	
		return retMachine;
	}

	/**
	 * Any existing site for the same host, compared without regard to case, is dropped, and the
	 * new one goes at the end. For example, adding "Alpha" to [alpha, beta] gives [beta, Alpha].
	 */
	public static void addFTPSite(String host, String user, String password)
	{
		FTPSite objFTP = null;
		ArrayList newftpProps = new ArrayList();

		for (int i = 0; i < ftpProps.size(); i++) {
			objFTP = (FTPSite) ftpProps.get(i);
			if (!objFTP.getHost().equalsIgnoreCase(host)) {
				newftpProps.add(objFTP);
			}
		}

		objFTP = new FTPSite(host, user, password);
		newftpProps.add(objFTP);
		ftpProps = newftpProps;
	
	}

	/**
	 * Keeps the most recently used host at the front of the list.
	 */
	public static void addMachine(String host, String user, String port, boolean autoLogin)
	{
		Machine objMachine = null;

		// Fast path: if the host is already first, a non-empty user updates that entry's user,
		// port and auto-login in place. A null or empty user leaves it unchanged, and the method
		// returns either way without reordering.
		if (machineProps.size() > 0) {
			objMachine = (Machine) machineProps.get(0);
			if (objMachine.getHost().equalsIgnoreCase(host)) {
				if (user != null && !user.equalsIgnoreCase("")) {
					objMachine.userName = user;

					if (port != null)
						objMachine.port = Integer.parseInt(port);

					objMachine.autoLogin = autoLogin;
					machineProps.set(0, objMachine);
				}
				return;
			}
		}

		ArrayList newmachineProps = new ArrayList();

		// Otherwise the new entry goes first, and the old list is copied after it with entries for
		// the same host left out.
		objMachine = new Machine(host, user, port, autoLogin);
		newmachineProps.add(objMachine);

		for (int i = 0; i < machineProps.size(); i++) {
			objMachine = (Machine) machineProps.get(i);

			if (objMachine.getHost().equalsIgnoreCase(host)) {
				// With a null user, an existing entry for this host replaces the new one at the
				// front, so its saved user and port are kept. For example, [a, b] plus host b with
				// null user gives [old b, a].
				if (user == null) {
					newmachineProps.set(0, objMachine);
				}
			}
			else {
				newmachineProps.add(objMachine);
			}
		}

		machineProps = newmachineProps;
	
	}

	private static void getColors()
	{
		colorProps = new Properties();
		
		NodeList nodes = configDoc.getElementsByTagName("colors");

		// if colors are not defined, we may be here becasuse this
		// was an upgrade and a colorscheme was never set
		if (nodes.getLength() == 0) {
			return;
		}

		// The scheme name and color attributes are only read when the colors element has
		// attributes, so older files keep the values already held.
		if (nodes.item(0).getAttributes().getLength() > 0) {
			activeScheme = ((Element) nodes.item(0)).getAttribute("schemename");
			activeSchemeColor = ((Element) nodes.item(0)).getAttribute("schemecolor");
		}

		nodes = nodes.item(0).getChildNodes();
		int count = nodes.getLength();

		// Whitespace text between elements is skipped by the instanceof test. Each child element
		// becomes a key with its text as the value, for example
		// <background>255,255,255</background>.
		for (int i = 0; i < count; i++) {
			if (nodes.item(i) instanceof Element == true) {
				Element color = (Element) nodes.item(i); 
				// A child element with no text has no first child, so this line needs text in
				// every color element.
				String colorname = ((Text) color.getFirstChild()).getData().trim();
				if (!colorname.equals("")) {
					colorProps.setProperty(color.getNodeName(), colorname);
				}
			}
		}
	}

	/** Method to return the machines defined in the config
	 *
	 * @return Vector containing the hosts
	 */
	public static Vector getHosts()
	{
		// Host names are in list order, so the most recently added machine comes first.
		Vector hosts = new Vector();

		for (int i = 0; i < machineProps.size(); i++) {
			Machine objMachine = (Machine) machineProps.get(i); 
			hosts.add(objMachine.getHost());
		}

		return hosts;
	}

	/** Method to return the FTP sites defined in the config
	 *
	 * @return Vector containing the hosts
	 */
	public static Vector getFTPHosts()
	{
		Vector hosts = new Vector();

		for (int i = 0; i < ftpProps.size(); i++) {
			FTPSite objFTP = (FTPSite) ftpProps.get(i); 
			hosts.add(objFTP.getHost());
		}

		return hosts;
	}

	public static String createSessionFile(String prefix, String fileName)
	{
		// The name is recorded once even if asked for again, so removeSessionFiles deletes each
		// path a single time.
		String returnFile = getSessionFileName(prefix, fileName); 

		if (!sessionFiles.contains(returnFile)) {
			sessionFiles.add(returnFile);
		}

		return returnFile;
	}

	public static String getSessionFileName(String prefix, String fileName)
	{
		// For prefix "edit" and file "a.txt" this gives filePath + "edit_" + sessionNumber +
		// "_a.txt".
		String returnFile = filePath + prefix + "_" + 
			sessionNumber + "_" + fileName; 

		return returnFile;
	}

	/**
	 * Deletes only files recorded through createSessionFile in this run, skipping paths that no
	 * longer exist, and ignores failed deletes. The list is not cleared.
	 */
	public static void removeSessionFiles()
	{
		String sessionPath;

		Iterator iter = sessionFiles.iterator();
		while (iter.hasNext()) {
			sessionPath = (String) iter.next();
			File deleteFile = new File(sessionPath);
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
		}
	}

	// PRIVATE method to return the properties table
	// corresponding to the given type
	private static Properties getHashTable(String type)
	{
		// "C" and "A" match in either case, but "V" must be upper case; any other type gives null.
		Properties returnvar = null;

		// color settings
		if (type.equalsIgnoreCase("C")) {
			returnvar = colorProps;
		}

		// application settings
		if (type.equalsIgnoreCase("A")) {
			returnvar = appProps;
		}

		// viewer settings
		if (type.equals("V")) {
			returnvar = viewerProps;
		}
		return returnvar;
	}

	// getter method to return the value given
	// a key for a given config setting
	public static String getProperty(String type, String key)
	{
		return getProperty(type, key, "");
	}

	// getter method to return the value given
	// a key and hashtable type
	public static String getProperty(String type, String key, String defaultval)
	{
		Properties props = getHashTable(type);
		if (props == null) {
			// An unknown type gives null even when a default value is passed, unlike a missing
			// key, which gives that default.
			return null;
		}

		String returnval = props.getProperty(key, defaultval);
		return returnval;
	}

	// setter method to put a key and value given
	// and hashtable type
	public static void setProperty(String type, String key, String value)
	{
		Properties props = getHashTable(type);
		if (props == null) {
			// An unknown type is ignored without error.
			return;
		}

		props.setProperty(key, value);
	}

	public static boolean isfullScreen()
	{
		// Full screen only when the stored value is exactly "1"; a missing key counts as "0".
		String screenMode = appProps.getProperty("screenSize", "0");

		if (screenMode.equalsIgnoreCase("1")) {
			return true;
		}
		return false;

	}

	public static void setfullScreen(boolean value)
	{
		if (value) {
			appProps.setProperty("screenSize", "1");
		}
		else {
			appProps.setProperty("screenSize", "0");
		}

	}

	public static void setFont(String fontName, int fontStyle, int fontSize)
	{
		appProps.setProperty("fontName", fontName);
		appProps.setProperty("fontStyle", String.valueOf(fontStyle));
		appProps.setProperty("fontSize", String.valueOf(fontSize));
	}

	public static Font getFont()
	{
		String fontName = getProperty("A", "fontName", "Monospaced");
		// Values are parsed as integers, so a non-numeric size or style in the settings throws
		// NumberFormatException.
		int fontSize = Integer.parseInt(getProperty("A", "fontSize", "11"));
		int fontStyle = Integer.parseInt(getProperty("A", "fontStyle", String.valueOf(Font.PLAIN)));

		Font retFont = new Font(fontName, fontStyle, fontSize);
		return retFont;
	}

	public static void setColor(String colorName, Color newColor)
	{
		//color is converted to a color RGB string
		String colorRGB = String.valueOf(newColor.getRed()) + 
			"," + String.valueOf(newColor.getGreen()) +
			"," + String.valueOf(newColor.getBlue());

		colorProps.setProperty(colorName, colorRGB);
	}

	public static Color getColor(String colorName, Color defColor)
	{
		String defaultColor = String.valueOf(defColor.getRed()) + 
			"," + String.valueOf(defColor.getGreen()) +
			"," + String.valueOf(defColor.getBlue());

		// The default color is turned into the same "r,g,b" form, so stored and default values
		// share one parse path. Both need three comma-separated integers; for example, "255,128,0"
		// gives Color(255,128,0).
		String[] colorValues = colorProps.getProperty(colorName, defaultColor).split(",");
		Color retColor = new Color(Integer.parseInt(colorValues[0]),
									Integer.parseInt(colorValues[1]),
									Integer.parseInt(colorValues[2]));

		return retColor;
	}

	public static void writeConfig()
	{
		// The output goes to a .bak file first, so an error while writing leaves the existing
		// settings file untouched.
		try (OutputStream fout = new FileOutputStream(filePath + 
				settingsFileName + ".bak")) {
			OutputStream bout = new BufferedOutputStream(fout);
			// The writer uses ISO-8859-1 to match the encoding declared in the XML header that
			// follows.
			OutputStreamWriter out = new OutputStreamWriter(bout, "8859_1");

			out.write("<?xml version=\"1.0\" ");
			out.write("encoding=\"ISO-8859-1\"?>\r\n");

			out.write("<UVTerm>");

			int count = machineProps.size();

			if (count > 0) {
				out.write("\r\n<machines>");
			}
			for (int i = 0; i < count; i++) {
				Machine mach = (Machine) machineProps.get(i);
				out.write("\r\n<machine name=\"");
				out.write(escape(mach.host) + "\"");

				if (mach.userName != null && !mach.userName.equalsIgnoreCase("")) {
					out.write(" user=\"" + escape(mach.userName) + "\"");
				}
				if (mach.port != 0) {
					out.write(" port=\"" + String.valueOf(mach.port) + "\"");
				}
				String auto = "0";
				if (mach.autoLogin) {
					auto = "1";
				}
				// Auto-login is always written as 0 or 1, which getMachines reads back as a
				// boolean through the "1" test.
				out.write(" autoLogin=\"" + auto + "\"");

				out.write("/>");
			}

			if (count > 0) {
				out.write("\r\n</machines>");
			}

			if (proxyParms != null) {
				out.write("\r\n<proxy>");
				out.write("\r\n<proxyServer>" + escape(proxyParms[0]) + "</proxyServer>");
				out.write("\r\n<proxyPort>" + escape(proxyParms[1]) + "</proxyPort>");
				out.write("\r\n<proxyUser>" + escape(proxyParms[2]) + "</proxyUser>");

				String encodedPassword = "";
				if (!proxyParms[3].equals("")) {
					// The password is stored as MIME Base64 of its default-charset bytes, which
					// getProxy decodes on the next load.
					encodedPassword = Base64.getMimeEncoder().encodeToString(proxyParms[3].getBytes());
				}
				out.write("\r\n<proxyPass>" + encodedPassword + "</proxyPass>");

				out.write("\r\n</proxy>");
			}

			// WebPath is written even when it is empty, so the next load reads an empty element.
			out.write("\r\n<WebPath>" + escape(webPath) + "</WebPath>");

			count = ftpProps.size();

			if (count > 0) {
				out.write("\r\n<ftp>");
			}

			for (int i = 0; i < count; i++) {
				FTPSite site = (FTPSite) ftpProps.get(i);
				out.write("\r\n<site name=\"");
				out.write(escape(site.host) + "\"");

				if (site.userName != null && !site.userName.equalsIgnoreCase("")) {
					out.write(" user=\"" + escape(site.userName) + "\"");
				}
				if (site.password != null) {
					out.write(" password=\"" + escape(site.password) + "\"");
				}
				out.write("/>");
			}

			if (count > 0) {
				out.write("\r\n</ftp>");
			}

			// Color keys come out in Properties hash order, not insertion order, and values are
			// written without escaping because they are plain "r,g,b" strings.
			Enumeration colors = colorProps.keys();

			if (!colorProps.isEmpty()) {
				out.write("\r\n<colors schemename=\"");
				out.write(escape(activeScheme) + "\" schemecolor=\"");
				out.write(activeSchemeColor + "\">");

				// The first key is taken before the loop; isEmpty above ensures there is one.
				String element = colors.nextElement().toString();
				out.write("\r\n<" + element + ">" + colorProps.getProperty(element) + "</" + element + ">");

				while (colors.hasMoreElements()) {
					element = colors.nextElement().toString();
					out.write("\r\n<" + element + ">" + colorProps.getProperty(element) + "</" + element + ">");
				}

				out.write("\r\n</colors>");
			}

			String element = appProps.getProperty("fontName");

			if (element != null) {
				out.write("\r\n<font name=\"");
				out.write(escape(element) + "\"");
				element = appProps.getProperty("fontSize");
				if (element != null) {
					out.write(" size=\"" + element + "\"");
				}
				element = appProps.getProperty("fontStyle");
				if (element != null) {
					out.write(" style=\"" + element + "\"");
				}
				// Written as an element with attributes only, matching what getAppSettings reads
				// from the first font element.
				out.write("></font>");
			}

			// The key connection is written as connecttype, the tag getAppSettings reads.
			element = appProps.getProperty("connection");
			if (element != null) {
				out.write("\r\n<connecttype>" + element + "</connecttype>");
			}
			element = appProps.getProperty("screenSize");
			if (element != null) {
				out.write("\r\n<screenSize>" + element + "</screenSize>");
			}
			element = appProps.getProperty("debug");
			if (element != null) {
				out.write("\r\n<debug>" + element + "</debug>");
			}
			element = appProps.getProperty("tabbing");
			if (element != null) {
				out.write("\r\n<tabbing>" + element + "</tabbing>");
			}
			element = appProps.getProperty("pole");
			if (element != null) {
				out.write("\r\n<pole>" + element + "</pole>");
			}
			element = appProps.getProperty("mouse");
			if (element != null) {
				out.write("\r\n<mouse>" + element + "</mouse>");
			}
			element = appProps.getProperty("localEdit");
			if (element != null) {
				out.write("\r\n<localEdit>" + element + "</localEdit>");
			}
			element = appProps.getProperty("imagePath");
			if (element != null) {
				out.write("\r\n<imagePath>" + escape(element) + "</imagePath>");
			}

			out.write("\r\n</UVTerm>");

			out.flush();
			out.close();

			File oldSettings = new File(filePath + 
				settingsFileName);
				
			File newSettings = new File(filePath + 
				settingsFileName + ".bak");

			// The old file is deleted before the rename because renameTo can fail on some
			// platforms when the target exists. The result of renameTo is not checked, so a failed
			// rename leaves the new settings only in the .bak file.
			if (oldSettings.exists()) {
				oldSettings.delete();
			}
			
			newSettings.renameTo(oldSettings);
		}
		catch (Exception exc) {
			// Any failure, including I/O and a null table, ends here; the user gets a dialog and
			// the stored settings file stays as it was unless the swap above had begun.
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, 
				"Because UVTerm encountered an error during config\n" +
				"update, your settings will not saved. If the problem\n" +
				"persists please contact Example Software for\n" + 
				"technical support.\n", 
				"UniJack",
				JOptionPane.ERROR_MESSAGE);		
		}

	}

	/**
	 * Escapes the characters XML gives a meaning to, so the parser reads the value back as it was.
	 */
	private static String escape(String value)
	{
		// The ampersand is replaced first so the ampersands added by later replacements are not
		// escaped again; for example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
