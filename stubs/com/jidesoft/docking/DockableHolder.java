/*
 * Stand-in for JIDE's commercial docking framework, which is not served: the owner of a
 * docking manager (UVTerm implements it).
 */
package com.jidesoft.docking;

public interface DockableHolder {

	DockingManager getDockingManager();
}
