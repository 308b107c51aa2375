// The stand-in for every outside server the app and its library call (see README, "Stand-ins").
// One HTTP server on 127.0.0.1:80, and one HTTPS server on 127.0.0.1:443 (the self-signed
// certificate of stubs/standin.p12, for the https host names), answer each host name of
// stubs/hosts with that host's handler; a host without its own handler serves the files under
// stubs/data/www/<host>/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers with local data files and fixed handlers instead of the real remote services, and
 * listens only on 127.0.0.1. A RuntimeException thrown by a handler comes back as a 500 whose body
 * is the exception's text.
 */
public class StandInServer {
    private static HttpServer http;
    private static HttpsServer https;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

    /** The folder of the stand-ins' data files (stubs/data). */
    public static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    /** Starts the servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (http != null)
            return;
        HOSTS.put("translate.example", new TranslateHost());
        HOSTS.put("gtranslate.example", new TranslateHost());
        HOSTS.put("video.app.example", new VideoHost());
        HOSTS.put("audio.dictionary.example", new WordPictureHost());
        HOSTS.put("api.vocab-service.example", new AccountHost());
        HOSTS.put("chat.service.example", ChatHost.get());
        HOSTS.put("chat.example", ChatHost.get());
        HOSTS.put("bbc-lessons.example", new LessonHost());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpHandler dispatch = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
                    HttpHandler handler = HOSTS.get(host);
                    if (handler != null)
                        handler.handle(exchange);
                    else
                        serveFile(exchange, new File(new File(dataDir(), "www"), host));
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        http.createContext("/", dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** The HTTPS server's key and certificate: stubs/standin.p12 (password "standin"). */
    private static SSLContext sslContext() throws IOException {
        try {
            char[] password = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(new File(dataDir().getParentFile(), "standin.p12"));
            keyStore.load(in, password);
            in.close();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Stops the servers, as if the network were gone; start() brings them back. */
    public static synchronized void stop() {
        if (http != null)
            http.stop(0);
        if (https != null)
            https.stop(0);
        http = null;
        https = null;
    }

    /** Answers with the file at the request's path under root, or 404. */
    public static void serveFile(HttpExchange exchange, File root) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found: " + path);
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The query string's parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Parameters of an application/x-www-form-urlencoded text. */
    public static Map<String, String> form(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
