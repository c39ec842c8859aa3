package emulation;

public class FTPSite {

	String host = null;
	String userName = null;
	String password = null;

	/**
	 * build FTP site
	 * @param name host name
	 * @param user ex username
	 * @param pass ex: password
	 */
	public FTPSite(String name, String user, String pass) {
		// Host is kept upper-cased, so comparisons against it must use upper case.
		host = name.toUpperCase();
		userName = user;
		password = pass;

	}

	/**
	 * Return host for the FTP site
	 * @return hostname
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return the userName
	 */
	public String getUser() {
		return userName;
	}

	/**
	 * Return password
	 */
	public String getPassword() {
		return password;
	}
}
