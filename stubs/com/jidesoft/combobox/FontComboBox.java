/*
 * Stand-in for JIDE's commercial combobox module, which is not served: a field showing the
 * selected font and a button that opens createPopupComponent() (a FontChooserPanel by default)
 * in a JidePopup under the field. Apply sets the selected font and, when the popup is
 * volatile, closes the popup.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.jidesoft.popup.JidePopup;

public class FontComboBox extends JPanel {

	private final JTextField field = new JTextField(14);
	private final JButton button = new JButton("...");
	private JidePopup popup;
	private Font selectedFont;
	private boolean popupVolatile = true;

	public FontComboBox() {
		super(new BorderLayout());
		field.setEditable(false);
		button.setMargin(new Insets(0, 4, 0, 4));
		button.setFocusable(false);
		button.addActionListener(e -> togglePopup());
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public PopupPanel createPopupComponent() {
		FontChooserPanel panel = new FontChooserPanel();
		panel.setSelectedFont(selectedFont);
		return panel;
	}

	public void setSelectedFont(Font f) {
		selectedFont = f;
		field.setText(f == null ? "" : f.getName() + " " + f.getSize());
	}

	public void setPopupVolatile(boolean b) {
		popupVolatile = b;
	}

	private void togglePopup() {
		if (popup != null && popup.isPopupVisible()) {
			popup.hidePopup();
			return;
		}
		final PopupPanel panel = createPopupComponent();
		if (panel instanceof FontChooserPanel) {
			final FontChooserPanel chooser = (FontChooserPanel) panel;
			chooser.setSelectedFont(selectedFont);
			chooser.applyHook = () -> {
				setSelectedFont(chooser.getSelectedFont());
				if (popupVolatile && popup != null) {
					popup.hidePopup();
				}
			};
		}
		popup = new JidePopup();
		popup.setOwner(this);
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(panel, BorderLayout.CENTER);
		popup.showPopup(this);
	}
}
