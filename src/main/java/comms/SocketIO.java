/*
 * Owns one TCP socket with buffered streams, connects with a five-second timeout, and logs to the
 * given Terminal's debug window when its socketDebug flag is set. Port 23 is treated as telnet:
 * socketConn stays false and a negotiation request is sent at once, while any other port sets
 * socketConn to true. connect must precede every other call, because it sets the streams and the
 * Terminal used for logging.
 */
package comms;

import display.Terminal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketIO {

    private Socket socket;
    private BufferedInputStream in;
    private BufferedOutputStream out;
    private String host;
    private String localip;
    public boolean socketConn = false;
    private int port;
    private Terminal terminal = null;

    public void connect(String host, int port, Terminal t) throws IOException {
        terminal = t;
        if (terminal.socketDebug) {
            terminal.updateDebugWindow("Connecting to host" + host + "on port " + port);
        }
        this.socket = new  Socket();
        this.socket.connect(new InetSocketAddress(host, port),5000);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        this.host = host;
        this.port = port;
        // InetAddress.toString gives the host name, a slash, then the address; when there is no
        // name the string starts with the slash, and substring(1) drops it.
        localip = socket.getLocalAddress().toString().substring(1);
        if (port != 23) {
            socketConn = true;
        } else {
            // Telnet port: send IAC DO to start option negotiation
            byte[] iacBytes = new byte[3];
            iacBytes[0] = (byte) 255;
            iacBytes[1] = (byte) 253;
            this.write(iacBytes);
        }
    }

    public void disconnect() throws IOException {
        if (terminal.socketDebug) {
            terminal.updateDebugWindow("Closing socket connection");
        }
        if (this.socket != null) {
            // The socket field stays set after closing, so IsConnected keeps returning true.
            in.close();
            out.close();
            this.socket.close();
            in = null;
            out = null;
        }
    }

    public int available() throws IOException {
        return in.available();
    }

    public void write(byte[] buffer) throws IOException {
        // Decoded only for the debug log; the original byte array is what gets written.
        String sockStr=new String(buffer,0,buffer.length,"iso-8859-1");
        if (terminal.socketDebug) {
            terminal.updateDebugWindow("Sending data to Server " + sockStr);
        }
        out.write(buffer);
        // Flushed at once so each request reaches the server without waiting for the buffer to
        // fill.
        out.flush();
    }
    
    public void setTimeOut(int millis) throws IOException {
        // Zero means block indefinitely; a positive value makes a blocked read throw, and read
        // turns that into -1.
        socket.setSoTimeout(millis);
    }

    public int read(byte[] returnbuffer) {
        int count;

        try {
            byte[] readbuffer;            
            // Blocks until at least one byte arrives, then takes only what is already buffered,
            // without waiting for more.
            int readStatus = in.read();
            if(readStatus<0){
                return -1;
            }
            byte b = (byte) readStatus;
            // never read more than fits after the first byte
            count = Math.min(in.available(), returnbuffer.length - 1);
            readbuffer = new byte[count];
            count = in.read(readbuffer);
            
            returnbuffer[0] = b;
            if (readbuffer != null) {
                System.arraycopy(readbuffer, 0, returnbuffer, 1, count);
            } 
        } catch (Exception e) {
            return -1;
        }
        return count + 1;
    }

    public String getLocalAddress() {
        return localip;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
    
    public boolean IsConnected() {
        if (this.socket != null) {
            return true;
        } else {
            return false;
        }
        
    }
    
}
