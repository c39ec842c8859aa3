/*
 * Stand-in for the vendor's updater splash (UNIBASE_UPDATER.Forms.UniSplash), which is not
 * here: shows the product lines and hides itself after two seconds. No update server is
 * contacted.
 */
package UNIBASE_UPDATER.Forms;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class UniSplash extends JWindow {

	private final Timer timer;

	/**
	 * @param parent
	 *            owner, may be null
	 * @param info
	 *            "product~version~settings file", a line each
	 * @param webPath
	 *            update server address (not contacted here)
	 * @param folder
	 *            program folder (unused here)
	 * @param proxyParms
	 *            proxy settings (unused here)
	 * @param version
	 *            program version (unused here)
	 */
	public UniSplash(Frame parent, String info, String webPath, String folder,
			String[] proxyParms, String version) {
		super(parent);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(20,
				40, 20, 40)));
		String[] lines = info.split("~");
		for (int i = 0; i < lines.length; i++) {
			panel.add(new JLabel(lines[i]));
		}
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(parent);

		timer = new Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		timer.setRepeats(false);
	}

	/** Showing starts the two seconds after which the splash hides itself. */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			timer.restart();
		}
	}
}
