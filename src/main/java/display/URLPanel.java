package display;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;

/**
 * Content of the Help frame: an HTML page in a read-only editor pane. Nothing is loaded until
 * loadURL is called; links clicked in the page are followed.
 */
public class URLPanel extends JPanel {

	private JEditorPane pane;

	public URLPanel(String url, Terminal t) {
		setLayout(new BorderLayout());
		pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (e.getURL() != null)
						loadURL(e.getURL().toString());
					else
						loadURL(e.getDescription());
				}
			}
		});
		add(new JScrollPane(pane), BorderLayout.CENTER);
	}

	/**
	 * Shows the page at url, or the reason it could not be loaded.
	 */
	public void loadURL(String url) {
		try {
			// With the current document's load priority below 0, setPage opens the address on
			// this thread, so a failure to connect is thrown here; the page itself is still read
			// in the background.
			if (pane.getDocument() instanceof AbstractDocument)
				((AbstractDocument) pane.getDocument()).setAsynchronousLoadPriority(-1);
			pane.setPage(url);
		} catch (Exception e) {
			// A fresh document forgets the page, so the same address can be tried again.
			pane.setContentType("text/html");
			pane.setDocument(pane.getEditorKit().createDefaultDocument());
			String msg = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			pane.setText("<html>Unable to load url: " + msg + "</html>");
		}
	}
}
