package display;

import emulation.AppConfig;
import emulation.Machine;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the host, user name and auto login of a telnet connection. After
 * setVisible returns, validString() tells whether OK was pressed with a host.
 */
public class ConnectTelnet extends ConnectDialog {

	private JTextField txtUser;
	private JCheckBox chkAutoLogin;

	public ConnectTelnet(JFrame parent) {
		super(parent, "Connect");

		txtUser = new JTextField(20);
		chkAutoLogin = new JCheckBox("Auto Login");
		addHostRow(AppConfig.getHosts());
		addRow(1, "User Name:", txtUser, null);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		fields.add(chkAutoLogin, c);
		finish(parent);
	}

	protected void hostPicked(String host) {
		Machine m = AppConfig.getMachineforHost(host);
		if (m != null) {
			if (m.getUser() != null)
				txtUser.setText(m.getUser());
			chkAutoLogin.setSelected(m.getAutoLogin());
		}
	}

	protected boolean acceptFields() {
		return required(cmbHost, getHost(), "Please enter a host");
	}

	/** True when the dialog was closed with OK and a host. */
	public boolean validString() {
		return valid;
	}

	public boolean isAutoLogin() {
		return chkAutoLogin.isSelected();
	}

	/**
	 * The user name, "" when empty. Overrides Component.getName, which AWT may call before the
	 * field exists.
	 */
	public String getName() {
		if (txtUser == null)
			return "";
		return txtUser.getText().trim();
	}
}
