/*
 * Stand-in for the academy's server, for runs and tests on this machine only; it is not the real
 * service. It answers the app's Api on 127.0.0.1 with state from academy.properties beside it:
 * the course, its episodes, students, session tokens and the exam. It mints tokens on a switch,
 * keeps each student's watched seconds per episode, grades the exam out of 20 and serves each
 * lesson's placeholder media encrypted with AES/CTR (counter from zero) under the episode's key.
 * Start: java stubs/AcademyServer.java PORT [DATA_FILE]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AcademyServer {

    public static void main(String[] args) throws Exception {
        AcademyServer server = start(args.length > 1 ? args[1] : "stubs/academy.properties", Integer.parseInt(args[0]));
        System.out.println("stand-in academy server on http://127.0.0.1:" + server.port());
    }

    private final Properties data = new Properties();
    private final Path folder;
    /** Session token to its fields: "play|student|episode" or "exam|student". */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** "student:episode" to the seconds watched, the last position and whether it is done. */
    private final Map<String, boolean[]> watched = new HashMap<>();
    private final Map<String, Integer> positions = new HashMap<>();
    private final Map<String, Boolean> done = new HashMap<>();
    private final TreeMap<Integer, String[]> episodes = new TreeMap<>();
    private final TreeMap<Integer, String[]> questions = new TreeMap<>();
    private HttpServer http;

    public static AcademyServer start(String file, int port) throws Exception {
        AcademyServer server = new AcademyServer(Path.of(file));
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    private AcademyServer(Path file) throws Exception {
        folder = file.toAbsolutePath().getParent();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        for (String name : data.stringPropertyNames()) {
            String[] fields = data.getProperty(name).split("\\|");
            if (name.startsWith("token.")) tokens.put(name.substring(6), fields);
            if (name.startsWith("episode.")) episodes.put(Integer.parseInt(name.substring(8)), fields);
            if (name.startsWith("question.")) questions.put(Integer.parseInt(name.substring(9)), fields);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String name = exchange.getRequestURI().getPath().substring(1);
        String[] session = tokens.get(form.getOrDefault("token", ""));
        String kind = name.equals("questions") || name.equals("submit") ? "exam" : "play";
        int status = 200;
        Object reply;
        try {
            if (name.equals("version")) {
                String[] version = data.getProperty("version").split("\\|");
                reply = map("code", Integer.parseInt(version[0]), "name", version[1], "url", version[2]);
            } else if (session == null || !session[0].equals(kind)) {
                status = 401;
                reply = map("error", "نشست معتبر نیست یا پایان یافته است.");
            } else if (name.equals("media")) {
                media(exchange, episodes.get(Integer.parseInt(session[2])));
                return;
            } else {
                reply = answer(name, session, form);
                if (reply instanceof Map && ((Map<?, ?>) reply).containsKey("error")) status = 400;
            }
        } catch (Exception e) {
            status = 500;
            reply = map("error", "خطای سرور: " + e);
        }
        byte[] bytes = json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String name, String[] session, Map<String, String> form) {
        String student = session[1];
        switch (name) {
            case "manifest": {
                int id = Integer.parseInt(session[2]);
                String[] episode = episodes.get(id);
                List<Object> playlist = new ArrayList<>();
                for (Map.Entry<Integer, String[]> row : episodes.entrySet()) {
                    String key = student + ":" + row.getKey();
                    playlist.add(map("id", row.getKey(), "title", row.getValue()[1], "percent", percent(key, row.getValue()),
                        "completed", done.getOrDefault(key, false), "position", positions.getOrDefault(key, 0)));
                }
                String key = student + ":" + id;
                return map("key", episode[3], "episode", map("id", id, "course", data.getProperty("course"), "chapter", episode[0], "title", episode[1],
                        "duration", Integer.parseInt(episode[2])), "playlist", playlist, "progress", positions.getOrDefault(key, 0),
                    "done", done.getOrDefault(key, false), "watched", seconds(key), "watermark", data.getProperty("student." + student));
            }
            case "switch": {
                String id = form.getOrDefault("episode", "");
                if (!episodes.containsKey(Integer.valueOf(id.matches("\\d+") ? id : "0"))) return map("error", "این قسمت در دوره نیست.");
                String token = UUID.randomUUID().toString();
                tokens.put(token, new String[] {"play", student, id});
                return map("token", token);
            }
            case "progress": {
                String[] episode = episodes.get(Integer.parseInt(session[2]));
                String key = student + ":" + session[2];
                int current = Integer.parseInt(form.get("current"));
                boolean[] seconds = watched.computeIfAbsent(key, k -> new boolean[Integer.parseInt(episode[2])]);
                for (int s = Math.max(0, Integer.parseInt(form.get("from"))); s < Math.min(current, seconds.length); s++) seconds[s] = true;
                positions.put(key, current);
                if (Boolean.parseBoolean(form.get("done")) || seconds(key) >= seconds.length) done.put(key, true);
                return map("episode_percent", percent(key, episode), "position", current, "episode_completed", done.getOrDefault(key, false));
            }
            case "questions": {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String[]> q : questions.entrySet()) {
                    String[] f = q.getValue();
                    list.add(map("id", q.getKey(), "text", f[2], "options", List.of(f).subList(3, f.length), "seconds", Integer.parseInt(f[0])));
                }
                return map("course", data.getProperty("course"), "questions", list);
            }
            case "submit": {
                Map<String, String> chosen = new HashMap<>();
                Matcher m = Pattern.compile("\"(\\d+)\"\\s*:\\s*(\\d+)").matcher(form.getOrDefault("answers", ""));
                while (m.find()) chosen.put(m.group(1), m.group(2));
                int right = 0;
                for (Map.Entry<Integer, String[]> q : questions.entrySet()) if (q.getValue()[1].equals(chosen.get(String.valueOf(q.getKey())))) right++;
                double score = 20.0 * right / questions.size();
                return map("score", score, "passed", score >= Double.parseDouble(data.getProperty("pass")));
            }
            default:
                return map("error", "نامعلوم: " + name);
        }
    }

    private int seconds(String key) {
        int count = 0;
        for (boolean second : watched.getOrDefault(key, new boolean[0])) if (second) count++;
        return count;
    }

    private int percent(String key, String[] episode) {
        return Math.round(seconds(key) * 100f / Integer.parseInt(episode[2]));
    }

    /** Serves the episode's media encrypted, the whole file or the asked "bytes=a-b" range. */
    private void media(HttpExchange exchange, String[] episode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(episode[3].substring(2 * i, 2 * i + 2), 16);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] all = cipher.doFinal(Files.readAllBytes(folder.resolve(episode[4])));
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        int from = 0, to = all.length - 1;
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(m.matches() ? 206 : 200, to - from + 1);
        exchange.getResponseBody().write(all, from, to - from + 1);
        exchange.close();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(json(item));
            return out.append(']').toString();
        }
        if (value instanceof String) return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(value);
    }
}
