package emulation;

import java.awt.Color;

public class ColorScheme {

	private Color[] colors = null;
	private String[] colorString = null;
	private String name = null;
	private boolean defaultScheme = false;
	private int style = 0;

	/**
	 * Initialize the colors 
	 * @param col_values String array of color values
	 * @param sName Name of the scheme
	 * @param def is it default or not
	 * @param fstyle style of the scheme
	 */
	public ColorScheme(String[] col_values, String sName, boolean def, int fstyle) {
		// Each entry must be a decimal "r,g,b" string; bad numbers, fewer than three parts or
		// values outside 0 to 255 throw here.
		colors = new Color[col_values.length];
		// The caller's array is kept as is, so later changes to it show in getColorString but not
		// in colors.
		colorString = col_values;
		for (int i = 0;i < col_values.length;i++) {
			String[] colorValues = colorString[i].split(",");
			colors[i] = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]),
				    Integer.parseInt(colorValues[2]));
		}
		defaultScheme = def;
		name = sName;
		style = fstyle;
	}

	/**
	 * Return color for given type
	 * @param type String representing type
	 */
	public Color getColor(String type) {
		Color returnColor = Color.WHITE;
		if (type.equalsIgnoreCase("foreground"))
			returnColor = colors[0];
		if (type.equalsIgnoreCase("background"))
			returnColor = colors[1];
		if (type.equalsIgnoreCase("invert"))
			returnColor = colors[2];
		if (type.equalsIgnoreCase("dlgbackground"))
			returnColor = colors[3];
		if (type.equalsIgnoreCase("main"))
			returnColor = colors[4];

		return returnColor;
	}

	/**
	 * Return color string for specified type
	 * @param type String representing type
	 */
	public String getColorString(String type) {
		String returnString = "255,255,255";
		if (type.equalsIgnoreCase("foreground"))
			returnString = colorString[0];
		if (type.equalsIgnoreCase("background"))
			returnString = colorString[1];
		if (type.equalsIgnoreCase("invert"))
			returnString = colorString[2];
		if (type.equalsIgnoreCase("dlgbackground"))
			returnString = colorString[3];
		if (type.equalsIgnoreCase("main"))
			returnString = colorString[4];
		return returnString;
	}

	/**
	 * Return style 
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * Return scheme name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Is the scheme default
	 */
	public boolean isDefault() {
		return defaultScheme;
	}
}
