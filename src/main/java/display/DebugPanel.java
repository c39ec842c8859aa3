package display;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Content of the Debug frame: a read-only log of the traffic the debug options ask for.
 */
public class DebugPanel extends JPanel {

	private JTextArea text;

	public DebugPanel() {
		setLayout(new BorderLayout());
		text = new JTextArea();
		text.setEditable(false);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	/**
	 * Appends a line. Safe from any thread: off the event thread the append is queued there.
	 */
	public void updateDebug(final String line) {
		if (SwingUtilities.isEventDispatchThread()) {
			append(line);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					append(line);
				}
			});
		}
	}

	private void append(String line) {
		text.append(line + "\n");
		text.setCaretPosition(text.getDocument().getLength());
	}
}
