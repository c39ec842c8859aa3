/*
 * A button that paints its own face: a filled swatch of the current color inset 5 pixels (10 when
 * large), a centered bold caption, and a 2-pixel black outline on the swatch edge. setColor and
 * setButtonCaption repaint at once. actionPerformed lets the user pick a new color, but this class
 * does not register it as a listener, so callers must invoke it.
 */
package display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;

public class ColorButton extends JButton {

    private Color currentColor;
    private String colorName;
    private boolean large=false;
    
    public ColorButton(Color cColor, String Name, boolean big) {
        currentColor = cColor;
        colorName = Name;
        large = big;
        this.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    public Color getColor() {
        return currentColor;
    }

    public void setColor(Color newColor) {
        currentColor = newColor;
        repaint();
    }

    public void setButtonCaption(String newName) {
        colorName = newName;
        repaint();
    }

    public String getButtonCaption() {
        return colorName;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(currentColor);
        
        if (!large){        
            g2d.fillRect(5, 5, getWidth() - 10, getHeight() - 10);
        } else {
            g2d.fillRect(10, 10, getWidth() - 20, getHeight() - 20);
        }
        Font drawFont = new Font("Arial", Font.BOLD, 10);
        FontMetrics fm = getFontMetrics(drawFont);

        int filledLen = getWidth() - 30;
        int filledHeight = getHeight() - 20;
        int fontLen = fm.stringWidth(colorName);
        int fontHeight = fm.getHeight();
        g2d.setFont(drawFont);
        g2d.setPaint(Color.white);
        // Only an exactly white swatch gets black text; any other color, however light, gets white
        // text.
        if (currentColor.equals(Color.white)) {
            g2d.setPaint(Color.black);
        }
        // Centers within the width minus 30, then shifts 10 right. A width of 100 and text 30 wide
        // give xpos 20, so the text is drawn at x 30. A height of 40 and font height 12 give ypos
        // 4, so the baseline is at y 24.
        int xpos = (filledLen - fontLen) / 2;
        int ypos = (filledHeight - fontHeight) / 2;
        g2d.drawString(colorName, xpos + 10, ypos + 20);

        g2d.setStroke(new BasicStroke(2.0f));
        g2d.setPaint(Color.BLACK);
        if (!large) {
            g2d.drawRect(5, 5, getWidth() - 10, getHeight() - 10);
        } else {
            g2d.drawRect(10, 10, getWidth() - 20, getHeight() - 20);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Color newColor = JColorChooser.showDialog(getParent(), "Please choose a " + colorName + " color", currentColor);
        // Null means the chooser was cancelled, so the previous color is kept.
        if (newColor != null) {
            currentColor = newColor;
            repaint();
        }
    }
}
