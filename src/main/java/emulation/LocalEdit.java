/*
 * Masked text field that keeps Tab key presses instead of moving focus away.
 */
package emulation;

import javax.swing.JPasswordField;

public class LocalEdit extends JPasswordField {

	public LocalEdit(int width) {
		super(width);
		setFocusTraversalKeysEnabled(false);
	}

	public boolean isManagingFocus() {
		return true;
	}

}
