/*
 * Stand-in for the commercial com.cqs.ftp library, which is not served: an FTP client with
 * reply codes, a log file, listings and resumable transfers, handing the work on to
 * commons-net's FTPClient (passive mode).
 *
 * Every call leaves the server's reply in lastCode()/lastReply(). When the connection
 * fails (IOException, or not connected) lastCode() is -1 and lastReply() the message.
 * upload/download run the transfer on a TransferMonitor.TransferThread while the caller's
 * thread runs the monitor's performMonitoring(); they return when both have ended.
 */
package com.cqs.ftp;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTP {

	private final String host;
	private int port = 21;
	private final FTPClient client = new FTPClient();
	private PrintWriter log = null;
	private ProtocolCommandListener logListener = null;
	private int lastCode = 0;
	private String lastReply = "";
	private String user = null;
	private String password = null;
	private int fileType = FTPClient.ASCII_FILE_TYPE;
	private RemoteFile[] dirList = new RemoteFile[0];
	private long fileSize = 0;

	/**
	 * @param host
	 *            host name, or "host:port" for a port other than 21
	 */
	public FTP(String host) {
		int colon = host.lastIndexOf(':');
		if (colon > 0 && colon == host.indexOf(':')
				&& host.substring(colon + 1).matches("\\d+")) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		this.host = host;
		client.setConnectTimeout(30000);
		client.setDefaultTimeout(60000);
		client.setDataTimeout(Duration.ofSeconds(60));
	}

	/**
	 * Appends the server dialogue (commands sent, replies) to the file at path. The PASS
	 * argument is not written.
	 */
	public void setLogFile(String path) throws IOException {
		closeLogFile();
		log = new PrintWriter(new FileWriter(path, true), true);
		final PrintWriter out = log;
		logListener = new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
				if ("PASS".equalsIgnoreCase(event.getCommand())) {
					out.println("PASS ******");
				} else {
					out.print(event.getMessage());
				}
				out.flush();
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				out.print(event.getMessage());
				out.flush();
			}
		};
		client.addProtocolCommandListener(logListener);
	}

	public void closeLogFile() {
		if (logListener != null) {
			client.removeProtocolCommandListener(logListener);
			logListener = null;
		}
		if (log != null) {
			log.close();
			log = null;
		}
	}

	/** Connects; lastCode() is 220 when the server is ready. */
	public void connect() {
		try {
			client.connect(host, port);
			reply();
			client.enterLocalPassiveMode();
		} catch (IOException exc) {
			fail(exc);
		}
	}

	/** Logs in; lastCode() is 230 on success. */
	public void login(String user, String password) {
		this.user = user;
		this.password = password;
		command(() -> client.login(user, password));
	}

	/** Logs in again with the last user and password. */
	public void relogin() {
		login(user, password);
	}

	public int lastCode() {
		return lastCode;
	}

	public String lastReply() {
		return lastReply;
	}

	/** 1 binary, anything else ASCII. */
	public void setTransfer(int type) {
		fileType = (type == 1) ? FTPClient.BINARY_FILE_TYPE
				: FTPClient.ASCII_FILE_TYPE;
		command(() -> client.setFileType(fileType));
	}

	/** 0 stream; only stream mode is supported, so any value asks for stream mode. */
	public void setMode(int mode) {
		command(() -> client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE));
	}

	/** Changes the remote directory; lastCode() is 250 on success. */
	public void cd(String dir) {
		command(() -> client.changeWorkingDirectory(dir));
	}

	/**
	 * Fetches the listing of the remote directory (getDirectoryList()); lastCode() is 226
	 * on success.
	 */
	public void list() {
		dirList = new RemoteFile[0];
		command(() -> {
			ArrayList<RemoteFile> list = new ArrayList<RemoteFile>();
			for (FTPFile file : client.listFiles()) {
				if (file != null) {
					list.add(new RemoteFile(file));
				}
			}
			dirList = list.toArray(new RemoteFile[list.size()]);
		});
	}

	/** The files found by the last list(). */
	public RemoteFile[] getDirectoryList() {
		return dirList;
	}

	/** Asks the size of a remote file (SIZE); read it with getFileSize(). */
	public void size(String file) {
		fileSize = 0;
		if (!ready()) {
			return;
		}
		try {
			client.setFileType(fileType);
			client.sendCommand("SIZE", file);
			reply();
			if (lastCode == 213) {
				fileSize = Long.parseLong(lastReply.trim().substring(3).trim());
			}
		} catch (IOException exc) {
			fail(exc);
		} catch (NumberFormatException exc) {
			fileSize = 0;
		}
	}

	/** Size from the last size(), 0 when unknown. */
	public long getFileSize() {
		return fileSize;
	}

	public void upload(TransferMonitor tm, String localPath, String remoteName) {
		upload(tm, localPath, remoteName, 0L);
	}

	/**
	 * Sends localPath as remoteName in the remote directory, from offset on (the server is
	 * told to restart there). lastCode() is 226 on success.
	 */
	public void upload(TransferMonitor tm, final String localPath,
			final String remoteName, long offset) {
		final long start = Math.max(offset, 0L);
		transfer(tm, new TransferMonitor.Transfer() {
			public void run(TransferMonitor.TransferThread t) throws IOException {
				FileInputStream in = new FileInputStream(localPath);
				try {
					in.getChannel().position(start);
					client.setFileType(fileType);
					client.setRestartOffset(start);
					OutputStream out = client.storeFileStream(remoteName);
					if (out == null) {
						reply();
						return;
					}
					try {
						copy(in, out, t);
					} finally {
						out.close();
					}
					client.completePendingCommand();
					reply();
				} finally {
					in.close();
				}
			}
		});
	}

	/**
	 * Fetches file from the remote directory into localPath. With offset > 0 the transfer
	 * restarts there and the local file keeps its first offset bytes; otherwise the local
	 * file is written afresh. lastCode() is 226 on success.
	 */
	public void download(TransferMonitor tm, final RemoteFile file,
			final String localPath, final long offset) {
		transfer(tm, new TransferMonitor.Transfer() {
			public void run(TransferMonitor.TransferThread t) throws IOException {
				RandomAccessFile out = new RandomAccessFile(localPath, "rw");
				try {
					long start = Math.min(Math.max(offset, 0L), out.length());
					out.setLength(start);
					out.seek(start);
					client.setFileType(fileType);
					client.setRestartOffset(start);
					InputStream in = client.retrieveFileStream(file.getName());
					if (in == null) {
						reply();
						return;
					}
					try {
						copy(in, Channels.newOutputStream(out.getChannel()), t);
					} finally {
						in.close();
					}
					client.completePendingCommand();
					reply();
				} finally {
					out.close();
				}
			}
		});
	}

	public void disconnect() {
		try {
			client.disconnect();
		} catch (IOException exc) {
			// closing anyway
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Runs work on a TransferThread and the monitor on this thread; returns when the
	 * transfer has ended.
	 */
	private void transfer(TransferMonitor tm, TransferMonitor.Transfer work) {
		if (!ready()) {
			return;
		}
		TransferMonitor.TransferThread t = new TransferMonitor.TransferThread(work);
		if (tm != null) {
			tm.transferThread = t;
		}
		t.start();
		try {
			if (tm != null) {
				tm.performMonitoring();
			}
		} finally {
			boolean interrupted = false;
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException exc) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		if (t.getError() != null) {
			fail(t.getError());
		}
	}

	private static void copy(InputStream in, OutputStream out,
			TransferMonitor.TransferThread t) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			t.addTransferred(count);
		}
	}

	/** One control-connection command: its reply is kept, a failure reported as code -1. */
	private interface Command {
		void run() throws IOException;
	}

	private void command(Command c) {
		if (!ready()) {
			return;
		}
		try {
			c.run();
			reply();
		} catch (IOException exc) {
			fail(exc);
		}
	}

	private boolean ready() {
		if (client.isConnected()) {
			return true;
		}
		lastCode = -1;
		lastReply = "Not connected";
		return false;
	}

	private void reply() {
		lastCode = client.getReplyCode();
		lastReply = client.getReplyString();
	}

	private void fail(Exception exc) {
		lastCode = -1;
		lastReply = String.valueOf(exc.getMessage());
		if (log != null) {
			log.println("! " + lastReply);
		}
	}
}
