package display;

import emulation.AppConfig;
import emulation.FTPSite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog for an FTP transfer. For an upload the source is a local file and the destination
 * the remote folder; for a download the source is the remote file and the destination a local
 * folder. The "..." button browses the local side. getSource() is "" unless OK was pressed.
 */
public class ConnectFTP extends ConnectDialog {

	private boolean upload;
	private JTextField txtUser;
	private JPasswordField txtPassword;
	private JTextField txtSource;
	private JTextField txtDest;

	public ConnectFTP(JFrame parent, boolean upload) {
		super(parent, upload ? "Upload File" : "Download File");
		this.upload = upload;

		txtUser = new JTextField(25);
		txtPassword = new JPasswordField(25);
		txtSource = new JTextField(25);
		txtDest = new JTextField(25);
		JButton btnBrowse = new JButton("...");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});

		addHostRow(AppConfig.getFTPHosts());
		addRow(1, "User:", txtUser, null);
		addRow(2, "Password:", txtPassword, null);
		if (upload) {
			addRow(3, "Local File:", txtSource, btnBrowse);
			addRow(4, "Remote Folder:", txtDest, null);
		} else {
			addRow(3, "Remote File:", txtSource, null);
			addRow(4, "Local Folder:", txtDest, btnBrowse);
		}
		finish(parent);
	}

	protected void hostPicked(String host) {
		FTPSite site = AppConfig.getFTPforHost(host);
		if (site != null) {
			txtUser.setText(site.getUser() == null ? "" : site.getUser());
			txtPassword.setText(site.getPassword() == null ? "" : site.getPassword());
		}
	}

	protected boolean acceptFields() {
		return required(cmbHost, getHost(), "Please enter a host")
				&& required(txtSource, txtSource.getText().trim(), "Please enter a source file");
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
