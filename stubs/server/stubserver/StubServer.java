// Replacement for the app's backend (ClientService.svc on 203.0.113.10), the map hosts and the
// operator's SMS side, used by the tests and the run command; reached through the JVM proxy settings
// (http.proxyHost/Port = 127.0.0.1:getPort() for the map hosts, https.proxyHost/Port =
// 127.0.0.1:getTunnelPort() for the backend, which answers over HTTPS only), so the app's URLs
// stay unchanged.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * A local HTTP server on 127.0.0.1 answering as the app's backend.
 * <ul>
 * <li>{@code StubServer.start(port)} (0 = any free port), {@code getPort()}, {@code stop()}.</li>
 * <li>{@code getTunnelPort()}: the HTTPS proxy (CONNECT 203.0.113.10:443); {@code clientSocketFactory()}
 * trusts the backend's certificate (stubs/server/stubserver.p12, for IP 203.0.113.10).</li>
 * <li>{@code forgetTokens()}: every issued token becomes unknown (next call answers 401).</li>
 * <li>{@code publishContentUpdate()}: the content version becomes newer than the shipped 1577,
 * with one AppItem title changed and two images given a newer Version; loginUser then reports
 * IsUpdateRequire.</li>
 * <li>{@code sms(fromSubno, toNumber, body)}: an SMS to the operator; returns the replies.</li>
 * <li>{@code dial(fromSubno, code)}: a dialled code; returns the operator's message or null.</li>
 * <li>{@code failMapHost()}: the map host answers every request with an error from now on.</li>
 * <li>{@code groupMapAreas()}: the coverage KML also holds a region folder of area folders only.</li>
 * <li>{@code isSubscribed(subno, equipId)}, {@code balance(subno)}, {@code deviceId(subno)}: server-side
 * state for checks.</li>
 * </ul>
 * Content: system property "content.file" (default src/main/res/raw/publish_service); images are
 * the drawables _&lt;id&gt;.png beside it. Subscribers: "subscribers.file" (default
 * stubs/server/subscribers.json), reloaded on every start.
 */
public class StubServer {
    /** One SMS from the operator. */
    public static class Reply {
        public final String from;
        public final String body;

        public Reply(String from, String body) {
            this.from = from;
            this.body = body;
        }

        @Override
        public String toString() {
            return from + ": " + body;
        }
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final ExecutorService pool;
    private final Backend backend;
    private final Operator operator;
    private boolean mapHostDown;
    private boolean mapRegion;

    private StubServer(int port) throws Exception {
        backend = new Backend();
        operator = new Operator(backend);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/stubserver.p12")) {
            ks.load(in, "stubserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubserver".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // started from a daemon thread so the server's own threads never keep the JVM alive
        Thread t = new Thread(() -> {
            http.start();
            https.start();
        });
        t.setDaemon(true);
        t.start();
        t.join();
        pool.execute(this::acceptTunnels);
    }

    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Sockets that trust the backend's certificate, for the client side. */
    public SSLSocketFactory clientSocketFactory() {
        return tls.getSocketFactory();
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized void forgetTokens() {
        backend.forgetTokens();
    }

    public synchronized void publishContentUpdate() {
        backend.content.publishUpdate();
    }

    public synchronized void failMapHost() {
        mapHostDown = true;
    }

    public synchronized void groupMapAreas() {
        mapRegion = true;
    }

    public synchronized List<Reply> sms(String fromSubno, String toNumber, String body) throws Exception {
        return operator.sms(fromSubno, toNumber, body);
    }

    public synchronized String dial(String fromSubno, String code) throws Exception {
        return operator.dial(fromSubno, code);
    }

    public synchronized boolean isSubscribed(String subno, String equipId) throws Exception {
        return Backend.indexOf(backend.sub(subno).getJSONArray("services"), null, equipId) >= 0;
    }

    /** The push registration id last saved for the subscriber (SaveDeviceId), or "". */
    public synchronized String deviceId(String subno) {
        return backend.sub(subno).optString("deviceId", "");
    }

    /** Prepaid balance as the server holds it, e.g. "250.75". */
    public synchronized String balance(String subno) throws Exception {
        return backend.sub(subno).getJSONObject("PrepaidInfo").getString("accountBalance");
    }

    private void handle(HttpExchange ex) throws IOException {
        Backend.Resp r;
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            }
            host = host.replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (host.equals("203.0.113.10") && ex instanceof HttpsExchange && path.startsWith("/ClientService.svc/")) {
                    r = backend.call(path.substring("/ClientService.svc/".length()), auth == null ? "" : auth, body);
                } else if (host.equals("www.mapserver.example") && !mapHostDown && path.equals("/mapdemo/coverage_map_t.kml")) {
                    r = new Backend.Resp(200, "application/vnd.google-earth.kml+xml", MapFiles.kml(mapRegion).getBytes(StandardCharsets.UTF_8));
                } else if (host.equals("www.mapfiles.example") && MapFiles.png(path) != null) {
                    r = new Backend.Resp(200, "image/png", MapFiles.png(path));
                } else {
                    r = Backend.text(404, "(0x000)Not found.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = Backend.text(500, "{\"inner_detail\":\"(0x000)Server error: " + e.toString().replaceAll("[\"\\\\\r\n]", "'") + "\"}");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        // no keep-alive: a reused connection was sometimes reset under the JDK client
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.status, r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    /** The HTTPS proxy: a CONNECT to the backend is joined to the local HTTPS server, byte for byte. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket c = tunnel.accept();
                pool.execute(() -> connect(c));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void connect(Socket c) {
        try {
            StringBuilder head = new StringBuilder();
            InputStream in = c.getInputStream();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT 203.0.113.10:443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                c.close();
                return;
            }
            Socket s = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pool.execute(() -> pipe(s, c));
            pipe(c, s);
        } catch (IOException e) {
            close(c);
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other direction closed the sockets
        }
        close(from);
        close(to);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
