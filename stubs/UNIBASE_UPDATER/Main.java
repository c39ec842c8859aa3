/*
 * Stand-in for the vendor's updater library (UNIBASE_UPDATER), which is not here: only the
 * file upload used by ESC F B (emulation.Utilities.webSave).
 */
package UNIBASE_UPDATER;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main {

	/**
	 * Lets the user choose a local file and sends it by HTTP POST (multipart/form-data,
	 * field "file", file name remoteFile) to remoteURL.
	 * 
	 * @param remoteURL
	 *            address the file is posted to
	 * @param remoteFile
	 *            name the file is sent under
	 * @param uploadFilter
	 *            extensions offered in the chooser, separated by commas or semicolons
	 *            ("pdf,txt", "*.pdf"); null or empty for all files
	 * @param deployURL
	 *            address the uploaded files are reached at, or null
	 * @param proxySettings
	 *            {server, port, user, pass}, or null; no proxy when the server is empty
	 * @param parent
	 *            parent of the file chooser
	 * @return deployURL + remoteFile when deployURL is given, else remoteURL + remoteFile
	 * @throws Exception
	 *             when no file is chosen, or the server refuses the file (its message)
	 */
	public static String getUploadFile(String remoteURL, String remoteFile,
			String uploadFilter, String deployURL, String[] proxySettings,
			final Component parent) throws Exception {
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (uploadFilter != null) {
			ArrayList<String> exts = new ArrayList<String>();
			String[] parts = uploadFilter.split("[,;]");
			for (int i = 0; i < parts.length; i++) {
				String ext = parts[i].trim().replace("*", "");
				if (ext.startsWith(".")) {
					ext = ext.substring(1);
				}
				if (ext.length() > 0) {
					exts.add(ext);
				}
			}
			if (exts.size() > 0) {
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileFilter(new FileNameExtensionFilter(uploadFilter,
						exts.toArray(new String[exts.size()])));
			}
		}
		final int[] answer = new int[1];
		Runnable show = new Runnable() {
			public void run() {
				answer[0] = chooser.showOpenDialog(parent);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeAndWait(show);
		}
		if (answer[0] != JFileChooser.APPROVE_OPTION
				|| chooser.getSelectedFile() == null) {
			throw new Exception("No file selected");
		}
		File file = chooser.getSelectedFile();

		// Connection, through the proxy when one is set
		URL url = new URL(remoteURL);
		HttpURLConnection con;
		boolean useProxy = proxySettings != null && proxySettings[0] != null
				&& proxySettings[0].length() > 0;
		if (useProxy) {
			int port = 80;
			if (proxySettings[1] != null && proxySettings[1].trim().length() > 0) {
				port = Integer.parseInt(proxySettings[1].trim());
			}
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					proxySettings[0], port));
			con = (HttpURLConnection) url.openConnection(proxy);
			if (proxySettings.length > 2 && proxySettings[2] != null
					&& proxySettings[2].length() > 0) {
				String pass = (proxySettings.length > 3 && proxySettings[3] != null)
						? proxySettings[3] : "";
				String auth = Base64.getEncoder().encodeToString(
						(proxySettings[2] + ":" + pass).getBytes("UTF-8"));
				con.setRequestProperty("Proxy-Authorization", "Basic " + auth);
			}
		} else {
			con = (HttpURLConnection) url.openConnection();
		}

		// Multipart body
		String boundary = "----UVTermUpload" + System.currentTimeMillis();
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ remoteFile + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ boundary);
		con.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
		OutputStream out = con.getOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			out.write(head);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.write(tail);
		} finally {
			in.close();
			out.close();
		}

		// Answer
		int code = con.getResponseCode();
		String status = "HTTP " + code + " " + con.getResponseMessage();
		InputStream answerIn = (code / 100 == 2) ? con.getInputStream() : con
				.getErrorStream();
		String body = "";
		if (answerIn != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = answerIn.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			answerIn.close();
			body = bytes.toString("UTF-8").trim();
		}
		con.disconnect();
		if (code / 100 != 2) {
			if (body.length() == 0) {
				body = status;
			}
			throw new Exception(body);
		}

		if (deployURL != null && deployURL.length() > 0) {
			return deployURL + remoteFile;
		}
		return remoteURL + remoteFile;
	}
}
