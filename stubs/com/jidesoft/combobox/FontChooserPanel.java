/*
 * Stand-in for JIDE's commercial combobox module, which is not served: a font chooser with a
 * font name list, a style list, a size spinner and an Apply button that runs the action given
 * to setOkAction. getSelectedFont builds the font from the current choices.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

public class FontChooserPanel extends PopupPanel {

	// Indexed by Font style: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3.
	private static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"};

	private final JList names = new JList();
	private final JList styles = new JList(STYLES);
	private final JSpinner size = new JSpinner(new SpinnerNumberModel(12, 4, 96, 1));
	private final JButton apply = new JButton("Apply");
	private Action okAction;
	private Font font;

	// Set by FontComboBox each time it shows this panel; runs after the OK action on Apply.
	Runnable applyHook;

	public FontChooserPanel() {
		super.setLayout(new BorderLayout(4, 4));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		names.setVisibleRowCount(8);
		styles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		styles.setSelectedIndex(0);
		setFontNameComboBoxModel(new DefaultComboBoxModel(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));

		JPanel right = new JPanel(new BorderLayout(4, 4));
		right.add(styles, BorderLayout.CENTER);
		right.add(size, BorderLayout.SOUTH);
		JPanel choices = new JPanel(new GridLayout(1, 2, 4, 4));
		choices.add(new JScrollPane(names));
		choices.add(right);
		add(choices, BorderLayout.CENTER);

		apply.addActionListener(e -> apply(e));
		JPanel buttons = new JPanel();
		buttons.add(apply);
		add(buttons, BorderLayout.SOUTH);
	}

	public void setFontNameComboBoxModel(ComboBoxModel model) {
		names.setModel(model);
		if (font != null) {
			setSelectedFont(font);
		}
	}

	public void setOkAction(Action action) {
		okAction = action;
		apply.setText(action == null ? "Apply" : (String) action.getValue(Action.NAME));
	}

	public void setSelectedFont(Font f) {
		font = f;
		if (f == null) {
			return;
		}
		names.setSelectedValue(f.getFamily(), true);
		if (names.getSelectedIndex() < 0) {
			names.setSelectedValue(f.getName(), true);
		}
		styles.setSelectedIndex(f.getStyle() & (Font.BOLD | Font.ITALIC));
		size.setValue(f.getSize());
	}

	public Font getSelectedFont() {
		Object name = names.getSelectedValue();
		if (name == null) {
			name = font != null ? font.getName() : Font.MONOSPACED;
		}
		int style = Math.max(styles.getSelectedIndex(), 0);
		return new Font(name.toString(), style, (Integer) size.getValue());
	}

	private void apply(ActionEvent e) {
		if (okAction != null) {
			okAction.actionPerformed(e);
		}
		if (applyHook != null) {
			applyHook.run();
		}
	}
}
