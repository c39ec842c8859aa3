/*
 * Wraps a SocketIO connection and, only when the connection was made to port 23, routes incoming
 * bytes through a TelnetProtocolHandler that answers option negotiation and hands back plain data.
 * connect must run before any read, write or query method, since they all use the socket it
 * creates. disconnect drops the telnet handler, so a later connect starts fresh. getConnectPorts
 * stands apart: it opens its own short-lived sockets on ports 2300 to 2309 and returns the first
 * line of the first reply. Apart from loginState, the public fields hold display, transfer and key
 * state that this class leaves entirely to its callers.
 */
package comms;

import display.Terminal;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;

/*
 * Allows switching between raw TCP/IP and TELNET connection types.
*/
public class ProtocolHandler {

    /**
     * Non-null only while a port-23 connection is open; read checks it to choose between raw input
     * and telnet-filtered input.
     */
    private TelnetProtocolHandler handler;
    private SocketIO sock = null;

    public boolean graphicsOn=false;
    public boolean dimOn = false;
    public boolean useColor = false;
    public boolean clearAttr = true;
    public boolean nextChar = true;
    public boolean printerOn = false;
    
    public boolean uploadingFile = false;
    public boolean downloadingFile = false;
    
    public String colorFlag = "";
    public String printClose = null;
    public String[] screen_saves = new String[10];
    public String[] screena_saves = new String[10];
    public JPanel[] button_saves = new JPanel[10];
    
    public JPanel currentButtPanel = null;
    
    public String[] row_save = new String[80];
    public String[] fkeys = new String[13];

    public String[] data = null;
    public int createdHandle = 0;
    /**
     * Starts at -1; connect resets it to -1 every time and sets it to 0 only when it creates the
     * telnet handler.
     */
    public int loginState = -1;
    
    public ProtocolHandler() {

    }

    public void connect(String host, int port, Terminal t) throws IOException {
        sock = new SocketIO();
        sock.connect(host, port, t);

        loginState = -1;
        // SocketIO leaves socketConn false only for port 23, so only telnet connections get a
        // negotiation handler.
        if (sock.socketConn == false) {
            loginState = 0;
            handler = new TelnetProtocolHandler() {
                /** This method is called to get the correct terminal type. */
                @Override
                public String getTerminalType() {
                    // A fixed reply to the server's terminal-type query, independent of the
                    // Terminal passed to connect.
                    return "wy50";
                }

                /** This method is called to get the current window size. */
                @Override
                public Dimension getWindowSize() {
                    // Always reports 80 columns by 24 rows, whatever size the display actually
                    // has.
                    Dimension screenSize = new Dimension();
                    screenSize.height = 24;
                    screenSize.width = 80;
                    return screenSize;
                }

                /** This method is called when TelnetProtocolHandler has
                 *  data to send back to the remote system.
                 */
                @Override
                public void write(byte[]bytes) throws IOException {
                    // Negotiation replies go straight to the socket opened in connect, bypassing
                    // this class's own write.
                    ProtocolHandler.this.sock.write(bytes);
                }

                @Override
                public void notifyEndOfRecord() {
                }

                /** Called if the TELNET protocol wishes to notify the
                 *  application of a change in the status of the local
                 *  echo.
                 */
                @Override
                public void setLocalEcho(boolean echo) {
                }
            };
            // Puts the new handler into its starting state before the first read feeds it any
            // bytes.
            handler.reset();
        }
    }

    public String getConnectPorts(String host, Terminal t) throws Exception {

        byte bytes[] = null;
        char c[] = null;
        int len = 0;
        // Ports are tried in this order; the first one that answers ends the loop, and later ports
        // are never contacted.
        int[] ports = {2300, 2301, 2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309};
        SocketIO lsock = null;

        try {
            for (int i = 0; i < ports.length; i++) {
                int port = ports[i];
                try {
                    lsock = new SocketIO();
                    lsock.connect(host, port, t);
                    // A port that connects but sends nothing within 5 seconds fails the read below,
                    // and the loop moves to the next port.
                    lsock.setTimeOut(5000);
                    // The request ends in a line feed (char 10); the reply is later cut at its
                    // first line feed.
                    String data = "Wws2" + ((char) 10);
                    bytes = data.getBytes("iso-8859-1");
                    if (t.protoDebug) {
                        t.updateDebugWindow("Sending data to Server " + data);
                    }
                    lsock.write(bytes);

                    bytes = new byte[3 * 1024];
                    // SocketIO.read returns -1 on end of stream and on any exception, including
                    // the timeout set above, so both cases reach the catch through the IOException
                    // below.
                    len = lsock.read(bytes);
                    if (len < 0) {
                        throw new IOException("No reply on port " + port);
                    }
                    String str = new String(bytes, 0, len, "iso-8859-1");
                    c = str.toCharArray();
                    lsock.setTimeOut(0); // set timeout to blocking
                    break;
                } catch (Exception ex) {
                    // A null lsock after the loop is the signal that every port failed; a probe
                    // socket that did connect is closed first.
                    try {
                        if (lsock != null && lsock.getHost() != null) {
                            lsock.disconnect();
                        }
                    } catch (IOException closeEx) {
                    }
                    lsock = null;
                }
            }
            if (lsock == null) {
                throw new Exception("Unable to determine available ports");
            }

            String retval = "";
            int count = 0;

            // Copies reply characters until the first line feed or the end of the reply. A reply
            // of "AB", line feed, "CD" yields "AB"; a reply that starts with a line feed yields an
            // empty string.
            while (true) {
                if (count == c.length) {
                    break;
                } else if (c[count] != 10) {
                    retval += c[count];
                    count = count + 1;
                } else {
                    break;
                }
            }
            if (t.protoDebug && len > 0) {
                t.updateDebugWindow(len + " bytes read from Socket - Content - " + retval);
            }

            return retval;
        } catch (Exception ex) {
            // Rethrows with only the message, so the caller gets neither the original exception
            // type nor its stack.
            throw new Exception(ex.getMessage());
        } finally {
            // Also closes the probe socket that succeeded; the caller gets only the text and must
            // connect separately.
            if (lsock != null) {
                lsock.disconnect();
            }
        }
    }

    /**
     * Without a handler this is a plain socket read. With one, the received bytes are fed in and
     * negotiate is called repeatedly on the same buffer: a positive result is the number of data
     * bytes now in it, -1 becomes 0 (nothing for the caller yet), and any other value loops again.
     */
    private int read(byte [] bytes) throws IOException {
        if (handler == null) {
            return sock.read(bytes);
        }
        int n = sock.read(bytes);
        // End of stream (-1) or an empty read is passed up without touching the handler.
        if (n <= 0) {
            return n;
        }

        handler.inputfeed(bytes,n);
        while (true) {
            n = handler.negotiate(bytes);
            if (n > 0) {
                return n;
            } else if (n == -1) {
                return 0;
            }
        }
    }

    private void write(byte [] bytes) throws IOException {
        sock.write(bytes);
    }

    public String readData(Terminal t) {
        try {

            String data = "";
            int len = 0;
            byte[] bytes = new byte[16 * 1024];
            // A zero-length result, such as a read that carried only telnet negotiation, yields an
            // empty string rather than "socketclosed".
            len = this.read(bytes);
            if (len < 0) {
                // A -1 from the socket, like any exception below, is reported as the sentinel
                // string "socketclosed" instead of being thrown.
                return "socketclosed";
            }
            data = new String(bytes, 0, len, "iso-8859-1");
            if (t.protoDebug && len > 0) {
                t.updateDebugWindow(len + " bytes read from Socket - Content - " + data);
            }
            return data;
        } catch (Exception ex) {
            return "socketclosed";
        }

    }

    public void sendData(String data, Terminal t) throws IOException {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, the same charset readData
        // decodes with.
        byte bytes[] = data.getBytes("ISO_8859_1");
        if (t.protoDebug) {
            t.updateDebugWindow("Sending data to Server " + data);
        }
        // Both branches end in SocketIO.write; outgoing data is never passed through the telnet
        // handler.
        if (handler != null) {
           this.write(bytes);
        } else {
            sock.write(bytes);
        }
    }

    public void setTimeOut(int millis) throws IOException {
        sock.setTimeOut(millis);
    }

    public void disconnect() throws IOException {
        sock.disconnect();
        // Dropping the handler makes read take the raw path until a new port-23 connect creates
        // one.
        if (handler != null) {
            handler.reset();
            handler = null;
        }
    }
    
     public String getLocalAddress() {
        return sock.getLocalAddress();
    }
     
    public String getHost() {
        return sock.getHost();
    }
    
    public int getPort() {
        return sock.getPort();
    }
    
    /**
     * False only before the first connect; after that it returns SocketIO.IsConnected, which
     * checks only that a socket object exists.
     */
    public boolean IsConnected() {
        if (sock == null) {
            return false;
        }
        return sock.IsConnected();
    }

    public boolean IsSocketConn() {
        return sock.socketConn;
    }
    
}
