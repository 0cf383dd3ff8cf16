// Stands in for the team's survey server, which can't be had here: a small HTTPS server on
// localhost, JDK only, doing the real work of every path the app calls and keeping what it is sent
// in a data folder. Its one-time enrolment codes are printed at start (its stand-in for the admin
// overview). Start: java stubs/server/surveyserver/SurveyServer.java [PORT] [DATA] (see README).
package surveyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SurveyServer {
    static final int MAX_BODY = 25_000_000;
    static final long CODE_VALID_MS = 15 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer http;
    private final Path data;
    private final Path buildings;
    private final Map<String, Long> codes = new HashMap<>();
    /** "code nonce" to token: the same code and nonce again get the same token. */
    private final Map<String, Object> enrolments;
    private final Map<String, Object> units;
    private final List<Object> archived;

    public static void main(String[] args) throws Exception {
        SurveyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                Paths.get(args.length > 1 ? args[1] : "target/stub-data"), Paths.get("target/stub-server.p12"), Paths.get("stubs/server/buildings.json"));
        System.out.println("Survey server stand-in on https://localhost:" + server.port() + ", data in " + server.data.toAbsolutePath());
        for (int i = 0; i < 3; i++) System.out.println("Einrichtungscode (15 Minuten gültig, einmalig): " + server.newCode());
    }

    /** Serves on localhost at the port (0 picks a free one) with the key in keyStore (password valvovel). */
    public static SurveyServer start(int port, Path data, Path keyStore, Path buildings) throws Exception {
        return new SurveyServer(port, data, keyStore, buildings);
    }

    @SuppressWarnings("unchecked")
    private SurveyServer(int port, Path data, Path keyStore, Path buildings) throws Exception {
        this.data = data;
        this.buildings = buildings;
        Files.createDirectories(data.resolve("photos"));
        enrolments = (Map<String, Object>) load("enrolments.json", "{}");
        units = (Map<String, Object>) load("units.json", "{}");
        archived = (List<Object>) load("archived.json", "[]");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStore)) { keys.load(in, "valvovel".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "valvovel".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** A new one-time enrolment code, valid 15 minutes. */
    public synchronized String newCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        codes.put(code.toString(), System.currentTimeMillis() + CODE_VALID_MS);
        return code.toString();
    }

    /** An answer other than 200, with a short German message as its body. */
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) throw new Refused(413, "Aufnahme zu groß.");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Object result;
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/enroll")) result = enroll(object(body));
                else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ") || !enrolments.containsValue(auth.substring(7)))
                        throw new Refused(401, "Gerät nicht angemeldet.");
                    result = route(method, path, exchange.getRequestURI().getRawQuery(), body);
                }
            }
            if (result instanceof byte[]) { answer = (byte[]) result; type = "image/jpeg"; }
            else answer = Json.write(result).getBytes(StandardCharsets.UTF_8);
        } catch (Refused refused) {
            status = refused.status; type = "text/plain; charset=utf-8";
            answer = refused.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException bad) {
            status = 400; type = "text/plain; charset=utf-8";
            answer = ("Ungültige Anfrage: " + bad.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    }

    private Object enroll(Map<String, Object> body) {
        String code = text(body, "code"), nonce = text(body, "nonce");
        text(body, "name");
        Object token = enrolments.get(code + " " + nonce);
        if (token == null) {
            Long validUntil = codes.get(code);
            if (validUntil == null || validUntil < System.currentTimeMillis()) throw new Refused(401, "Einrichtungscode unbekannt, verbraucht oder abgelaufen.");
            codes.remove(code);
            byte[] secret = new byte[24];
            RANDOM.nextBytes(secret);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            enrolments.put(code + " " + nonce, token);
            save("enrolments.json", enrolments);
        }
        return Map.of("token", token);
    }

    @SuppressWarnings("unchecked")
    private Object route(String method, String path, String query, byte[] body) {
        if (method.equals("GET") && path.equals("/api/catalog")) return Map.of("units", new ArrayList<>(units.values()), "archived_targets", archived);
        if (method.equals("GET") && path.startsWith("/api/photos/")) {
            String id = path.substring("/api/photos/".length());
            Path photo = data.resolve("photos/" + id + ".jpg");
            if (!id.matches("[A-Za-z0-9-]+") || !Files.isRegularFile(photo)) throw new Refused(404, "Foto nicht gefunden.");
            return read(photo);
        }
        if (method.equals("GET") && path.equals("/api/map/nearby")) return nearby(query);
        if (!method.equals("POST")) throw new Refused(404, "Unbekannter Pfad.");
        Map<String, Object> payload = object(body);
        switch (path) {
            case "/api/field-events": {
                String id = text(payload, "id"), kind = text(payload, "kind");
                if (!kind.equals("coverage") && !kind.equals("environment")) throw new Refused(422, "Unbekannte Meldungsart: " + kind);
                save("field-events/" + id + ".json", payload);
                return Map.of("id", id);
            }
            case "/api/field-operations": {
                String id = text(payload, "id");
                if (!"archive".equals(payload.get("kind")) || !"unit".equals(payload.get("target_type"))) throw new Refused(422, "Nur Archivierung von Lokalen möglich.");
                String target = text(payload, "target_id");
                // The unit leaves the active catalog: it stays in it marked archived, which the app's
                // catalog copy then drops.
                if (!units.containsKey(target)) throw new Refused(422, "Lokal nicht im Katalog.");
                ((Map<String, Object>) units.get(target)).put("archived", true);
                if (!archived.contains(target)) archived.add(target);
                save("units.json", units);
                save("archived.json", archived);
                save("field-operations/" + id + ".json", payload);
                return Map.of("id", id);
            }
            case "/api/observations": return observation(payload);
            case "/api/track-batch": {
                if (!(payload.get("events") instanceof List)) throw new Refused(400, "events fehlt.");
                List<Object> ids = new ArrayList<>();
                for (Object event : (List<Object>) payload.get("events")) {
                    String id = text((Map<String, Object>) event, "id");
                    save("tracks/" + id + ".json", event);
                    ids.add(id);
                }
                return Map.of("ids", ids);
            }
            default: throw new Refused(404, "Unbekannter Pfad.");
        }
    }

    /** Stores the observation and its photos, creates or updates its unit and makes it the unit's latest. */
    @SuppressWarnings("unchecked")
    private Object observation(Map<String, Object> payload) {
        String id = text(payload, "id"), observedAt = text(payload, "observed_at"), photo = text(payload, "photo");
        if (!(payload.get("state") instanceof String) || !(payload.get("usage") instanceof String)) throw new Refused(422, "Zustand und Nutzung fehlen.");
        Map<String, Object> newUnit = (Map<String, Object>) payload.get("new_unit");
        Object unitId = payload.get("unit_id");
        if (unitId != null && newUnit == null && !units.containsKey(unitId)) throw new Refused(422, "Lokal unbekannt.");
        write("photos/" + id + ".jpg", Base64.getDecoder().decode(photo));
        payload.remove("photo");
        if (payload.get("extra_photos") instanceof List) for (Object item : (List<Object>) payload.get("extra_photos")) {
            Map<String, Object> extra = (Map<String, Object>) item;
            write("photos/" + text(extra, "id") + ".jpg", Base64.getDecoder().decode(text(extra, "photo")));
            extra.remove("photo");
        }
        save("observations/" + id + ".json", payload);
        Map<String, Object> unit = null;
        if (unitId != null) {
            unit = (Map<String, Object>) units.computeIfAbsent((String) unitId, key -> new LinkedHashMap<>(Map.of("id", key)));
            if (newUnit != null) for (Map.Entry<String, Object> field : newUnit.entrySet())
                if (field.getValue() != null && !"".equals(field.getValue())) unit.put(field.getKey(), field.getValue());
            Map<String, Object> latest = (Map<String, Object>) unit.get("latest");
            if (latest == null || !Instant.parse(observedAt).isBefore(Instant.parse((String) latest.get("observed_at")))) {
                Map<String, Object> summary = new LinkedHashMap<>();
                for (String key : new String[] {"id", "observed_at", "state", "usage", "previous_usage", "size_estimate", "observed_name", "review"})
                    if (payload.get(key) != null) summary.put(key, payload.get(key));
                unit.put("latest", summary);
            }
            save("units.json", units);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", id);
        answer.put("unit", unit);
        return answer;
    }

    /** Buildings whose outline reaches into the box, and the shop candidates inside it. */
    @SuppressWarnings("unchecked")
    private Object nearby(String query) {
        Map<String, Double> box = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) box.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), Double.parseDouble(kv[1]));
        }
        for (String side : new String[] {"south", "west", "north", "east"}) if (!box.containsKey(side)) throw new Refused(400, side + " fehlt.");
        double south = box.get("south"), west = box.get("west"), north = box.get("north"), east = box.get("east");
        Map<String, Object> all = (Map<String, Object>) Json.parse(new String(read(buildings), StandardCharsets.UTF_8));
        List<Object> found = new ArrayList<>(), candidates = new ArrayList<>();
        for (Object item : (List<Object>) all.get("buildings")) {
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
            for (Object corner : (List<Object>) ((Map<String, Object>) item).get("outline")) {
                double lat = (Double) ((List<Object>) corner).get(0), lon = (Double) ((List<Object>) corner).get(1);
                minLat = Math.min(minLat, lat); maxLat = Math.max(maxLat, lat); minLon = Math.min(minLon, lon); maxLon = Math.max(maxLon, lon);
            }
            if (minLat <= north && maxLat >= south && minLon <= east && maxLon >= west) found.add(item);
        }
        for (Object item : (List<Object>) all.get("candidates")) {
            double lat = (Double) ((Map<String, Object>) item).get("lat"), lon = (Double) ((Map<String, Object>) item).get("lon");
            if (lat >= south && lat <= north && lon >= west && lon <= east) candidates.add(item);
        }
        return Map.of("bounds", List.of(south, west, north, east), "buildings", found, "candidates", candidates);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(byte[] body) {
        Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(value instanceof Map)) throw new Refused(400, "JSON-Objekt erwartet.");
        return (Map<String, Object>) value;
    }

    static String text(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof String) || ((String) body.get(key)).isEmpty()) throw new Refused(400, key + " fehlt.");
        return (String) body.get(key);
    }

    private Object load(String name, String empty) throws IOException {
        Path file = data.resolve(name);
        return Json.parse(Files.isRegularFile(file) ? Files.readString(file) : empty);
    }

    private void save(String name, Object value) { write(name, Json.write(value).getBytes(StandardCharsets.UTF_8)); }

    private void write(String name, byte[] bytes) {
        try {
            Path file = data.resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static byte[] read(Path file) {
        try { return Files.readAllBytes(file); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Just enough JSON: objects, arrays, strings, numbers (as Double), booleans and null. */
    static final class Json {
        private final String text;
        private int at;
        private Json(String text) { this.text = text; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("JSON endet nicht sauber");
            return value;
        }

        private void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

        private char next() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("JSON unvollständig");
            return text.charAt(at);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') { at++; return map; }
                while (true) {
                    String key = string();
                    if (next() != ':') throw new IllegalArgumentException("':' erwartet");
                    at++;
                    map.put(key, value());
                    if (next() == '}') break;
                    if (text.charAt(at++) != ',') throw new IllegalArgumentException("',' erwartet");
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') { at++; return list; }
                while (true) {
                    list.add(value());
                    if (next() == ']') break;
                    if (text.charAt(at++) != ',') throw new IllegalArgumentException("',' erwartet");
                }
                at++;
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            return Double.parseDouble(text.substring(start, at));
        }

        private String string() {
            if (next() != '"') throw new IllegalArgumentException("Text erwartet");
            StringBuilder out = new StringBuilder();
            for (at++; ; ) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped);
                }
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                return out.append('"').toString();
            }
            if (value instanceof Double) {
                double number = (Double) value;
                return number == Math.rint(number) && Math.abs(number) < 1e15 ? Long.toString((long) number) : Double.toString(number);
            }
            if (value instanceof Map) {
                List<String> parts = new ArrayList<>();
                ((Map<String, Object>) value).forEach((key, item) -> parts.add(write(key) + ":" + write(item)));
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object item : (List<Object>) value) parts.add(write(item));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(value);
        }
    }
}
