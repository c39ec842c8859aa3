package synefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static synefen.UVTermFixture.*;

import UNIBASE_UPDATER.Forms.UniSplash;

import emulation.AppConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Issue 2: a start with an existing ~/UVTerm/settings.xml and a first argument not ending in .xml. */
public class SettingsStartTest {

	private static <T> FutureTask<T> async(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		return task;
	}

	@Test
	public void badArgumentIsReportedThenTheSplashThenTheWindowWithSettingsXml() throws Exception {
		writeSettings(freshHome(), "0", "<WebPath>http://start.example/</WebPath>");
		FutureTask<String> message = async(() -> closeMessage(20000));
		// The splash shows before the main window is built.
		FutureTask<Boolean> splashBeforeWindow = async(() -> showing(UniSplash.class, 20000) != null && UVTerm.frame == null);
		start("custom.txt");

		assertTrue(message.get(1, TimeUnit.SECONDS).startsWith("The settings file argument must be"));
		assertTrue(splashBeforeWindow.get(1, TimeUnit.SECONDS));
		for (java.awt.Window w : java.awt.Window.getWindows())
			assertFalse(w instanceof UniSplash && w.isShowing());
		assertEquals("settings.xml", AppConfig.settingsFileName);
		assertEquals("http://start.example/", AppConfig.getWebPath());
		// tabbing 0 in the settings hides the tab strip.
		assertFalse(onEdt(() -> UVTerm.tabbedPane.isShowTabArea()));
	}
}
