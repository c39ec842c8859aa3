/*
 * Stand-in for JDIC's desktop integration (org.jdesktop.jdic), which is not served:
 * browse(URL) hands on to java.awt.Desktop, and where that can't browse (as on Linux
 * without GNOME's libraries) starts the desktop's browser with xdg-open.
 */
package org.jdesktop.jdic.desktop;

import java.io.IOException;
import java.net.URL;

public class Desktop {

	/**
	 * Opens url in the desktop's web browser.
	 * 
	 * @throws IOException
	 *             when there is no desktop browser, or it could not be started
	 */
	public static void browse(URL url) throws Exception {
		if (java.awt.Desktop.isDesktopSupported()
				&& java.awt.Desktop.getDesktop().isSupported(
						java.awt.Desktop.Action.BROWSE)) {
			java.awt.Desktop.getDesktop().browse(url.toURI());
			return;
		}
		try {
			Runtime.getRuntime().exec(new String[] { "xdg-open", url.toString() });
		} catch (IOException exc) {
			throw new IOException("No web browser is available on this desktop ("
					+ exc.getMessage() + ")");
		}
	}
}
