package display;

import emulation.AppConfig;
import emulation.FTPSite;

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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Modal dialog for an FTP transfer. For an upload the source is a local file and the destination
 * the remote folder; for a download the source is the remote file and the destination a local
 * folder. The "..." button browses the local side. getSource() is "" unless OK was pressed.
 */
public class ConnectFTP extends JDialog {

	private boolean upload;
	private JComboBox cmbHost;
	private JTextField txtUser;
	private JPasswordField txtPassword;
	private JTextField txtSource;
	private JTextField txtDest;
	private boolean valid = false;

	public ConnectFTP(JFrame parent, boolean upload) {
		super(parent, upload ? "Upload File" : "Download File", true);
		this.upload = upload;
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		cmbHost = new JComboBox(AppConfig.getFTPHosts());
		cmbHost.setEditable(true);
		cmbHost.setSelectedItem("");
		txtUser = new JTextField(25);
		txtPassword = new JPasswordField(25);
		txtSource = new JTextField(25);
		txtDest = new JTextField(25);
		cmbHost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object host = cmbHost.getSelectedItem();
				if (host == null)
					return;
				FTPSite site = AppConfig.getFTPforHost(host.toString().trim());
				if (site != null) {
					txtUser.setText(site.getUser() == null ? "" : site.getUser());
					txtPassword.setText(site.getPassword() == null ? "" : site.getPassword());
				}
			}
		});
		JButton btnBrowse = new JButton("...");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});

		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		addRow(fields, 0, "Host:", cmbHost, null);
		addRow(fields, 1, "User:", txtUser, null);
		addRow(fields, 2, "Password:", txtPassword, null);
		if (upload) {
			addRow(fields, 3, "Local File:", txtSource, btnBrowse);
			addRow(fields, 4, "Remote Folder:", txtDest, null);
		} else {
			addRow(fields, 3, "Remote File:", txtSource, null);
			addRow(fields, 4, "Local Folder:", txtDest, btnBrowse);
		}

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getHost().length() == 0) {
					JOptionPane.showMessageDialog(ConnectFTP.this, "Please enter a host", "FTP", JOptionPane.WARNING_MESSAGE);
					cmbHost.requestFocus();
					return;
				}
				if (txtSource.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(ConnectFTP.this, "Please enter a source file", "FTP", JOptionPane.WARNING_MESSAGE);
					txtSource.requestFocus();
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

	private void addRow(JPanel panel, int row, String label, JComponent field, JComponent extra) {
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
		if (extra != null) {
			c.gridx = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			panel.add(extra, c);
		}
	}

	/** Picks the local file to upload, or the local folder to download into. */
	private void browse() {
		JTextField target = upload ? txtSource : txtDest;
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(upload ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
		if (target.getText().trim().length() > 0)
			fc.setSelectedFile(new java.io.File(target.getText().trim()));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			target.setText(fc.getSelectedFile().getAbsolutePath());
	}

	public String getHost() {
		Object host = cmbHost.getEditor().getItem();
		return host == null ? "" : host.toString().trim();
	}

	public String getUser() {
		return txtUser.getText().trim();
	}

	public String getPassword() {
		return new String(txtPassword.getPassword());
	}

	/** The source path, "" unless the dialog was closed with OK. */
	public String getSource() {
		if (!valid)
			return "";
		return txtSource.getText().trim();
	}

	public String getDest() {
		return txtDest.getText().trim();
	}
}
