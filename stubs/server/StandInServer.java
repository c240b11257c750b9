/*
 * Stand-in for the studio's two servers, which can't be reached from here: the settings API
 * (https://api.sample-studio.example/settings/getMainConfig?country=CC) and the cross-promotion
 * server (https://www.sample-studio.example/crosspromo/interstitiel_android.php?app=PKG, and the
 * same path over http for the square). stubs/hosts points those names at this machine.
 *
 * Run as a single-file program in its own JVM:
 *   java stubs/server/StandInServer.java stubs/server stubs/keystore.p12 PASSWORD
 * It listens on 127.0.0.1:443 (TLS, with the keystore) and 127.0.0.1:80, and answers from the data
 * files beside it: policy.json (the consent texts), apps.tsv (the studio's apps) and www/ (files).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Countries of the EU and the EEA, and GB: the ones where the consent pop-up is shown first. */
    static final Set<String> POLICY_COUNTRIES = Set.of(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]).toAbsolutePath();
        char[] password = args[2].toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Stand-in server listening on 127.0.0.1:443 and 127.0.0.1:80");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/settings/getMainConfig")) {
                send(exchange, 200, "application/json; charset=utf-8", policy(query.getOrDefault("country", "")));
            } else if (path.equals("/crosspromo/interstitiel_android.php")) {
                String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
                String base = scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/crosspromo/";
                send(exchange, 200, "text/xml; charset=utf-8", campaign(query.getOrDefault("app", ""), base));
            } else {
                Path www = data.resolve("www");
                Path file = www.resolve(path.substring(1)).normalize();
                if (file.startsWith(www) && Files.isRegularFile(file)) {
                    String type = Files.probeContentType(file);
                    send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The consent policy of the country: the texts of policy.json and whether the pop-up is due. */
    static byte[] policy(String country) throws IOException {
        String texts = Files.readString(data.resolve("policy.json")).trim();
        boolean firstPopUp = POLICY_COUNTRIES.contains(country.toUpperCase());
        String json = "{\"IsFirstPopUpAvailable\":" + firstPopUp + "," + texts.substring(texts.indexOf('{') + 1);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /** Campaign XML of the apps of apps.tsv, less the app that asks; file names become URLs. */
    static byte[] campaign(String askingApp, String base) throws IOException {
        String[] tags = {"package", "repeat", "image", "video", "videoresolution", "headerimage", "logoimage", "playimage"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<campaign>\n");
        int id = 0;
        for (String line : Files.readAllLines(data.resolve("apps.tsv"))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\t");
            id++;
            if (fields[0].equals(askingApp))
                continue;
            xml.append("<app><id>").append(id).append("</id>");
            for (int i = 0; i < tags.length && i < fields.length; i++) {
                if (fields[i].equals("-"))
                    continue;
                String value = tags[i].endsWith("image") || tags[i].equals("video") ? base + fields[i] : fields[i];
                xml.append('<').append(tags[i]).append('>').append(escape(value)).append("</").append(tags[i]).append('>');
            }
            xml.append("</app>\n");
        }
        return xml.append("</campaign>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null)
            return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
