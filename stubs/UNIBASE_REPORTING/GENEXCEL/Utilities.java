/*
 * Stand-in for the vendor's reporting library (UNIBASE_REPORTING.GENEXCEL), which is not
 * here: turns a spreadsheet into CSV for an upload to the host (ESC F U).
 */
package UNIBASE_REPORTING.GENEXCEL;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import jxl.Sheet;
import jxl.Workbook;

public class Utilities {

	/**
	 * Writes the first sheet of xls as folder/<name>.csv: a line a row, cells separated by
	 * commas, quoted (with quotes doubled) when they hold a comma, quote or line break.
	 * 
	 * @return the CSV file
	 */
	public static File JXLConvertToCSV(File xls, String folder) throws Exception {
		String name = xls.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		new File(folder).mkdirs();
		File csv = new File(folder, name + ".csv");

		Workbook workbook = Workbook.getWorkbook(xls);
		try {
			Sheet sheet = workbook.getSheet(0);
			Writer out = new FileWriter(csv);
			try {
				for (int row = 0; row < sheet.getRows(); row++) {
					StringBuilder line = new StringBuilder();
					for (int col = 0; col < sheet.getColumns(); col++) {
						if (col > 0) {
							line.append(',');
						}
						String value = sheet.getCell(col, row).getContents();
						if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
								|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
							value = "\"" + value.replace("\"", "\"\"") + "\"";
						}
						line.append(value);
					}
					out.write(line.append('\n').toString());
				}
			} finally {
				out.close();
			}
		} finally {
			workbook.close();
		}
		return csv;
	}
}
