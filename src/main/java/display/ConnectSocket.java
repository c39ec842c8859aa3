package display;

import emulation.AppConfig;
import emulation.Machine;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the host and user of a socket connection. After setVisible returns,
 * validateData() tells whether OK was pressed with a host.
 */
public class ConnectSocket extends ConnectDialog {

	private JTextField txtUser;

	public ConnectSocket(JFrame parent) {
		super(parent, "Connect");

		txtUser = new JTextField(20);
		addHostRow(AppConfig.getHosts());
		addRow(1, "User:", txtUser, null);
		finish(parent);
	}

	protected void hostPicked(String host) {
		Machine m = AppConfig.getMachineforHost(host);
		if (m != null && m.getUser() != null)
			txtUser.setText(m.getUser());
	}

	protected boolean acceptFields() {
		return required(cmbHost, getHost(), "Please enter a host");
	}

	/** True when the dialog was closed with OK and a host. */
	public boolean validateData() {
		return valid;
	}

	public String getUser() {
		return txtUser.getText().trim();
	}
}
