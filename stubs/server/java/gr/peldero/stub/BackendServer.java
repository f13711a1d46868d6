/*
 * Stand-in for the railway operator's backend, for tests and local runs: one HTTPS server on localhost
 * that answers the app's ajax.php calls (c= and op=), the QR decrypt service, the card gateway page, the
 * PayPal nonce service and the legal PDFs, computed from the data files in stubs/server/data.
 */
package gr.peldero.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * The server: starts, dispatches c/op to the handlers, and is the Java API the tests use. The JDK's HTTP
 * server answers on a loopback port; TlsFront is the HTTPS port of localhost that the app calls.
 */
public class BackendServer {

    static final String AJAX_PATH = "/epivatikos/public_ticketing/ajax.php";

    private final HttpServer server;
    private final TlsFront front;
    private final ExecutorService executor;
    final Store store;
    final Network network;
    final Accounts accounts;
    final Purchases purchases;

    private BackendServer(int port) throws Exception {
        store = new Store(dataDir());
        network = new Network(this);
        accounts = new Accounts(this);
        purchases = new Purchases(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        try {
            front = new TlsFront(sslContext(), port, server.getAddress().getPort());
        } catch (Exception e) {
            server.stop(0);
            executor.shutdownNow();
            throw e;
        }
    }

    /** Starts the stand-in on a free port of localhost, with fresh data. */
    public static BackendServer start() {
        return start(0);
    }

    /** Starts the stand-in on the given port (0: a free one). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start: " + e, e);
        }
    }

    public int port() {
        return front.port();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** The full ajax.php address (without query). */
    public String backendUrl() {
        return baseUrl() + AJAX_PATH;
    }

    /** The QR decrypt service base address, with a trailing slash. */
    public String qrUrl() {
        return baseUrl() + "/";
    }

    /** Marks a card or PayPal batch as paid: the only way such a batch becomes paid. */
    public void markPaid(String batchId) {
        store.markPaid(batchId);
    }

    public void setMinClientVersion(int version) {
        store.minClientVersion = version;
    }

    public void stop() {
        front.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BackendServer s = start(port);
        System.out.println("passenger.backend.url=" + s.backendUrl());
        System.out.println("passenger.qr.url=" + s.qrUrl());
    }

    static File dataDir() {
        String p = System.getProperty("stub.data");
        return new File(p != null && !p.isEmpty() ? p : "stubs/server/data");
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-server.p12");
        char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex, readAll(ex.getRequestBody()));
            Reply reply = route(req);
            send(ex, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, Reply.text(500, "text/plain", "stand-in error: " + e));
        } finally {
            ex.close();
        }
    }

    private Reply route(Req req) throws Exception {
        String path = req.path;
        if (path.equals(AJAX_PATH)) {
            int version = req.intParam("client_version", Integer.MAX_VALUE);
            if (version < store.minClientVersion) {
                JsonObject o = new JsonObject();
                o.addProperty("status", 0);
                o.addProperty("errorCODE", "ERR_42");
                return Reply.json(o);
            }
            return ajax(req);
        }
        if (path.equals("/DecryptBarcodeAndGetTicket")) return purchases.decrypt(req);
        if (path.equals("/gateway")) return purchases.gateway(req);
        if (path.startsWith("/paypal/")) return purchases.paypal(req);
        if (path.startsWith("/docs/") && path.endsWith(".pdf")) return network.pdf(path.substring(6, path.length() - 4));
        return Reply.text(404, "text/plain", "not found");
    }

    private Reply ajax(Req req) throws Exception {
        String c = req.param("c");
        String op = req.param("op");
        Reply r = null;
        if (c.equals("m.data") || c.equals("dromologia") || c.equals("krathsh_wt") || c.equals("seat.selector")) {
            r = network.handle(c, op, req);
        } else if (c.equals("b.access") || c.equals("b.customers") || c.equals("b.vouchers")
                || (c.equals("b.customers.new") && !op.equals("list_purchases"))) {
            r = accounts.handle(c, op, req);
        } else if (c.equals("b.wt_issuer") || c.equals("b.tickets") || c.equals("passbook")
                || c.equals("b.customers.new")) {
            r = purchases.handle(c, op, req);
        }
        if (r == null) {
            return Reply.json(Json.fail("error_unknown_call", "Unknown call c=" + c + " op=" + op));
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Connection", "close");  // one request per connection (see TlsFront)
        for (String cookie : reply.cookies) ex.getResponseHeaders().add("Set-Cookie", cookie);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** A reply: status code, content type, body, cookies to set. */
    static class Reply {
        int code = 200;
        String contentType;
        byte[] body;
        String location;
        java.util.List<String> cookies = new java.util.ArrayList<>();

        static Reply json(JsonElement json) {
            Reply r = new Reply();
            r.contentType = "application/json; charset=UTF-8";
            r.body = Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(int code, String type, String text) {
            Reply r = new Reply();
            r.code = code;
            r.contentType = type + "; charset=UTF-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] bytes) {
            Reply r = new Reply();
            r.contentType = type;
            r.body = bytes;
            return r;
        }
    }
}
