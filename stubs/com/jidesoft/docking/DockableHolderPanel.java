/*
 * Stand-in for JIDE's commercial docking framework, which is not served: the panel whose
 * DockingManager lays a workspace in the centre and docked frames around it.
 */
package com.jidesoft.docking;

import javax.swing.JPanel;

public class DockableHolderPanel extends JPanel {

	private final DockingManager dockingManager;

	public DockableHolderPanel(DockableHolder holder) {
		dockingManager = new DockingManager(this);
	}

	public DockingManager getDockingManager() {
		return dockingManager;
	}
}
