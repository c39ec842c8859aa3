/*
 * Shows only files whose text after the last dot matches one of the given extensions, in any
 * letter case, in a Swing file chooser. Folders always pass so the user can still browse into
 * them.
 */
package display;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on file extensions, ignoring case. Folders are always shown.
 */
public class UploadFileFilter extends FileFilter {

	private String[] extensions;
	private String description;

	public UploadFileFilter(String ext, String description) {
		this(new String[] { ext }, description);
	}

	public UploadFileFilter(String[] exts, String description) {
		extensions = exts;
		String list = "";
		for (int i = 0; i < exts.length; i++) {
			if (i > 0)
				list += ", ";
			list += "*." + exts[i];
		}
		// For exts {"txt", "csv"} and description "Text", the chooser lists "Text (*.txt, *.csv)".
		this.description = description + " (" + list + ")";
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		// A name without a dot never matches, and "a.tar.gz" is tested only on "gz".
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		String ext = name.substring(dot + 1);
		for (int i = 0; i < extensions.length; i++) {
			if (ext.equalsIgnoreCase(extensions[i]))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
