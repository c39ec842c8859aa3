package emulation;

public class Machine {

	String host = null;
	String userName = null;
	int port = 0;
	boolean autoLogin = false;
	boolean localEdit = false;
	boolean mouseSupport = false;
	String polling = "off";

	/**
	 * Initialize the machine object
	 * @param name hostname
	 * @param user username
	 * @param portNo port number
	 * @param aLogin enable auto login
	 */
	public Machine(String name, String user, String portNo, boolean aLogin) {
		// Host is upper-cased, so lookups must match that case.
		host = name.toUpperCase();
		userName = user;
		autoLogin = aLogin;

		// Any unparsable port, including null, leaves port at 0.
		try {
			port = Integer.parseInt(portNo);
		} catch (Exception e) {
			port = 0;
		}
	}

	/**
	 * Return the machine hostname
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return the machine's username
	 */
	public String getUser() {
		return userName;
	}

	/**
	 * Return the port number
	 */
	public int getPort() {
		return port;
	}

	/**
	 * get the autologin option
	 */
	public boolean getAutoLogin() {
		return autoLogin;
	}
}
