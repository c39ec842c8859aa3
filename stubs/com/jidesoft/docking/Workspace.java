/*
 * Stand-in for JIDE's commercial docking framework, which is not served: the centre area of a
 * docking manager. It holds what is added to it in BorderLayout.CENTER, so getComponent(0) is
 * the first component added.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class Workspace extends JPanel {

	public Workspace() {
		super(new BorderLayout());
	}

	public void setAcceptDockableFrame(boolean accept) {
		// The plain docking has no such option.
	}
}
