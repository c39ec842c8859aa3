package display;

import emulation.AppConfig;
import emulation.Machine;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Modal dialog asking for the host, user name and auto login of a telnet connection. After
 * setVisible returns, validString() tells whether OK was pressed with a host.
 */
public class ConnectTelnet extends JDialog {

	private JComboBox cmbHost;
	private JTextField txtUser;
	private JCheckBox chkAutoLogin;
	private boolean valid = false;

	public ConnectTelnet(JFrame parent) {
		super(parent, "Connect", true);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		cmbHost = new JComboBox(AppConfig.getHosts());
		cmbHost.setEditable(true);
		cmbHost.setSelectedItem("");
		txtUser = new JTextField(20);
		chkAutoLogin = new JCheckBox("Auto Login");
		cmbHost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object host = cmbHost.getSelectedItem();
				if (host == null)
					return;
				Machine m = AppConfig.getMachineforHost(host.toString().trim());
				if (m != null) {
					if (m.getUser() != null)
						txtUser.setText(m.getUser());
					chkAutoLogin.setSelected(m.getAutoLogin());
				}
			}
		});

		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		addRow(fields, 0, "Host:", cmbHost);
		addRow(fields, 1, "User Name:", txtUser);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		fields.add(chkAutoLogin, c);

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getHost().length() == 0) {
					JOptionPane.showMessageDialog(ConnectTelnet.this, "Please enter a host", "Connect", JOptionPane.WARNING_MESSAGE);
					cmbHost.requestFocus();
					return;
				}
				valid = true;
				setVisible(false);
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				valid = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		getRootPane().setDefaultButton(btnOK);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				valid = false;
				setVisible(false);
			}
		});

		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	private void addRow(JPanel panel, int row, String label, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, c);
	}

	/** True when the dialog was closed with OK and a host. */
	public boolean validString() {
		return valid;
	}

	public boolean isAutoLogin() {
		return chkAutoLogin.isSelected();
	}

	public String getHost() {
		Object host = cmbHost.getEditor().getItem();
		return host == null ? "" : host.toString().trim();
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
