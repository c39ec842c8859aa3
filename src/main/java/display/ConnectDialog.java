package display;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The frame the Connect dialogs share: a modal dialog with labelled rows, OK (Enter) and Cancel
 * (Escape, or closing the window). After setVisible returns, valid tells whether OK was pressed
 * and accepted.
 */
abstract class ConnectDialog extends JDialog {

	protected final JPanel fields = new JPanel(new GridBagLayout());
	protected boolean valid = false;
	protected JComboBox cmbHost;

	ConnectDialog(JFrame parent, String title) {
		super(parent, title, true);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
	}

	/** Checks the fields when OK is pressed; false keeps the dialog open. */
	protected abstract boolean acceptFields();

	/** Puts OK and Cancel below the rows and sizes the dialog. */
	protected void finish(JFrame parent) {
		final AbstractAction cancel = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				valid = false;
				setVisible(false);
			}
		};
		JButton btnOK = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				if (acceptFields()) {
					valid = true;
					setVisible(false);
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(new JButton(cancel));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		getRootPane().setDefaultButton(btnOK);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", cancel);

		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	/** A row of the form: the label, the field and, when given, a button beside it. */
	protected void addRow(int row, String label, JComponent field, JComponent extra) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		fields.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		fields.add(field, c);
		if (extra != null) {
			c.gridx = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			fields.add(extra, c);
		}
	}

	/** False, with the message shown and the field focused, when the value is empty. */
	protected boolean required(JComponent field, String value, String message) {
		if (value.length() > 0)
			return true;
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
		field.requestFocus();
		return false;
	}

	/**
	 * Row 0: an editable host combo offering the saved hosts, empty at first. Picking one hands it
	 * to hostPicked.
	 */
	protected void addHostRow(Vector hosts) {
		cmbHost = new JComboBox(hosts);
		cmbHost.setEditable(true);
		cmbHost.setSelectedItem("");
		cmbHost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object host = cmbHost.getSelectedItem();
				if (host != null)
					hostPicked(host.toString().trim());
			}
		});
		addRow(0, "Host:", cmbHost, null);
	}

	/** Fills the other fields from what is saved for the host picked. */
	protected abstract void hostPicked(String host);

	/** The host typed or picked, trimmed. */
	public String getHost() {
		Object item = cmbHost.getEditor().getItem();
		return item == null ? "" : item.toString().trim();
	}
}
