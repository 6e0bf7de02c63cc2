/*
 * A small stand-in for the app's URL-safety and update service, which can't be had here.
 * It answers as an HTTP proxy (plain requests in absolute form, HTTPS through CONNECT with its own
 * certificate), so that the app's URLs stay as written. Verdicts are worked out per request from
 * sites.txt; the update offer comes from update.properties. JDK classes only.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public final class StubServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String PASSWORD = "changeit";

    private record Site(String host, String title, String company, int rate, int trust, int child) {}
    private record Request(String method, String path, String query, String body) {}
    private record Response(int status, String type, byte[] body) {}

    private final ServerSocket server;
    private final Path dir;
    private final SSLContext ssl;

    private StubServer(int port) throws IOException {
        dir = Paths.get(System.getProperty("stubserver.dir", "stubs/stubserver"));
        ssl = sslContext(Paths.get(System.getProperty("stubserver.keystore", "target/stubserver.p12")));
        server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        daemon(stub::acceptLoop);
        return stub;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("StubServer listening on 127.0.0.1:" + port + " (HTTP proxy; CONNECT for HTTPS)");
        Thread.currentThread().join(); // the server threads are daemons: keep the JVM alive
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "stubserver");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
            // stop() was called
        }
    }

    /** One request per connection; a CONNECT is answered, then the tunneled request is served over TLS. */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            Request request = read(socket.getInputStream());
            if (request == null || !request.method().equals("CONNECT")) {
                reply(socket, request);
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(UTF8));
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            try (tls) {
                tls.setUseClientMode(false);
                reply(tls, read(tls.getInputStream()));
            }
        } catch (Exception e) {
            System.err.println("StubServer: " + e);
        }
    }

    /** Request line, headers and a Content-Length body, read byte by byte so nothing is read ahead. */
    private static Request read(InputStream in) throws IOException {
        String[] line = readLine(in).split(" ");
        if (line.length < 2) {
            return null;
        }
        int length = 0;
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        String target = line[1], body = new String(in.readNBytes(length), UTF8);
        int scheme = target.indexOf("://"), slash = target.indexOf('/', scheme + 3);
        target = scheme < 0 ? target : slash < 0 ? "/" : target.substring(slash); // absolute form: drop authority
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        return new Request(line[0], path, q < 0 ? "" : target.substring(q + 1), body);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(UTF8);
    }

    private void reply(Socket socket, Request request) throws IOException {
        if (request == null) {
            return;
        }
        Response r;
        try {
            r = handle(request);
        } catch (Exception e) {
            System.err.println("StubServer: " + request.method() + " " + request.path() + ": " + e);
            r = text(500, e.toString());
        }
        String reason = Map.of(200, "OK", 400, "Bad Request", 404, "Not Found").getOrDefault(r.status(), "Error");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + r.status() + " " + reason + "\r\nContent-Type: " + r.type()
                + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.write(r.body());
        out.flush();
    }

    private Response handle(Request r) throws IOException {
        switch (r.path().toLowerCase()) {
            case "/search.aspx": {
                String url = searchedUrl(r.body());
                if (url == null) {
                    return json("{\"header\": {\"state\": 0}}");
                }
                List<Site> sites = loadSites();
                String host = hostOf(url);
                Site known = find(sites, host);
                int isphish = known != null ? 0 : imitated(sites, host, true).isEmpty() ? -1 : 1;
                StringJoiner similar = new StringJoiner("||");
                imitated(sites, host, false).forEach(s -> similar.add("http://www." + s.host()));
                String data = "{" + fields(known) + ", \"isphish\": " + isphish
                        + ", \"similar\": " + quote(similar.toString()) + "}";
                return json("{\"header\": {\"state\": 1, \"kind\": 0, \"token\": \"null\", \"version\": 1}, "
                        + "\"data\": " + quote(data) + "}");
            }
            case "/getmsgsofsafeweb.aspx": {
                String url = stringAfterKey(formValue(r.body()), "url");
                return json("{" + fields(url == null ? null : find(loadSites(), hostOf(url))) + "}");
            }
            case "/result.aspx": {
                int at = r.query().indexOf("url=");
                String host = hostOf(at < 0 ? "" : URLDecoder.decode(r.query().substring(at + 4).split("&")[0], UTF8));
                StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<title>检测结果</title></head>\n<body>\n<table>\n<tr><th>相似网站</th></tr>\n");
                for (Site s : imitated(loadSites(), host, true)) {
                    html.append("<tr bgcolor=\"White\"><td>http://www.").append(s.host()).append("</td></tr>\n");
                }
                html.append("</table>\n</body></html>\n");
                return new Response(200, "text/html; charset=utf-8", html.toString().getBytes(UTF8));
            }
            case "/checkupdate.aspx": {
                Properties update = loadUpdate();
                int asked, version = Integer.parseInt(update.getProperty("version").trim());
                try {
                    asked = Integer.parseInt(r.query().replaceFirst("^(.*&)?v=([^&]*).*$|.*", "$2").trim());
                } catch (NumberFormatException e) {
                    return text(400, "bad or missing v");
                }
                return json(version <= asked ? "{\"update\": 0}" : "{\"update\": 1, \"url\": "
                        + quote("https://api.app.example/download/" + update.getProperty("file").trim())
                        + ", \"hint\": " + quote(update.getProperty("hint", "")) + ", \"version\": " + version + "}");
            }
            default: {
                String file = loadUpdate().getProperty("file", "").trim();
                Path apk = dir.resolve(file);
                if (!file.isEmpty() && r.path().equals("/download/" + file) && Files.isRegularFile(apk)) {
                    return new Response(200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                }
                return text(404, "not found");
            }
        }
    }

    private static Response json(String text) {
        return new Response(200, "application/json; charset=utf-8", text.getBytes(UTF8));
    }

    private static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", (text + "\n").getBytes(UTF8));
    }

    private static String fields(Site s) {
        return s == null ? "\"title\": \"\", \"company\": \"\", \"rate\": -1, \"trustworthiness\": -1, \"childrate\": -1"
                : "\"title\": " + quote(s.title()) + ", \"company\": " + quote(s.company()) + ", \"rate\": " + s.rate()
                + ", \"trustworthiness\": " + s.trust() + ", \"childrate\": " + s.child();
    }

    // ---- verdicts ----

    private static Site find(List<Site> sites, String host) {
        return sites.stream().filter(s -> s.host().equals(host)).findFirst().orElse(null);
    }

    /** Known sites an unknown host imitates: spelled within edit distance 2, and if withNamed also
     *  those whose first label the host contains. Empty for a known host. */
    private static List<Site> imitated(List<Site> sites, String host, boolean withNamed) {
        List<Site> found = new ArrayList<>();
        for (Site s : host.isEmpty() || find(sites, host) != null ? List.<Site>of() : sites) {
            if (distance(host, s.host()) <= 2 || withNamed && host.contains(s.host().split("\\.")[0])) {
                found.add(s);
            }
        }
        return found;
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        Arrays.setAll(prev, j -> j);
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    /** Host of a url: without scheme, user info, path, port and a leading "www.", lower case. */
    static String hostOf(String url) {
        String h = url.trim();
        h = h.substring(h.indexOf("://") < 0 ? 0 : h.indexOf("://") + 3).split("[/?#\\\\]", 2)[0];
        h = h.substring(h.lastIndexOf('@') + 1).split(":", 2)[0].toLowerCase();
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    // ---- data files and keystore ----

    private List<Site> loadSites() throws IOException {
        List<Site> sites = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("sites.txt"), UTF8)) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (!line.trim().startsWith("#") && f.length == 6) {
                sites.add(new Site(hostOf(f[0]), f[1], f[2],
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
            }
        }
        return sites;
    }

    private Properties loadUpdate() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve("update.properties"), UTF8)) {
            p.load(in);
        }
        return p;
    }

    private static SSLContext sslContext(Path keystore) throws IOException {
        try {
            if (!Files.exists(keystore)) {
                Files.createDirectories(keystore.toAbsolutePath().getParent());
                String keytoolPath = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process keytool = new ProcessBuilder(keytoolPath, "-genkeypair",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "stub",
                        "-dname", "CN=api.app.example", "-ext", "SAN=dns:api.app.example", "-storetype", "PKCS12",
                        "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed to create " + keystore);
                }
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("cannot set up " + keystore, e);
        }
    }

    // ---- small string readers and writers ----

    /** The JSON in the field s of a form body, decoded as forms are; a body with no s is taken as it is. */
    private static String formValue(String body) {
        for (String field : body.split("&")) {
            if (field.startsWith("s=")) {
                return URLDecoder.decode(field.substring(2), UTF8);
            }
        }
        return body;
    }

    /** Search.aspx: the "data" value (a JSON string, or '...' holding raw JSON), then its "url". */
    private static String searchedUrl(String body) {
        try {
            String data = stringAfterKey(formValue(body), "data");
            return data == null ? null : stringAfterKey(data, "url");
        } catch (RuntimeException badEscape) {
            return null;
        }
    }

    /** The string after "key": in text, quoted with " or ', unescaped; null if absent or unterminated. */
    static String stringAfterKey(String text, String key) {
        int i = text.indexOf("\"" + key + "\"");
        if (i < 0) {
            return null;
        }
        i += key.length() + 2;
        while (i < text.length() && (text.charAt(i) == ':' || Character.isWhitespace(text.charAt(i)))) {
            i++;
        }
        char quote = i < text.length() ? text.charAt(i) : 0;
        if (quote != '"' && quote != '\'') {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (i++; i < text.length() && text.charAt(i) != quote; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                int simple = "ntrbf".indexOf(c); // any other escaped char (\" \' \\ \/) stands for itself
                if (simple >= 0) {
                    c = "\n\t\r\b\f".charAt(simple);
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return i < text.length() ? out.toString() : null;
    }

    /** A JSON string literal; non-ASCII goes out as backslash-u escapes, so any decoding charset reads it. */
    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c >= 0x20 && c <= 0x7e ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
        }
        return out.append('"').toString();
    }
}
