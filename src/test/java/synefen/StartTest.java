/*
 * Starts the application from a fresh home folder and checks, each on the event thread, the menu
 * titles in order, a single tab named "No Session" and that its terminal component is showing.
 */
package synefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuBar;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsWithMenusAndOneEmptySessionTab() throws Exception {
		UVTermFixture.freshHome();
		UVTermFixture.start();
		// Menu texts are joined with a space after each, and the trailing space is trimmed.
		String menus = UVTermFixture.onEdt(() -> {
			JMenuBar bar = UVTerm.frame.getJMenuBar();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bar.getMenuCount(); i++)
				sb.append(bar.getMenu(i).getText()).append(' ');
			return sb.toString().trim();
		});
		assertEquals("Connect Edit Options Utilities About", menus);
		assertEquals(1, (int) UVTermFixture.onEdt(() -> UVTerm.tabbedPane.getTabCount()));
		assertEquals("No Session", UVTermFixture.onEdt(() -> UVTerm.tabbedPane.getTitleAt(0)));
		assertTrue(UVTermFixture.onEdt(() -> UVTerm.tDisplay.guiterminal.isShowing()));
	}
}
