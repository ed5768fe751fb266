/*
 * Talks to the academy server: each call posts its fields as a form to base()/<name> and reads a
 * JSON reply. The base address is the system property "academy.api", so runs and tests on one
 * machine can point it at the stand-in server in stubs/. A reply {"error": "..."} makes manifest,
 * questions, submit and latestVersion throw with that message; switchEpisode and progress hand it
 * back, as their callers read it.
 */
package com.tallenex.player;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class Api {

    static String base() {
        return System.getProperty("academy.api", "https://academy.example/api/player");
    }

    public static JSONObject manifest(String token) throws Exception {
        return checked(call("manifest", "token", token));
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}.
     */
    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static JSONObject switchEpisode(String token, int id) throws Exception {
        return call("switch", "token", token, "episode", id);
    }

    /**
     * Returns null instead of throwing when the request fails, since report calls it outside a try.
     */
    public static JSONObject progress(String token, int current, int from, boolean done, int duration) {
        try {
            return call("progress", "token", token, "current", current, "from", from, "done", done, "duration", duration);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject questions(String token) throws Exception {
        return checked(call("questions", "token", token));
    }

    /**
     * answers maps each question id to the chosen option, 1 to 4.
     */
    public static JSONObject submit(String token, JSONObject answers) throws Exception {
        return checked(call("submit", "token", token, "answers", answers));
    }

    /**
     * {"code", "name", "url"} of the newest app version.
     */
    static JSONObject latestVersion() throws Exception {
        return checked(call("version"));
    }

    /**
     * Opens the lesson's encrypted media for the token, asking for the given Range header when it
     * is not null.
     */
    static HttpURLConnection media(String token, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "/media?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static JSONObject call(String name, Object... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0) form.append('&');
            form.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "/" + name).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Error replies carry their JSON in the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    private static JSONObject checked(JSONObject reply) throws Exception {
        if (reply.has("error")) throw new Exception(reply.getString("error"));
        return reply;
    }
}
