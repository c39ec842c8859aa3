/*
 * Swing panel for one terminal session: a character display driven by the emulation object, a
 * floating text field for local editing, and a side scroll bar, with keyboard, mouse and focus
 * events routed to the emulation. The online methods fill slot 0 of a table of protocol handlers
 * and start a reader thread in run, which passes each received string through processReadData into
 * the emulation until the socket closes or offLine lets the thread go. Sub-sessions to other hosts
 * take further slots; each remembers the slot that opened it, and activeHandle picks the slot that
 * getComms, run and pasting use. Status, title and disconnect-button changes are posted to the
 * event thread because the reader and connect threads also make them.
 */
package display;

import comms.ProtocolHandler;

import emulation.AppConfig;
import emulation.EnhancedWyse50;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import synefen.UVTerm;

/**
 * Runnable supplies the reader loop; as ClipboardOwner it is told when another program takes the
 * clipboard, and then clears the on-screen selection.
 */
public class Terminal extends JPanel implements Runnable, ClipboardOwner {
	public SwingTerminal guiterminal;
	protected EnhancedWyse50 emulation;
	/**
	 * Ten connection slots: slot 0 holds the controller connection made by online, the others hold
	 * sub-sessions opened by openRemoteSession.
	 */
	protected ProtocolHandler[] handler = new ProtocolHandler[10];
	/**
	 * Index into handler of the connection that reads and writes now; getComms returns
	 * handler[activeHandle], which is null when that slot is empty.
	 */
	public int activeHandle = 0;
	/**
	 * The one thread allowed to read; run keeps looping only while this field still names it, so
	 * setting it to null or to a new thread stops the old reader.
	 */
	private volatile Thread reader;

	public Clipboard clipboard = null;
	public String host;
	public int port;
	public JPasswordField txtLocal = null;
	/**
	 * Column and row, taken from updateLocalEdit, where the local-edit field sits;
	 * updateLocalEditPosition turns them into pixels.
	 */
	private Point pntLastLocal = null;
	private JLayeredPane layeredPane;
	private JScrollBar scrollBar;
	/**
	 * Fields of the last openRemoteSession string: index 1 host, 2 user name, 3 an extra login
	 * field, 4 the text getRemoteMenuString sends.
	 */
	private String[] remoteParms = null;
	private KeyListener keyListener = null;
	public Hashtable table = null;
	private DebugPanel debug = null;
	public boolean socketDebug = false;
	public boolean guiDebug = false;
	public boolean protoDebug = false;
	public URLPanel URLPane = null;
	private int tabPaneNumber = 0;
	private Terminal term = null;
	public boolean closed = false;
	/**
	 * online reports progress through this dialog without a null check, so setProgressDialog must
	 * run before online(String, int, String).
	 */
	private volatile ProgressDialog prgDialog = null;
	public String[] lastConnectInfo = null;
	
	/**
	 * parameters needs at least three entries, stored in table under PoleDisplay, LocalEdit and
	 * MouseSupport; the string "1", in any case, means a flag is on.
	 */
	public Terminal(Object[] parameters, int tabNumber) {
		emulation = new EnhancedWyse50(80, 24, this);
		Font terminalFont = null;
		// Runs after the emulation is built because it writes emulation.socketConn.
		readSettings();
		tabPaneNumber = tabNumber;
		table = new Hashtable();
		table.put("PoleDisplay", parameters[0]);
		boolean localEdit = parameters[1].toString().equalsIgnoreCase("1");
		table.put("LocalEdit", parameters[1]);
		boolean mouseSupport = parameters[2].toString().equalsIgnoreCase("1");
		table.put("MouseSupport", parameters[2]);
		term = this;
		terminalFont = AppConfig.getFont();
		txtLocal = new JPasswordField(30);
		txtLocal.setVisible(false);
		txtLocal.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Echo char 0 shows typed text plainly; updateLocalEdit switches to '*' for the password
		// mode.
		txtLocal.setEchoChar((char) 0);
		// Without this, Tab would move focus away instead of reaching the key listener and the
		// emulation.
		txtLocal.setFocusTraversalKeysEnabled(false);
		// Only key presses go to the emulation; typed and released events are dropped, and
		// updateLocalEditKey detaches this listener while it replays keys.
		keyListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (emulation != null && emulation instanceof ITerminalInput)
					emulation.processKeyStroke(e, false);
			}

			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

		};
		txtLocal.addKeyListener(keyListener);
		txtLocal.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicks count only while the field is read-only (the "b" mode of updateLocalEdit)
				// and mouse support is on; the point is moved from field to display coordinates,
				// then to a character cell.
				if (!txtLocal.isEditable() && guiterminal.bMouse && emulation != null && emulation instanceof ITerminalInput) {
					Point calcPoint = SwingUtilities.convertPoint(txtLocal, e.getPoint(), guiterminal);
					emulation.mouseClicked(e.getButton(), e.getClickCount(), guiterminal.getCharPoint(calcPoint));
				}
			}
		});
		txtLocal.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!txtLocal.isEditable() && guiterminal.bMouse && emulation != null && emulation instanceof ITerminalInput)
					emulation.mouseWheelMoved(e.getScrollType(), e.getScrollAmount());
			}

		});
		guiterminal = new SwingTerminal(emulation, terminalFont);
		guiterminal.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent evt) {
				if (guiDebug)
					updateDebugWindow("Setting cursor");
				guiterminal.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				UVTerm.updateDetails(term);
			}

			public void focusLost(FocusEvent evt) {
				if (guiDebug)
					updateDebugWindow("Destroying cursor");
				guiterminal.setCursor(Cursor.getDefaultCursor());
			}
		});
		// If the system clipboard is unavailable, clipboard stays null and copyToClipBoard does
		// nothing.
		try {
			clipboard = getToolkit().getSystemClipboard();
		} catch (Exception ex) {
			System.out.println("Error getting clipboard reference");
		}
		layeredPane = new JLayeredPane();
		// JLayeredPane has no layout manager, so the display is sized by hand in getPreferredSize
		// and setBounds; the field in MODAL_LAYER floats above the character cells.
		layeredPane.add(guiterminal, JLayeredPane.DEFAULT_LAYER);
		layeredPane.add(txtLocal, JLayeredPane.MODAL_LAYER);
		setLayout(new BorderLayout());
		scrollBar = new JScrollBar();
		scrollBar.setVisible(false);
		add(scrollBar, BorderLayout.EAST);
		add(layeredPane, BorderLayout.CENTER);
		guiterminal.setScrollbar(scrollBar);
		setBackground(AppConfig.getColor("background", Color.BLUE));
	}

	public DebugPanel getDebugPane() {
		return debug;
	}

	public void setDebugPane(DebugPanel nDebug) {
		debug = nDebug;
	}

	/**
	 * Fails unless setDebugPane was called first; callers guard with the guiDebug flag.
	 */
	public void updateDebugWindow(String text) {
		debug.updateDebug(text);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void print(Graphics g) {
		guiterminal.print(g);
	}

	/**
	 * "socketclosed" is the marker read returns for a closed socket. On slot 0 the whole session
	 * goes offline and true tells run to stop; on a sub-session only that connection is dropped,
	 * control returns to the slot that opened it, and false keeps the reader going on it.
	 */
	public boolean processReadData(String readString) throws Exception {
		if (readString.equalsIgnoreCase("socketclosed")) {
			if (activeHandle==0) {
				updateStatus("Connection Lost");
				updateTitle("Connection Lost");
				if (!UVTerm.closing)
					JOptionPane.showMessageDialog(getParent(), "Connection lost", "Information", JOptionPane.INFORMATION_MESSAGE);
				offLine();
				// The tab is retitled on the event thread, and not at all once closed is set.
				if (!closed)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							UVTerm.tabbedPane.setTitleAt(tabPaneNumber, "No Session");
						}
					});
				return true;
			} else {
				// createdHandle is the slot that was active when this sub-session was opened.
				int prevHandle=handler[activeHandle].createdHandle;
				handler[activeHandle].disconnect();
				handler[activeHandle]=null;
				activeHandle=prevHandle;
				emulation.disconnect();
				// Sends one character with code 1 to the restored connection, as
				// closeRemoteSession does.
				getComms().sendData(String.valueOf((char) 1), this);
				UVTerm.addButtonPanel(getComms().currentButtPanel);
				JOptionPane.showMessageDialog(getParent(), "Sub-Session Connection lost", "Information", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		// Any other non-empty string is drawn by the emulation; empty reads change nothing.
		if (readString.length() > 0&&!readString.equals("socketclosed")) {
			emulation.putString(readString);
		}
		return false;
	}

	public void online(String chost, int cport, String userName) {
		// offLine drops every slot and clears reader, so the connection always starts fresh in
		// slot 0.
		offLine();
		host = chost;
		port = cport;
		if (guiDebug)
			updateDebugWindow("System switching to online-mode - socket");
		try {
			activeHandle=0;
			handler[activeHandle] = new ProtocolHandler();
			// This if governs the whole try below: port 0 skips straight to asking the host for
			// its ports.
			if (port != 0)
				try {
					Thread.sleep(1000);
					updateStatus("Attempting connection on port " + String.valueOf(port) + "...");
					prgDialog.stateChanged(new ChangeEvent("Attempting connection on port " + String.valueOf(port) + "..."));
					handler[activeHandle].connect(host, port, this);
				} catch (Exception exc) {
					// Any failure on the given port falls back to the port list below.
					port = 0;
				}
			if (port == 0) {
				try {
					updateStatus("Attempting to retrieve available connection ports...");
					prgDialog.stateChanged(new ChangeEvent("Attempting to retrieve available connection ports..."));
					String connectPorts = handler[activeHandle].getConnectPorts(host, this);
					if (connectPorts.equals("0"))
						throw new Exception("Unable to determine connection ports - Please try again later");
					// Ports arrive separated by char 253 and are tried in order; the first that
					// connects is kept, and a reply of "0" means the host offered none.
					String[] ports = connectPorts.split(String.valueOf((char) 253));
					for (int i = 0; i < ports.length; i++) {
						try {
							port = Integer.parseInt(ports[i]);
							updateStatus("Attempting connection on port " + String.valueOf(port) + "...");
							prgDialog.stateChanged(new ChangeEvent("Attempting connection on port "
									+ String.valueOf(port) + "..."));
							handler[activeHandle].connect(host, port, this);
							break;
						} catch (Exception e) {
							continue;
						}
					}
					if (!handler[activeHandle].IsConnected())
						throw new Exception("Unable to establish a connection, please try again later.");
				} catch (Exception excInner) {
					// Only the message survives; the outer catch shows it to the user.
					throw new Exception(excInner.getMessage());
				}
			}
			prgDialog.stateChanged(new ChangeEvent("Sending Login Information..."));
			String socketini = handler[activeHandle].getLocalAddress().split(":")[0] + "~" + userName + "~" + UVTerm.getOSType() + "~";
			socketini += String.valueOf((char) 13) + String.valueOf((char) 10);
			handler[activeHandle].sendData(socketini, this);
			// Waits at most 15000 ms for the login reply; set back to 0 before the reader takes
			// over.
			handler[activeHandle].setTimeOut(15000);
			Thread.sleep(500);
			String readString = handler[activeHandle].readData(this);
			// A closed reply gets one more read after 500 ms; a second one restarts with port 0.
			if (readString.equalsIgnoreCase("socketclosed")) {
				Thread.sleep(500);
				readString = handler[activeHandle].readData(this);
				if (readString.equals("socketclosed")) {
					// Retry, asking the host for its available ports
					online(chost, 0, userName);
					return;
				}
			}
			// Host and port come from the handler, so they record the port that actually worked.
			lastConnectInfo = new String[] { handler[activeHandle].getHost(), String.valueOf(handler[activeHandle].getPort()), userName };
			prgDialog.stateChanged(new ChangeEvent("Controller Connection Successful"));
			handler[activeHandle].setTimeOut(0);
			// The login reply is drawn like any later data, or ends the session if it was a close.
			processReadData(readString);
			// offLine at the top cleared reader, so here the reader starts and the host, user and
			// working port are saved to the config.
			if (reader == null) {
				AppConfig.addMachine(chost.toUpperCase(), userName, String.valueOf(port), false);
				AppConfig.writeConfig();
				reader = new Thread(this);
				reader.start();
			}
		} catch (Exception exc) {
			updateStatus("Connection failed");
			updateTitle("Connection failed");
			JOptionPane.showMessageDialog(this.getParent(), "Unable to connect to host - " + exc.getMessage());
			reader = null;
			// On failure the half-open connection is closed quietly and slot 0 is emptied.
			if (handler[activeHandle] != null && handler[activeHandle].IsConnected())
				try {
					handler[activeHandle].disconnect();
				} catch (Exception e) {
				}
			handler[activeHandle] = null;
			prgDialog.stateChanged(new ChangeEvent("Connection Failed - " + exc.getMessage()));
		} finally {
			// Runs on success and failure alike, so the dialog never outlives this call.
			closeProgressDialog();
		}
	}

	public void updateScrollBar(int value, int extent, int max) {
		// A new bar is built each time: minimum fixed at 2, block step 3, and handed to
		// guiterminal.
		JScrollBar newBar = new JScrollBar();
		newBar.setValues(value, extent, 2, max);
		newBar.setBlockIncrement(3);
		scrollBar = newBar;
		guiterminal.setScrollbar(scrollBar);
	}
	
	public void updateTabNumber() {
		tabPaneNumber--;
	}

	public int getTabNumber() {
		return tabPaneNumber;
	}

	/**
	 * Direct connect to one port: no port list, no login line and no progress dialog; the host is
	 * upper-cased and saved with a null port and the autoLogin flag.
	 */
	public void online(String chost, int cport, String name, boolean autoLogin) {
		offLine();
		host = chost.toUpperCase();
		port = cport;
		updateStatus("Connecting to " + host + " on port " + String.valueOf(port));
		if (guiDebug)
			updateDebugWindow("System switching to online-mode");
		try {
			activeHandle=0;
			handler[activeHandle] = new ProtocolHandler();
			handler[activeHandle].connect(host, port, this);
			AppConfig.addMachine(chost, name, null, autoLogin);
			AppConfig.writeConfig();
			reader = new Thread(this);
			reader.start();
		} catch (Exception exc) {
			updateStatus("Connection failed");
			updateTitle("Connection failed");
			JOptionPane.showMessageDialog(this.getParent(), "Unable to connect to host - telnet error");
			reader = null;
			handler[activeHandle] = null;
		}
	}

	public void offLine() {
		if (txtLocal != null)
			emulation.offline();
		// Clearing reader lets a running reader end at its next check in run.
		if (reader != null) {
			reader = null;
		}
		if (guiDebug)
			updateDebugWindow("System swicthing to offline-mode");
		updateStatus("Disconnecting from host " + host);
		try {
			// Every slot is closed and emptied, sub-sessions included; a failing disconnect is
			// ignored so later slots still get cleared.
			for (int i=0;i<handler.length;i++) {
				if (handler[i]!=null&&handler[i].IsConnected())
					try {
						handler[i].disconnect();
					} catch (Exception e) {
					}
				handler[i]=null;
			}
			activeHandle=0;
			emulation.disconnect();
			UVTerm.addButtonPanel(null);
			updateStatus("Disconnected from host " + host);
			updateTitle(host + " - Disconnected");
			updateDisconnect(false);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(getParent(), "Unable to disconnect from host");
			updateStatus("Disconnect attempt failed");
			updateTitle("Disconnect attempt failed");
			for (int i=0;i<handler.length;i++)
				handler[i]=null;
			activeHandle=0;
		}
	}

	public String getTerminalType() {
		return emulation.getTerminalID();
	}

	public Dimension getWindowSize() {
		return new Dimension(emulation.getColumns(), emulation.getRows());
	}

	public void readSettings() {

		// A non-numeric value throws from the constructor; any value other than 1 leaves
		// socketConn unchanged.
		int connectType = Integer.parseInt(AppConfig.getProperty("A", "connection", "0"));
		if (connectType == 1)
			emulation.socketConn = true;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension terminalSize = guiterminal.getPreferredSize();
		// The layered pane does not lay out its children, so the display's bounds are pinned here.
		guiterminal.setBounds(0, 0, terminalSize.width, terminalSize.height);
		// Room for the scroll bar, so it does not cover the last columns once it shows.
		return new Dimension(terminalSize.width + scrollBar.getPreferredSize().width, terminalSize.height);
	}

	public void sendButtonString(String buttonString) {
		emulation.buttonPanePressed(buttonString);
	}

	public ProtocolHandler getComms() {
		return handler[activeHandle];
	}

	public void run() {
		// Posted to the event thread before the first read, so the frame shows the session as
		// connected.
		updateStatus("Connected to host " + host + " on port " + String.valueOf(port));
		updateTitle(host);
		updateDisconnect(true);
		try {
			// A reconnect made from this thread (ESC F P falling back to the controller) starts a new
			// reader: this one then stops before it takes the new reader's data.
			while (reader == Thread.currentThread()) {
				// Reads from whichever slot is active, so a switch by openRemoteSession or a lost
				// sub-session moves the reader to the new connection.
				String readString = handler[activeHandle].readData(this);
				// offLine (Disconnect, or a new connect) let this reader go: its closed socket is
				// no lost connection, and it must not take the new one offline.
				if (reader != Thread.currentThread())
					break;
				// true only when the controller connection in slot 0 has closed.
				boolean breakLoop = processReadData(readString);
				if (breakLoop)
					break;
				// A 20 ms pause between reads.
				Thread.sleep(20);
			}
		} catch (Exception exc) {
			// Any read or processing error ends this thread and clears reader.
			reader = null;
		}
	}

	public void copyToClipBoard() {
		if (clipboard == null)
			return;
		String data = guiterminal.getSelection();
		// Empty or all-whitespace selections are not copied; passing this as owner lets
		// lostOwnership clear the highlight later.
		if (data != null && data.trim().length() > 0) {
			StringSelection selection = new StringSelection(data);
			clipboard.setContents(selection, this);
		}
	}

	public boolean canIPaste() {
		// Reloads the clipboard each time; true only when its content reads as a string, and a
		// null content ends in the catch, giving false.
		clipboard = getToolkit().getSystemClipboard();
		if (clipboard == null)
			return false;
		Transferable data = clipboard.getContents(this);
		try {
			String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	public void pasteFromClipBoard() {
		clipboard = getToolkit().getSystemClipboard();
		if (clipboard == null)
			return;
		Transferable data = clipboard.getContents(this);
		try {
			String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
			try {
				// Clipboard text goes straight to the active connection, not through the
				// emulation.
				handler[activeHandle].sendData(buffer, this);
				guiterminal.clearSelection();
				// A synthetic left-button release at the top-left corner is dispatched so the
				// display's mouse handling sees the press end after the selection is cleared.
				MouseEvent evt = new MouseEvent(guiterminal, MouseEvent.MOUSE_RELEASED, 0,
						MouseEvent.BUTTON1_MASK, 0, 0, 1, false, 1);
				guiterminal.dispatchEvent(evt);
			} catch (IOException e) {
				updateStatus("Unable to send data - " + e.getMessage());
			}

		} catch (Exception exc) {
			// Text-less clipboard content and other errors are only reported in the debug pane.
			if (guiDebug)
				updateDebugWindow(exc.getStackTrace().toString());
		}
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		guiterminal.clearSelection();
	}

	public boolean isConnected() {
		if (handler[activeHandle] != null)
			return handler[activeHandle].IsConnected();
		else
			return false;
	}

	public boolean isSocketConn() {
		return emulation.socketConn;
	}

	public void closeRemoteSession (boolean disconnect) throws Exception {
		// Only acts in a sub-session; disconnect false leaves the handler connected in its slot,
		// where openRemoteSession can find it again by host.
		if (this.activeHandle>0) {
			int saveActiveHandle=handler[activeHandle].createdHandle;
			if (disconnect) {
				handler[activeHandle].disconnect();
				handler[activeHandle]=null;
			}
			emulation.disconnect();
			activeHandle=saveActiveHandle;
			// Tells the restored connection with a code-1 character, as a lost sub-session does.
			getComms().sendData(String.valueOf((char) 1), this);
		}
	}

	public void openRemoteSession(String connectString) throws Exception {
		// Needs at least five fields split on char 253, since getRemoteMenuString reads index 4.
		remoteParms = connectString.split(String.valueOf((char) 253));
		int foundHandle=-1;
		for (int i=0;i<handler.length;i++)
			if (handler[i]!=null&&handler[i].IsConnected()&&handler[i].getHost().equalsIgnoreCase(remoteParms[1])) {
				foundHandle=i;
				break;
			}
		String socketini = "";
		if (foundHandle==-1) {
			// First empty slot; position starts at 0 and is kept if no slot is empty.
			int position=0;
			for (int i=0;i<handler.length;i++)
				if (handler[i]==null) {
					position=i;
					break;
				}
			handler[position] = new ProtocolHandler();
			// Remembers the opener so closing or losing this sub-session returns there.
			handler[position].createdHandle=activeHandle;
			String connectPorts = handler[position].getConnectPorts(this.remoteParms[1], this);
			if (connectPorts.equals("0"))
				throw new Exception("Unable to determine connection ports - Please try again later");
			String[] ports = connectPorts.split(String.valueOf((char) 253));
			for (int i = 0; i < ports.length; i++)
				try {
					port = Integer.parseInt(ports[i]);
					handler[position].connect(this.remoteParms[1], port, this);
					break;
				} catch (Exception e) {
					continue;
				}
			if (!handler[position].IsConnected())
				throw new Exception("Unable to establish a connection, please try again later.");
			// Login line for a new host: "<ip>~<user>~<os>~~<field 3>~"; the menu text and CR LF
			// are appended next, and a reused connection gets only those.
			socketini = handler[position].getLocalAddress().split(":")[0] + "~" + this.remoteParms[2] + "~" + UVTerm.getOSType() + "~~"
					+ this.remoteParms[3] + "~";
			foundHandle=position;
		}
		socketini += this.getRemoteMenuString();
		// Switched before sending, so the reader's next read comes from this connection.
		activeHandle=foundHandle;
		handler[activeHandle].sendData(socketini, this);
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Keeps the display filling the panel, as the layered pane will not resize it.
		guiterminal.setBounds(0, 0, w, h);
	}

	public String getRemoteMenuString() {
		return remoteParms[4] + String.valueOf((char) 13) + String.valueOf((char) 10);
	}

	public ProgressDialog setProgressDialog(String dialogString, boolean showBar, int limit) {
		// Only one dialog exists at a time; a limit of zero or less keeps the dialog's own range.
		closeProgressDialog();
		prgDialog = new ProgressDialog(UVTerm.frame, dialogString, showBar);
		if (limit > 0) {
			prgDialog.updateLimits(0, limit);
		}
		prgDialog.setVisible(true);
		return prgDialog;
	}

	public ProgressDialog getProgressDialog() {
		return prgDialog;
	}

	// An export ending and the next one starting both close the dialog, so one at a time.
	public synchronized void closeProgressDialog() {
		// Hides and disposes before dropping the reference, so a closed dialog cannot be reused.
		if (prgDialog != null) {
			prgDialog.setVisible(false);
			prgDialog.dispose();
			prgDialog = null;
		}
	}

	public void setSocketComm(boolean value) {
		// Stored as "1" or "0", the values readSettings reads back.
		emulation.socketConn=value;
		if (value) {
			AppConfig.setProperty("A", "connection", "1");
		} else
			AppConfig.setProperty("A", "connection", "0");
	}

	public void setComms(ProtocolHandler comm) {
		handler[activeHandle] = comm;
	}

	public void updateLocalEdit(String value) {
		// Format "columns;x;y;mode;text"; the text is everything after the fourth ';', so it may
		// hold ';' itself. At least four fields are needed because parms[3] is read.
		String[] parms = value.split(";");
		txtLocal.setColumns(Integer.parseInt(parms[0]));
		if (parms.length >= 5) {
			// Four separators: for "20;5;10;1;A;B" this gives 2+1+2+1+4 = 10, and the default text
			// is "A;B".
			int lastPos = parms[0].length() + parms[1].length() + parms[2].length() + parms[3].length() + 4;
			String defaultString = value.substring(lastPos, value.length());
			emulation.setLocalText(defaultString);
			txtLocal.setText(defaultString);
		} else {
			emulation.setLocalText("");
			txtLocal.setText("");
		}
		// setText off the event thread leaves the caret where it was: put it after the text.
		txtLocal.setCaretPosition(txtLocal.getDocument().getLength());
		// Mode "1" selects the text so typing replaces it, "0p" masks it with '*', and "b" makes a
		// read-only field showing the screen text it covers.
		if (parms[3].equals("1"))
			txtLocal.selectAll();
		if (parms[3].equalsIgnoreCase("0p")) {
			txtLocal.setEchoChar('*');
		} else {
			txtLocal.setEchoChar((char) 0);
		}
		pntLastLocal = new Point(Integer.parseInt(parms[1]), Integer.parseInt(parms[2]));
		// Sized and placed before "b" mode reads its bounds.
		txtLocal.setSize(txtLocal.getPreferredSize());
		updateLocalEditPosition();
		if (parms[3].equals("b")) {
			txtLocal.setEditable(false);
			Rectangle rec = txtLocal.getBounds();
			Point begin = guiterminal.getCharPoint(new Point(rec.x, rec.y));
			Point end = guiterminal.getCharPoint(new Point(rec.x + rec.width, rec.y));
			String selection = "";
			// Copies cells from the row under the field's left edge, from its first column up to,
			// but not including, the column under its right edge.
			for (int i = begin.x; i < end.x; i++) {
				selection += guiterminal.buffer.getChar(i, begin.y);
			}
			emulation.setLocalText(selection);
			txtLocal.setText(selection);
		} else {
			txtLocal.setEditable(true);
		}
		// Shown and focused last, after text, mode and position are set.
		updateLocalEditVisibility(true);
	}

	public void updateLocalEditFont(Font font) {
		txtLocal.setFont(font);
		txtLocal.setSize(txtLocal.getPreferredSize());
	}
	
	public void updateLocalEditKey(ArrayList mimicArray) {
		updateLocalEditVisibility(true);
		txtLocal.requestFocusInWindow();
		try {
			// Detached while keys are generated; the finally re-adds it only if no key listener is
			// attached, so it is never attached twice.
			txtLocal.removeKeyListener(keyListener);
			// Each recorded event is replayed as modifiers down, key press and release, then
			// modifiers up; if a Robot cannot be made, the error is swallowed.
			Robot r = new Robot();				
			for (int i=0;i<mimicArray.size();i++) {
				KeyEvent e = ((KeyEvent)mimicArray.get(i));
				if (e.isAltDown())
					r.keyPress(KeyEvent.VK_ALT);
				if (e.isShiftDown())
				    r.keyPress(KeyEvent.VK_SHIFT);	
				if (e.isControlDown())
				    r.keyPress(KeyEvent.VK_CONTROL);	
				int keycode = e.getKeyCode();
				r.keyPress(keycode);
			    r.keyRelease(keycode);
				if (e.isAltDown())
					r.keyRelease(KeyEvent.VK_ALT);
				if (e.isShiftDown())
				    r.keyRelease(KeyEvent.VK_SHIFT);	
				if (e.isControlDown())
				    r.keyRelease(KeyEvent.VK_CONTROL);
			}
		} catch (Exception exc) {
		} finally {
			if (txtLocal.getKeyListeners().length==0) 
				txtLocal.addKeyListener(keyListener);
		}
	}

	public void updateLocalEditPosition() {
		if (pntLastLocal != null) {
			// Converts the stored column and row to a pixel point on the display.
			Point screenPoint = guiterminal.getScreenPoint(pntLastLocal.x, pntLastLocal.y);
			txtLocal.setLocation(screenPoint);
		}
	}

	public void updateLocalEditVisibility(boolean isVisible) {
		// Focus follows the field: into it when shown, back to the display when hidden.
		if (isVisible) {
			txtLocal.setVisible(true);
			txtLocal.requestFocus();
		} else {
			txtLocal.setVisible(false);
			guiterminal.requestFocus();
		}
	}
	
	// The reader and connect threads call these too, so the frame is changed on the event thread.
	private void updateStatus(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UVTerm.frame.updateStatus(msg);
			}
		});
	}

	private void updateTitle(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UVTerm.frame.updateTitle(msg);
			}
		});
	}

	private void updateDisconnect(final boolean value) {
		// true once the reader starts, false after offLine.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UVTerm.updateDisconnect(value);
			}
		});
	}
}
