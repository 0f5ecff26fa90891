/*
 * Stand-in for the outside servers that the network tools call, which these machines cannot reach:
 * open.er-api.com and api.exchangerate-api.com (exchange rates), ip-api.com and api.ipify.org (public
 * IP), www.baidu.com (reachability) and speed.cloudflare.com (download speed). JDK only: an HTTP server
 * on 127.0.0.1:80 and an HTTPS server on 127.0.0.1:443 answer for all of them by the Host header, each
 * answer computed from the request, the clock and the tables beside it (stubs/rates.tsv,
 * stubs/ip-ranges.tsv). The app's code is unchanged: stubs/hosts points the host names here
 * (-Djdk.net.hosts.file), and the certificate is target/stubs/stub.p12, made by keytool in the Maven
 * build and trusted by the test JVM (-Djavax.net.ssl.trustStore).
 *
 * The network tests start and stop it in-process. Alone, from the project root after a Maven build:
 * java stubs/src/stubs/StubServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";

    private static HttpServer http;
    private static HttpServer https;
    /** Hosts that answer 503, as a service does while it is down. */
    private static final Set<String> down = ConcurrentHashMap.newKeySet();

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443");
    }

    public static synchronized void start() throws Exception {
        if (http != null) return;
        down.clear();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https = secure;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    /** Makes one host answer 503 (or answer again), as when that service is down. */
    public static void setDown(String host, boolean isDown) {
        if (isDown) down.add(host); else down.remove(host);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/stub.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();
        try {
            if (down.contains(host)) {
                send(ex, 503, "text/plain", "service unavailable");
            } else if (host.equals("open.er-api.com") && path.startsWith("/v6/latest/")) {
                rates(ex, path.substring("/v6/latest/".length()), true);
            } else if (host.equals("api.exchangerate-api.com") && path.startsWith("/v4/latest/")) {
                rates(ex, path.substring("/v4/latest/".length()), false);
            } else if (host.equals("ip-api.com") && path.startsWith("/json")) {
                send(ex, 200, JSON, ipApi(caller));
            } else if (host.equals("api.ipify.org")) {
                boolean json = query.contains("format=json");
                send(ex, 200, json ? JSON : "text/plain", json ? "{\"ip\":\"" + caller + "\"}" : caller);
            } else if (host.equals("speed.cloudflare.com") && path.equals("/__down")) {
                download(ex, Long.parseLong(query.replaceFirst(".*bytes=(\\d+).*", "$1")));
            } else if (host.equals("www.baidu.com")) {
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>stub portal</body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request");
        } finally {
            ex.close();
        }
    }

    /** Rates for one base currency from rates.tsv (units per USD), in the form each service gives. */
    private static void rates(HttpExchange ex, String base, boolean erApi) throws IOException {
        Map<String, Double> perUsd = new LinkedHashMap<>();
        for (String[] row : table("stubs/rates.tsv")) perUsd.put(row[0], Double.parseDouble(row[1]));
        Double basePerUsd = perUsd.get(base.toUpperCase());
        if (basePerUsd == null) {
            send(ex, 404, JSON, erApi ? "{\"result\":\"error\",\"error-type\":\"unsupported-code\"}"
                    : "{\"result\":\"error\",\"error\":\"unsupported_code\"}");
            return;
        }
        StringBuilder rates = new StringBuilder();
        for (Map.Entry<String, Double> e : perUsd.entrySet()) {
            rates.append(rates.length() == 0 ? "{" : ",")
                    .append('"').append(e.getKey()).append("\":").append(e.getValue() / basePerUsd);
        }
        rates.append('}');
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String code = base.toUpperCase();
        send(ex, 200, JSON, erApi
                ? "{\"result\":\"success\",\"base_code\":\"" + code + "\",\"time_last_update_utc\":\""
                        + DateTimeFormatter.RFC_1123_DATE_TIME.format(now) + "\",\"rates\":" + rates + "}"
                : "{\"base\":\"" + code + "\",\"date\":\"" + now.toLocalDate() + "\",\"time_last_updated\":"
                        + now.toEpochSecond() + ",\"rates\":" + rates + "}");
    }

    /** The caller's address looked up in ip-ranges.tsv; status fail when no range holds it. */
    private static String ipApi(String caller) throws IOException {
        long address = ipv4(caller);
        for (String[] row : table("stubs/ip-ranges.tsv")) {
            if (address >= ipv4(row[0]) && address <= ipv4(row[1])) {
                return "{\"status\":\"success\",\"country\":\"" + row[2] + "\",\"regionName\":\"" + row[3]
                        + "\",\"city\":\"" + row[4] + "\",\"isp\":\"" + row[5] + "\",\"as\":\"" + row[6]
                        + "\",\"timezone\":\"" + row[7] + "\",\"lat\":" + row[8] + ",\"lon\":" + row[9]
                        + ",\"query\":\"" + caller + "\"}";
            }
        }
        return "{\"status\":\"fail\",\"message\":\"no data for this address\",\"query\":\"" + caller + "\"}";
    }

    private static long ipv4(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) value = value * 256 + Integer.parseInt(part);
        return value;
    }

    private static List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    /** Sends the asked number of bytes, for the download speed. */
    private static void download(HttpExchange ex, long bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = bytes; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        } catch (IOException clientStopped) {
            // The speed test may stop reading at its time cap.
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
