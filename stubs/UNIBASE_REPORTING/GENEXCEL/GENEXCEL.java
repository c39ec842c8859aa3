/*
 * Stand-in for the vendor's reporting library (UNIBASE_REPORTING.GENEXCEL), which is not
 * here: builds a workbook with jxl from data the host sent (ESC F G) and opens it in the
 * desktop's spreadsheet program. The calls come in this order from
 * emulation.Utilities.GenExcelExport: prepareBuild, createWorksheets, createColumns,
 * createRows, populateData, autoFit, finalizeBuild, viewExcel.
 */
package UNIBASE_REPORTING.GENEXCEL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class GENEXCEL {

	private static final ArrayList<populateDataEventListener> listeners = new ArrayList<populateDataEventListener>();
	private static String appPath = null;
	private static String[][] rows = new String[0][];
	private static int columns = 0;
	private static File file = null;
	private static WritableWorkbook workbook = null;
	private static WritableSheet sheet = null;

	public static synchronized void addPopulateDataEventListener(
			populateDataEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Keeps the folder and splits the data into rows (line feeds) and cells (backspaces,
	 * as emulation.Utilities.getRowInfo splits them).
	 * 
	 * @param path
	 *            folder the workbook is written in
	 * @param viewPath
	 *            the vendor's viewer path; not used here (the spreadsheet program of the
	 *            desktop opens the file)
	 * @param buildData
	 *            the data the host sent
	 */
	public static void prepareBuild(String path, String viewPath, String buildData) {
		appPath = path;
		String[] lines = buildData.split("\n");
		rows = new String[lines.length][];
		columns = 0;
		for (int i = 0; i < lines.length; i++) {
			rows[i] = lines[i].split(String.valueOf('\b'));
			columns = Math.max(columns, rows[i].length);
		}
		file = null;
		workbook = null;
		sheet = null;
	}

	/** Creates the workbook, genexcel_<millis>.xls in the folder, with Sheet1. */
	public static void createWorksheets() throws IOException {
		new File(appPath).mkdirs();
		file = new File(appPath, "genexcel_" + System.currentTimeMillis() + ".xls");
		workbook = Workbook.createWorkbook(file);
		sheet = workbook.createSheet("Sheet1", 0);
	}

	/** Nothing to do: the columns are sized by autoFit. */
	public static void createColumns() {
	}

	/** Nothing to do: the rows are written by populateData. */
	public static void createRows() {
	}

	/**
	 * Writes the cells: numbers as numbers, the rest as text. Listeners are told the
	 * percentage of rows written.
	 */
	public static void populateData() throws WriteException {
		int lastPerc = -1;
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				String value = rows[r][c];
				if (value.length() == 0) {
					continue;
				}
				if (value.trim().matches("-?(0|[1-9]\\d*)(\\.\\d+)?")) {
					sheet.addCell(new jxl.write.Number(c, r, Double.parseDouble(value
							.trim())));
				} else {
					sheet.addCell(new Label(c, r, value));
				}
			}
			int perc = (r + 1) * 100 / rows.length;
			if (perc != lastPerc) {
				lastPerc = perc;
				fire(perc);
			}
		}
	}

	/** Sizes each column to its contents. */
	public static void autoFit() {
		for (int c = 0; c < columns; c++) {
			CellView view = sheet.getColumnView(c);
			view.setAutosize(true);
			sheet.setColumnView(c, view);
		}
	}

	/** Writes and closes the workbook. */
	public static void finalizeBuild() throws IOException, WriteException {
		workbook.write();
		workbook.close();
	}

	/**
	 * Opens the workbook in the desktop's spreadsheet program; when none can be started the
	 * message is printed and the job goes on.
	 */
	public static void viewExcel() {
		try {
			if (java.awt.Desktop.isDesktopSupported()
					&& java.awt.Desktop.getDesktop().isSupported(
							java.awt.Desktop.Action.OPEN)) {
				java.awt.Desktop.getDesktop().open(file);
				return;
			}
		} catch (Exception exc) {
			System.err.println(exc.getMessage());
		}
		String[] programs = { "xdg-open", "libreoffice" };
		for (int i = 0; i < programs.length; i++) {
			try {
				Runtime.getRuntime().exec(
						new String[] { programs[i], file.getAbsolutePath() });
				return;
			} catch (IOException exc) {
				// try the next one
			}
		}
		System.err.println("No spreadsheet program to open " + file.getAbsolutePath());
	}

	private static void fire(int perc) {
		ArrayList<populateDataEventListener> copy;
		synchronized (GENEXCEL.class) {
			copy = new ArrayList<populateDataEventListener>(listeners);
		}
		populateDataEvent evt = new populateDataEvent(GENEXCEL.class, perc);
		for (int i = 0; i < copy.size(); i++) {
			copy.get(i).populateDataOccurred(evt);
		}
	}
}
