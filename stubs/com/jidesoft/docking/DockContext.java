/*
 * Stand-in for JIDE's commercial docking framework, which is not served: where and how a
 * DockableFrame starts. Init mode 4 is docked (shown), 0 hidden. Init side 1 north, 2 south,
 * 4 east, 8 west, 16 centre. Init index orders frames on the same side.
 */
package com.jidesoft.docking;

public class DockContext {

	private int initMode = 4;
	private int initSide = 16;
	private int initIndex;

	public int getInitMode() {
		return initMode;
	}

	public void setInitMode(int mode) {
		initMode = mode;
	}

	public int getInitSide() {
		return initSide;
	}

	public void setInitSide(int side) {
		initSide = side;
	}

	int getInitIndex() {
		return initIndex;
	}

	public void setInitIndex(int index) {
		initIndex = index;
	}
}
