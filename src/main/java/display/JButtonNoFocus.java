package display;

import javax.swing.JButton;

/**
 * A button that never takes the focus, so clicking it leaves the keys with the terminal.
 */
public class JButtonNoFocus extends JButton {

	public JButtonNoFocus(String caption) {
		super(caption);
		setFocusable(false);
		setRequestFocusEnabled(false);
	}
}
