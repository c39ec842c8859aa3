/*
 * Stand-in for imageServer.jar, the separate image viewer program, which is not here. UVTerm
 * starts it as "java -Xmx80m -jar imageServer.jar true <session>" and talks to it on loopback
 * port 4546: "CLOSE" ends the program, a request starting with "CLOSECHECK" just closes the
 * connection, anything else is image paths joined by '!', shown in one window and answered "OK".
 * It uses no other project class, so it can be packaged on its own.
 */
package standin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ImageServer {

    private static JFrame frame;

    public static void main(String[] args) throws Exception {
        // Bound before anything else: UVTerm gives up after about half a second.
        ServerSocket server = new ServerSocket(4546, 50, InetAddress.getLoopbackAddress());
        String title = args.length > 1 ? "Image Viewer - session " + args[1] : "Image Viewer";
        while (true) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                byte[] b = new byte[16384];
                int n = in.read(b);
                String request = n > 0 ? new String(b, 0, n, StandardCharsets.ISO_8859_1) : "";
                if (request.equals("CLOSE")) {
                    s.close();
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            w.dispose();
                        }
                    });
                    System.exit(0);
                }
                if (request.isEmpty() || request.startsWith("CLOSECHECK")) {
                    continue;
                }
                SwingUtilities.invokeAndWait(() -> show(title, request.split("!")));
                OutputStream out = s.getOutputStream();
                out.write("OK".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception e) {
                System.err.println("Image request failed: " + e);
            }
        }
    }

    /** Replaces the window's content with one label per path. */
    private static void show(String title, String[] paths) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (String path : paths) {
            if (new File(path).isFile()) {
                panel.add(new JLabel(new ImageIcon(path)));
            } else {
                panel.add(new JLabel("Not found: " + path));
            }
        }
        if (frame == null) {
            frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.setLayout(new BorderLayout());
        }
        frame.getContentPane().removeAll();
        frame.getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
        frame.pack();
        Dimension size = frame.getSize();
        frame.setSize(Math.min(size.width, 1000), Math.min(size.height, 800));
        frame.setVisible(true);
        frame.toFront();
    }
}
