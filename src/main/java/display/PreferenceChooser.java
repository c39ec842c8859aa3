/*
 * Builds a modal preferences dialog where the user picks a terminal font, a color scheme, an image
 * directory, a pole display serial port, and mouse, local edit and tabbing flags. showDialog
 * creates the dialog, calls setupUI to build each panel from values read through AppConfig and
 * UVTerm.tDisplay.table, then blocks until OK or Cancel hides it. While the dialog is open,
 * selections live in static and instance fields, and the font combos update a live preview. Only
 * OK runs updateSettings, which writes everything back to AppConfig and the display table.
 * showDialog returns ACCEPT_OPTION, CANCEL_OPTION, or ERROR_OPTION when the window is closed any
 * other way.
 */
package display;

import emulation.AppConfig;
import emulation.ColorScheme;
import emulation.Machine;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import synefen.UVTerm;

public class PreferenceChooser extends JComponent implements ActionListener
{
	/**
	 * These are static, so the font state and these widgets are shared by every instance, and each
	 * setupUI call replaces them.
	 */
	private static JPanel preview;
	private static JLabel fontLabel;
	private static JCheckBox chkMouse,chkLocalEdit, chkTabbing;
	private static JComboBox cbcomms;
	private static Font font;
	private static String fontName;
	private static int fontSize,fontStyle;

	/**
	 * Return codes of showDialog; ERROR_OPTION remains when the dialog closes without OK or
	 * Cancel.
	 */
	public static int ERROR_OPTION = 0;
	public static int ACCEPT_OPTION = 2;
	public static int CANCEL_OPTION = 4;

	/**
	 * Holds the current dialog; showDialog disposes the previous one before it creates a new one.
	 */
	private static JDialog dialog;
	private int returnValue;

	// Colors
	private Color foreColor, backColor,invertColor,dlgbackColor;
	private JTextField txtImagePath;
	/**
	 * Top button of the color panel, showing the active scheme; on OK its color is saved as the
	 * active scheme info.
	 */
	private ColorButton currentColor;
	private static String currentScheme = null;
	private Machine machine = null;
	/**
	 * Style combo; its index 0 to 3 matches the numeric values of Font.PLAIN, BOLD, ITALIC and
	 * BOLD+ITALIC, so indexes and style values are used interchangeably.
	 */
	private JComboBox cbfst=null;


	public PreferenceChooser() {
		super();
	}

	/**
	 * Lays out the font panel in the center and the color panel on the east. Below them it stacks
	 * the path panel, the server options, the misc options and the buttons, from top to bottom.
	 */
	public void setupUI() {

		// --------------[font props panel]-----------------
		JPanel fontPanel = createFontPanel();
		fontPanel.setBorder(BorderFactory.createTitledBorder(
				"Font Selection"));

		// ------------[color scheme panel]------------------
		JPanel colorPanel = createColorPanel();

		// ---------------[button panel]---------------------
		JButton butOK = new JButton("OK");
		butOK.setToolTipText("Apply Changes");
		butOK.setActionCommand("OK");
		butOK.addActionListener(this);

		JButton butCancel = new JButton("Cancel");
		butCancel.setToolTipText("Cancel Changes");
		butCancel.setActionCommand("Cancel");
		butCancel.addActionListener(this);

		JPanel misc = createMiscPanel();

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(butOK);
		buttonPanel.add(butCancel);

		// ---------------[bottom panel]---------------------
		JPanel pathPanel = createPathPanel();
		JPanel optionsPanel = createOptionsPanel();

		JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel bottomBottomPanel = new JPanel(new BorderLayout());

		bottomPanel.add(pathPanel, BorderLayout.NORTH);
		bottomPanel.add(optionsPanel,BorderLayout.CENTER);

		bottomBottomPanel.add(misc,BorderLayout.NORTH);
		bottomBottomPanel.add(buttonPanel,BorderLayout.SOUTH);
		bottomPanel.add(bottomBottomPanel,BorderLayout.SOUTH);

		// ----------------[master panel]---------------------
		setLayout(new BorderLayout());
		add(fontPanel, BorderLayout.CENTER);
		add(colorPanel, BorderLayout.EAST);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * One handler serves OK, Cancel, the "..." image path button and every scheme button, told
	 * apart by action command.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equalsIgnoreCase("OK")){
			// Hiding the modal dialog lets setVisible in showDialog return, so returnValue is set
			// before the hide.
			returnValue = ACCEPT_OPTION;
			if (dialog != null) {
				dialog.setVisible(false);
			}

			updateSettings();
		}

		if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			returnValue = CANCEL_OPTION;
			if (dialog != null) {
				dialog.setVisible(false);
			}
		}

		if (e.getActionCommand().equalsIgnoreCase("ImagePath")) {
			JFileChooser fs = new JFileChooser();
			fs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fs.setAcceptAllFileFilterUsed(false);
			fs.setMultiSelectionEnabled(false);


			// The button's parent panel is passed as the owner of the chooser window.
			int retval = fs.showOpenDialog(((JButton)e.getSource()).getParent());
			if (retval == JFileChooser.APPROVE_OPTION) {
				txtImagePath.setText(fs.getSelectedFile().getAbsolutePath());
			}
		}

		if (e.getActionCommand().equals("Color")) {
			ColorButton selected = (ColorButton)e.getSource();
			// The button's name holds its index into AppConfig.schemeProps, set in
			// createColorPanel; for example, the name "2" selects the third scheme.
			ColorScheme objColorScheme = (ColorScheme)AppConfig.schemeProps.get(Integer.parseInt(selected.getName()));
			currentScheme = objColorScheme.getName();
			currentColor.setColor(objColorScheme.getColor("main"));
			currentColor.setButtonCaption(objColorScheme.getName() + " (Selected)");
			// These colors are only held here; they reach AppConfig in updateSettings, and only
			// when OK is pressed.
			foreColor = objColorScheme.getColor("foreground");
			backColor = objColorScheme.getColor("background");
			invertColor = objColorScheme.getColor("invert");
			dlgbackColor = objColorScheme.getColor("dlgbackground");
			// The scheme's style is used as the style combo index. Setting it fires that combo's
			// listener, which updates fontStyle and the preview.
			cbfst.setSelectedIndex(objColorScheme.getStyle());
		}
	}

	private JPanel createColorPanel() {
		// One row for the current-scheme button plus one per scheme; for example, 4 schemes give 5
		// rows.
		JPanel colorPanel = new JPanel(new GridLayout(AppConfig.schemeProps.size()+1, 0, 0, 3));
		colorPanel.setBorder(BorderFactory.createTitledBorder("Color Scheme"));

		// --- add current color scheme first ---
		String[] currentInfo = AppConfig.getActiveSchemeInfo();
		// Element 0 is an "r,g,b" string, for example "0,128,255", which is parsed into the button
		// color; element 1 is the scheme name.
		String[] colorValues = currentInfo[0].split(",");
		currentScheme = currentInfo[1];
		Color currColor = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]), Integer.parseInt(colorValues[2]));
		currentColor = new ColorButton(currColor, currentScheme,true);
		colorPanel.add(currentColor);

		// --- add available schemeProps ---
		ColorScheme objColorScheme = null;
		for(int i=0; i < AppConfig.schemeProps.size(); i++){
			objColorScheme = (ColorScheme)AppConfig.schemeProps.get(i);
			ColorButton colorButton = new ColorButton(objColorScheme.getColor("main"), objColorScheme.getName(),true);
			colorButton.setName(String.valueOf(i));
			colorButton.setActionCommand("Color");
			colorButton.addActionListener(this);
			colorButton.setPreferredSize(new Dimension(200,20));
			colorPanel.add(colorButton);
		}
		return colorPanel;
	}
	
	private JPanel createMiscPanel() {
		JPanel miscPanel = new JPanel();
		miscPanel.setBorder(BorderFactory.createTitledBorder(
		"Additional Options"));
		miscPanel.setLayout(new GridLayout(0,6,5,0));
		// Only a stored value of "1", in any case, checks the box.
		String value = AppConfig.getProperty("A","tabbing");
		chkTabbing = new JCheckBox("Allow Multiple Tabs");
		chkTabbing.setToolTipText("click to enable/disable tabbed UVTerm session support");
		if(value.equalsIgnoreCase("1")){
			chkTabbing.setSelected(true);
		}
		miscPanel.add(chkTabbing);
		return miscPanel;
	}
	
	private JPanel createFontPanel() {
		JPanel fontPanel = new JPanel();
		fontPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;

		fontName = AppConfig.getProperty("A","fontName");
		// The stored style is 0 to 3, with 0 used when it is missing, and is mapped to Font
		// constants whose values are the same 0 to 3.
		switch(Integer.parseInt(AppConfig.getProperty("A","fontStyle","0"))){
			case 1:
				fontStyle = Font.BOLD;
				break;
			case 2:
				fontStyle = Font.ITALIC;
				break;
			case 3:
				fontStyle = Font.BOLD + Font.ITALIC;
				break;
			default:
				fontStyle = Font.PLAIN;
		}
		// A missing size falls back to 12.
		fontSize = Integer.parseInt(AppConfig.getProperty("A","fontSize", "12"));
		font = new Font(fontName, fontStyle, fontSize);

		// --------------[top label panel]-----------------
		JLabel label = new JLabel("Name");
		c.weightx = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		fontPanel.add(label, c);

		label = new JLabel("Style");
		c.gridx = 1;
		fontPanel.add(label, c);

		label = new JLabel("Size");
		c.gridx = 2;
		fontPanel.add(label, c);

		// -------------[font panel]-----------------------
		int fnselectedIndex = 0;

		Vector fonts = new Vector(1,1); 
		Font fontList[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		// Keeps one entry per font family, and only families whose upper-case name is in
		// AppConfig.fontProps.
		for(int i = 0; i < fontList.length; i++) {
			String cfontName = fontList[i].getFamily();
			if(!fonts.contains(cfontName) && AppConfig.fontProps.contains(cfontName.toUpperCase())){
				fonts.addElement(cfontName);
				if(cfontName.equalsIgnoreCase(fontName)){
					// With a capacity increment of 1, the Vector's capacity equals its element
					// count here, so capacity()-1 is the index of the family just added.
					fnselectedIndex = fonts.capacity()-1;
				}
			}
		}
		final JComboBox cbf = new JComboBox(fonts);
		// If the stored font name was not found, the first listed family is selected.
		cbf.setSelectedIndex(fnselectedIndex);
		cbf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				fontName = (String) cb.getSelectedItem();
				updateFont();
			}
		});
		c.insets = new Insets(0,2, 0,2);
		c.gridx = 0;
		c.gridy = 1;
		fontPanel.add(cbf,c);

		// -------------[font style panel]-----------------
		Object[] styles = { "Regular", "Bold", "Italic", "Bold-Italic", };
		cbfst = new JComboBox(styles);
		cbfst.setSelectedIndex(fontStyle);
		cbfst.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				switch(cb.getSelectedIndex()) {
					case 1:
						fontStyle = Font.BOLD;
						break;
					case 2:
						fontStyle = Font.ITALIC;
						break;
					case 3:
						fontStyle = Font.BOLD + Font.ITALIC;
						break;
					default:
						fontStyle = Font.PLAIN;
				}
				updateFont();
			}
		});
		c.gridx = 1;
		fontPanel.add(cbfst, c);

		// -------------[font size panel]-----------------
		int fsselectedIndex = 0;
        Vector fontsizes = new Vector();
        // Offers sizes 4 to 72, with "i+1" stored at index i-3; for example, size 12 comes from
        // i=11 and sits at index 8. A stored size outside this range leaves index 0, which is "4".
        for(int i = 3; i < 72; i++) {
            fontsizes.add(String.valueOf(i+1));
			if(fontSize==(i+1)){
				fsselectedIndex = i-3;
			}
        }

		final JComboBox cbfs = new JComboBox(fontsizes);
		cbfs.setSize(10,10);
		cbfs.setSelectedIndex(fsselectedIndex);
		cbfs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				fontSize = Integer.parseInt((String)cb.getSelectedItem());
				updateFont();
			}
		});
		c.gridx = 2;
		c.gridwidth = 2;
		fontPanel.add(cbfs, c);

		// --------------[preview panel]-----------------
		preview = new JPanel();
		preview.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),"Preview"));
		fontLabel = new JLabel("Sample");
		fontLabel.setFont(font);
		preview.add(fontLabel, BorderLayout.WEST);
		preview.add(Box.createVerticalStrut(100), BorderLayout.EAST);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		fontPanel.add(preview, c);

		return fontPanel;
	}

	private JPanel createPathPanel() {
		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new BorderLayout());
        imagePanel.setBorder(BorderFactory.createTitledBorder("Paths"));

		JLabel lbl = new JLabel("Image Path:", JLabel.LEFT);
		imagePanel.add(lbl, BorderLayout.WEST) ;

		txtImagePath = new JTextField(40);
		txtImagePath.setToolTipText("Please select your Image Path");
        txtImagePath.setEditable(false);
        // The field is read-only; its text changes only through the "..." directory chooser.
        String returnPath = AppConfig.getProperty("A","imagePath");
        txtImagePath.setText(returnPath);
		imagePanel.add(txtImagePath, BorderLayout.CENTER);

		JButton filebut = new JButton("...");
		filebut.setActionCommand("ImagePath");
		filebut.addActionListener(this);
		imagePanel.add(filebut, BorderLayout.EAST);

		return imagePanel;
	}

	private JPanel createOptionsPanel() {
		JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Server Options"));
		optionsPanel.setLayout(new GridLayout(0,6,5,0));

		// pole display
		JLabel lbl = new JLabel("Poll Display");
		optionsPanel.add(lbl);
		
		String polePort = AppConfig.getProperty("A","pole");

		// "Off" sits at index 0, so the k-th port found lands at index k. commindex records that
		// position for the stored port, for example 3 for the third port, and stays 0 ("Off") when
		// there is no match.
		Vector serial_ports = new Vector();
		serial_ports.add("Off");
        Enumeration commPorts = CommPortIdentifier.getPortIdentifiers();
		int commindex = 0;
		int commcnt = 0;
		while(commPorts.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier)commPorts.nextElement();
			commcnt++;
			serial_ports.add(port.getName());
			if(polePort.equals(port.getName())){
				commindex=commcnt;
			}
		}
		
		cbcomms = new JComboBox(serial_ports);
		cbcomms.setSelectedIndex(commindex);
		cbcomms.setToolTipText("Please select the Pole Display Port or 'Off' for None");
		optionsPanel.add(cbcomms);

		// support mouse
		String value;
		// These two flags come from the display's in-memory table rather than from AppConfig, and
		// are checked only when they equal "1".
		value = UVTerm.tDisplay.table.get("MouseSupport").toString();
		lbl = new JLabel("Mouse Support");
		optionsPanel.add(lbl);
		chkMouse = new JCheckBox();
		chkMouse.setToolTipText("click to enable/disable Mouse support");
		if(value.equalsIgnoreCase("1")){
			chkMouse.setSelected(true);
		}
		optionsPanel.add(chkMouse);
		
		// support local edit
		value = UVTerm.tDisplay.table.get("LocalEdit").toString();
		lbl = new JLabel("Local Edit Support");
		optionsPanel.add(lbl);
		chkLocalEdit = new JCheckBox();
		chkLocalEdit.setToolTipText("click to enable/disable Local Edit support");
		if(value.equalsIgnoreCase("1")){
			chkLocalEdit.setSelected(true);
		}
		optionsPanel.add(chkLocalEdit);
		
		return optionsPanel;
	}


	/**
	 * The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it, and only then
	 * is the result returned.
	 */
	public int showDialog(JFrame parent) {
		if (dialog != null) {
			dialog.dispose();
		}

		// The result is reset first, so closing the window by its frame reports ERROR_OPTION.
		returnValue = PreferenceChooser.ERROR_OPTION;

		dialog = new JDialog(parent, "Preferences", true);
		dialog.setResizable(false);

		try {
			setupUI();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent,
					"An exception has occured, please contact your System Admin",
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
		dialog.getContentPane().add(this);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);

		return returnValue;
	}

	/**
	 * Rebuilds the font from the three shared fields; every font combo listener calls this after
	 * changing one of them.
	 */
	private void updateFont() {
		font = new Font(fontName, fontStyle, fontSize);
		fontLabel.setFont(font);
	}

	/**
	 * Writes the image path and font, the scheme colors when one was picked, the pole port, the
	 * mouse and local edit flags, and the tabbing flag.
	 */
	private void updateSettings() {

		AppConfig.setProperty("A","imagePath", txtImagePath.getText());
		AppConfig.setFont(fontName, fontStyle, fontSize);

		// foreColor stays null until a scheme button is pressed, so the saved colors and active
		// scheme change only when the user picked a scheme.
		if(foreColor != null){
			AppConfig.setColor("foreground",  foreColor);
			AppConfig.setColor("background", backColor);
			AppConfig.setColor("invert", invertColor);
			AppConfig.setColor("dlgbackground", dlgbackColor);
			AppConfig.setActiveSchemeInfo( currentColor.getColor(), currentScheme);
		}
		
		// Saves the selected port name, or the literal "Off".
		AppConfig.setProperty("A","pole", (String) cbcomms.getSelectedItem());

		// set the state of the mouse support
		String value = "0";
		if(chkMouse.isSelected()){
			value = "1";
		}
		// Mouse support is updated both in the live display table and in the saved config, as "1"
		// or "0".
		UVTerm.tDisplay.table.remove("MouseSupport");
		UVTerm.tDisplay.table.put("MouseSupport", value);
		AppConfig.setProperty("A", "mouse", value);

		// set the state of the local edit support
		value = "0";
		if(chkLocalEdit.isSelected()){
			value = "1";
		}
		UVTerm.tDisplay.table.remove("LocalEdit");
		UVTerm.tDisplay.table.put("LocalEdit", value);
		AppConfig.setProperty("A", "localEdit", value);

		// update tabbed option
		value = "0";
		if(chkTabbing.isSelected()){
			value = "1";
		}
		AppConfig.setProperty("A", "tabbing", value);
		// Applies the tabbing choice at once, besides saving it.
		UVTerm.setTabbedPaneVisible(chkTabbing.isSelected());
	}
}
