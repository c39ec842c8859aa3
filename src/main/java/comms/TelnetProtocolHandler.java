package comms;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * TELNET option handling (RFC 854/855) for the client side of a port 23 link. Bytes read from the
 * socket are handed in with inputfeed; negotiate strips the commands, answers the server's option
 * requests through write, and returns the data bytes that are left. State is kept between calls,
 * so a command split across two socket reads still parses.
 */
public abstract class TelnetProtocolHandler {

    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int EOR = 239;

    private static final int OPT_BINARY = 0;
    private static final int OPT_ECHO = 1;
    private static final int OPT_SGA = 3;
    private static final int OPT_TTYPE = 24;
    private static final int OPT_EOR = 25;
    private static final int OPT_NAWS = 31;

    private static final int TTYPE_IS = 0;
    private static final int TTYPE_SEND = 1;

    // Parser states.
    private static final int S_DATA = 0;
    private static final int S_IAC = 1;
    private static final int S_OPT = 2;
    private static final int S_SB = 3;
    private static final int S_SB_IAC = 4;
    private static final int S_CR = 5;

    private byte[] input = new byte[0];
    private int inputLen = 0;
    private int inputPos = 0;

    private int state;
    private int command;
    private final byte[] sbBuf = new byte[512];
    private int sbLen;

    // Options in force on our side (we WILL) and on the server's side (it WILL).
    private final boolean[] local = new boolean[256];
    private final boolean[] remote = new boolean[256];
    // DO requests we sent and the server has not answered yet.
    private final boolean[] doSent = new boolean[256];

    /** The terminal type reported to the server. */
    public abstract String getTerminalType();

    /** The window size reported to the server: width in columns, height in rows. */
    public abstract Dimension getWindowSize();

    /** Sends bytes back to the server. */
    public abstract void write(byte[] b) throws IOException;

    /** Called for each IAC EOR in the stream. */
    public abstract void notifyEndOfRecord();

    /** Called when the server takes over echoing (false) or gives it back (true). */
    public abstract void setLocalEcho(boolean echo);

    public void reset() {
        state = S_DATA;
        command = 0;
        sbLen = 0;
        input = new byte[0];
        inputLen = 0;
        inputPos = 0;
        for (int i = 0; i < 256; i++) {
            local[i] = false;
            remote[i] = false;
            doSent[i] = false;
        }
        // SocketIO sends IAC DO BINARY on connecting.
        doSent[OPT_BINARY] = true;
    }

    /** Copies received bytes in, after any not yet processed. */
    public void inputfeed(byte[] b, int len) {
        int left = inputLen - inputPos;
        byte[] n = new byte[left + len];
        System.arraycopy(input, inputPos, n, 0, left);
        System.arraycopy(b, 0, n, left, len);
        input = n;
        inputLen = n.length;
        inputPos = 0;
    }

    /**
     * Processes the fed input, puts the data bytes into buf from index 0 and returns their count;
     * returns -1 when nothing is left to give.
     */
    public int negotiate(byte[] buf) throws IOException {
        int count = 0;
        while (inputPos < inputLen && count < buf.length) {
            int c = input[inputPos++] & 0xff;
            switch (state) {
                case S_CR:
                    state = S_DATA;
                    if (c == 0) {
                        break;          // CR NUL is a bare CR
                    }
                    // fall through: any other byte is handled as usual
                case S_DATA:
                    if (c == IAC) {
                        state = S_IAC;
                    } else {
                        buf[count++] = (byte) c;
                        if (c == 13) {
                            state = S_CR;
                        }
                    }
                    break;
                case S_IAC:
                    state = S_DATA;
                    if (c == IAC) {
                        buf[count++] = (byte) IAC;
                    } else if (c == WILL || c == WONT || c == DO || c == DONT) {
                        command = c;
                        state = S_OPT;
                    } else if (c == SB) {
                        sbLen = 0;
                        state = S_SB;
                    } else if (c == EOR) {
                        notifyEndOfRecord();
                    }
                    // NOP, DM, GA and the other commands carry nothing for us.
                    break;
                case S_OPT:
                    state = S_DATA;
                    handleOption(command, c);
                    break;
                case S_SB:
                    if (c == IAC) {
                        state = S_SB_IAC;
                    } else {
                        addSb(c);
                    }
                    break;
                case S_SB_IAC:
                    if (c == SE) {
                        state = S_DATA;
                        handleSubnegotiation();
                    } else {
                        state = S_SB;
                        addSb(c);       // IAC IAC inside SB is one 255
                    }
                    break;
                default:
                    state = S_DATA;
            }
        }
        if (count == 0) {
            return -1;
        }
        return count;
    }

    private void addSb(int c) {
        if (sbLen < sbBuf.length) {
            sbBuf[sbLen++] = (byte) c;
        }
    }

    private void send(int cmd, int opt) throws IOException {
        write(new byte[] {(byte) IAC, (byte) cmd, (byte) opt});
    }

    private void handleOption(int cmd, int opt) throws IOException {
        switch (cmd) {
            case WILL:
                if (remote[opt]) {
                    break;
                }
                if (opt == OPT_ECHO || opt == OPT_SGA || opt == OPT_EOR || opt == OPT_BINARY) {
                    remote[opt] = true;
                    if (doSent[opt]) {
                        doSent[opt] = false;    // the answer to our own DO
                    } else {
                        send(DO, opt);
                    }
                    if (opt == OPT_ECHO) {
                        setLocalEcho(false);
                    }
                } else {
                    doSent[opt] = false;
                    send(DONT, opt);
                }
                break;
            case WONT:
                if (doSent[opt]) {
                    doSent[opt] = false;        // our DO was refused
                } else if (remote[opt]) {
                    remote[opt] = false;
                    send(DONT, opt);
                }
                if (opt == OPT_ECHO) {
                    setLocalEcho(true);
                }
                break;
            case DO:
                if (local[opt]) {
                    break;
                }
                if (opt == OPT_TTYPE || opt == OPT_NAWS || opt == OPT_SGA) {
                    local[opt] = true;
                    send(WILL, opt);
                    if (opt == OPT_NAWS) {
                        sendWindowSize();
                    }
                } else {
                    send(WONT, opt);
                }
                break;
            case DONT:
                if (local[opt]) {
                    local[opt] = false;
                    send(WONT, opt);
                }
                break;
            default:
        }
    }

    private void handleSubnegotiation() throws IOException {
        if (sbLen >= 2 && (sbBuf[0] & 0xff) == OPT_TTYPE && sbBuf[1] == TTYPE_SEND) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(IAC);
            out.write(SB);
            out.write(OPT_TTYPE);
            out.write(TTYPE_IS);
            byte[] name = getTerminalType().getBytes("ISO-8859-1");
            for (int i = 0; i < name.length; i++) {
                putEscaped(out, name[i] & 0xff);
            }
            out.write(IAC);
            out.write(SE);
            write(out.toByteArray());
        }
        sbLen = 0;
    }

    private void sendWindowSize() throws IOException {
        Dimension d = getWindowSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(IAC);
        out.write(SB);
        out.write(OPT_NAWS);
        putEscaped(out, (d.width >> 8) & 0xff);
        putEscaped(out, d.width & 0xff);
        putEscaped(out, (d.height >> 8) & 0xff);
        putEscaped(out, d.height & 0xff);
        out.write(IAC);
        out.write(SE);
        write(out.toByteArray());
    }

    private void putEscaped(ByteArrayOutputStream out, int b) {
        out.write(b);
        if (b == IAC) {
            out.write(IAC);
        }
    }
}
