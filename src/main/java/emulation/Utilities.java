package emulation;

import UNIBASE_REPORTING.GENEXCEL.GENEXCEL;
import UNIBASE_REPORTING.GENEXCEL.populateDataEvent;
import UNIBASE_REPORTING.GENEXCEL.populateDataEventListener;

import UNIBASE_UPDATER.Main;

import com.cqs.ftp.FTP;
import com.cqs.ftp.RemoteFile;
import com.cqs.ftp.TransferMonitor;

import comms.ProtocolHandler;

import display.ProgressDialog;
import display.Terminal;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Hashtable;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

import jxl.CellType;
import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import synefen.UVTerm;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Class with Communication Utility functions
 */
public class Utilities {
	/**
	 * Progress Dialog
	 */
	private ProgressDialog prgDialog = null;
	/**
	 * File Stream Currently Uploading
	 */
	private FileInputStream uploadStream = null;
	/**
	 * Size of Block to Upload
	 */
	private int uploadSize = 0;
	/**
	 * File Stream Currently Downloading
	 */
	private ByteArrayOutputStream downloadStream = null;
	/**
	 * Size of Block to Download
	 */
	private int downloadSize = 0;
	/**
	 * Amount Downloaded So Far
	 */
	private int downloadCount = 0;
	/**
	 * Type of file to download
	 */
	private String downloadType = null;
	/**
	 * Parent Frame to the Download
	 */
	private JFrame downloadParent = null;

	/**
	 * Function to export Data to Spreadsheet
	 * 
	 * @param prgProgress
	 *            Progress Dialog
	 * @param data
	 *            Data to Export
	 */
	@SuppressWarnings("unchecked")	
	public synchronized void JXLExport(ProgressDialog prgProgress, String[] data) {
		try {
			boolean useTemplate=false;
			prgDialog = prgProgress;
			// Update Progress Dialog

			prgDialog.stateChanged(new ChangeEvent(new Integer(10)));
			String[] hData = data[0].split(String.valueOf((char) 25));
			hData[0] = hData[0].substring(3);
			String[] fmts = hData[0].split(String.valueOf((char) 10));
			int startRow = Integer.parseInt(fmts[0]);
			int startCol = Integer.parseInt(fmts[1]);
			int endRow = Integer.parseInt(fmts[2]);
			int endCol = Integer.parseInt(fmts[3]);
			String[] alignment = null;
			String[] decimal = null;
			String[] fmt = null;
			String[] templateInfo=null;
			if (fmts.length > 5){
				alignment=fmts[5].split(",");
			}
			if (fmts.length > 6){
				decimal=fmts[6].split(",");
			}
			if (fmts.length > 7){
				fmt=fmts[7].split(",");
			}
			if (hData.length>1){
				templateInfo=hData[1].split(",");
				useTemplate=true;
			}
			

			String[] cdata = data[1].split(String.valueOf((char) 10));

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(20)));

			WritableWorkbook workbook = null;
			Workbook templateBook = null;
			WritableSheet sheet = null;
			// Create Workbook and Sheet
			short noColumns = Short.parseShort(String
					.valueOf(endCol - startCol + 1));
			WritableCellFormat[] colStyle = new WritableCellFormat[noColumns];

			int fileNum = 1;
			boolean found = false;
			String excelPath = "";
			while (!found) {
				try {
					excelPath = AppConfig.getSessionFileName("excel", fileNum + ".xls");
					workbook = Workbook
							.createWorkbook(new File(
									excelPath));
					found = true;
				} catch (Exception exc) {
					// File in Use; any other failure (e.g. no folder) is reported
					if (!new File(excelPath).exists())
						throw exc;
					fileNum++;
				}
			}

			Hashtable numColumns = new Hashtable();
			if (!useTemplate){
				// Set Font for Workbook
				sheet = workbook.createSheet("Sheet1", 0);
				WritableFont.FontName appFont = WritableFont.ARIAL;
				WritableFont boldFont = new WritableFont(appFont);
				boldFont.setBoldStyle(WritableFont.BOLD);
				WritableFont normalFont = new WritableFont(appFont);
				WritableCellFormat titleFormat = new WritableCellFormat(
						boldFont);
				titleFormat.setAlignment(Alignment.LEFT);
				titleFormat.setLocked(true);
				// Add Headings
				for (int i = 0; i < startRow; i++) {
					String[] cinfo = Utilities.getRowInfo(cdata[i]);
					// Merge Column Headings
					if (cinfo.length > 1 & i != 0) {
						startRow = i;
						continue;
					}
					Label titleCell = new Label(0, i, cinfo[0], titleFormat);
					sheet.addCell(titleCell);
					sheet.mergeCells(0, i, noColumns, i);
				}
				// Create Styling
				for (int i = 0; i < noColumns; i++) {
					NumberFormat colNumFormat = null;
					if (decimal != null && decimal.length > i) {
						if (!decimal[i].equals("")) {
							char[] zeros = new char[Integer
									.parseInt(decimal[i])];
							Arrays.fill(zeros, '0');
							String sformat = "#,##0." + String.valueOf(zeros);
							colNumFormat = new NumberFormat(sformat);
							numColumns.put(i, true);
						}
					} else if (alignment!=null && alignment.length>i && (alignment[i].equals("R"))) {
						colNumFormat = new NumberFormat("#,##0.00");
						numColumns.put(i, true);
					}
					if (colNumFormat != null){
						colStyle[i] = new WritableCellFormat(normalFont,
								colNumFormat);
					}
					else
						colStyle[i] = new WritableCellFormat(normalFont);
					
					if (alignment!=null && alignment.length>i){
							if (alignment[i].equals("C"))
								colStyle[i].setAlignment(Alignment.CENTRE);
							if (alignment[i].equals("R"))
								colStyle[i].setAlignment(Alignment.RIGHT);
							if (alignment[i].equals("L"))
								colStyle[i].setAlignment(Alignment.LEFT);
					}
				}
			}
			else{
				templateBook=Workbook.getWorkbook(new File(templateInfo[0]));
				workbook.close();
				workbook = Workbook.createWorkbook(new File(excelPath),templateBook);
				sheet=workbook.getSheet(0);
				sheet.getSettings().setProtected(true);
				sheet.getSettings().setPassword(templateInfo[1]);
			}

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(30)));

			// Add Data
			for (int rowloop = startRow; rowloop < endRow; rowloop++) {
				int prgperc = (int) (30 + 60 * ((float) rowloop / (float) endRow));
				// Update Progress Dialog
				prgDialog.stateChanged(new ChangeEvent(new Integer(prgperc)));
				if (rowloop > cdata.length - 1)
					continue;
				String[] cinfo = Utilities.getRowInfo(cdata[rowloop]);
				for (int colloop = startCol; colloop - startCol < cinfo.length; colloop++) {
					int columnNo = colloop - startCol;
					String value = cinfo[columnNo];
					if (!useTemplate) {
						if (numColumns.containsKey(columnNo)) {
							String newvalue = value.replaceAll(String
									.valueOf(','), "");
							try {
								double d = Double.parseDouble(newvalue);
								sheet.addCell(new jxl.write.Number(columnNo,
										rowloop, d, colStyle[columnNo]));
							} catch (NumberFormatException e) {
								Label label = new Label(columnNo, rowloop,
										value, colStyle[columnNo]);
								sheet.addCell(label);
							}
						} else {
							Label label = new Label(columnNo, rowloop, value,
									colStyle[columnNo]);
							sheet.addCell(label);
						}
					}
					else{
						WritableCell cell=sheet.getWritableCell(columnNo, rowloop);
						if (cell.getType()==CellType.EMPTY){
							Label label=new Label(columnNo, rowloop, value);
							sheet.addCell(label);
						}
						if (cell.getType() == CellType.LABEL) {
							Label label = (Label) cell;
							label.setString(value);
						}
						if (cell.getType() == CellType.NUMBER) {
							jxl.write.Number number = (jxl.write.Number) cell;
							number.setValue(Double.parseDouble(value));
						}
						if (cell.getType() == CellType.DATE) {
							DateTime date = (DateTime) cell;
							DateFormat df =DateFormat.getInstance(); 
							date.setDate(df.parse(value));
						}
					}
				}
			}

			if (!useTemplate)
				for (int i = 1; i < noColumns; i++) {
					CellView colView = sheet.getColumnView(i);
					colView.setAutosize(true);
					sheet.setColumnView(i, colView);
				}

			// Write Workbook
			workbook.write();
			workbook.close();
			if (templateBook != null)
				templateBook.close();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(100)));
			// Launch
			File file = new File(excelPath);
			String cmdString="";
			
			String viewerPath=null;
			if (viewerPath==null){
				if (System.getProperty("os.name").equalsIgnoreCase("Linux"))
					cmdString+="ooffice";
				else
					cmdString+="cmd}/c}start}\"\"";
			}
			else{
				cmdString+=viewerPath;
			}
			
			cmdString+="}" + file.getAbsolutePath();
			Runtime.getRuntime().exec(cmdString.split("}"));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			JOptionPane.showMessageDialog(null,
					"Could not export to Spreadsheet", "Error",
					JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Function to Parse row data for Excel Export
	 * 
	 * @param rowData
	 *            Data for a Row
	 * @return Array with data from each column
	 */
	public static String[] getRowInfo(String rowData) {
		String[] returnArr = rowData.split(String.valueOf('\b'));
		return returnArr;
	}

	/**
	 * Function to generate and view an Excel File from a data string
	 * 
	 * @param processString
	 *            Data String to Display in Excel
	 */
	private void GenExcelExport(ProgressDialog prgProgress, String processString) {
		try {
			prgDialog = prgProgress;
			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(10)));

			// Intialize
			String appPath = System.getProperty("user.home")
					+ System.getProperty("file.separator") + "UVTerm";
			String viewPath = null;
			GENEXCEL
					.addPopulateDataEventListener(new populateDataEventListener() {
						public void populateDataOccurred(populateDataEvent evt) {
							prgDialog.stateChanged(new ChangeEvent(new Integer(
									evt.getPerc())));
						}
					});
			GENEXCEL.prepareBuild(appPath, viewPath, processString);

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(20)));

			// Create Worksheets
			GENEXCEL.createWorksheets();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(25)));

			// Create Columns
			GENEXCEL.createColumns();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(30)));

			// Create Rows
			GENEXCEL.createRows();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(40)));

			// Populate Data
			GENEXCEL.populateData();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(80)));

			// AutoFit
			GENEXCEL.autoFit();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(90)));

			// Finalize
			GENEXCEL.finalizeBuild();

			// Update Progress Dialog
			prgDialog.stateChanged(new ChangeEvent(new Integer(100)));

			// View
			GENEXCEL.viewExcel();

		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null, "Error - " + exc.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			exc.printStackTrace();
		}
	}

	/**
	 * Function to display messages on a Pole Display
	 * 
	 * @param messageStr
	 *            Message to Display
	 * @param pole
	 *            Pole Display Port
	 */
	public synchronized void PoleDisplay(String messageStr, String pole) {
		if (pole.equalsIgnoreCase("Off"))
			return;
		SerialPort polePort = null;
		OutputStream poleStream = null;
		try {
			// Initialize Pole Display Port
			CommPortIdentifier portId = null;
			try {

				portId = CommPortIdentifier.getPortIdentifier(pole);
			} catch (Exception exc) {
				throw new Exception("Invalid Port - \nPlease check your Settings");
			}
			if (polePort != null) {
				polePort.close();
			}
			try {
				polePort = (SerialPort) portId.open("UVTerm", 2000);
			} catch (PortInUseException e) {
				throw new Exception("Port in use");
			}
			poleStream = polePort.getOutputStream();
			polePort.setSerialPortParams(9600, // baudrate
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			poleStream.write(messageStr.getBytes());
		} catch (Exception exc) {
			exc.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"Error Updating Pole Display\n" + exc.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (poleStream != null)
					poleStream.close();
				if (polePort != null)
					polePort.close();
			} catch (Exception exc) {
				// Do nothing
			}

		}

	}

	/**
	 * Function to print a Document
	 * 
	 * @param prgProgress
	 *            Progress Dialog to Update
	 * @param data
	 *            Data to Print
	 */
	public synchronized void Print(ProgressDialog prgProgress, ByteBuffer data) {
		try {
			prgDialog = prgProgress;

			// Build Reader from Received Data
			data.flip();
			byte[] bdata = new byte[data.remaining()];
			data.get(bdata, 0, bdata.length);
			InputStream is = new BufferedInputStream(
					new ByteArrayInputStream(bdata));

			// Prepare for Print
			PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			PrintService[] printService = PrintServiceLookup.lookupPrintServices(
					flavor, pras);
			PrintService defaultService = PrintServiceLookup
					.lookupDefaultPrintService();
			// Show Print Dialog
			PrintService service = ServiceUI.printDialog(null, 200, 200,
					printService, defaultService, flavor, pras);

			// Send Document to Print
			if (service != null) {
				DocPrintJob job = service.createPrintJob();
				PrintJobListener pjListener = new PrintJobAdapter() {
					public void printDataTransferCompleted(PrintJobEvent e) {
						prgDialog
								.stateChanged(new ChangeEvent(new Integer(80)));
					}

					public void printJobCompleted(PrintJobEvent e) {
						prgDialog
								.stateChanged(new ChangeEvent(new Integer(100)));
					}

					public void printJobRequiresAttention(PrintJobEvent e) {
						JOptionPane
								.showMessageDialog(
										null,
										"Error Printing - The printer requires attention",
										"Error", JOptionPane.ERROR_MESSAGE);
					}

					public void printJobFailed(PrintJobEvent e) {
						System.out.println(e.toString());
						JOptionPane.showMessageDialog(null,
								"Print Job Failed", "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				};
				job.addPrintJobListener(pjListener);

				// Print Out
				DocAttributeSet das = new HashDocAttributeSet();
				Doc doc = new SimpleDoc(is, flavor, das);
				job.print(doc, pras);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Could not print Document",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Function to cancel an upload operation
	 * 
	 * @param comms
	 *            Communications Protocol
	 * @param t
	 *            Terminal
	 */
	public synchronized void CancelUploadFile(ProtocolHandler comms,
			Terminal t) {
		try {
			String bufferstr = String.valueOf((char) 2);
			comms.sendData(bufferstr, t);
			prgDialog.dispose();
			uploadStream.close();
			JOptionPane.showMessageDialog(null,
					"File Upload was cancelled", "File Upload",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception exc) {
			System.out.println("Unable to cancel file upload operation");
		}
	}

	/**
	 * Function to continue an Upload operation
	 * 
	 * @param comms
	 *            Communications Protocol
	 * @param t
	 *            Terminal
	 * @return If operation will continue or not
	 */
	public synchronized boolean ContinueUpload(ProtocolHandler comms,
			Terminal t) {
		if (uploadStream == null)
			return false;
		try {
			return UploadFile(comms, t);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Function to begin an Upload operation
	 * 
	 * @param parent
	 *            Parent Frame
	 * @param comms
	 *            Communications Protocol
	 * @param uFile
	 *            File to Upload
	 * @param blockSize
	 *            Size of each Block to Upload
	 * @param t
	 *            Terminal
	 * 
	 * @return Whether Upload will continue or not
	 */
	public synchronized boolean BeginUpload(JFrame parent,
			ProtocolHandler comms, File uFile, int blockSize, Terminal t) {
		try {
			uploadStream = new FileInputStream(uFile.getAbsolutePath());
			int fileLen = (int) uploadStream.getChannel().size();

			uploadSize = blockSize;
			prgDialog = t.setProgressDialog("File Upload...", true, fileLen);
			return UploadFile(comms, t);
		} catch (Exception e) {
			e.printStackTrace();

			JOptionPane.showMessageDialog(null, "Could not Upload File",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Function to actually Upload a File
	 * 
	 * @param comms
	 *            Communications Protocol
	 * @param t
	 *            Terminal
	 * @return Whether Upload will continue or not
	 * @throws IOException
	 */
	private synchronized boolean UploadFile(ProtocolHandler comms, Terminal t)
			throws IOException {
		byte[] buffer = new byte[uploadSize];
		int count = Math.max(uploadStream.read(buffer), 0);
		int perc = (int) (uploadStream.getChannel().position());
		prgDialog.stateChanged(new ChangeEvent(new Integer(perc)));
		if (count == uploadSize) {
			String bufferstr = new String(buffer, 0, count, "iso-8859-1");
			bufferstr += String.valueOf((char) 1);
			comms.sendData(bufferstr, t);
			return true;
		} else {
			String bufferstr = new String(buffer, 0, count, "iso-8859-1");
			bufferstr += String.valueOf((char) 2);
			comms.sendData(bufferstr, t);
			t.closeProgressDialog();
			uploadStream.close();
			return false;
		}
	}

	/**
	 * Function to begin an Download operation
	 * 
	 * @param parent
	 *            Parent Frame
	 * @param data
	 *            String data received from Host
	 * @param type
	 *            Type of Download (ie GENEXCEL/XML)
	 * @return Whether Download will continue or not
	 */
	public synchronized boolean BeginDownload(JFrame parent, String data,
			String type) {
		try {
			int blockSize = 0;
			if (type.equals("GenExcel")) {
				String len = data.substring(3, 13);
				blockSize = Integer.parseInt(len);
				data = data.substring(13);
				// Ignore anything after the end marker
				data = data.split(String.valueOf((char) 26))[0];
			}
			// Initialize Download
			downloadSize = blockSize;
			downloadStream = new ByteArrayOutputStream(blockSize);
			downloadCount = 0;
			downloadType = type;
			downloadParent = parent;

			// Initialize Progress Dialog
			prgDialog = new ProgressDialog(parent, "File Download...");
			prgDialog.updateLimits(0, downloadSize);
			prgDialog.setVisible(true);

			return DownloadFile(data);
		} catch (Exception e) {
			e.printStackTrace();

			JOptionPane.showMessageDialog(null, "Could not Download File",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Function to continue an Download operation
	 * 
	 * @param data
	 *            Data just read
	 * @return Whether Download will continue or not
	 */
	public synchronized boolean ContinueDownload(String data) {
		if (downloadStream == null)
			return false;
		try {
			return DownloadFile(data);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * Function to actually Download a File
	 * 
	 * @param readData
	 *            Data just read
	 * @return Whether Download will continue or not
	 * @throws IOException
	 */
	private synchronized boolean DownloadFile(String readData)
			throws IOException {
		downloadCount += readData.length();
		prgDialog.stateChanged(new ChangeEvent(new Integer(downloadCount)));

		downloadStream.write(readData.getBytes("iso-8859-1"));
		if (downloadCount == downloadSize) {
			downloadStream.close();
			// Write to File
			FileOutputStream downloadFile = new FileOutputStream(AppConfig
					.createSessionFile("download", ".txt"));
			downloadFile.write(downloadStream.toByteArray());
			downloadFile.close();
			prgDialog.dispose();
			if (downloadType.equals("GenExcel")) {
				(new Thread(new Runnable() {
					public void run() {
						ProgressDialog dlg = new ProgressDialog(
								downloadParent, "Exporting to Spreadsheet...");
						dlg.setVisible(true);
						try {
							GenExcelExport(dlg, downloadStream.toString("iso-8859-1"));
						} catch (Exception exc) {
							JOptionPane.showMessageDialog(null, exc.getMessage(), "Error",
									JOptionPane.ERROR_MESSAGE);
						}
						dlg.dispose();
					}
				})).start();
			} else
				JOptionPane.showMessageDialog(null, "File Download Complete",
						"File Download", JOptionPane.INFORMATION_MESSAGE);
			return false;
		} else
			return true;

	}

	/**
	 * Function to download a file using FTP
	 * 
	 * @param parent
	 *            Parent Frame
	 * @param host
	 *            Host Name to Connect to
	 * @param user
	 *            Username to Connect with
	 * @param password
	 *            Password to Connect with
	 * @param source
	 *            Path of File to Download from the Server
	 * @param dest
	 *            Path to Download File to on Client
	 */
	public synchronized static void DownloadFTP(JFrame parent, String host,
			String user, String password, String source, String dest) {

		// Initialize
		final ProgressDialog pDialog = new ProgressDialog(parent,
				"Downloading File...", false);
		pDialog.setVisible(true);

		TransferMonitor tm = new TransferMonitor() {
			public void performMonitoring() {
				while (transferThread.getTransferState() != 3) {
					pDialog.stateChanged(new ChangeEvent("Transferred "
									+ transferThread.getTransferredSize()
									+ " bytes"));
				}
			}
		};

		FTP ftp = new FTP(host);
		try {
			ftp.setLogFile(AppConfig.filePath
					+ System.getProperty("file.separator") + "download.log");
			// Connect

			ftp.connect();
			// Verify FTP Server Connected
			if (ftp.lastCode() != 220) {
				throw new Exception("FTP - Unable to connect to Server");
			}

			// Login
			ftp.login(user, password);
			if (ftp.lastCode() != 230) {
				throw new Exception("FTP - Unable to login to Server");
			}

			// Set Type and Mode
			ftp.setTransfer(1);
			ftp.setMode(0);

			// Change Remote Directory
			File sourcef = new File(source);
			String sourcePath = sourcef.getParent()
					+ System.getProperty("file.separator");
			String sourceFile = sourcef.getName();
			sourcePath = sourcePath.replace('\\', '/');
			ftp.cd(sourcePath);
			System.out.print(ftp.lastReply());
			if (ftp.lastCode() != 250) {
				throw new Exception("FTP - Unable to find directory "
						+ sourcePath + " on Server");
			}

			// Get RemoteFile
			ftp.list();
			if (ftp.lastCode() != 226) {
				throw new Exception("FTP - Unable to get directory contents on Server");
			}
			RemoteFile[] files = ftp.getDirectoryList();
			RemoteFile toDownload = RemoteFile.findRemoteFile(files, sourceFile);
			if (toDownload == null) {
				throw new Exception("FTP - Unable to find file - " + sourceFile
						+ " on Server");
			}

			// Download File
			ftp.download(tm, toDownload, dest + sourceFile, 0L);
			int noTries = 0;
			while (ftp.lastCode() != 226 && noTries <= 10) {
				noTries++;
				ftp.disconnect();
				File f = new File(dest + sourceFile);
				long filelen = f.length();
				ftp.connect();
				ftp.relogin();
				ftp.cd(sourcePath);
				long rollback = 512;
				ftp.download(tm, toDownload, dest + sourceFile, Math.max(filelen - rollback, 0));
			}
			if (ftp.lastCode() != 226) {
				throw new Exception("FTP - There was error downloading the file");
			}
			// Add to Host List
			AppConfig.addFTPSite(host, user, password);
			AppConfig.writeConfig();

			JOptionPane.showMessageDialog(null,
					"Download File Completed Successfully", "Download File",
					JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception exc) {
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, exc
					.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			pDialog.dispose();
			// Disconnect
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
			ftp.closeLogFile();
		}
	}

	/**
	 * Function to upload a file using FTP
	 * 
	 * @param parent
	 *            Parent Frame
	 * @param host
	 *            Host Name to Connect to
	 * @param user
	 *            Username to Connect with
	 * @param password
	 *            Password to Connect with
	 * @param source
	 *            Path of File to Upload from the Client
	 * @param dest
	 *            Path to Upload File to on Server
	 */
	public synchronized static void UploadFTP(JFrame parent, String host,
			String user, String password, String source, String dest) {
		// Initialize
		final ProgressDialog pDialog = new ProgressDialog(parent,
				"Uploading File...", false);
		pDialog.setVisible(true);

		TransferMonitor tm = new TransferMonitor() {
			public void performMonitoring() {
				while (transferThread.getTransferState() != 3) {
					pDialog.stateChanged(new ChangeEvent("Transferred "
									+ transferThread.getTransferredSize()
									+ " bytes"));
				}
			}
		};

		FTP ftp = new FTP(host);
		try {
			ftp.setLogFile(AppConfig.filePath
					+ System.getProperty("file.separator") + "upload.log");
			// Connect
			ftp.connect();
			// Verify FTP Server Connected
			if (ftp.lastCode() != 220) {
				throw new Exception("FTP - Unable to connect to Server");
			}

			// Login
			ftp.login(user, password);
			if (ftp.lastCode() != 230) {
				throw new Exception("FTP - Unable to login to Server");
			}

			// Set Type and Mode
			ftp.setTransfer(1);
			ftp.setMode(0);

			// Change Remote Directory
			String destPath = dest.replace('\\', '/');
			ftp.cd(destPath);
			System.out.print(ftp.lastReply());
			if (ftp.lastCode() != 250) {
				throw new Exception("FTP - Unable to find directory "
						+ destPath + " on Server");
			}
			File sourcef = new File(source);
			String sourceFile = sourcef.getName();

			// Upload File

			ftp.upload(tm, source, sourceFile);
			int noTries = 0;
			while (ftp.lastCode() != 226 && noTries <= 10) {
				noTries++;
				ftp.disconnect();
				ftp.connect();
				ftp.relogin();
				ftp.cd(destPath);
				ftp.size(sourceFile);
				long filelen = ftp.getFileSize();
				long rollback = 512;
				ftp.upload(tm, source, sourceFile, Math.max(filelen - rollback, 0));
			}
			if (ftp.lastCode() != 226) {
				throw new Exception("FTP - There was error uploading the file");
			}

			// Add to Host List
			AppConfig.addFTPSite(host, user, password);
			AppConfig.writeConfig();

			JOptionPane.showMessageDialog(null,
					"Upload File Completed Successfully", "Upload File",
					JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception exc) {
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, exc
					.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			pDialog.dispose();
			// Disconnect
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
			ftp.closeLogFile();
		}
	}

	/**
	 * Function to Display a Web Page
	 * 
	 * @param urlString
	 *            String Representing the URL Address to Display
	 */
	public static void webBrowse(String urlString) {
		try {
			if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
				urlString = "http://" + urlString;
			}
			URL url = new URL(urlString);
			Desktop.browse(url);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null, "Unable to Display Web Document - "
									+ exc.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Function to save given URL into a file
	 * 
	 * @param parent
	 *            Parent Component
	 * @param comms
	 *            Communications Protocol
	 * @param saveString
	 *            String with information on URL to save
	 * @param t
	 *            Terminal
	 */
	public void webSave(final Component parent, final ProtocolHandler comms, String saveString,
			Terminal t) {
		String[] parms = saveString.split(String.valueOf((char) 253));

		final String remoteURL = parms[0];
		final String remoteFile = parms[1];
		String uploadFilter = null;
		String deployURL = null;
		if (parms.length >= 3) {
			uploadFilter = parms[2];
		}
		if (parms.length >= 4) {
			deployURL = parms[3];
		}

		final String[] proxySettings = AppConfig.getProxyParms();
		final String fuploadFilter = uploadFilter;
		final String fdeployURL = deployURL;
		final Terminal terminal = t;

		(new Thread(new Runnable() {
			public void run() {

				try {
					String result = Main.getUploadFile(remoteURL, remoteFile,
							fuploadFilter, fdeployURL, proxySettings, parent);
					comms.sendData("UrlSaveDone" + (char) 253 + (char) 253
							+ result + (char) 2, terminal);
				} catch (Exception exc) {
					JOptionPane.showMessageDialog(parent, exc.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}

			}
		})).start();

	}

	/**
	 * Function to view an image
	 * 
	 * @param parent
	 *            Parent Frame
	 * @param fileName
	 *            Name of file to display
	 */
	public static void displayImage(JFrame parent, String fileName) {
		String[] files = fileName.split(String.valueOf((char) 253));
		String basePath = AppConfig.getProperty("A",
				"imagePath")
				+ System.getProperty("file.separator");
		File baseDir = new File(basePath);
		try {
			for (int i = 0; i < files.length; i++) {
				String imagePath = basePath
						+ files[i]
						+ ".jpg";
				if (!isWithinFolder(baseDir, new File(imagePath))) {
					throw new IOException("Invalid image name - " + files[i]);
				}
				files[i] = imagePath;
			}
			UVTerm.showImageViewer(files);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(parent,exc
					.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Checks whether a file lies within the given folder
	 */
	private static boolean isWithinFolder(File baseDir, File file)
			throws IOException {
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
