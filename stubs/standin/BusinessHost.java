/*
 * Stand-in for the business host, which can't be had. A port-list listener (default 2300)
 * answers "Wws2" with the session port; the session listener reads the login line
 * "address~USER~o03.00.07~" CR LF, prints it, answers with a small Wyse-50 screen naming the
 * user, then relays: what the terminal sends goes to standard output, each line typed on
 * standard input goes to the most recent session followed by CR LF.
 * Usage: java standin.BusinessHost [listPort (2300)] [sessionPort (0 = any free port)]
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BusinessHost {

    private static final char ESC = (char) 27;
    private static volatile OutputStream current;

    public static void main(String[] args) throws Exception {
        int listPort = args.length > 0 ? Integer.parseInt(args[0]) : 2300;
        int sessionPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int port = start(listPort, sessionPort);
        System.out.println("Port list on " + listPort + ", session port " + port);
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null) {
            OutputStream out = current;
            try {
                if (out != null) {
                    out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("Send failed: " + e.getMessage());
            }
        }
        // Standard input ended (or was never there): keep serving.
        Thread.currentThread().join();
    }

    /**
     * Opens both listeners on the loopback address and serves them on daemon threads. Returns the
     * session port actually bound.
     */
    public static int start(int listPort, int sessionPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket list = new ServerSocket(listPort, 50, lo);
        ServerSocket session = new ServerSocket(sessionPort, 50, lo);
        int port = session.getLocalPort();
        daemon(() -> {
            while (true) {
                try (Socket s = list.accept()) {
                    s.setSoTimeout(5000);
                    if ("Wws2".equals(readLine(s.getInputStream()))) {
                        OutputStream out = s.getOutputStream();
                        out.write((port + "\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                } catch (IOException e) {
                    // a broken probe ends only that probe
                }
            }
        });
        daemon(() -> {
            while (true) {
                try {
                    Socket s = session.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return port;
    }

    private static void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String login = readLine(in);
            if (login == null) {
                return;
            }
            System.out.println("Login: " + login);
            System.out.flush();
            String[] fields = login.split("~");
            String user = fields.length > 1 ? fields[1] : "";
            String screen = (char) 26 + at(0, 28) + "UVTerm stand-in host" + at(2, 0) + "Welcome " + user + at(4, 0) + "> ";
            out.write(screen.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            current = out;
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) >= 0) {
                System.out.print(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                System.out.flush();
            }
        } catch (IOException e) {
            // the terminal went away
        }
        System.out.println("\nSession closed");
        System.out.flush();
    }

    /** Wyse-50 cursor address: ESC = row col, each offset by 32. */
    private static String at(int row, int col) {
        return "" + ESC + '=' + (char) (row + 32) + (char) (col + 32);
    }

    /** Reads up to a line feed, dropping CR; null when the stream ends first. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "BusinessHost");
        t.setDaemon(true);
        t.start();
    }
}
