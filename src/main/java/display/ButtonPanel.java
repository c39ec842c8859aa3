/*
 * Lays out clickable buttons, described by strings, on an 80-column FormLayout grid with as many
 * rows as the lowest-reaching entry needs. Each entry is split once in determineRows to size the
 * grid and again in addButton to place its button. Clicking a button passes its key string to the
 * Terminal through sendButtonString.
 */
package display;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emulation.AppConfig;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel{

    CellConstraints cc = new CellConstraints();
    Terminal term = null;

    public ButtonPanel(String[] buttonArray, Terminal terminal) {
        this.term = terminal;
        // Each button entry, split on (char) 252:
        //        parms[0] = column start
        //        parms[1] = starting row
        //        parms[2] = column span
        //        parms[3] = row span
        //        parms[4] = caption
        //        parms[5] = key
        this.setBorder(null);
        this.setBackground(AppConfig.getColor("background", Color.BLUE));
        String columnstr = "";
        String rowstr = "";
        // Eighty left-aligned columns that share any extra width equally.
        for(int i=0;i<80;i++){
            columnstr += "left:p:grow";
            if (i + 1 < 80) {
                columnstr += ",";
            }
        }
        // Uses the last row any entry spans (starting row plus row span less one), or one row when
        // the array is null.
        int rows = this.determineRows(buttonArray);
        for (int i = 0; i < rows; i++) {
            rowstr += "p:grow";
            if (i + 1 < rows) {
                rowstr += ",";
            }
        }
        this.setLayout(new FormLayout(columnstr, rowstr));
        if (buttonArray != null) {

            for (int i = 0; i < buttonArray.length; i++) {
                String[] temp = buttonArray[i].split(String.valueOf((char) 252));
                this.addButton(temp);
            }
        }
    }

    /**
     * Entries starting at row 2 spanning 2 rows and at row 4 spanning 1 give max(3, 4) = 4 rows.
     * An empty array gives 0 and so no row specs. Each entry needs at least four numeric fields,
     * or parsing throws.
     */
    public int determineRows(String[] parms) {
        if (parms == null) {
            return 1;
        } else {
            int rowcount = 0;
            for (int i = 0; i < parms.length; i++) {
                String[] temp = parms[i].split(String.valueOf((char) 252));
                if (rowcount < Integer.parseInt(temp[1]) + Integer.parseInt(temp[3]) - 1) {
                    rowcount = Integer.parseInt(temp[1]) + Integer.parseInt(temp[3]) - 1;
                }
            }
            return rowcount;
        }
    }

    public void addButton(String[] parms) {

        JButtonNoFocus button = new JButtonNoFocus(parms[4]);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setActionCommand(parms[5]);
        // Uses a mouse listener rather than an ActionListener, so only mouse clicks send the key;
        // the action command only stores it.
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                JButton butt = (JButton) me.getSource();
                term.sendButtonString(butt.getActionCommand());
            }
        });

        // Entry columns count from 0 but FormLayout columns from 1, hence the +1; rows are used as
        // given, so they must start at 1. An entry at column 5, row 2, spanning 10 by 1 occupies
        // grid columns 6 to 15 on row 2.
        this.add(button, cc.xywh(Integer.parseInt(parms[0])+1, Integer.parseInt(parms[1]), Integer.parseInt(parms[2]), Integer.parseInt(parms[3])));
    }
}
