package emulation;

import static org.junit.Assert.assertEquals;
import static synefen.UVTermFixture.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import synefen.UVTerm;
import synefen.UVTermFixture.Host;

/** Host-driven transfers: ESC F U (upload to host), ESC F G (GenExcel) and ESC F E (JXLExport). */
public class SpreadsheetTest {

	static final String ESC = "\u001b", END = "\u001a";
	static Host host;

	@BeforeClass
	public static void setUp() throws Exception {
		freshHome();
		start();
		host = connect(UVTerm.tDisplay, "TEST", END);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		host.close();
	}

	/** Asks for a file as the host does, acknowledging each block with "C"; returns the blocks. */
	static List<String> upload(File file, int blockSize) throws Exception {
		String size = String.format("%04d", blockSize);
		host.send(ESC + "FU" + size.substring(0, 2));
		Thread.sleep(300); // the rest of the size comes in a later read
		host.send(size.substring(2) + END);
		chooseFile(file, 10000);
		List<String> blocks = new ArrayList<>();
		InputStream in = host.socket.getInputStream();
		host.socket.setSoTimeout(10000);
		StringBuilder block = new StringBuilder();
		for (int c; (c = in.read()) != 2;) {
			if (c == 1) {
				blocks.add(block.toString());
				block.setLength(0);
				host.send("C");
			} else
				block.append((char) c);
		}
		blocks.add(block.toString());
		return blocks;
	}

	@Test
	public void uploadSendsTextAndSpreadsheetFilesBlockByBlock() throws Exception {
		File txt = File.createTempFile("upload", ".txt");
		Files.write(txt.toPath(), "alpha 001\nalpha 002\nalpha 003\n".getBytes("ISO-8859-1"));
		// 30 bytes in blocks of 10: the last block is empty and only carries the end mark
		assertEquals(Arrays.asList("alpha 001\n", "alpha 002\n", "alpha 003\n", ""), upload(txt, 10));

		File xls = File.createTempFile("stock", ".xls");
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("Stock", 0);
		String[][] cells = { { "Item", "Qty", "Note" }, { "Bolt", "12", "M6, zinc" }, { "Nut", "7.5", "say \"hi\"" } };
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				sheet.addCell(c == 1 && r > 0 ? new jxl.write.Number(c, r, Double.parseDouble(cells[r][c])) : new Label(c, r, cells[r][c]));
		book.write();
		book.close();
		List<String> blocks = upload(xls, 16);
		assertEquals("Item,Qty,Note\nBolt,12,\"M6, zinc\"\nNut,7.5,\"say \"\"hi\"\"\"\n", String.join("", blocks));
		assertEquals(16, blocks.get(0).length());
	}

	/** The first sheet of the newest workbook in ~/UVTerm whose name starts with prefix, once readable. */
	static Sheet workbook(String prefix) throws Exception {
		AtomicReference<Sheet> sheet = new AtomicReference<>();
		waitFor(() -> {
			File[] files = new File(AppConfig.filePath).listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xls"));
			try {
				// a file still being written can keep the reader looping: read it once its size holds
				long size = files[0].length();
				Thread.sleep(200);
				if (size == 0 || size != files[0].length())
					return false;
				sheet.set(Workbook.getWorkbook(files[0]).getSheet(0));
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20000, "the workbook " + prefix);
		return sheet.get();
	}

	@Test
	public void genExcelBuildsAWorkbookFromTheTableSent() throws Exception {
		String data = "Name\bQty\nBolt\b12\nNut\b7.5";
		host.send("before");
		Thread.sleep(300);
		// the table comes in two reads: BeginDownload, then ContinueDownload
		host.send(ESC + "FG" + String.format("%010d", data.length()) + data.substring(0, 10));
		Thread.sleep(500);
		host.send(data.substring(10) + END);
		Sheet sheet = workbook("genexcel_");
		assertEquals(3, sheet.getRows());
		assertEquals("Name", sheet.getCell(0, 0).getContents());
		assertEquals("Nut", sheet.getCell(0, 2).getContents());
		assertEquals(CellType.NUMBER, sheet.getCell(1, 1).getType());
		assertEquals("7.5", sheet.getCell(1, 2).getContents());
		// the closing ^Z is taken, not left to clear the screen
		host.send("after");
		waitFor(() -> {
			for (int y = 0; y < 24; y++)
				if (row(UVTerm.tDisplay, y).contains("beforeafter"))
					return true;
			return false;
		}, 5000, "the screen kept");
	}

	@Test
	public void jxlExportWritesHeadingsFormatsAndRows() throws Exception {
		// start row 2, start column 1, end row 5, end column 3; alignments; decimals
		String formats = "2\n1\n5\n3\n0\nL,R,R\n,3";
		String rows = "Stock Report\nName\bQty\bPrice\nBolt\b1,200\b0.5\nNut\b7\b0.25\nWasher\bn/a\b1";
		host.send(ESC + "FE" + formats + END + rows + END + "x");
		Sheet sheet = workbook("excel_");
		Cell title = sheet.getCell(0, 0);
		assertEquals("Stock Report", title.getContents());
		assertEquals(700, title.getCellFormat().getFont().getBoldWeight());
		assertEquals(0, sheet.getMergedCells()[0].getTopLeft().getRow());
		assertEquals("Price", sheet.getCell(2, 1).getContents());
		Cell qty = sheet.getCell(1, 2);
		assertEquals(CellType.NUMBER, qty.getType());
		assertEquals(1200.0, ((jxl.NumberCell) qty).getValue(), 0);
		assertEquals("#,##0.000", qty.getCellFormat().getFormat().getFormatString());
		assertEquals(jxl.format.Alignment.RIGHT, qty.getCellFormat().getAlignment());
		assertEquals("#,##0.00", sheet.getCell(2, 3).getCellFormat().getFormat().getFormatString());
		assertEquals(CellType.LABEL, sheet.getCell(1, 4).getType());
		assertEquals("Washer", sheet.getCell(0, 4).getContents());
		// the spreadsheet program ("ooffice") is started last; the error shown where there is none
		// is closed, as it holds the export lock the next transfer waits for
		message(3000);
	}

	@Test
	public void jxlExportPutsExactNumbersInATemplate() throws Exception {
		File template = File.createTempFile("template", ".xls");
		WritableWorkbook book = Workbook.createWorkbook(template);
		book.createSheet("Total", 0).addCell(new jxl.write.Number(0, 0, 0));
		book.write();
		book.close();
		for (File old : new File(AppConfig.filePath).listFiles((d, n) -> n.startsWith("excel_") && n.endsWith(".xls")))
			old.delete();
		// start row 0, start column 0, end row 1, end column 0; then the template and its password
		host.send(ESC + "FE0\n0\n1\n0\u0019" + template.getAbsolutePath() + ",pw" + END + "1234567.89" + END + "x");
		Sheet sheet = workbook("excel_");
		message(3000);
		assertEquals(1234567.89, ((jxl.NumberCell) sheet.getCell(0, 0)).getValue(), 0);
	}
}
