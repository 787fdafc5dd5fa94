// A plain stand-in of the Presence server (the PC portal) for tests and local runs; it is not the real server.
// It keeps all state in memory, serves HTTPS on localhost with a self-signed certificate made at start,
// and its licence check always refuses, so licensed device calls answer 423.
package presence.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.tls.HeldCertificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceServer implements AutoCloseable {
    public record Device(String id, String name, String publicKey) {}

    public record Zone(String id, String name, double latitude, double longitude, double radius,
                       String kind, boolean active, int version) {
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("latitude", latitude)
                .put("longitude", longitude).put("radius", radius).put("kind", kind)
                .put("active", active).put("version", version);
        }
    }

    /** payload is the request body exactly as received. */
    public record Enrollment(String id, String requestId, String name, String deviceId, String zoneId,
                             String role, String payBasis, double padScore, String status, String payload) {}

    private record Issued(String purpose, String deviceId) {}
    private record Reply(int status, String type, String body) {}

    /** A refusal answered as {"error": message} with the given status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String PIPELINE = "sface-2021dec-mlkit5-v1";
    private static final int MAX_BODY = 1 << 20;
    private static final long DAY_MS = 86_400_000L;

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final String installationId = UUID.randomUUID().toString();
    private final Set<String> pairingCodes = new HashSet<>();
    private final Map<String, Issued> deviceCodes = new HashMap<>();          // admin/reconnect code -> issue
    private final Map<String, Device> devices = new LinkedHashMap<>();        // id -> device
    private final Map<String, String> deviceTokens = new HashMap<>();         // bearer token -> device id
    private final Map<String, String> sessions = new HashMap<>();             // admin session token -> device id
    private final Map<String, Zone> zones = new LinkedHashMap<>();            // id -> zone
    private final Map<String, Enrollment> enrollments = new LinkedHashMap<>(); // requestId -> enrollment
    private int pairingIssued;
    private HttpsServer server;
    private ExecutorService executor;
    private int port = -1;
    private String pin;

    public PresenceServer(int port) { this.requestedPort = port; }

    /** Makes a fresh self-signed certificate for localhost and starts serving HTTPS on 127.0.0.1. */
    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("Already started");
        SSLContext tls;
        try {
            // Keys, certificate store and key manager come from the JDK providers by name. The key is
            // RSA because, with Conscrypt installed first (as Robolectric does), SunEC cannot build
            // its curve parameters.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048, random);
            long now = System.currentTimeMillis();
            HeldCertificate held = new HeldCertificate.Builder()
                .keyPair(generator.generateKeyPair())
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .validityInterval(now - DAY_MS, now + 365 * DAY_MS)
                .build();
            X509Certificate certificate = held.certificate();
            pin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            keys.load(null, null);
            keys.setKeyEntry("server", held.keyPair().getPrivate(), password, new Certificate[] {certificate});
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, password);
            // The TLS engine is the first installed provider's: SunJSSE on a plain JVM. With
            // Conscrypt first, SunJSSE on JDK 17 fails its first handshake (its named-group table
            // asks Conscrypt for EC curves it does not support), so Conscrypt serves instead.
            tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, random);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not set up TLS", e);
        }
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "presence-standin");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    @Override public synchronized void close() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized String url() {
        if (port < 0) throw new IllegalStateException("Server not started");
        return "https://localhost:" + port;
    }

    /** Lowercase hex SHA-256 of the certificate's DER encoding, as the app pins it. */
    public synchronized String pin() {
        if (pin == null) throw new IllegalStateException("Server not started");
        return pin;
    }

    /** Issues a one-time pairing code and returns its setup text. */
    public synchronized String pairingCode() {
        String code = newCode();
        pairingCodes.add(code);
        pairingIssued++;
        return setupText("pairing", code, null);
    }

    /** Issues a one-time Admin sign-in code for a registered device and returns its setup text. */
    public synchronized String adminCode(String deviceId) { return deviceCode("admin", deviceId); }

    /** Issues a one-time Connection (reconnect) code for a registered device and returns its setup text. */
    public synchronized String connectionCode(String deviceId) { return deviceCode("reconnect", deviceId); }

    public synchronized int pairingCodesIssued() { return pairingIssued; }
    public synchronized int deviceCount() { return devices.size(); }
    public synchronized List<Device> devices() { return new ArrayList<>(devices.values()); }
    public synchronized List<Zone> zones() { return new ArrayList<>(zones.values()); }
    public synchronized List<Enrollment> enrollments() { return new ArrayList<>(enrollments.values()); }
    public synchronized boolean adminSessionOpen() { return !sessions.isEmpty(); }

    private String deviceCode(String purpose, String deviceId) {
        if (!devices.containsKey(deviceId)) throw new IllegalArgumentException("Unknown device: " + deviceId);
        String code = newCode();
        deviceCodes.put(code, new Issued(purpose, deviceId));
        return setupText(purpose, code, deviceId);
    }

    private String setupText(String purpose, String code, String deviceId) {
        try {
            JSONObject json = new JSONObject().put("purpose", purpose).put("url", url()).put("pin", pin()).put("code", code);
            if (deviceId != null) json.put("deviceId", deviceId);
            return Base64.getEncoder().encodeToString(json.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 24 random bytes, URL-safe Base64 without padding: 32 characters. */
    private String newCode() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                byte[] raw = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
                if (raw.length > MAX_BODY) throw new Fail(413, "Request body is too large");
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), token, new String(raw, UTF_8));
            } catch (Fail fail) {
                reply = error(fail.status, fail.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, "Internal server error");
            }
            byte[] bytes = reply.body().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
            exchange.getResponseHeaders().set("Content-Security-Policy",
                "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply route(String method, String path, String token, String text) throws JSONException {
        switch (path) {
            case "/tablet-zones" -> { allow(method, "GET"); return new Reply(200, "text/html; charset=utf-8", PAGE); }
            case "/api/devices/register" -> { allow(method, "POST"); return ok(register(body(text))); }
            case "/api/device/license" -> { allow(method, "GET"); device(token); return ok(license()); }
            case "/api/device/connection" -> {
                allow(method, "GET");
                String deviceId = device(token);
                return ok(new JSONObject().put("url", url()).put("pin", pin()).put("deviceId", deviceId).put("license", license()));
            }
            case "/api/device/admin-session" -> { allow(method, "POST"); String id = device(token); return ok(openSession(id, body(text))); }
            case "/api/device/admin-sign-out" -> { allow(method, "POST"); String id = device(token); return ok(signOut(id, body(text))); }
            case "/api/device/bootstrap", "/api/device/inventory" -> { allow(method, "GET"); device(token); return blocked(); }
            case "/api/device/events", "/api/device/inventory/events", "/api/device/audit", "/api/device/station" -> {
                allow(method, "POST"); device(token); return blocked();
            }
            case "/api/maps/config" -> {
                allow(method, "GET"); session(token);
                return ok(new JSONObject().put("tiles", JSONObject.NULL).put("defaultRadius", 100).put("minRadius", 10).put("maxRadius", 10000));
            }
            case "/api/admin/zone-editor" -> {
                allow(method, "GET"); session(token);
                JSONArray list = new JSONArray();
                for (Zone zone : zones.values()) list.put(zone.json());
                return ok(new JSONObject().put("zones", list));
            }
            case "/api/admin/zones" -> { allow(method, "POST"); String id = session(token); return ok(saveZone(id, null, body(text)).json()); }
            case "/api/admin/enrollments" -> { allow(method, "POST"); String id = session(token); return ok(enroll(id, text)); }
            default -> {
                if (path.startsWith("/api/admin/zones/")) {
                    allow(method, "POST");
                    String id = session(token);
                    Zone old = zones.get(path.substring("/api/admin/zones/".length()));
                    if (old == null) throw new Fail(404, "Zone not found");
                    return ok(saveZone(id, old, body(text)).json());
                }
                throw new Fail(404, "Not found");
            }
        }
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String name = text(body, "name", 100);
        String code = text(body, "code", 100);
        String publicKey = text(body, "publicKey", 4096);
        try {
            KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new Fail(400, "publicKey must be a Base64 X.509 EC public key");
        }
        Object metadata = body.opt("metadata");
        if (metadata != null && !(metadata instanceof JSONObject)) throw new Fail(400, "metadata must be an object");
        if (!pairingCodes.remove(code)) throw new Fail(403, "This setup code is not valid or was already used");
        Device device = new Device(UUID.randomUUID().toString(), name, publicKey);
        String token = newToken();
        devices.put(device.id(), device);
        deviceTokens.put(token, device.id());
        System.out.println("Registered tablet \"" + name + "\" (" + device.id() + ")  Admin setup text: "
            + adminCode(device.id()) + "  Connection setup text: " + connectionCode(device.id()));
        return new JSONObject().put("id", device.id()).put("token", token);
    }

    private JSONObject openSession(String deviceId, JSONObject body) throws JSONException {
        String code = text(body, "code", 100);
        Issued issued = deviceCodes.get(code);
        if (issued == null || !issued.deviceId().equals(deviceId)) {
            throw new Fail(403, "This sign-in code is not valid for this tablet or was already used");
        }
        deviceCodes.remove(code);
        String token = newToken();
        sessions.put(token, deviceId);
        return new JSONObject().put("token", token);
    }

    private JSONObject signOut(String deviceId, JSONObject body) throws JSONException {
        String session = text(body, "session", 100);
        if (!deviceId.equals(sessions.get(session))) throw new Fail(404, "Unknown session");
        sessions.remove(session);
        return new JSONObject().put("ok", true);
    }

    /** Creates a zone (old == null) or updates one; fields absent from an update keep their values. */
    private Zone saveZone(String sessionDevice, Zone old, JSONObject body) {
        sameDevice(body, sessionDevice);
        String name = keep(body, old, "name") ? old.name() : text(body, "name", 100);
        double latitude = keep(body, old, "latitude") ? old.latitude() : number(body, "latitude", -90, 90);
        double longitude = keep(body, old, "longitude") ? old.longitude() : number(body, "longitude", -180, 180);
        double radius = keep(body, old, "radius") ? old.radius() : number(body, "radius", 10, 10000);
        String kind = keep(body, old, "kind") ? old.kind() : text(body, "kind", 20);
        if (!kind.equals("ATTENDANCE") && !kind.equals("STORES")) throw new Fail(400, "kind must be ATTENDANCE or STORES");
        Object active = body.opt("active");
        if (active != null && !(active instanceof Boolean)) throw new Fail(400, "active must be true or false");
        Zone zone = new Zone(old == null ? UUID.randomUUID().toString() : old.id(), name, latitude, longitude, radius, kind,
            active != null ? (Boolean) active : old == null || old.active(), old == null ? 1 : old.version() + 1);
        zones.put(zone.id(), zone);
        return zone;
    }

    private JSONObject enroll(String sessionDevice, String text) throws JSONException {
        JSONObject body = body(text);
        sameDevice(body, sessionDevice);
        String requestId = text(body, "requestId", 36);
        try {
            if (!UUID.fromString(requestId).toString().equals(requestId.toLowerCase())) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "requestId must be a UUID");
        }
        String name = text(body, "name", 100);
        if (!(body.opt("zoneId") instanceof String zoneId)) throw new Fail(400, "zoneId must be text");
        String role = text(body, "role", 40);
        String payBasis = text(body, "payBasis", 40);
        if (!PIPELINE.equals(body.opt("pipeline"))) throw new Fail(400, "pipeline must be " + PIPELINE);
        double padScore = number(body, "padScore", -Double.MAX_VALUE, Double.MAX_VALUE);
        if (!(body.opt("templates") instanceof JSONArray templates) || templates.length() != 3) {
            throw new Fail(400, "templates must hold 3 face templates");
        }
        for (int i = 0; i < 3; i++) {
            if (!(templates.opt(i) instanceof JSONArray values) || values.length() != 128) {
                throw new Fail(400, "Each template must hold 128 numbers");
            }
            for (int j = 0; j < 128; j++) {
                if (!(values.opt(j) instanceof Number n) || !Double.isFinite(n.doubleValue())) {
                    throw new Fail(400, "Each template must hold 128 numbers");
                }
            }
        }
        Enrollment kept = enrollments.get(requestId);
        if (kept == null) {
            kept = new Enrollment(UUID.randomUUID().toString(), requestId, name, sessionDevice, zoneId, role, payBasis,
                padScore, "PENDING_LICENSE", text);
            enrollments.put(requestId, kept);
        }
        return new JSONObject().put("id", kept.id()).put("requestId", requestId).put("name", kept.name()).put("status", kept.status());
    }

    /** The licence answer of this stand-in: always refused, never valid. */
    private JSONObject license() throws JSONException {
        return new JSONObject().put("platform", "time-and-attendance-platform").put("installationId", installationId)
            .put("valid", false).put("reason", "NOT_ACTIVATED").put("serverTime", Instant.now().toString())
            .put("expiresAt", JSONObject.NULL).put("entitlements", new JSONArray());
    }

    private Reply blocked() throws JSONException {
        return new Reply(423, JSON_TYPE, new JSONObject().put("code", "LICENSE_BLOCKED")
            .put("error", "This installation's license is not activated").put("license", license()).toString());
    }

    private String device(String token) {
        String id = deviceTokens.get(token);
        if (id == null) throw new Fail(401, "Unknown or missing device token");
        return id;
    }

    private String session(String token) {
        String id = sessions.get(token);
        if (id == null) throw new Fail(401, "Admin session required");
        return id;
    }

    private static void allow(String method, String expected) {
        if (!method.equals(expected)) throw new Fail(405, "Method not allowed");
    }

    private static void sameDevice(JSONObject body, String sessionDevice) {
        if (!sessionDevice.equals(body.opt("deviceId"))) throw new Fail(400, "deviceId does not match this Admin session");
    }

    private static boolean keep(JSONObject body, Zone old, String key) { return old != null && !body.has(key); }

    private static JSONObject body(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "Request body must be a JSON object");
        }
    }

    /** A non-blank string field of at most max characters, trimmed. */
    private static String text(JSONObject body, String key, int max) {
        if (!(body.opt(key) instanceof String value) || value.isBlank() || value.trim().length() > max) {
            throw new Fail(400, key + " must be non-empty text of at most " + max + " characters");
        }
        return value.trim();
    }

    private static double number(JSONObject body, String key, double min, double max) {
        if (!(body.opt(key) instanceof Number value) || !Double.isFinite(value.doubleValue())
            || value.doubleValue() < min || value.doubleValue() > max) {
            throw new Fail(400, key + " must be a number from " + min + " to " + max);
        }
        return value.doubleValue();
    }

    private static Reply ok(JSONObject json) { return new Reply(200, JSON_TYPE, json.toString()); }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, JSON_TYPE, new JSONObject().put("error", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in until killed: java presence.standin.PresenceServer [port]. */
    public static void main(String[] args) throws Exception {
        PresenceServer server = new PresenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        server.start();
        System.out.println("Presence stand-in (not the real server) at " + server.url());
        System.out.println("Certificate pin (SHA-256): " + server.pin());
        String pairing = server.pairingCode();
        System.out.println("Pairing setup text (" + server.pairingCodesIssued() + " issued): " + pairing);
        System.out.println("Press Enter for another pairing setup text; stop with Ctrl+C.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        while (input.readLine() != null) {
            pairing = server.pairingCode();
            System.out.println("Pairing setup text (" + server.pairingCodesIssued() + " issued): " + pairing);
        }
        Thread.currentThread().join();
    }

    /** The tablet's zone editor; it talks to the server only through the app's PresenceZone bridge. */
    private static final String PAGE = """
        <!doctype html>
        <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
        <title>Zones</title>
        <style>
        body{margin:0;font:15px sans-serif;color:#102b35}header{padding:16px 20px;border-bottom:1px solid #dae2e8;font-size:20px}
        main{padding:16px 20px}li{padding:6px 0}label{display:block;margin:10px 0}input,select{font:inherit;margin-left:6px}
        button{font:inherit;padding:8px 14px;margin:6px 6px 6px 0}#error{color:#b3261e}
        </style></head><body>
        <header>Presence · Zones <span id="station"></span></header>
        <main>
        <ul id="zones"></ul>
        <form id="form">
        <h2 id="title">New zone</h2>
        <label>Name<input id="name" maxlength="100"></label>
        <label>Kind<select id="kind"><option>ATTENDANCE</option><option>STORES</option></select></label>
        <label>Radius (m)<input id="radius" type="number" min="10" max="10000"></label>
        <p>Centre: <span id="centre">not set</span></p>
        <button type="button" id="locate">Use this tablet's location</button>
        <button type="submit">Save zone</button><button type="button" id="new">New zone</button>
        </form>
        <p id="error"></p>
        <button type="button" id="done">Done</button>
        </main>
        <script>
        var bridge = window.PresenceZone, editing = null, lat = null, lon = null, defaultRadius = 100;
        function $(id) { return document.getElementById(id); }
        function showError(text) { $('error').textContent = text || ''; }
        function call(path, body) {
          if (!bridge) { showError('Open this page from the Presence tablet app.'); return {}; }
          var answer = JSON.parse(bridge.request(path, body));
          showError(answer.error);
          return answer;
        }
        function showCentre() { $('centre').textContent = lat == null ? 'not set' : lat.toFixed(6) + ', ' + lon.toFixed(6); }
        function edit(zone) {
          editing = zone;
          $('title').textContent = zone ? 'Edit ' + zone.name : 'New zone';
          $('name').value = zone ? zone.name : '';
          $('kind').value = zone ? zone.kind : 'ATTENDANCE';
          $('radius').value = zone ? zone.radius : defaultRadius;
          lat = zone ? zone.latitude : null;
          lon = zone ? zone.longitude : null;
          showCentre();
        }
        function load() {
          var list = $('zones');
          list.textContent = '';
          (call('/api/admin/zone-editor', '').zones || []).forEach(function (zone) {
            var item = document.createElement('li'), button = document.createElement('button');
            item.textContent = zone.name + ' · ' + zone.kind + ' · ' + zone.radius + ' m' + (zone.active ? ' ' : ' · inactive ');
            button.type = 'button';
            button.textContent = 'Edit';
            button.onclick = function () { edit(zone); };
            item.appendChild(button);
            list.appendChild(item);
          });
        }
        $('locate').onclick = function () {
          var here = bridge ? JSON.parse(bridge.location()) : {error: 'Open this page from the Presence tablet app.'};
          if (here.error) { showError(here.error); return; }
          lat = here.latitude;
          lon = here.longitude;
          showCentre();
          showError('');
        };
        $('form').onsubmit = function (event) {
          event.preventDefault();
          var zone = {name: $('name').value, kind: $('kind').value, radius: Number($('radius').value),
            latitude: lat, longitude: lon, active: editing ? editing.active : true};
          var saved = call(editing ? '/api/admin/zones/' + editing.id : '/api/admin/zones', JSON.stringify(zone));
          if (!saved.error) { edit(null); load(); }
        };
        $('new').onclick = function () { edit(null); };
        $('done').onclick = function () { if (bridge) bridge.done(); };
        defaultRadius = call('/api/maps/config', '').defaultRadius || 100;
        if (bridge) $('station').textContent = '· ' + (JSON.parse(bridge.station()).name || '');
        edit(null);
        load();
        </script></body></html>
        """;
}
