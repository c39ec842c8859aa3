/*
 * Interprets text arriving from a host connection as Wyse-style screen output, writing characters
 * and '~'-separated cell attributes into the inherited TerminalBuffer grids, and turns local key,
 * mouse, wheel and button-panel events into strings sent back. putString appends each chunk to
 * socketString and walks it with charIndex; putChar sorts each character into print capture,
 * upload or download continuation, control code, escape sequence (wyseEmulation, then
 * specialFunctions) or plain text, and updateBuffer moves the cursor or stores the glyph. Those
 * helpers share socketString and charIndex: they advance charIndex past what they consume, or
 * clear the comms nextChar flag to stop the loop and keep the unread tail for the next chunk. In
 * Local Edit mode, input events are queued in localEditBuffer and drained by a background
 * type-ahead thread that answers the host.
 */
package emulation;

import display.ITerminalInput;
import display.ProgressDialog;
import display.Terminal;
import display.TerminalBuffer;
import display.UploadFileFilter;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import synefen.UVTerm;

/**
 * Cell attributes are strings of seven '~'-separated fields; field 3 holds the dim flag and fields
 * 1 and 2 hold the colour pair, and several methods index fields up to 6 without checking, so
 * every attribute written here must keep all seven fields.
 */
public class EnhancedWyse50 extends TerminalBuffer implements ITerminalInput {

	private String terminalID = "EnhancedWyse50";
	private String txt_encoding = "UTF-16";

	/**
	 * Holds received text not yet processed; putString appends to it and trims it, while putChar,
	 * updatePrintBuffer and specialFunctions read ahead from charIndex and may cut it.
	 */
	private StringBuffer socketString = new StringBuffer();
	/**
	 * Receives printed text; it is cleared when printing starts and replaced by a larger buffer in
	 * putPrintData when data does not fit.
	 */
	private ByteBuffer fileBuffer = ByteBuffer.allocate(16834);
	/**
	 * Index in socketString of the character now being handled; helpers add the extra characters
	 * they consumed, and putString's own increment then steps past the last one.
	 */
	private int charIndex = 0;
	private int checkedForLogin = 11;
	/**
	 * When true, checkForAutoLogin does nothing.
	 */
	public boolean socketConn = false;
	/**
	 * On receiving sm, putChar replies with sm, tm and the character two places further on.
	 */
	private final char sm = (char) 255;
	private final char tm = (char) 252;
	private final char svm = (char) 251;

	/**
	 * Last result of getGraphicsChar; putChar returns it as the displayed character when
	 * wyseEmulation reports -2.
	 */
	private char replaceChar = ' ';
	/**
	 * putChar returns this to mean the character was consumed with nothing to display, and
	 * putString then skips updateBuffer.
	 */
	private char nullChar = (char) 0;

	/**
	 * Marker returned by putChar when a port switch fails (specialFunctions gives -3); putString
	 * reacts by reconnecting with the terminal's last connection details.
	 */
	private char connectChar = (char) 65526;
	// Local Editing Variables
	private boolean localEdit = false;
	/**
	 * While true, mouse and wheel events are encoded and sent at once instead of being queued.
	 */
	private boolean localEditFirstEvent = false;
	/**
	 * Set when the host asks for a reply (MSG) while the queue is empty, so the next key press
	 * answers it directly.
	 */
	private boolean waitForLocalEdit = false;
	/**
	 * FIFO of EditBufferObject entries queued during Local Edit; both the event thread and the
	 * type-ahead thread add to it and remove its head.
	 */
	private volatile ArrayList localEditBuffer = new ArrayList();
	/**
	 * Snapshot of the local edit field's text; a field text that differs from it counts as changed
	 * by the user.
	 */
	private String localText = "";
	/**
	 * Key codes held as strings, because the type-ahead code compares String.valueOf(getKeyCode())
	 * against this list.
	 */
	private List duplicateKeyCodes = null;

	// Type-Ahead variables
	private volatile Thread typeAheadThread = null;
	/**
	 * The type-ahead thread drains the queue only while this is true; localEditBegin sets it and
	 * typeAheadTerminate clears it unless asked to keep running.
	 */
	private volatile boolean processAhead = false;
	/**
	 * Keys waiting to be replayed into the local edit field through updateLocalEditKey.
	 */
	private volatile ArrayList mimicArray = new ArrayList();

	private Utilities utils = new Utilities();

	/**
	 * The three key codes listed here end a type-ahead burst, and consecutive repeats of them are
	 * merged into one reply.
	 */
	public EnhancedWyse50(int width, int height, Terminal parent) {
		super(width, height, parent);
		this.setBufferSize(100);

		String[] duplicateArray = new String[] { String.valueOf(KeyEvent.VK_ENTER),
				String.valueOf(KeyEvent.VK_UP), String.valueOf(KeyEvent.VK_DOWN) };
		duplicateKeyCodes = Arrays.asList(duplicateArray);
	}

	/**
	 * Defaults to an 80 by 24 screen.
	 */
	public EnhancedWyse50(Terminal parent) {
		this(80, 24, parent);
	}

	/**
	 * Clearing typeAheadThread makes a running type-ahead loop exit, since that loop runs only
	 * while the field still points at its own thread.
	 */
	public void offline() {
		this.localEdit = false;
		this.localEditFirstEvent = false;
		this.waitForLocalEdit = false;
		this.localText = "";
		this.processAhead = false;
		this.typeAheadThread = null;
		this.terminal.updateLocalEditVisibility(false);
	}

	public String getTerminalID() {
		return terminalID;
	}

	/**
	 * Runs the auto-login check on the raw chunk, then feeds each buffered character through
	 * putChar and updateBuffer.
	 */
	public void putString(String s) {
		char displayChar = nullChar;
		checkForAutoLogin(s);
		socketString.append(s);
		try {
			// charIndex restarts at 0 because every exit path trims the processed prefix from
			// socketString.
			charIndex = 0;
			while (charIndex < socketString.length()) {
				displayChar = putChar(socketString.charAt(charIndex));
				// A helper paused the loop: drop what was processed and keep the rest for the next
				// chunk. Example: "AB" followed by ESC '=' with no coordinates yet; at index 2
				// wyseEmulation returns -1, so delete(0,2) leaves ESC '=' waiting.
				if (!terminal.getComms().nextChar) {
					socketString.delete(0, charIndex);
					return;
				}
				// Everything pending is discarded and the terminal reconnects using
				// lastConnectInfo, showing progress in a dialog that is created if none is open.
				if (displayChar == connectChar) {
					// Remote Menu connection failed
					socketString.delete(0, socketString.length());
					if (terminal.getProgressDialog() == null) // online reports to one and closes it
						terminal.setProgressDialog("Contacting Controller...", false, 0);
					if (terminal.getProgressDialog() != null)
						terminal.getProgressDialog().stateChanged(
								new ChangeEvent("Connection Failed - Contacting Controller..."));
					terminal.online(terminal.lastConnectInfo[0], Integer
							.parseInt(terminal.lastConnectInfo[1]),
							terminal.lastConnectInfo[2]);
					this.redraw();
					return;
				}
				if (displayChar != nullChar)
					updateBuffer(displayChar);
				charIndex++;
			}
		} catch (Exception exc) {
			System.out.println("Exception - " + exc.getMessage());
		}
		socketString.delete(0, socketString.length());
		if (this.showCursor)
			setCursorPosition(cursorX, cursorY);
		redraw();
	}

	/**
	 * loginState works as a small state machine: negative means finished, 0 waits for a "login:"
	 * prompt, 1 to 10 count chunks while waiting for "password:", and 11 gives up. Example: the
	 * state is 10 and a chunk without "password:" arrives, so it becomes 11 and is then set to -1.
	 * A matched prompt sends the user name with CR LF; a password prompt is answered with CR LF
	 * only.
	 */
	private void checkForAutoLogin(String s) {
		if (terminal.activeHandle > 0)
			return;
		if (terminal.getComms().loginState < 0)
			return;
		if (!socketConn) {
			if (terminal.getComms().loginState == 0) {
				Machine objMachine = AppConfig.getMachineforHost(terminal
						.getComms().getHost());
				// Hosts without autoLogin end the state machine at once; with autoLogin but no
				// prompt in this chunk the state stays 0.
				if (objMachine.autoLogin) {
					if (s.toLowerCase().contains("login:")) {
						sendData(objMachine.userName + String.valueOf((char) 13)
								+ String.valueOf((char) 10));
						terminal.getComms().loginState = 1;
						return;
					}
				} else {
					terminal.getComms().loginState = -1;
				}
			}
			if (terminal.getComms().loginState > 0
					&& terminal.getComms().loginState < 11) {
				if (s.toLowerCase().contains("password:")) {
					sendData(String.valueOf((char) 13) + String.valueOf((char) 10));
					terminal.getComms().loginState = -1;
					return;
				} else {
					terminal.getComms().loginState++;
				}
			}
			if (terminal.getComms().loginState >= 11) {
				terminal.getComms().loginState = -1;
				return;
			}
		}
	}

	/**
	 * Returns the character to display, a control character for updateBuffer, or nullChar; the
	 * checks run in a fixed order (print capture, upload, download, then ordinary handling), so an
	 * active transfer takes every character before escape processing sees it.
	 */
	private char putChar(char c) throws Exception {
		char returnChar = c;

		// Reset for each character so that only the current step can pause putString.
		terminal.getComms().nextChar = true;
		if (terminal.getComms().printerOn) {
			returnChar = nullChar;
			try {
				updatePrintBuffer(c);
			} catch (Exception exc) {
				System.out.println("Unable to update print buffer");
			}
			return returnChar;
		}

		// During an upload each received character is a host reply: "C" continues the transfer and
		// anything else cancels it. nextChar is false, so putString trims up to charIndex and
		// stops; when the upload has just finished and more text follows, the +1 drops the "C" and
		// keeps the rest.
		if (terminal.getComms().uploadingFile) {
			terminal.getComms().nextChar = false;
			returnChar = nullChar;
			if (!String.valueOf(c).equalsIgnoreCase("C")) {
				System.out
						.println("Un-expected data found during upload process - cancelling");
				utils.CancelUploadFile(terminal.getComms(), terminal);
				terminal.getComms().uploadingFile = false;
			} else {
				terminal.getComms().uploadingFile = utils.ContinueUpload(
						terminal.getComms(), terminal);
				// Successful Upload of Data
				if (!terminal.getComms().uploadingFile) {
					if (socketString.length() > 1) {
						charIndex += 1;
					} else {
						charIndex = 0;
					}
				} else {
					charIndex = 0;
				}

				if (charIndex == 0)
					socketString.delete(0, socketString.length());
			}
			return returnChar;
		}

		// The text up to the first character 26 goes to ContinueDownload. When the download ends,
		// charIndex moves to that terminator and nextChar is set true if one exists, so putString
		// steps over it. Example: "abc", char 26, "xyz" at index 0 gives charIndex 3, then 4, so
		// 'x' is handled next.
		if (terminal.getComms().downloadingFile) {
			terminal.getComms().nextChar = false;
			returnChar = nullChar;
			String data = socketString.substring(charIndex).split(
					String.valueOf((char) 26))[0];
			terminal.getComms().downloadingFile = utils
					.ContinueDownload(data);
			if (!terminal.getComms().downloadingFile) {
				String[] datas = socketString.substring(charIndex).split(
						String.valueOf((char) 26), -1);
				if (datas.length > 0)
					charIndex += (datas[0].length());
				else
					charIndex = 0;
				if (datas.length > 1)
					terminal.getComms().nextChar = true;
				if (charIndex == 0)
					socketString.delete(0, socketString.length());
			} else {
				charIndex = 0;
			}
			if (charIndex == 0)
				socketString.delete(0, socketString.length());
			return returnChar;
		}

		// Returned unchanged so updateBuffer can move the cursor for them.
		if ((c == (char) 8) || (c == (char) 12) || (c == (char) 0)
				|| (c == (char) 13) || (c == (char) 10) || (c == (char) 11) || (c == (char) 30))
			// if the charachter is one of the above control charachters
			// then return the charachter as is
			return (c);

		if (c == (char) 26) { // Clear Screen
			clearScreen();
			returnChar = nullChar;
		}

		// Needs two more characters in socketString after this one; it skips them so they are not
		// displayed.
		if (c == sm) {
			StringBuffer sendStr = new StringBuffer();
			sendStr.append(sm);
			sendStr.append(tm);
			sendStr.append(socketString.charAt(charIndex + 2));
			sendData(sendStr.toString());
			returnChar = nullChar;
			charIndex += 2;
		}

		// Only codes listed in getSpecialChars are replaced; other codes above 127 are displayed
		// as received.
		if (c > 127)
			// if c is greater than 127 then return the equivalent special char
			// using the getSpecialChars function
			if (getSpecialChars(c) != nullChar)
				returnChar = getSpecialChars(c);

		// Starts print capture that ends at character 20, unlike ESC $, whose capture ends at
		// character 26.
		if (c == (char) 18 || c == (char) 24) {
			terminal.getComms().printerOn = true;
			fileBuffer.clear();
			terminal.getComms().printClose = String.valueOf((char) 20);
			returnChar = nullChar;
		}

		if (c == (char) 25) { // Send local address
			String IPAddress = terminal.getComms().getLocalAddress();
			sendData(IPAddress + (char) 13);
			returnChar = nullChar;
		}

		// Mapped to 8 so that updateBuffer moves the cursor one column left.
		if (c == (char) 21) { // Cursor left
			return (char) (8);
		}

		// wyseEmulation gets the text from this ESC onward. Its result is -1 (incomplete, pause),
		// -3 (failed port switch), -2 (graphics replacement of ESC plus two characters) or the
		// length n of the sequence, where n-1 is added because putString's increment covers the
		// last character. Example: the default result 1 skips only the ESC, so the next character
		// is handled normally.
		if (c == (char) 27) {
			int advancechar = wyseEmulation(socketString.substring(charIndex));

			if (advancechar == -1) {
				terminal.getComms().nextChar = false;
				return returnChar;
			}

			if (advancechar == -3) { // Connect to new remote
				charIndex += 7;
				return connectChar;
			}
			returnChar = nullChar;

			if (advancechar == -2) { // replace character
				charIndex += 2;
				returnChar = replaceChar;
			} else {
				charIndex += advancechar - 1;
			}
		} else {
			// Any other character clears the dim field (3) of the cell to the cursor's right while
			// keeping its other fields; a cell whose attribute lacks seven fields is reset to all
			// zeros.
			if (cursorX + 1 < width) {
				String currattr[] = getAttributes(cursorX + 1, cursorY).split(
						"~");
				String newattr = "0~0~0~0~0~0~0";
				if (currattr.length == 7) {
					newattr = currattr[0] + "~" + currattr[1] + "~"
							+ currattr[2];
					newattr += "~0~" + currattr[4] + "~" + currattr[5] + "~"
							+ currattr[6];
				}
				charAttributes[cursorY][cursorX + 1] = newattr;
			}
		}
		return returnChar;
	}

	/**
	 * "OFF" or "EXIT" sends character 1, closes the remote session (passing true only for OFF) and
	 * restores the saved button panel; any other string saves and hides the current panel and
	 * opens a session named by the string. Any failure is reported in an error dialog.
	 */
	private void remoteSession(String dataString) {
		try {
			if (dataString.equalsIgnoreCase("OFF")
					|| dataString.equalsIgnoreCase("EXIT")) {
				terminal.getComms().sendData(String.valueOf((char) 1),
						terminal);
				terminal.closeRemoteSession(dataString
						.equalsIgnoreCase("OFF"));
				UVTerm.addButtonPanel(terminal.getComms().currentButtPanel);
			} else {
				terminal.getComms().currentButtPanel = UVTerm.buttonPanel;
				UVTerm.addButtonPanel(null);
				terminal.openRemoteSession(dataString);
			}
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(terminal,
					"Could not Process Remote Session Command - "
							+ exc.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Adds data to the print; a print larger than the buffer grows it. */
	private void putPrintData(String data) {
		// Bytes use the platform default charset. The new capacity is twice the old plus the
		// incoming length, and flip lets the old content be copied. Example: 16000 of 16834 bytes
		// used plus 1000 new gives 34668 bytes holding the old 16000 and then the 1000.
		byte[] bytes = data.getBytes();
		if (bytes.length > fileBuffer.remaining())
			fileBuffer = ByteBuffer.allocate(2 * fileBuffer.capacity()
					+ bytes.length).put(fileBuffer.flip());
		fileBuffer.put(bytes);
	}

	/**
	 * Saves the top screen row into the 24-row scrollback before shuffleUp removes it; the newest
	 * row sits in row 23, filled rows run from bufferCursor+1 to 23, and once bufferCursor reaches
	 * 0 the oldest row is dropped on each copy. Each copy moves 80 columns, whatever the screen
	 * width.
	 */
	private void copyToBuffer() {
		// Attributes are copied first because they depend on bufferCursor, which is decremented
		// below.
		copyAttributesToBuffer();

		if (bufferCursor == 23) {
			System.arraycopy(charArray[0], 0, bufferCharArray[23], 0, 80);
			bufferCursor--;
			return;
		}
		if (bufferCursor < 23) {
			for (int i = bufferCursor + 1; i <= 23; i++)
				System.arraycopy(bufferCharArray[i], 0, bufferCharArray[i - 1],
						0, 80);
			System.arraycopy(charArray[0], 0, bufferCharArray[23], 0, 80);
			if(bufferCursor != 0){
				bufferCursor--;
			}
		}
	}

	private void copyAttributesToBuffer() {
		if (bufferCursor == 23) {
			System.arraycopy(charAttributes[0], 0, bufferAttributeArray[23], 0,
					80);
			return;
		}
		if (bufferCursor < 23) {
			for (int i = bufferCursor + 1; i <= 23; i++)
				System.arraycopy(bufferAttributeArray[i], 0,
						bufferAttributeArray[i - 1], 0, 80);
			System.arraycopy(charAttributes[0], 0, bufferAttributeArray[23], 0,
					80);
		}
	}

	/**
	 * Looks up a fixed table of codes; any code not listed gives nullChar, which putChar takes to
	 * mean no substitution.
	 */
	private char getSpecialChars(char c) {
		char chr = nullChar;

		switch (c) {
		case 177:
			chr = (char) 9618;
			break;
		case 179:
			chr = (char) 9474;
			break;
		case 180:
			chr = (char) 9508;
			break;
		case 182:
			chr = (char) 9570;
			break;
		case 185:
			chr = (char) 9571;
			break;
		case 186:
			chr = (char) 9553;
			break;
		case 187:
			chr = (char) 9559;
			break;
		case 188:
			chr = (char) 9565;
			break;
		case 191:
			chr = (char) 9488;
			break;
		case 192:
			chr = (char) 9492;
			break;
		case 193:
			chr = (char) 9524;
			break;
		case 194:
			chr = (char) 9516;
			break;
		case 195:
			chr = (char) 9500;
			break;
		case 196:
			chr = (char) 9472;
			break;
		case 197:
			chr = (char) 9532;
			break;
		case 199:
			chr = (char) 9567;
			break;
		case 200:
			chr = (char) 9562;
			break;
		case 201:
			chr = (char) 9556;
			break;
		case 202:
			chr = (char) 9577;
			break;
		case 203:
			chr = (char) 9574;
			break;
		case 204:
			chr = (char) 9568;
			break;
		case 205:
			chr = (char) 9552;
			break;
		case 206:
			chr = (char) 9580;
			break;
		case 207:
			chr = (char) 9575;
			break;
		case 209:
			chr = (char) 9572;
			break;
		case 215:
			chr = (char) 9579;
			break;
		case 216:
			chr = (char) 9578;
			break;
		case 217:
			chr = (char) 9496;
			break;
		case 218:
			chr = (char) 9484;
			break;
		case 219:
			chr = (char) 9608;
			break;
		case 222:
			chr = (char) 9612;
			break;
		}
		return chr;
	}

	public char updatePrintBuffer(char c) throws IOException {
		// Any character which does not match the current printClose must be
		// added to the buffer
		// When the current printClose character is found the print session
		// ends
		if (fileBuffer != null) {
			// If the close character is in this chunk, the text before it completes the print: it
			// is written to a session file, printed on a separate thread, and socketString is cut
			// so that the close character sits at index 0. putString's increment then steps over
			// it. Otherwise the whole rest is captured and nextChar pauses the loop until the next
			// chunk.
			if (socketString.indexOf(terminal.getComms().printClose, charIndex) != -1) {
				String data = socketString.substring(charIndex, socketString
						.indexOf(terminal.getComms().printClose, charIndex));
				putPrintData(data);
				fileBuffer.flip();

				File printFile = new File(AppConfig.createSessionFile("print",
						".txt"));
				try (FileChannel wChannel = new FileOutputStream(printFile)
						.getChannel()) {
					wChannel.write(fileBuffer);
				}

				new Thread(new Runnable() {
					public void run() {
						ProgressDialog d = terminal.setProgressDialog(
								"Printing...", true, 0);
						utils.Print(d, fileBuffer);
						terminal.closeProgressDialog();
					}
				}).start();
				socketString = socketString.delete(0, socketString
						.indexOf(terminal.getComms().printClose, charIndex));
				charIndex = 0;
				terminal.getComms().printerOn = false;
			} else {
				String data = socketString.substring(charIndex, socketString
						.length());
				socketString = socketString.delete(charIndex, socketString
						.length());
				putPrintData(data);
				terminal.getComms().nextChar = false;
			}
		}

		return nullChar;
	}

	public void updateBuffer(char c) {
		// 8 moves left with a floor of 0, 12 moves right, 0, 13 and 30 go to column 0, 11 moves up
		// and wraps to the bottom row, and 10 goes to the next row with scrolling.
		if (c == (char) (8)) {
			cursorX--;
			if (cursorX < 0) {
				cursorX = 0;
			}

		} else if (c == (char) (7)) {
			// Bell - ignored

		} else if (c == (char) (12)) {
			cursorX++;
			// The cursor may rest at column width; the next printable character wraps it.
			if (cursorX > width) {
				cursorX = 0;
				cursorY++;
			}

		} else if (c == (char) (0) || c == (char) (13) || c == (char) (30)) {
			cursorX = 0;

		} else if (c == (char) (11)) {
			if (cursorY - 1 < 0) {
				cursorY = height - 1;
			} else {
				cursorY--;
			}

		} else if (c == (char) (10)) {
			nextRow();

		} else {
			// A printable character keeps field 0 and fields 4 to 6, takes fields 1 and 2 from
			// colorFlag when colour is on, and sets field 3 from dimOn. Example: "0~7~0~1~0~0~0"
			// with colorFlag "65~66" and dim off becomes "0~65~66~0~0~0~0".
			if (cursorX >= width) { // after a full line the next character starts the next row
				cursorX = 0;
				nextRow();
			}
			if (terminal.getComms().graphicsOn)
				c = getGraphicsChar(c);

			String currattr[] = getAttributes(cursorX, cursorY).split("~");
			String newattr = currattr[0] + "~";
			if (terminal.getComms().useColor)
				newattr += terminal.getComms().colorFlag;
			else
				newattr += currattr[1] + "~" + currattr[2];
			if (terminal.getComms().dimOn)
				newattr += "~1";
			else
				newattr += "~0";
			newattr += "~" + currattr[4] + "~" + currattr[5] + "~" + currattr[6];
			putChar(cursorX, cursorY, c, newattr);
			cursorX++;
		}
		if (cursorX > width) {
			cursorX = 0;
			nextRow();
		}
	}

	/**
	 * The listed codes map through getSpecialChars and any other code maps to itself; the result
	 * is stored in replaceChar. Codes 2 and 3 only switch graphics mode and return replaceChar
	 * unchanged.
	 */
	private char getGraphicsChar(char bit) {
		switch (bit) {
		case 2:
			terminal.getComms().graphicsOn = true;
			break;
		case 3:
			terminal.getComms().graphicsOn = false;
			break;
		case 48:
			replaceChar = getSpecialChars((char) 194);
			break;
		case 49:
			replaceChar = getSpecialChars((char) 192);
			break;
		case 50:
			replaceChar = getSpecialChars((char) 218);
			break;
		case 51:
			replaceChar = getSpecialChars((char) 191);
			break;
		case 52:
			replaceChar = getSpecialChars((char) 195);
			break;
		case 53:
			replaceChar = getSpecialChars((char) 217);
			break;
		case 54:
			replaceChar = getSpecialChars((char) 179);
			break;
		case 56:
			replaceChar = getSpecialChars((char) 197);
			break;
		case 57:
			replaceChar = getSpecialChars((char) 180);
			break;
		case 58:
			replaceChar = getSpecialChars((char) 196);
			break;
		case 61:
			replaceChar = getSpecialChars((char) 193);
			break;
		default:
			replaceChar = bit;
		}
		return replaceChar;
	}

	public void keyPressed(KeyEvent e) {
		processKeyStroke(e, true);
	}

	/**
	 * Synchronized with the other Local Edit methods. Printable keys give null here and are sent
	 * by keyTyped instead. In Local Edit a pending MSG is answered by this key with CR as the
	 * terminator; other keys are queued with their mimic flag. Outside Local Edit a pending wait
	 * is answered the same way, and otherwise the mapped string is sent.
	 */
	public synchronized void processKeyStroke(KeyEvent e, boolean mimicKey) {
		if (terminal.getComms() == null)
			return;
		if (!terminal.getComms().IsConnected())
			return;

		if (e.getKeyCode() == KeyEvent.VK_CONTROL
				|| e.getKeyCode() == KeyEvent.VK_ALT
				|| e.getKeyCode() == KeyEvent.VK_SHIFT)
			return;

		String keyvalue = getKeyPressed(e);

		if (localEdit) {
			if (waitForLocalEdit) {
				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf('\r'), sendStr);
			} else {
				this.localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.KEY, new Object[] { e, Boolean.valueOf(mimicKey)}));
			}
		} else {
			if (waitForLocalEdit) {
				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf('\r'), sendStr);
				return;
			}

			if (keyvalue != null)
				sendData(keyvalue);
		}
	}

	public String getKeyPressed(KeyEvent e) {
		String returnValue = null;

		// VK_F1 is 112, so F1 reads fkeys[1] through F12 reading fkeys[12]; an undefined entry
		// leaves the value null unless the switch below sets one.
		if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12)
			if (terminal.getComms().fkeys[e.getKeyCode() - 111] != null)
				returnValue = terminal.getComms().fkeys[e.getKeyCode() - 111];

		// Listed keys map to fixed control strings; Enter sends CR LF.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
			returnValue = String.valueOf((char) 9);
			break;
		case KeyEvent.VK_ENTER:
			returnValue = String.valueOf((char) 13) + String.valueOf((char) 10);
			break;
		case KeyEvent.VK_PAGE_UP:
			returnValue = String.valueOf((char) 28);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			returnValue = String.valueOf((char) 29);
			break;
		case KeyEvent.VK_END:
			returnValue = String.valueOf((char) 23);
			break;
		case KeyEvent.VK_HOME:
			returnValue = String.valueOf((char) 30);
			break;
		case KeyEvent.VK_LEFT:
			returnValue = String.valueOf((char) 21);
			break;
		case KeyEvent.VK_UP:
			returnValue = String.valueOf((char) 11);
			break;
		case KeyEvent.VK_RIGHT:
			returnValue = String.valueOf((char) 12);
			break;
		case KeyEvent.VK_DOWN:
			returnValue = String.valueOf((char) 10);
			break;
		case KeyEvent.VK_DELETE:
			returnValue = String.valueOf((char) 15);
			break;
		case KeyEvent.VK_INSERT:
			returnValue = String.valueOf((char) 14);
			break;
		}
		return returnValue;
	}

	/**
	 * Typed characters are sent directly unless Local Edit is active; a typed '\n' (the value of
	 * VK_ENTER) is held back because keyPressed already sends CR LF for Enter.
	 */
	public void keyTyped(KeyEvent e) {

		if (terminal.getComms() == null)
			return;
		if (!terminal.getComms().IsConnected())
			return;
		if (e.getKeyCode() == KeyEvent.VK_ENTER
				&& terminal.getComms().IsSocketConn())
			return;

		String s = String.valueOf(e.getKeyChar());
		if (e.getKeyChar() != KeyEvent.VK_ENTER && !localEdit)
			sendData(s);

	}

	/**
	 * The parameter string is split on ';' and the first field selects the action: RMON is
	 * ignored, RMOFF leaves Local Edit and clears the queue, MSG asks for a reply to the next
	 * event, BUT is ignored, and URL opens help for the second field. Any other string opens the
	 * edit field with the whole string and starts type-ahead.
	 */
	private synchronized void localEditBegin(String localParms) {
		if (localParms.length() == 0)
			return;
		this.localEditFirstEvent = false;
		String[] parms = localParms.split(";");

		if (parms.length >= 1) {
			if (parms[0].equals("RMON")) {
				// Parameters that are not implemented at the moment are ignored
				return;
			}
			if (parms[0].equals("RMOFF")) {
				// Host wants to turn off Local Edit mode
				this.localEdit = false;
				localEditBuffer.clear();
				this.typeAheadThread = null;
				terminal.updateLocalEditVisibility(false);
				return;
			}
			if (parms[0].equals("MSG")) {
				// Host wants to open Local Edit Mode and wait for first
				// mouse/key event to reply
				startLocalEdit();
				// With Local Edit disabled in settings the host still gets an answer, "0" framed
				// by character 1 after the terminator "0".
				if (!localEdit) {
					localEditComplete("0", "0");
					return;
				}

				localEditFirstEvent = true;
				waitForLocalEdit = false;
				// If an event was already typed ahead, the first queued one answers at once and
				// the thread keeps running for the rest.
				if (localEditBuffer.size() <= 0) {
					waitForLocalEdit = true;
				} else {
					EditBufferObject bufferObject = (EditBufferObject) localEditBuffer
							.get(0);
					String sendStr = getBufferString(bufferObject);
					localEditBuffer.remove(0);
					typeAheadTerminate(sendStr, true);
				}
				return;
			}
			if (parms[0].equals("BUT")) {
				return;
			}
			if (parms[0].equals("URL")) {
				UVTerm.showHelp(parms[1]);
				return;
			}
		}

		startLocalEdit();
		if (!localEdit) {
			localEditComplete("0", "0");
			return;
		}
		localEditFirstEvent = true;
		terminal.updateLocalEdit(localParms);
		processAhead = true;
	}

	// Enters Local Edit mode when the terminal's LocalEdit setting is "1", with the
	// type-ahead thread that feeds the edit field.
	private void startLocalEdit() {
		// Does nothing when already in Local Edit, so only one type-ahead thread is started for
		// each session.
		if (localEdit || !"1".equals(String.valueOf(terminal.table.get("LocalEdit"))))
			return;
		localEdit = true;
		typeAheadThread = new Thread(new Runnable() {
			public void run() {
				processTypeAhead();
			}
		});
		typeAheadThread.start();
	}

	/**
	 * Runs until typeAheadThread points elsewhere, polling every 20 ms (1000/50) and flushing keys
	 * to the field between polls. Escape with the field hidden replies ESC; with an editable
	 * field, the first Escape restores localText if the text changed, and a later one replies ESC.
	 */
	private void processTypeAhead() {
		Thread thisThread = Thread.currentThread();
		EditBufferObject editBufferObject = null;
		KeyEvent e = null;
		String keycode = "";

		mimicArray.clear();
		while (typeAheadThread == thisThread) {
			while (localEditBuffer.size() > 0 && processAhead) {
				editBufferObject = (EditBufferObject) localEditBuffer.get(0);
				localEditBuffer.remove(0);
				keycode = "";

				if (editBufferObject.getType() == EditBufferObject.Type.KEY) {
					e = (KeyEvent) editBufferObject.getData()[0];
					keycode = String.valueOf(e.getKeyCode());
					if (keycode.equals(String.valueOf(KeyEvent.VK_ESCAPE))) {
						if (!terminal.txtLocal.isVisible()) {
							typeAheadTerminate(String.valueOf((char) 27));
							continue;
						}
						if (terminal.txtLocal.isEditable()) {
							if (!String.valueOf(terminal.txtLocal.getPassword())
									.equals(localText)) {
								terminal.txtLocal.setText(localText);
								continue;
							}
							typeAheadTerminate(String.valueOf((char) 27));
							continue;
						}
					}
				}

				// Enter, Up and Down and any mouse or scroll event end the burst; following queued
				// events that are equal or also terminating are merged into one reply joined by
				// character 2. Example: Enter, Down, 'a' gives CR, 2, LF, and 'a' stays queued.
				if (duplicateKeyCodes.contains(keycode)
						|| editBufferObject.getType() != EditBufferObject.Type.KEY) {
					String sendStr = getBufferString(editBufferObject);
					boolean foundduplicate = false;

					while (localEditBuffer.size() > 0) {
						EditBufferObject nextBufferObject = (EditBufferObject) localEditBuffer
								.get(0);
						foundduplicate = nextBufferObject.equals(editBufferObject);

						if (!foundduplicate) {
							if (nextBufferObject.getType() == EditBufferObject.Type.KEY) {
								KeyEvent ne = (KeyEvent) nextBufferObject.getData()[0];
								String dupkeycode = String.valueOf(ne.getKeyCode());
								foundduplicate = duplicateKeyCodes
										.contains(dupkeycode);
							} else {
								foundduplicate = true;
							}
						}

						if (!foundduplicate)
							break;
						sendStr += String.valueOf((char) 2)
								+ getBufferString(nextBufferObject);
						localEditBuffer.remove(0);
					}
					typeAheadTerminate(sendStr);
				} else {
					String keyValue = null;
					e = (KeyEvent) editBufferObject.getData()[0];
					int ikeycode = Integer.parseInt(keycode);

					// A visible read-only field: Ctrl+A is ignored, the current text is
					// snapshotted, and a mapped key or any typed character except Caps Lock ends
					// type-ahead at once.
					if (!terminal.txtLocal.isEditable()
							&& terminal.txtLocal.isVisible()) {
						if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) {
							continue;
						}
						keyValue = getKeyPressed(e);
						localText = String.valueOf(terminal.txtLocal.getPassword());

						if (keyValue != null) {
							typeAheadTerminate(keyValue);
							continue;
						}

						if (ikeycode != KeyEvent.VK_CAPS_LOCK)
							typeAheadTerminate(String.valueOf(e.getKeyChar()));
						continue;
					}

					// In an editable field, cursor and edit keys stay in the field, while other
					// mapped keys such as Tab and Page Up end type-ahead.
					if (terminal.txtLocal.isEditable()
							&& terminal.txtLocal.isVisible()) {
						if (ikeycode != KeyEvent.VK_LEFT
								&& ikeycode != KeyEvent.VK_RIGHT
								&& ikeycode != KeyEvent.VK_INSERT
								&& ikeycode != KeyEvent.VK_DELETE
								&& ikeycode != KeyEvent.VK_HOME
								&& ikeycode != KeyEvent.VK_END)
							keyValue = getKeyPressed(e);
						if (keyValue != null) {
							typeAheadTerminate(keyValue);
							continue;
						}
					}

					// Remaining keys are replayed into the field only when they were queued with
					// the mimic flag set.
					if (!keycode.equals("")) {
						// check if the key should be mimiced or not
						if ((Boolean) editBufferObject.getData()[1]) {
							mimicArray.add(e);
						}
					}
					continue;
				}

			}
			if (mimicArray.size() > 0) {
				terminal.updateLocalEditKey(mimicArray);
				mimicArray.clear();
			}
			try {
				Thread.sleep(1000 / 50);
			} catch (Exception exc) {
			}
		}
	}

	public synchronized void setLocalText(String text) {
		this.localText = text;
	}

	/**
	 * The reply is framed as terminator, character 1, text, character 1. Example: ("\r", "abc")
	 * sends "\r", 1, "abc", 1. The comparison is by reference, so only the very localText object,
	 * passed in Local Edit, is replaced by character 2.
	 */
	public synchronized void localEditComplete(String terminateStr,
			String sendStr) {
		if (sendStr == localText && localText != null && this.localEdit) {
			sendStr = String.valueOf((char) 2);
		}

		sendStr = terminateStr + String.valueOf((char) 1) + sendStr
				+ String.valueOf((char) 1);
		if (terminal.protoDebug)
			terminal
					.updateDebugWindow("Sending local edit complete - " + sendStr);
		sendData(sendStr);
	}

	private synchronized void localEditTerminate(String sendStr) {
		// Check the current local edit state
		if (this.terminal.txtLocal != null && this.terminal.txtLocal.isVisible()) {
			typeAheadTerminate(sendStr, true);
		} else {
			sendData(sendStr);
		}
	}

	/**
	 * Pending keys are flushed to the field first. The field text is then sent if it differs from
	 * localText, or character 2 if it does not; the field is hidden and processAhead is set to
	 * keepRunning.
	 */
	private synchronized void typeAheadTerminate(String sendStr,
			boolean keepRunning) {
		String completeStr = String.valueOf((char) 2);

		/*
		 * Our buffer has now been copied to the txtLocal textbox so clear our
		 * keystroke array to clear up space for more from txtLocal
		 */
		if (mimicArray.size() > 0) {
			terminal.updateLocalEditKey(mimicArray);
			mimicArray.clear();
		}

		if (!String.valueOf(terminal.txtLocal.getPassword()).equals(localText)) {
			completeStr = String.valueOf(terminal.txtLocal.getPassword());
		}
		localEditComplete(sendStr, completeStr);

		terminal.updateLocalEditVisibility(false);
		processAhead = keepRunning;
	}

	private synchronized void typeAheadTerminate(String sendStr) {
		typeAheadTerminate(sendStr, false);
	}

	/**
	 * Rebuilds the outgoing string from the stored event data; a type not handled here gives null.
	 */
	private String getBufferString(EditBufferObject bufferObject) {
		String returnStr = null;
		Object[] data = bufferObject.getData();

		if (bufferObject.getType() == EditBufferObject.Type.MOUSE)
			returnStr = getMouseEvent((Integer) data[0], (Integer) data[1], (Point) data[2]);
		if (bufferObject.getType() == EditBufferObject.Type.SCROLL)
			returnStr = getWheelEvent((Integer) data[0], (Integer) data[1]);
		if (bufferObject.getType() == EditBufferObject.Type.KEY)
			returnStr = getLocalEditComplete((KeyEvent) data[0]);
		return returnStr;
	}

	/**
	 * Unlike getKeyPressed, Enter gives CR alone here, and any key without a mapping falls back to
	 * its typed character.
	 */
	public String getLocalEditComplete(KeyEvent e) {
		String keyValue = null;
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			keyValue = String.valueOf((char) 27);
		}
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			keyValue = String.valueOf((char) 13);
		}
		if (e.getKeyCode() != KeyEvent.VK_ESCAPE
				&& e.getKeyCode() != KeyEvent.VK_ENTER)
			keyValue = getKeyPressed(e);
		if (keyValue == null)
			keyValue = String.valueOf(e.getKeyChar());
		return keyValue;
	}

	public void mouseClicked(int button, int clickCount, Point position) {
		if (button != MouseEvent.BUTTON1) // Only supports Left-Click for the moment
			return;

		// Once the first event after MSG has been answered, later clicks in Local Edit are queued
		// for the type-ahead thread.
		if (this.localEdit && !localEditFirstEvent) {
			this.localEditBuffer.add(new EditBufferObject(
					EditBufferObject.Type.MOUSE, new Object[] {
							Integer.valueOf(button),
							Integer.valueOf(clickCount), position }));
			return;
		}

		String sendStr = getMouseEvent(button, clickCount, position);

		if (terminal.protoDebug)
			terminal.updateDebugWindow("Sending mouse click" + sendStr);
		if (sendStr != null)
			localEditTerminate(sendStr);
	}

	public String getMouseEvent(int button, int clickCount, Point position) {
		// Clearing the flag makes later events in Local Edit go to the queue.
		localEditFirstEvent = false;
		String sendStr = null;
		if (button == MouseEvent.BUTTON1) // Only supports Left-Click for the moment
		{
			// Encoded as character 127, '1', then column and row each offset by 32. Example:
			// position (5,2) gives 127, "1", "%", and a double quote.
			String xPos = String.valueOf((char) (32 + position.x));
			String yPos = String.valueOf(((char) (32 + position.y)));
			sendStr = String.valueOf((char) 127) + "1" + xPos + yPos;
			return sendStr;
		}
		return null;
	}

	public void mouseWheelMoved(int scrollType, int noUnits) {
		if (this.localEdit && !localEditFirstEvent) {
			this.localEditBuffer.add(new EditBufferObject(
					EditBufferObject.Type.SCROLL, new Object[] {
							Integer.valueOf(scrollType),
							Integer.valueOf(noUnits) }));
			return;
		}

		localEditFirstEvent = false;
		String sendStr = getWheelEvent(scrollType, noUnits);

		if (terminal.protoDebug)
			terminal.updateDebugWindow("Sending mouse wheel" + sendStr);
		localEditTerminate(sendStr);
	}

	public String getWheelEvent(int scrollType, int noUnits) {
		// Character 127 followed by the scroll type and unit count in decimal. Example: type 1 and
		// -3 units give 127 then "1-3".
		String sendStr = String.valueOf((char) 127) + String.valueOf(scrollType)
				+ String.valueOf(noUnits);
		return sendStr;
	}

	public void buttonPanePressed(String buttonName) {
		// Character 127, "9", the button name, then 127 to close it.
		String sendStr = String.valueOf((char) 127) + String.valueOf(9)
				+ buttonName + String.valueOf((char) 127);
		if (terminal.protoDebug)
			terminal.updateDebugWindow("Sending Button Pane" + sendStr);
		localEditTerminate(sendStr);
	}

	/**
	 * Returns how many characters from the ESC were consumed, -1 when more are needed (also for
	 * text shorter than two characters), -2 for a graphics replacement, or the value from
	 * specialFunctions. Positional arguments are offset by 32. Example: ESC, '=', '%', '*' sets
	 * row 5 and column 10 and returns 4.
	 */
	private int wyseEmulation(String messagestr) throws Exception {
		int returnint = -1;
		char[] bits = messagestr.toCharArray();

		int clen = 0;
		char newchar = (char) 0;
		int noInsert = 0;
		int keyno = 0;
		String attr = null;

		if (bits.length > 1) {
			if (bits[0] == (char) 27) {
				returnint = 0;

				switch (bits[1]) {
				case 42: // Memory Clear
					clearScreen();
					returnint = 2;
					break;
				case 43: // Clear Screen
					clearScreen();
					returnint = 2;
					break;
				case 89: // Clear Screen to End
					clearEOL();
					// Clears the rest of the cursor line and then every row below it.
					deleteArea(0, cursorY + 1, width, height - cursorY - 1,
							(char) 0x20, "0~0~0~0~0~0~0");
					returnint = 2;
					break;
				case 84: // Clear Line to End
					returnint = clearEOL();
					break;
				case 116: // Clear Line to End
					returnint = clearEOL();
					break;
				case 61: // Set Cursor Position
					returnint = -1;
					if (messagestr.length() > 3) {
						setCursorPosition((bits[3] - 32), (bits[2] - 32));
						returnint = 4;
					}
					break;
				case 67: // Insert n-No of Spaces
					returnint = -1;
					if (messagestr.length() > 2) {
						// Writes the spaces over the existing cells with their current attributes
						// rather than shifting text right.
						noInsert = (bits[2] - 32);
						newchar = ' ';
						for (int i = 0; i < noInsert; i++) {
							attr = getAttributes(cursorX, cursorY);
							putChar(cursorX, cursorY, newchar, attr);
							cursorX++;
						}
						setCursorPosition(cursorX, cursorY);
						returnint = 3;
					}
					break;
				case 69: // Insert New Line
					insertLine(cursorY);
					returnint = 2;
					break;
				case 82: // Delete Current Line
					deleteLine(cursorY);
					returnint = 2;
					break;
				case 115: // Save or restore screen
					returnint = -1;
					if (messagestr.length() > 2) {
						returnint = 3;
						// An even digit saves into slot digit-48; restoreScreen uses digit-49, so
						// '3' restores what '2' saved.
						if (bits[2] == '0' || bits[2] == '2' || bits[2] == '4'
								|| bits[2] == '6' || bits[2] == '8') {
							try {
								saveScreen(bits[2]);
							} catch (Exception exc) {
								System.out
										.println("Unable to save screen information");
							}
						} else {
							try {
								restoreScreen(bits[2]);
							} catch (Exception exc) {
								System.out
										.println("Unable to retrieve screen information");
							}
						}
					}
					break;
				case 117: // Save Screen Attributes
					returnint = -1;
					if (messagestr.length() > 3) {
						returnint = 4;
						clen = (bits[2] - 32);
						// The count of attribute cells is offset by 32; '0' saves them from the
						// cursor onward and any other value restores them.
						if (bits[3] == '0') {
							try {
								saveAttributes(clen);
							} catch (Exception exc) {
								System.out
										.println("Unable to save screen attribute information");
							}
						} else {
							try {
								restoreAttributes(clen);
							} catch (Exception exc) {
								System.out
										.println("Unable to retrieve screen attribute information");
							}
						}
					}
					break;
				case 32: // Send OS type
					sendData(UVTerm.getOSType());
					returnint = 2;
					break;
				case 47: // Set dim
					returnint = -1;
					if (messagestr.length() > 2) {
						if (bits[2] == '1') {
							terminal.getComms().dimOn = true;
						} else {
							terminal.getComms().dimOn = false;
						}
						returnint = 3;
					}
					break;

				case 40: // Dim off
					terminal.getComms().dimOn = false;
					returnint = 2;
					break;

				case 41: // Dim on

					terminal.getComms().dimOn = true;
					returnint = 2;
					break;
				case 102: // Colour off

					terminal.getComms().useColor = false;
					returnint = 2;
					break;
				case 109: // Mouse support
					returnint = -1;
					if (messagestr.length() > 2) {
						if (terminal.table.get("MouseSupport").toString()
								.equalsIgnoreCase("1"))
							terminal.guiterminal.updateMouse(String
									.valueOf(bits[2]));
						returnint = 3;
					}
					break;
				case 96: // Hidden Cursor
					returnint = -1;
					if (messagestr.length() > 2) {
						// '0' hides the cursor and also turns colour off; '1' shows it.
						if (bits[2] == '0') {
							terminal.getComms().useColor = false;
							showCursor = false;
						}
						if (bits[2] == '1')
							showCursor = true;
						returnint = 3;
					}
					break;
				case 103: // Copy Characters
					returnint = -1;
					// These commands are dispatched only once their fixed-length argument block
					// has arrived; the helpers return that block length.
					if (messagestr.length() >= 8) {
						returnint = copyCellsVert(bits);
					}
					break;
				case 104: // Copy Characters
					returnint = -1;
					if (messagestr.length() >= 9) {
						returnint = copyCellsHoriz(bits);
					}
					break;
				case 90: // Draw Box
					returnint = -1;
					if (messagestr.length() >= 14) {
						returnint = drawBox(bits);
					}
					break;
				case 71: // Color Modes
					returnint = -1;
					if (messagestr.length() > 2) {
						terminal.getComms().useColor = true;
						// Every colour mode first turns colour on with the default pair; 'p' also
						// turns dim on, '4' swaps the pair, and '0' turns dim off.
						terminal.getComms().colorFlag = String.valueOf(65)
								+ "~" + String.valueOf(66);
						if (bits[2] == 'p')
							terminal.getComms().dimOn = true;
						if (bits[2] == '4')
							terminal.getComms().colorFlag = String
									.valueOf(66)
									+ "~" + String.valueOf(65);
						if (bits[2] == '0')
							terminal.getComms().dimOn = false;
						returnint = 3;
					}
					break;
				case 99: // Color Cells
					returnint = -1;
					if (messagestr.length() >= 9) {
						returnint = colorCells(bits);
					}
					break;
				case 122: // Define Function Keys
					returnint = -1;
					// Definition text runs up to character 127 at index 3 or later; the key number
					// is offset by 63. Example: ESC, 'z', '@', "abc", 127 sets fkeys[1], the
					// string sent for F1, and returns 7.
					if (messagestr.indexOf(127, 3) != -1) {
						keyno = (bits[2] - 63);
						int kstart = 3;
						terminal.getComms().fkeys[keyno] = "";
						while (bits[kstart] != (char) 127) {
							terminal.getComms().fkeys[keyno] += String
									.valueOf(bits[kstart]);
							kstart++;
						}
						returnint = kstart + 1;
					}
					break;
				case 51:
					returnint = 2;
					break;
				case 36: // Start Printer
					terminal.getComms().printerOn = true;
					fileBuffer.clear();
					terminal.getComms().printClose = String.valueOf((char) 26);
					returnint = 2;
					break;
				case 70: // Specials
					returnint = -1;
					if (messagestr.length() > 2)
						returnint = specialFunctions(bits);
					break;
				case 72: // Graphics characters
					returnint = -1;
					if (messagestr.length() > 2) {
						returnint = 3;
						switch (bits[2]) {
						case 2:
							terminal.getComms().graphicsOn = true;
							break;
						case 3:
							terminal.getComms().graphicsOn = false;
							break;
						default:
							// Only a code other than 2 or 3 yields -2, which makes putChar show
							// replaceChar and skip ESC H and the code.
							replaceChar = getGraphicsChar(bits[2]);
							returnint = -2;
						}
					}
					break;

				default:
					// Unknown sequences consume only the ESC.
					returnint = 1;
				}
			}
		}
		return returnint;
	}

	private int colorCells(char[] bits) {
		// Arguments: foreground code at 2, background at 3, intensity at 5, width and height at 7
		// and 8, both offset by 32. Intensity '2' adds 8 to the foreground. Width 0 only turns
		// colour on for later text; height -5 (code 27 at index 8) sets GRID_ATTRIBUTES, the fill
		// used by the copy commands.
		int w = bits[7] - 32;
		int h = bits[8] - 32;
		int fcolor = bits[2];
		int bcolor = bits[3];
		char intensity = bits[5];

		if (intensity == 50) {
			fcolor += 8;
		}

		terminal.getComms().colorFlag = Integer.toString(fcolor) + "~"
				+ Integer.toString(bcolor);
		if (w == 0) {
			terminal.getComms().useColor = true;
		}
		if (h == -5) {
			GRID_ATTRIBUTES = "0~" + terminal.getComms().colorFlag + "~0~0~0~0";
		}

		String newattr = "";
		String currattr[];
		// The rectangle starts at the cursor and is clipped at the screen edges; only fields 1 and
		// 2 of each cell change.
		for (int rowloop = cursorY; rowloop < cursorY + h; rowloop++) {
			if (rowloop >= height)
				break;
			for (int colloop = cursorX; colloop < cursorX + w; colloop++) {
				if (colloop >= width)
					break;
				currattr = getAttributes(colloop, rowloop).split("~");
				newattr = currattr[0] + "~"
						+ terminal.getComms().colorFlag;

				newattr += "~" + currattr[3] + "~" + currattr[4] + "~"
						+ currattr[5];
				newattr += "~" + currattr[6];
				charAttributes[rowloop][colloop] = newattr;
			}
		}
		markRefresh(cursorY, h);
		return 9;
	}

	private int copyCellsHoriz(char[] bits) {
		// Arguments: rectangle x, y, w, h, direction at 6, step count at 7 (offset 32) and
		// attribute mode at 8, where '1' moves attributes with the characters and '2' also fills
		// the vacated column with GRID_ATTRIBUTES. Example: "ABCD" with direction '0' and one step
		// becomes "BCD ".
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		char c;
		int noColumns = bits[7] - 32;

		for (int moveloop = 0; moveloop < noColumns; moveloop++) {
			if (bits[6] == '0') {
				for (int rowloop = 0; rowloop < h; rowloop++)
					for (int colloop = 0; colloop < w - 1; colloop++) {
						c = getChar(colloop + x + 1, rowloop + y);
						String attr = getAttributes(colloop + x, rowloop + y);
						if (bits[8] == '1' || bits[8] == '2')
							attr = getAttributes(colloop + x + 1, rowloop + y);
						putChar(colloop + x, rowloop + y, c, attr);
					}

				for (int rowloop = 0; rowloop < h; rowloop++) {
					String attr = getAttributes(x + w - 1, rowloop + y);
					if (bits[8] == '2')
						attr = GRID_ATTRIBUTES;
					putChar(x + w - 1, rowloop + y, (char) 0x20, attr);
				}
			} else {
				// Shifting right runs from the right end so that no source cell is overwritten
				// before it is read; the left column is blanked.
				for (int rowloop = h - 1; rowloop > -1; rowloop--)
					for (int colloop = w - 1; colloop > 0; colloop--) {
						c = getChar(colloop + x - 1, rowloop + y);
						String attr = getAttributes(colloop + x, rowloop + y);
						if (bits[8] == '1' || bits[8] == '2')
							attr = getAttributes(colloop + x - 1, rowloop + y);
						putChar(colloop + x, rowloop + y, c, attr);
					}

				for (int rowloop = 0; rowloop < h; rowloop++) {
					String attr = getAttributes(x, rowloop + y);
					if (bits[8] == '2')
						attr = GRID_ATTRIBUTES;
					putChar(x, rowloop + y, (char) 0x20, attr);
				}
			}
		}
		return 9;
	}

	private int copyCellsVert(char[] bits) {
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		String attr;
		char c;

		// A rectangle at row 0 is left unchanged.
		if (y == 0)
			return 8;

		// '0' moves each row up from the row below and blanks the bottom row; '2' blanks the whole
		// rectangle; other values move rows down, bottom first, and blank the top row. Example:
		// rows "A", "B", "C" with '0' become "B", "C", blank.
		if (bits[6] == '0' || bits[6] == '2') {
			for (int rowloop = 0; rowloop < h - 1; rowloop++)
				for (int colloop = 0; colloop < w; colloop++) {
					if (bits[6] == '2') {
						attr = getAttributes(colloop + x, rowloop + y);
						if (bits[7] == '2')
							attr = GRID_ATTRIBUTES;
						putChar(colloop + x, rowloop + y, (char) 0x20, attr);
					} else {
						attr = getAttributes(colloop + x, rowloop + y);
						if (bits[7] == '1' || bits[7] == '2')
							attr = getAttributes(colloop + x, rowloop + y + 1);
						c = getChar(colloop + x, rowloop + y + 1);
						putChar(colloop + x, rowloop + y, c, attr);
					}
				}

			for (int colloop = 0; colloop < w; colloop++) {
				attr = getAttributes(colloop + x, y + h - 1);
				if (bits[7] == '2')
					attr = GRID_ATTRIBUTES;
				putChar(colloop + x, y + h - 1, (char) 0x20, attr);
			}
		} else {
			for (int rowloop = h - 1; rowloop > 0; rowloop--)
				for (int colloop = w - 1; colloop > -1; colloop--) {
					if (bits[6] == '2') {
						attr = getAttributes(colloop + x, rowloop + y);
						putChar(colloop + x, rowloop + y, (char) 0x20, attr);
					} else {
						attr = getAttributes(colloop + x, rowloop + y);
						if (bits[7] == '1' || bits[7] == '2')
							attr = getAttributes(colloop + x, rowloop + y - 1);
						c = getChar(colloop + x, rowloop + y - 1);
						putChar(colloop + x, rowloop + y, c, attr);
					}
				}

			for (int colloop = 0; colloop < w; colloop++) {
				attr = getAttributes(colloop + x, y);
				if (bits[7] == '2')
					attr = GRID_ATTRIBUTES;
				putChar(colloop + x, y, (char) 0x20, attr);
			}
		}
		return 8;
	}

	/**
	 * Handles ESC F followed by a command character. The result counts characters from the ESC,
	 * and is -1 while the payload terminator has not yet arrived.
	 */
	private int specialFunctions(char[] bits) throws Exception {
		int returnint = 0;
		int x = 0;

		switch (bits[2]) {
		case 71: // Import Excel on client
			// If the download finishes at once, everything through the first character 26 is
			// consumed; otherwise the whole remaining chunk is consumed and nextChar pauses the
			// loop, so later chunks go to the download branch of putChar.
			terminal.getComms().downloadingFile = utils.BeginDownload(
					UVTerm.frame, socketString.substring(charIndex),
					"GenExcel");
			if (!terminal.getComms().downloadingFile) {
				terminal.getComms().data = socketString.substring(charIndex)
						.split(String.valueOf((char) 26));
				returnint = terminal.getComms().data[0].length() + 1;
			} else
				returnint = socketString.substring(charIndex).length() + 1;
			terminal.getComms().nextChar = !terminal.getComms().downloadingFile;
			break;
		case 69: // Export Excel on client
			// Needs two character-26 separators with text after the second; split drops trailing
			// empty parts, so a chunk ending at the second separator still returns -1. It consumes
			// both parts and both separators.
			terminal.getComms().data = socketString.substring(charIndex).split(
					String.valueOf((char) 26));
			if (terminal.getComms().data.length < 3) {
				returnint = -1;
				return returnint;
			}

			try {
				FileOutputStream fa = new FileOutputStream(AppConfig
						.createSessionFile("excel", ".txt"));
				BufferedWriter stra = new BufferedWriter(new OutputStreamWriter(
						fa, txt_encoding));
				stra.write(socketString.substring(charIndex));
				stra.close();
				fa.close();
			} catch (Exception e) {
			}

			new Thread(new Runnable() {
				public void run() {
					ProgressDialog d = terminal.setProgressDialog(
							"Exporting to Spreadsheet...", true, 0);
					utils.JXLExport(d, terminal.getComms().data);
					terminal.closeProgressDialog();
				}
			}).start();
			returnint = terminal.getComms().data[0].length()
					+ terminal.getComms().data[1].length() + 2;
			break;
		case 80: // Reconnect on new port
			// Port digits run up to character 26. Up to 10 connection attempts are made 500 ms
			// apart; on success the remote menu is resent, or one chunk is read with a 15-second
			// timeout and appended to socketString so this same putString loop handles it. Any
			// failure returns -3.
			x = 3;
			String newPort = "";
			if (String.valueOf(bits).indexOf(26, x) == -1)
				return -1; // the rest comes in a later read
			while (bits[x] != (char) 26) {
				newPort += String.valueOf(bits[x]);
				x++;
			}
			if (!newPort.equals("") && terminal.getComms() != null) {
				String host = terminal.getComms().getHost();
				try {
					if (terminal.getProgressDialog() != null)
						terminal.getProgressDialog().stateChanged(
								new ChangeEvent("Attempting connection on new Port "
												+ newPort
												+ "..."));

					terminal.getComms().disconnect();
					int attempts = 0;
					while (attempts < 10) {
						if (terminal.getProgressDialog() != null)
							terminal.getProgressDialog()
									.stateChanged(
											new ChangeEvent("Attempt "
															+ String.valueOf(attempts + 1)
															+ " on port "
															+ newPort
															+ "..."));
						try {
							terminal.getComms().connect(host, Integer.parseInt(newPort), terminal);
						} catch (Exception excInner) {
							attempts++;
							Thread.sleep(500);
							continue;
						}
						break;
					}
					if (attempts == 10)
						throw new Exception("Timeout");
					
					if (terminal.activeHandle > 0) {
						terminal.getComms().sendData(terminal.getRemoteMenuString(), terminal);
					} else {
						if (terminal.getProgressDialog() != null)
							terminal.getProgressDialog().stateChanged(
									new ChangeEvent("Validating Connection..."));
						terminal.getComms().setTimeOut(15000);
						String readString = terminal.getComms().readData(terminal);
						if (readString.equalsIgnoreCase("socketclosed")) {
							Thread.sleep(500);
							if (terminal.getProgressDialog() != null)
								terminal.getProgressDialog()
										.stateChanged(
												new ChangeEvent("Re-Validating Connection..."));
							readString = terminal.getComms().readData(terminal);
							if (readString.equals("socketclosed"))
								throw new Exception("Unable to connect");
						}
						terminal.getComms().setTimeOut(0);
						socketString.append(readString);
					}					
				} catch (Exception exc) {
					return -3;
				}
			}
			returnint = x + 1;
			break;
		case 66:
		case 73:
		case 76:
		case 82:
		case 83:
		case 84: // Notify UVTerm
			x = 3;
			String dataString = "";
			if (String.valueOf(bits).indexOf(26, x) == -1)
				return -1; // the rest comes in a later read
			while (bits[x] != (char) 26) {
				dataString += String.valueOf(bits[x]);
				x++;
			}
			if (bits[2] == 'R')
				Utilities.webBrowse(dataString);
			if (bits[2] == 'B')
				utils.webSave(UVTerm.frame, terminal.getComms(), dataString, terminal);
			if (bits[2] == 'L')
				localEditBegin(dataString);
			if (bits[2] == 'S')
				remoteSession(dataString);
			if (bits[2] == 'I')
				Utilities
						.displayImage(UVTerm.frame, dataString);
			if (bits[2] == 'T') {
				final String titles = dataString;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						UVTerm.updateAllTitles(titles);
					}
				});
			}

			returnint = (x + 1);
			break;
		case 112: // Display message on pole display
			x = 3;
			String messageStr = "";
			// Message text runs up to '~' and is sent to the pole display only when it is not
			// empty.
			if (String.valueOf(bits).indexOf(126, x) == -1)
				return -1; // the rest comes in a later read
			while (bits[x] != (char) 126) {
				messageStr += String.valueOf(bits[x]);
				x++;
			}
			if (messageStr.length() > 0)
				utils.PoleDisplay(messageStr,
						AppConfig.getProperty("A", "pole"));
			returnint = x + 1;
			break;
		case 85: // Selecting a file and upload to host
			
			terminal.getComms().data = socketString.substring(charIndex).split(String.valueOf((char) 26));
			if (socketString.indexOf(String.valueOf((char) 26), charIndex) == -1) {
				returnint = -1; // the rest of the size comes in a later read
				return returnint;
			}
			// The upload size is the digits after ESC F U, before the first character 26. Example:
			// "1024" followed by character 26 gives 1024.
			int uploadSize = Integer.parseInt(terminal.getComms().data[0].substring(3));
			JFileChooser fs = new JFileChooser();
			UploadFileFilter txtFilter = new UploadFileFilter("txt", "Text Files");
			UploadFileFilter excelFilter = new UploadFileFilter(
					new String[] { "csv", "xls" }, "Spreadsheet Files");
			fs.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fs.setAcceptAllFileFilterUsed(false);
			fs.setMultiSelectionEnabled(false);
			fs.addChoosableFileFilter(txtFilter);
			fs.addChoosableFileFilter(excelFilter);
			
			int retval = fs.showOpenDialog(UVTerm.frame);
			if (retval == JFileChooser.APPROVE_OPTION) {
				File uploadFile = fs.getSelectedFile();
				// A chosen .xls file is first converted to CSV; if that fails, the rest of the
				// chunk is consumed without uploading.
				if (uploadFile.getName().toUpperCase().endsWith(".XLS")) {
					String appPath = System.getProperty("user.home")
							+ System.getProperty("file.separator") + "UVTerm";
					try {
						uploadFile = UNIBASE_REPORTING.GENEXCEL.Utilities
								.JXLConvertToCSV(uploadFile, appPath);
						uploadFile.deleteOnExit();
					} catch (Exception exc) {
						JOptionPane
								.showMessageDialog(
										null,
										"Could not convert to CSV - "
												+ exc.getMessage(), "Error",
										JOptionPane.ERROR_MESSAGE);
						returnint = socketString.substring(charIndex).length();
						break;
					}				
				}
				terminal.getComms().uploadingFile = utils.BeginUpload(UVTerm.frame,terminal.getComms(), uploadFile, uploadSize, terminal);
				terminal.getComms().nextChar = !terminal.getComms().uploadingFile;
			}
			// The whole remaining chunk counts as consumed; while an upload runs, that text is cut
			// from socketString and nextChar pauses the loop.
			returnint = socketString.substring(charIndex).length();
			if (terminal.getComms().uploadingFile)
				socketString = socketString.delete(charIndex, socketString
						.length());
			break;
		default:
			returnint = 2;
		}
		return returnint;
	}

	private void saveAttributes(int colLen) throws IOException {
		// All width entries are blanked first, so a later restore of a longer span puts back empty
		// attributes.
		for (int colloop = 0; colloop < width; colloop++)
			terminal.getComms().row_save[colloop] = "";

		for (int colloop = 0; colloop < colLen; colloop++)
			terminal.getComms().row_save[colloop] = charAttributes[cursorY][cursorX
					+ colloop];
	}

	private void restoreAttributes(int colLen) throws IOException {
		for (int colloop = 0; colloop < colLen; colloop++)
			charAttributes[cursorY][cursorX + colloop] = terminal.getComms().row_save[colloop];
		markRefresh(cursorY, 1);
	}

	private void saveScreen(int charNo) throws IOException {
		// Characters are stored row-major as one string and attributes as one string with '|'
		// after each cell, so a restore can index both by the same counter.
		int screenNo = (charNo - 48);
		terminal.getComms().screen_saves[screenNo] = ""; // Reset the screen save
		terminal.getComms().screena_saves[screenNo] = ""; // Reset the attribute screen save
		terminal.getComms().button_saves[screenNo] = null;
		
		for (int rowloop = 0; rowloop < height; rowloop++) {
			for (int colloop = 0; colloop < width; colloop++) {
				terminal.getComms().screen_saves[screenNo] += charArray[rowloop][colloop];
				terminal.getComms().screena_saves[screenNo] += charAttributes[rowloop][colloop] + "|";
			}
		}
		
		terminal.getComms().button_saves[screenNo] = UVTerm.buttonPanel;
	}

	private void restoreScreen(int charNo) throws IOException {
		int screenNo = (charNo - 48);
		// The slot is the digit minus 49, so an odd digit restores the slot saved by the even
		// digit below it; a slot never saved throws, and wyseEmulation catches that and prints a
		// message.
		screenNo--;

		int charcount = 0;
		String[] screen_a = terminal.getComms().screena_saves[screenNo]
				.split("\\|");
		for (int rowloop = 0; rowloop < height; rowloop++) {
			for (int colloop = 0; colloop < width; colloop++) {
				charArray[rowloop][colloop] = terminal.getComms().screen_saves[screenNo]
						.charAt(charcount);
				charAttributes[rowloop][colloop] = screen_a[charcount];
				charcount++;
			}
		}
		markRefresh(0, height);
		UVTerm.addButtonPanel(terminal.getComms().button_saves[screenNo]);
	}

	/**
	 * Each step past the bottom saves the top row to the scrollback, shifts the screen up and
	 * moves the cursor back, so cursorY ends on the last row.
	 */
	private void nextRow() {
		markRefresh(cursorY, 1);
		cursorY++;
		while (cursorY > height - 1) {
			copyToBuffer();
			shuffleUp();
			cursorY--;
		}
		markRefresh(cursorY, 1);
	}

	private void clearScreen() {
		deleteArea(0, 0, width, height, (char) 0x20, "0~0~0~0~0~0~0");
		cursorX = 0;
		cursorY = 0;
	}

	/**
	 * Returns 2 so that wyseEmulation can use the result as the length of the two-character
	 * sequence.
	 */
	private int clearEOL() {
		deleteArea(cursorX, cursorY, width - cursorX, 1, (char) 0x20,
				"0~0~0~0~0~0~0");
		return 2;
	}

	private int drawBox(char[] bits) {
		// Width and height are offset by 33, so w is the column distance from the left edge to the
		// right edge. Example: '%' gives w = 4 and a box five columns wide. Only characters change
		// and attributes stay as they were; replaceChar ends as the last corner glyph.
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 33;
		int h = bits[5] - 33;

		for (int colloop = x + 1; colloop < x + w; colloop++) {
			charArray[y][colloop] = getGraphicsChar((char) 58);
			charArray[y + h][colloop] = getGraphicsChar((char) 58);
		}
		markRefresh(y, 1);
		markRefresh(y + h, 1);

		for (int rowloop = y + 1; rowloop < y + h; rowloop++) {
			charArray[rowloop][x] = getGraphicsChar((char) 54);
			charArray[rowloop][x + w] = getGraphicsChar((char) 54);
		}
		markRefresh(y + 1, h - 1);

		charArray[y][x] = getGraphicsChar((char) 50);
		charArray[y][x + w] = getGraphicsChar((char) 51);
		charArray[y + h][x] = getGraphicsChar((char) 49);
		charArray[y + h][x + w] = getGraphicsChar((char) 53);
		return 14;
	}

	public void disconnect() {
		clearScreen();
		this.redraw();
	}
}
