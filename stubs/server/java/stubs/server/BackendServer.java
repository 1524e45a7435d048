package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the backend services the app calls (not the vendor's servers): one small server, JDK only, on the
 * stand-in address (-Dstub.ip, default 127.0.0.1) on ports 443 (TLS, certificate from -Dstub.keystore) and 80.
 * The app reaches it under its own URLs through -Djdk.net.hosts.file (stubs/hosts). Requests go to the route of
 * their host with the longest matching path prefix; each service registers its routes in {@link #start()}.
 * Its data is in stubs/server/data (-Dstub.data); what is posted is kept in memory for the server's life.
 */
public final class BackendServer implements AutoCloseable {

    /** A service answers the requests of its routes. */
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    private static final class Route {
        final String host;
        final String prefix;
        final Handler handler;

        Route(String host, String prefix, Handler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final List<Route> m_routes = new ArrayList<>();
    private final List<HttpServer> m_servers = new ArrayList<>();
    private final Store m_store;

    private BackendServer(Store store) {
        m_store = store;
    }

    /** Starts the stand-in with every service registered. */
    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer(new Store(System.getProperty("stub.data", "stubs/server/data")));
        // the services: each registers its routes
        LoginService.register(server);
        ChaynsApiService.register(server);
        SitesService.register(server);
        VersionCheckService.register(server);
        AccountService.register(server);
        RepeatedActionsService.register(server);
        FrontendService.register(server);
        RadioService.register(server);
        server.listen();
        return server;
    }

    public Store store() {
        return m_store;
    }

    /** Routes the requests for {@code host} whose path starts with {@code prefix} to {@code handler}. */
    public void route(String host, String prefix, Handler handler) {
        m_routes.add(new Route(host.toLowerCase(Locale.ROOT), prefix, handler));
    }

    private void listen() throws Exception {
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.http.port", 80)), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::dispatch);
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            s.start();
            m_servers.add(s);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Exchange exchange = new Exchange(ex);
        try {
            Route best = null;
            for (Route r : m_routes) {
                if (r.host.equals(exchange.host()) && exchange.path().startsWith(r.prefix)
                        && (best == null || r.prefix.length() > best.prefix.length())) {
                    best = r;
                }
            }
            if (best == null) {
                exchange.send(404, "text/plain", "no route for " + exchange.host() + exchange.path());
            } else {
                best.handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.send(500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    @Override
    public void close() {
        for (HttpServer s : m_servers) {
            s.stop(0);
        }
        m_servers.clear();
    }
}
