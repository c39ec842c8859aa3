/*
 * Stand-in for JIDE's commercial combobox module, which is not served: the base class of the
 * panels a JIDE combo box shows in its popup.
 */
package com.jidesoft.combobox;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {
}
