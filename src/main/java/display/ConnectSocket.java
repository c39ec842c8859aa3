package display;

import emulation.AppConfig;
import emulation.Machine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the host and user of a socket connection. After setVisible returns,
 * validateData() tells whether OK was pressed with a host.
 */
public class ConnectSocket extends ConnectDialog {

	private JComboBox cmbHost;
	private JTextField txtUser;

	public ConnectSocket(JFrame parent) {
		super(parent, "Connect");

		cmbHost = hostCombo(AppConfig.getHosts());
		txtUser = new JTextField(20);
		cmbHost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object host = cmbHost.getSelectedItem();
				if (host == null)
					return;
				Machine m = AppConfig.getMachineforHost(host.toString().trim());
				if (m != null && m.getUser() != null)
					txtUser.setText(m.getUser());
			}
		});

		addRow(0, "Host:", cmbHost, null);
		addRow(1, "User:", txtUser, null);
		finish(parent);
	}

	protected boolean acceptFields() {
		return required(cmbHost, getHost(), "Please enter a host");
	}

	/** True when the dialog was closed with OK and a host. */
	public boolean validateData() {
		return valid;
	}

	public String getHost() {
		return text(cmbHost);
	}

	public String getUser() {
		return txtUser.getText().trim();
	}
}
