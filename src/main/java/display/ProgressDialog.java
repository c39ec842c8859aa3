/*
 * Shows a non-modal progress window that holds either a progress bar with a default range of 0 to
 * 100 or a centered text label, chosen at construction. Progress arrives through stateChanged,
 * where the event source is itself the payload: an Integer in bar mode or a String in label mode.
 */
package display;

import com.jidesoft.swing.JideSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressDialog extends JDialog implements ChangeListener {
    JProgressBar pbar;
    JLabel progLabel;
    boolean showBar = true;

    public ProgressDialog(JFrame parent, String message, boolean activeBar) {
	// The message becomes the window title.
	super(parent, message, false);
	showBar = activeBar;

	JPanel panel = new JPanel(new BorderLayout());
	panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	if(showBar){
	    pbar = new JProgressBar(0, 100);
	    pbar.setValue(0);
	    panel.add(pbar, BorderLayout.CENTER);
	}else{
	    progLabel = new JLabel("",SwingConstants.CENTER);
	    panel.add(progLabel, BorderLayout.CENTER);
	}
	getContentPane().add(panel);
	pack();
	setSize(new Dimension(300, 100));
	JideSwingUtilities.centerWindow(this);
    }

    public ProgressDialog(JFrame parent, String message) {
	this(parent, message, true);
    }

    public void stateChanged(ChangeEvent e) {
	if(showBar){
	    // In bar mode the event source must be an Integer holding the new bar value.
	    Integer i = (Integer)e.getSource();
	    pbar.setValue(i.intValue());
	    // Paints the bar right away instead of waiting for a queued repaint.
	    pbar.paintImmediately(0,0,pbar.getWidth(), pbar.getHeight());
	}else{
	    String msg = (String)e.getSource();
	    progLabel.setText(msg);
	    progLabel.repaint();
	}
	repaint();
    }
    /**
     * Only usable in bar mode, because pbar is created only when activeBar is true.
     */
    public void updateLimits(int min, int max){
	pbar.setMinimum(min);
	pbar.setMaximum(max);
    }
}
