/*
 * Stand-in for the railway operator's backend, for tests and local runs: its HTTPS port. It accepts TLS
 * connections on localhost and relays each request to the stand-in's HTTP server on a loopback port. On the
 * way it percent-encodes the bytes of the request target that the JDK's HTTP server refuses (the app's
 * HttpsURLConnection calls send Greek station codes and brackets raw, as UTF-8), and asks for
 * "Connection: close", so that each connection carries one request.
 */
package gr.peldero.stub;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class TlsFront {
    private static final String REFUSED = "\"<>\\^`{|}";
    private final SSLServerSocket socket;
    private final int innerPort;
    private volatile boolean running = true;

    TlsFront(SSLContext ctx, int port, int innerPort) throws IOException {
        this.innerPort = innerPort;
        socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port), 50);
        Thread t = new Thread(this::acceptLoop, "backend-stand-in-tls");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> relay(client), "backend-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket inner = new Socket(InetAddress.getLoopbackAddress(), innerPort)) {
            InputStream in = c.getInputStream();
            OutputStream toInner = inner.getOutputStream();
            String line = readLine(in);
            if (line == null) return;
            toInner.write((fixRequestLine(line) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                if (!header.toLowerCase(Locale.ROOT).startsWith("connection:")) {
                    toInner.write((header + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            toInner.write("Connection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            toInner.flush();
            Thread body = new Thread(() -> copy(in, toInner), "backend-stand-in-body");
            body.setDaemon(true);
            body.start();
            copy(inner.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Percent-encodes what java.net.URI refuses in the request target: non-ASCII, controls, stray %. */
    static String fixRequestLine(String line) {
        int a = line.indexOf(' '), b = line.lastIndexOf(' ');
        if (a < 0 || b <= a) return line;
        String target = line.substring(a + 1, b);
        StringBuilder sb = new StringBuilder(line.substring(0, a + 1));
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);  // one byte each: read as ISO-8859-1
            boolean strayPercent = ch == '%' && !(i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2)));
            if (ch > 0x7e || ch < 0x21 || REFUSED.indexOf(ch) >= 0 || strayPercent) {
                sb.append('%').append(String.format("%02X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append(line.substring(b)).toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Reads one CRLF-ended line as ISO-8859-1 (bytes kept as they are); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') out.write(b);
            if (out.size() > 65536) throw new IOException("line too long");
        }
        if (b < 0 && out.size() == 0) return null;
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        }
    }
}
