/*
 * Stand-in for JIDE's commercial docking framework, which is not served: a frame docked by a
 * DockingManager under its key. It has a title bar (title, icon and a close button) above a
 * content pane. The close button runs the action given to setCloseAction, or else hides the
 * frame through its manager.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DockableFrame extends JPanel {

	// Preferred size of a frame docked east or west. The height is kept small so the workspace
	// sets the window height; BorderLayout stretches the frame to that height anyway.
	private static final int SIDE_WIDTH = 300;
	private static final int SIDE_MAX_HEIGHT = 100;

	private final String key;
	private final DockContext context = new DockContext();
	private final JPanel titleBar = new JPanel(new BorderLayout());
	private final JLabel titleLabel;
	private Container contentPane = new JPanel(new BorderLayout());
	private Action closeAction;

	// Set by DockingManager.addFrame, showFrame and hideFrame.
	DockingManager manager;
	boolean hidden;

	public DockableFrame(String key) {
		this(key, null);
	}

	public DockableFrame(String key, Icon icon) {
		super(new BorderLayout());
		this.key = key;
		titleLabel = new JLabel(key, icon, JLabel.LEADING);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 4, 0, 4));
		close.setFocusable(false);
		close.addActionListener(e -> close());
		titleBar.add(titleLabel, BorderLayout.CENTER);
		titleBar.add(close, BorderLayout.EAST);
		titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getBackground().darker()));
		add(titleBar, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	public String getKey() {
		return key;
	}

	public DockContext getContext() {
		return context;
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void setContentPane(Container pane) {
		remove(contentPane);
		contentPane = pane;
		add(contentPane, BorderLayout.CENTER);
		revalidate();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setShowTitleBar(boolean show) {
		titleBar.setVisible(show);
	}

	public void setCloseAction(Action action) {
		closeAction = action;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		int side = context.getInitSide();
		if (!isPreferredSizeSet() && (side == 4 || side == 8)) {
			return new Dimension(SIDE_WIDTH, Math.min(d.height, SIDE_MAX_HEIGHT));
		}
		return d;
	}

	public void setTabTitle(String title) {
		// The plain docking has no such option.
	}

	public void setSideTitle(String title) {
		// The plain docking has no such option.
	}

	public void setLastFocusedComponent(Component c) {
		// The plain docking has no such option.
	}

	public void setDefaultFocusComponent(Component c) {
		// The plain docking has no such option.
	}

	public void setAutohidable(boolean b) {
		// The plain docking has no such option.
	}

	public void setDockable(boolean b) {
		// The plain docking has no such option.
	}

	public void setFloatable(boolean b) {
		// The plain docking has no such option.
	}

	public void setHidable(boolean b) {
		// The plain docking has no such option.
	}

	public void setRearrangable(boolean b) {
		// The plain docking has no such option.
	}

	public void setShowGripper(boolean b) {
		// The plain docking has no such option.
	}

	public void setSideDockAllowed(boolean b) {
		// The plain docking has no such option.
	}

	public void setTabDockAllowed(boolean b) {
		// The plain docking has no such option.
	}

	private void close() {
		if (closeAction != null) {
			closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, key));
		} else if (manager != null) {
			manager.hideFrame(key);
		}
	}
}
