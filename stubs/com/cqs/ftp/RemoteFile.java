/*
 * Stand-in for the commercial com.cqs.ftp library, which is not served: an entry of a
 * remote directory listing (FTP.getDirectoryList()).
 */
package com.cqs.ftp;

import org.apache.commons.net.ftp.FTPFile;

public class RemoteFile {

	private final String name;

	RemoteFile(FTPFile file) {
		name = file.getName();
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the file called name from files, or null when there is none.
	 */
	public static RemoteFile findRemoteFile(RemoteFile[] files, String name) {
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(name)) {
				return files[i];
			}
		}
		return null;
	}
}
