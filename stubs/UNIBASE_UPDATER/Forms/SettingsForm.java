/*
 * Stand-in for the vendor's updater settings form (UNIBASE_UPDATER.Forms.SettingsForm),
 * which is not here: a modal dialog for the proxy and the web path. The results are left in
 * static members that synefen.UVTerm reads once setVisible(true) returns.
 */
package UNIBASE_UPDATER.Forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SettingsForm extends JDialog {

	/**
	 * "server~port~user~pass" (an empty field is written "null", which
	 * AppConfig.updateProxy reads as ""), or null when there is no proxy.
	 */
	public static String returnString = null;

	private static String server = null;

	private final JTextField proxyServer = new JTextField(20);
	private final JTextField proxyPort = new JTextField(6);
	private final JTextField proxyUser = new JTextField(12);
	private final JPasswordField proxyPass = new JPasswordField(12);
	private final JComboBox<String> webPath = new JComboBox<String>();

	/**
	 * @param parent
	 *            owner
	 * @param proxyParms
	 *            {server, port, user, pass}, or null
	 * @param servers
	 *            web paths {current, default}
	 */
	public SettingsForm(JFrame parent, String[] proxyParms, String[] servers) {
		super(parent, "Settings", true);

		// Cancel leaves what was given
		returnString = (proxyParms == null) ? null : join(proxyParms);
		server = servers[0];

		if (proxyParms != null) {
			proxyServer.setText(field(proxyParms, 0));
			proxyPort.setText(field(proxyParms, 1));
			proxyUser.setText(field(proxyParms, 2));
			proxyPass.setText(field(proxyParms, 3));
		}
		for (int i = 0; i < servers.length; i++) {
			if (servers[i] != null && indexOf(servers[i]) < 0) {
				webPath.addItem(servers[i]);
			}
		}
		webPath.setEditable(true);
		webPath.setSelectedItem(servers[0]);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Proxy Server:"));
		fields.add(proxyServer);
		fields.add(new JLabel("Proxy Port:"));
		fields.add(proxyPort);
		fields.add(new JLabel("Proxy User:"));
		fields.add(proxyUser);
		fields.add(new JLabel("Proxy Password:"));
		fields.add(proxyPass);
		fields.add(new JLabel("Web Path:"));
		fields.add(webPath);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String host = proxyServer.getText().trim();
				if (host.length() == 0) {
					returnString = null;
				} else {
					returnString = join(new String[] { host,
							proxyPort.getText().trim(), proxyUser.getText().trim(),
							new String(proxyPass.getPassword()) });
				}
				Object path = webPath.getEditor().getItem();
				if (path != null && path.toString().trim().length() > 0) {
					server = path.toString().trim();
				}
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/** The web path chosen (the current one when cancelled). */
	public static String getServer() {
		return server;
	}

	private int indexOf(String item) {
		for (int i = 0; i < webPath.getItemCount(); i++) {
			if (item.equals(webPath.getItemAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static String field(String[] parms, int i) {
		return (i < parms.length && parms[i] != null) ? parms[i] : "";
	}

	private static String join(String[] parms) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			String value = field(parms, i);
			if (i > 0) {
				sb.append('~');
			}
			sb.append(value.length() == 0 ? "null" : value);
		}
		return sb.toString();
	}
}
