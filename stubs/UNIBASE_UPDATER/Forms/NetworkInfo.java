/*
 * Stand-in for the vendor's updater network form (UNIBASE_UPDATER.Forms.NetworkInfo), which
 * is not here: a modal dialog listing this machine's host name and the addresses of its
 * network interfaces.
 */
package UNIBASE_UPDATER.Forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NetworkInfo extends JDialog {

	public NetworkInfo(JFrame parent) {
		super(parent, "Network Settings", true);

		StringBuilder text = new StringBuilder();
		try {
			text.append("Host name: ")
					.append(InetAddress.getLocalHost().getHostName()).append('\n');
		} catch (Exception exc) {
			text.append("Host name: unknown (").append(exc.getMessage())
					.append(")\n");
		}
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface
					.getNetworkInterfaces();
			if (nets != null) {
				for (NetworkInterface net : Collections.list(nets)) {
					if (!net.isUp()) {
						continue;
					}
					text.append('\n').append(net.getName());
					if (net.getDisplayName() != null
							&& !net.getDisplayName().equals(net.getName())) {
						text.append(" (").append(net.getDisplayName()).append(')');
					}
					text.append('\n');
					for (InetAddress address : Collections.list(net
							.getInetAddresses())) {
						text.append("    ").append(address.getHostAddress())
								.append('\n');
					}
				}
			}
		} catch (Exception exc) {
			text.append("\nUnable to list the network interfaces - ")
					.append(exc.getMessage()).append('\n');
		}

		JTextArea area = new JTextArea(text.toString(), 15, 40);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(close);
		pack();
		setLocationRelativeTo(parent);
	}
}
