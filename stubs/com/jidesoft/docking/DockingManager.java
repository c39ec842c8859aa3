/*
 * Stand-in for JIDE's commercial docking framework, which is not served: a plain docking
 * manager. The workspace sits in the centre of the holder panel; frames added by key are laid
 * on their DockContext init side (1 north, 2 south, 4 east, 8 west, 16 centre) and are shown
 * or hidden by key. Nothing floats, moves or resizes, and no layout profile is saved.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class DockingManager {

	private final DockableHolderPanel panel;
	private final Workspace workspace = new Workspace();
	// Holds the workspace (always child 0) followed by the shown centre frames.
	private final JPanel centre = new JPanel(new GridLayout(0, 1));
	private final Map<String, DockableFrame> frames = new LinkedHashMap<String, DockableFrame>();
	private final List<JPanel> sidePanels = new ArrayList<JPanel>();

	DockingManager(DockableHolderPanel panel) {
		this.panel = panel;
		centre.add(workspace);
		panel.setLayout(new BorderLayout());
		panel.add(centre, BorderLayout.CENTER);
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public void addFrame(DockableFrame frame) {
		frame.manager = this;
		frame.hidden = frame.getContext().getInitMode() == 0;
		frames.put(frame.getKey(), frame);
	}

	public DockableFrame getFrame(String key) {
		return frames.get(key);
	}

	public void showFrame(String key) {
		setHidden(key, false);
	}

	public void hideFrame(String key) {
		setHidden(key, true);
	}

	public void loadLayoutData() {
		layoutFrames();
	}

	public void setProfileKey(String key) {
		// The plain docking has no such option.
	}

	public void setOutlineMode(int mode) {
		// The plain docking has no such option.
	}

	public void setInitSplitPriority(int priority) {
		// The plain docking has no such option.
	}

	public void setResizable(boolean resizable) {
		// The plain docking has no such option.
	}

	public void setHeavyweightComponentEnabled(boolean enabled) {
		// The plain docking has no such option.
	}

	private void setHidden(String key, boolean hidden) {
		DockableFrame frame = frames.get(key);
		if (frame == null) {
			return;
		}
		frame.hidden = hidden;
		layoutFrames();
	}

	// Rebuilds the side panels from the shown frames. The workspace is never taken out of its
	// parent, so the terminal in it keeps its peer.
	private void layoutFrames() {
		for (JPanel p : sidePanels) {
			panel.remove(p);
		}
		sidePanels.clear();
		while (centre.getComponentCount() > 1) {
			centre.remove(1);
		}

		List<DockableFrame> shown = new ArrayList<DockableFrame>();
		for (DockableFrame f : frames.values()) {
			if (!f.hidden) {
				shown.add(f);
			}
		}
		shown.sort(Comparator.comparingInt(f -> f.getContext().getInitIndex()));

		addSide(shown, 1, BorderLayout.NORTH, new GridLayout(1, 0));
		addSide(shown, 2, BorderLayout.SOUTH, new GridLayout(1, 0));
		addSide(shown, 4, BorderLayout.EAST, new GridLayout(0, 1));
		addSide(shown, 8, BorderLayout.WEST, new GridLayout(0, 1));
		for (DockableFrame f : shown) {
			if (f.getContext().getInitSide() == 16) {
				centre.add(f);
			}
		}

		panel.revalidate();
		panel.repaint();
	}

	private void addSide(List<DockableFrame> shown, int side, String where, GridLayout layout) {
		JPanel p = null;
		for (DockableFrame f : shown) {
			if (f.getContext().getInitSide() == side) {
				if (p == null) {
					p = new JPanel(layout);
				}
				p.add(f);
			}
		}
		if (p != null) {
			panel.add(p, where);
			sidePanels.add(p);
		}
	}
}
