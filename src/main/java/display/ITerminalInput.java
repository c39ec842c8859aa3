package display;

import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * The input SwingTerminal hands on to the emulation behind its buffer: keys, and with mouse
 * support on, clicks as character cells and wheel movements.
 */
public interface ITerminalInput {

	public void keyPressed(KeyEvent e);

	public void keyTyped(KeyEvent e);

	public void mouseClicked(int button, int clickCount, Point position);

	public void mouseWheelMoved(int scrollType, int noUnits);
}
