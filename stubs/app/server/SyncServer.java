// Steht für den Server der App (Anmeldung per Token, Hochladen in den persönlichen Bereich),
// abgelegt in einem Ordner. Nur JDK; lauscht nur auf 127.0.0.1.
//   java stubs/app/server/SyncServer.java <port> <ordner> <benutzer> <kennwort>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET  /api/v2/user/token  (Basic benutzer:kennwort)          → 200 {"access_token":"…"} / 401
 * POST /api/v2/user/files/upload?path=P&amp;mkdir_parents=true (Bearer) → 200 {} ; legt den Körper
 * unter ordner/P ab. 400 bei ".."-Teilen, 404 ohne Elternordner (ohne mkdir_parents), 401 ohne
 * gültiges Token.
 */
public final class SyncServer {
    public static final String TOKEN_PFAD = "/api/v2/user/token";
    public static final String HOCHLADEN_PFAD = "/api/v2/user/files/upload";

    private final int gewuenschterPort;
    private final File ordner;
    private final String benutzer;
    private final String kennwort;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom zufall = new SecureRandom();
    private HttpServer http;
    private ExecutorService arbeiter;

    /** port 0: irgendein freier Port (nach start() über port() zu erfahren). */
    public SyncServer(int port, File ordner, String benutzer, String kennwort) {
        this.gewuenschterPort = port;
        this.ordner = ordner.getAbsoluteFile();
        this.benutzer = benutzer;
        this.kennwort = kennwort;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Aufruf: java SyncServer.java <port> <ordner> <benutzer> <kennwort>");
            System.exit(2);
        }
        SyncServer s = new SyncServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        s.start();
        System.out.println("SyncServer auf " + s.url() + " – Ordner " + s.ordner());
        System.out.flush();
        CountDownLatch ende = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            ende.countDown();
        }));
        ende.await();
    }

    public synchronized SyncServer start() throws IOException {
        if (http != null) return this;
        if (!ordner.isDirectory() && !ordner.mkdirs()) throw new IOException("Kein Ordner: " + ordner);
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), gewuenschterPort), 0);
        h.createContext(TOKEN_PFAD, this::token);
        h.createContext(HOCHLADEN_PFAD, this::hochladen);
        arbeiter = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SyncServer");
            t.setDaemon(true);
            return t;
        });
        h.setExecutor(arbeiter);
        h.start();
        http = h;
        return this;
    }

    public synchronized int port() {
        if (http == null) throw new IllegalStateException("SyncServer läuft nicht");
        return http.getAddress().getPort();
    }

    /** z. B. "http://127.0.0.1:8080" – so, wie die App den Server eingetragen hat. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public File ordner() {
        return ordner;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        arbeiter.shutdownNow();
        http = null;
        arbeiter = null;
        tokens.clear();
    }

    private void token(HttpExchange x) throws IOException {
        try (x) {
            verwerfen(x.getRequestBody());
            if (!TOKEN_PFAD.equals(x.getRequestURI().getPath())) {
                antworten(x, 404, "{\"error\":\"not found\"}");
            } else if (!"GET".equals(x.getRequestMethod())) {
                antworten(x, 405, "{\"error\":\"method not allowed\"}");
            } else if (!basicPasst(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SyncServer\"");
                antworten(x, 401, "{\"error\":\"unauthorized\"}");
            } else {
                byte[] roh = new byte[16];
                zufall.nextBytes(roh);
                StringBuilder hex = new StringBuilder();
                for (byte b : roh) hex.append(String.format("%02x", b));
                String t = hex.toString();
                tokens.add(t);
                antworten(x, 200, "{\"access_token\":\"" + t + "\"}");
            }
        }
    }

    private void hochladen(HttpExchange x) throws IOException {
        try (x) {
            InputStream koerper = x.getRequestBody();
            if (!HOCHLADEN_PFAD.equals(x.getRequestURI().getPath())) {
                verwerfen(koerper);
                antworten(x, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!"POST".equals(x.getRequestMethod())) {
                verwerfen(koerper);
                antworten(x, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
                verwerfen(koerper);
                antworten(x, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            Map<String, String> q = abfrage(x.getRequestURI().getRawQuery());
            List<String> teile = teile(q.get("path"));
            if (teile == null) {
                verwerfen(koerper);
                antworten(x, 400, "{\"error\":\"bad path\"}");
                return;
            }
            File ziel = ordner;
            for (String t : teile) ziel = new File(ziel, t);
            File eltern = ziel.getParentFile();
            // Kein Ausweg über Verweise aus dem Ordner heraus (geprüft am nächsten vorhandenen Vorfahren).
            File vorhanden = eltern;
            while (!vorhanden.exists()) vorhanden = vorhanden.getParentFile();
            if (!vorhanden.toPath().toRealPath().startsWith(ordner.toPath().toRealPath())) {
                verwerfen(koerper);
                antworten(x, 400, "{\"error\":\"bad path\"}");
                return;
            }
            if (!eltern.isDirectory()) {
                if (!"true".equals(q.get("mkdir_parents"))) {
                    verwerfen(koerper);
                    antworten(x, 404, "{\"error\":\"parent folder missing\"}");
                    return;
                }
                eltern.mkdirs();
                if (!eltern.isDirectory()) {
                    verwerfen(koerper);
                    antworten(x, 409, "{\"error\":\"parent is not a folder\"}");
                    return;
                }
            }
            if (ziel.isDirectory()) {
                verwerfen(koerper);
                antworten(x, 409, "{\"error\":\"target is a folder\"}");
                return;
            }
            Path tmp = Files.createTempFile(eltern.toPath(), ".hochladen-", ".tmp");
            long bytes;
            try {
                try (OutputStream aus = Files.newOutputStream(tmp)) {
                    bytes = koerper.transferTo(aus);
                }
                Files.move(tmp, ziel.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmp);
            }
            System.out.println("hochgeladen /" + String.join("/", teile) + " (" + bytes + " Bytes)");
            System.out.flush();
            antworten(x, 200, "{}");
        }
    }

    /** Pfadteile ohne leere; null bei fehlendem Pfad, "." oder ".." oder NUL. */
    private static List<String> teile(String pfad) {
        if (pfad == null) return null;
        List<String> teile = new ArrayList<>();
        for (String t : pfad.split("/")) {
            if (t.isEmpty()) continue;
            if (t.equals("..") || t.equals(".") || t.indexOf('\0') >= 0) return null;
            teile.add(t);
        }
        return teile.isEmpty() ? null : teile;
    }

    private boolean basicPasst(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        byte[] gesendet;
        try {
            gesendet = Base64.getDecoder().decode(auth.substring(6).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        byte[] erwartet = (benutzer + ":" + kennwort).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(gesendet, erwartet);
    }

    private static Map<String, String> abfrage(String roh) {
        Map<String, String> m = new HashMap<>();
        if (roh == null) return m;
        for (String paar : roh.split("&")) {
            if (paar.isEmpty()) continue;
            int gleich = paar.indexOf('=');
            String k = gleich < 0 ? paar : paar.substring(0, gleich);
            String v = gleich < 0 ? "" : paar.substring(gleich + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // kaputte %-Folge: Parameter fehlt
            }
        }
        return m;
    }

    private static void verwerfen(InputStream ein) throws IOException {
        ein.transferTo(OutputStream.nullOutputStream());
    }

    private static void antworten(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream aus = x.getResponseBody()) {
            aus.write(b);
        }
    }
}
