/*
 * Exercises session tabs under settings tabbing 1 by driving the running window with real Robot
 * clicks and direct event-thread calls. The tests run in name order on one started application.
 * Test a leaves the first tab connected through firstHost, and b works on whichever tab is then
 * selected. Test c opens and connects another tab, and d rewrites that tab's Button frame. Per-tab
 * docked frames are reached through dock, and popup contents through inWindows, find and named.
 */
package synefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import com.jidesoft.combobox.FontChooserPanel;
import com.jidesoft.combobox.FontComboBox;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;

import display.ColorButton;
import display.JButtonNoFocus;
import display.Terminal;

import emulation.AppConfig;
import emulation.ColorScheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: session tabs (settings tabbing 1), their docked frames, the tab mini menu and the Button frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TabsTest {

	/** Kept open (and from the collector) so the first tab stays connected. */
	private static Host firstHost;

	/**
	 * Runs once for the class: a fresh home with tabbing 1 in its settings, so the tab strip shows
	 * from the first test on.
	 */
	@BeforeClass
	public static void startWithTabs() throws Exception {
		writeSettings(freshHome(), "1", "");
		start();
	}

	/**
	 * Each tab's component is a DockableFrame whose content pane holds, as child 0, the
	 * DockableHolderPanel owning that tab's docked frames such as "Debug" and "Button".
	 */
	private static DockingManager dock(int tab) {
		DockableFrame df = (DockableFrame) UVTerm.tabbedPane.getComponentAt(tab);
		return ((DockableHolderPanel) df.getContentPane().getComponent(0)).getDockingManager();
	}

	/**
	 * The count is taken before the click, so the wait needs exactly one more tab. The click lands
	 * at the centre of a 10 by 10 square at the leading component's corner, 5,5 pixels in.
	 */
	private static void newTab() throws Exception {
		int tabs = UVTerm.tabbedPane.getTabCount();
		robotClick(UVTerm.tabbedPane.getTabLeadingComponent(), new Rectangle(0, 0, 10, 10), 1);
		waitFor(() -> UVTerm.tabbedPane.getTabCount() == tabs + 1, 5000, "a new tab");
	}

	/** Real mouse clicks (which also give the window the focus) in the middle of r inside c. */
	private static void robotClick(Component c, Rectangle r, int count) throws Exception {
		Point p = onEdt(() -> c.getLocationOnScreen());
		Robot robot = new Robot();
		// The point is the centre of r from the component's screen origin: r of 100 by 100 at 0,0
		// on a component at 200,150 gives 250,200. A count of 2 makes a double-click.
		robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
		for (int i = 0; i < count; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	private static void selectTab(int tab) throws Exception {
		robotClick(UVTerm.tabbedPane, onEdt(() -> UVTerm.tabbedPane.getBoundsAt(tab)), 1);
		waitFor(() -> UVTerm.tabbedPane.getSelectedIndex() == tab, 5000, "tab " + tab);
	}

	/** A showing component of the given type in any window (the mini menu and font popups). */
	private static <T> T inWindows(Class<T> type) throws Exception {
		// A one-slot array lets the polling lambda hand back the match. A hit counts only if both
		// its window and the component are showing; otherwise the search moves on to the next
		// window.
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (found[0] = find(w, type)) != null && ((Component) found[0]).isShowing())
					return true;
			return false;
		}, 5000, type.getSimpleName());
		return type.cast(found[0]);
	}

	@Test
	public void a_newTabsHaveTheirOwnTerminalStatusAndDebugTicks() throws Exception {
		assertTrue(onEdt(() -> UVTerm.tabbedPane.isShowTabArea()));
		Terminal first = UVTerm.tDisplay;
		firstHost = connect(first, "BOB", "first tab");
		waitFor(() -> statusIs("Connected to"), 5000, "connected status");
		onEdt(() -> menuItem("Options", "Debug", "GUI").doClick());
		assertFalse(dock(0).getFrame("Debug").isHidden());

		// The frame must report focus before the new-tab click is made.
		robotClick(first.guiterminal, new Rectangle(0, 0, 100, 100), 1);
		waitFor(() -> UVTerm.frame.isFocused(), 5000, "window focus");
		newTab();
		assertEquals(2, UVTerm.tabbedPane.getTabCount());
		assertEquals(1, UVTerm.tabbedPane.getSelectedIndex());
		assertEquals("No Session", UVTerm.tabbedPane.getTitleAt(1));
		Terminal second = UVTerm.tDisplay;
		assertNotSame(first, second);
		// The menu follows the selected tab: the new tab starts unticked with its Debug frame
		// hidden, and selecting tab 0 again shows the item ticked.
		assertFalse("the new tab's debug is off", menuItem("Options", "Debug", "GUI").isSelected());
		assertTrue(dock(1).getFrame("Debug").isHidden());
		waitFor(() -> statusIs("Disconnected"), 5000, "the new tab's status");

		selectTab(0);
		assertSame(first, UVTerm.tDisplay);
		assertTrue(menuItem("Options", "Debug", "GUI").isSelected());
		waitFor(() -> statusIs("Connected to"), 5000, "the first tab's status");

		// The Debug frame's close button unticks the items and hides the frame.
		onEdt(() -> find(dock(0).getFrame("Debug"), JButton.class).doClick());
		assertFalse(menuItem("Options", "Debug", "GUI").isSelected());
		assertTrue(dock(0).getFrame("Debug").isHidden());

		// The selected tab closes with its close button; the last one can't be closed.
		selectTab(1);
		// Closing tab 1 leaves the first tab as tDisplay, still connected through firstHost, and a
		// single remaining tab is not closable.
		onEdt(() -> closeButton().doClick());
		assertEquals(1, UVTerm.tabbedPane.getTabCount());
		assertSame(first, UVTerm.tDisplay);
		assertFalse(UVTerm.tabbedPane.isTabClosableAt(0));
		assertTrue(first.isConnected());
	}

	/**
	 * A failure reading the status counts as no match, so waitFor keeps polling instead of failing
	 * at once.
	 */
	private static boolean statusIs(String start) {
		try {
			return status().startsWith(start);
		} catch (Exception e) {
			return false;
		}
	}

	/** The close button drawn on the selected tab. */
	private static AbstractButton closeButton() {
		Rectangle tab = UVTerm.tabbedPane.getBoundsAt(UVTerm.tabbedPane.getSelectedIndex());
		// Popping from the head while appending children at the tail walks breadth-first. The
		// leading component is skipped, and a button qualifies only if its centre, in tabbedPane
		// coordinates, lies inside the selected tab's bounds.
		java.util.ArrayDeque<Component> todo = new java.util.ArrayDeque<>(java.util.List.of(UVTerm.tabbedPane));
		while (!todo.isEmpty()) {
			Component c = todo.pop();
			if (c instanceof AbstractButton && c.isShowing() && c != UVTerm.tabbedPane.getTabLeadingComponent()
					&& tab.contains(javax.swing.SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, UVTerm.tabbedPane)))
				return (AbstractButton) c;
			if (c instanceof java.awt.Container)
				todo.addAll(java.util.List.of(((java.awt.Container) c).getComponents()));
		}
		throw new AssertionError("no close button on the selected tab");
	}

	@Test
	public void b_miniMenuRecoloursRefontsAndSetsTheSessionBoxes() throws Exception {
		Terminal t = UVTerm.tDisplay;
		// A double-click on the selected tab opens the mini menu.
		robotClick(UVTerm.tabbedPane, onEdt(() -> UVTerm.tabbedPane.getBoundsAt(UVTerm.tabbedPane.getSelectedIndex())), 2);
		ColorButton swatch = inWindows(ColorButton.class);
		// The swatch's parent holds the colour buttons in scheme order. The nearest JPanel above
		// it is taken as the mini menu in which the font box and check boxes are found.
		Component menu = javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JPanel.class, swatch.getParent());

		// Colour button 2 (the second scheme) paints the terminal in that scheme's background.
		java.awt.Container colours = swatch.getParent();
		onEdt(() -> ((ColorButton) colours.getComponent(1)).doClick());
		Color wanted = ((ColorScheme) AppConfig.schemeProps.get(1)).getColor("background");
		assertEquals(wanted, onEdt(() -> {
			// Paints the terminal offscreen and samples 4 pixels in from the bottom-right, e.g. at
			// (796, 596) for an 800 by 600 terminal.
			BufferedImage img = new BufferedImage(t.guiterminal.getWidth(), t.guiterminal.getHeight(), BufferedImage.TYPE_INT_RGB);
			t.guiterminal.paint(img.getGraphics());
			return new Color(img.getRGB(img.getWidth() - 4, img.getHeight() - 4));
		}));

		// The font popup's Apply sets the terminal font.
		FontComboBox fonts = find(menu, FontComboBox.class);
		onEdt(() -> find(fonts, JButton.class).doClick());
		FontChooserPanel chooser = inWindows(FontChooserPanel.class);
		onEdt(() -> find(chooser, JSpinner.class).setValue(17));
		onEdt(() -> named(chooser, JButton.class, "Apply").doClick());
		assertEquals(17, t.guiterminal.getFont().getSize());

		// Mouse Support and Local Edit set the tab's settings.
		onEdt(() -> named(menu, JCheckBox.class, "Mouse Support").doClick());
		assertEquals("1", t.table.get("MouseSupport"));
		onEdt(() -> named(menu, JCheckBox.class, "LocalEdit").doClick());
		assertEquals("1", t.table.get("LocalEdit"));
		onEdt(() -> named(menu, JCheckBox.class, "Mouse Support").doClick());
		assertEquals("0", t.table.get("MouseSupport"));

		// The font combo's button is clicked again and the JidePopup holding the swatches is
		// hidden, leaving the mini menu closed for the next test.
		onEdt(() -> find(fonts, JButton.class).doClick());
		onEdt(() -> ((com.jidesoft.popup.JidePopup) javax.swing.SwingUtilities.getAncestorOfClass(com.jidesoft.popup.JidePopup.class, swatch)).hidePopup());
	}

	/** The button of the given type and text inside c. */
	private static <T extends AbstractButton> T named(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && text.equals(((AbstractButton) c).getText()))
			return type.cast(c);
		if (c instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) c).getComponents()) {
				T b = named(child, type, text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void c_buttonPanelClickSendsTheKeyToTheHost() throws Exception {
		newTab();
		Terminal t = UVTerm.tDisplay;
		Host host = connect(t, "ANN", "second tab");
		char sep = (char) 252;
		// The spec's fields are joined by char 252. setButtonPanel applies it to the selected tab,
		// whose Button frame then shows.
		onEdt(() -> UVTerm.setButtonPanel(new String[] { "0" + sep + "1" + sep + "10" + sep + "1" + sep + "Invoices" + sep + "INV" }));
		assertFalse(dock(UVTerm.tabbedPane.getSelectedIndex()).getFrame("Button").isHidden());
		JButtonNoFocus button = find(dock(UVTerm.tabbedPane.getSelectedIndex()).getFrame("Button"), JButtonNoFocus.class);
		assertEquals("Invoices", button.getText());
		assertTrue(button.isShowing());
		robotClick(button, new Rectangle(button.getSize()), 1);
		// Reads until "INV" and DEL arrive and compares the whole text. The click must therefore
		// send DEL, "9", the spec's last field and DEL, with nothing before them.
		assertEquals((char) 127 + "9INV" + (char) 127, host.read("INV" + (char) 127, 5000));
	}

	@Test
	public void d_buttonSpanningTwoRowsFromTheLastRowIsShown() throws Exception {
		char sep = (char) 252;
		// This is the spec from c with 2 as its fourth field, applied to the tab c left selected;
		// only the button's label is checked.
		onEdt(() -> UVTerm.setButtonPanel(new String[] { "0" + sep + "1" + sep + "10" + sep + "2" + sep + "Tall" + sep + "T" }));
		assertEquals("Tall", find(dock(UVTerm.tabbedPane.getSelectedIndex()).getFrame("Button"), JButtonNoFocus.class).getText());
	}
}
