/*
 * Serves the lesson for a session token at http://127.0.0.1:<port>/stream, decrypted, so that the
 * VideoView can play it. Each request fetches the encrypted bytes from the academy server through
 * Api.media, passing its Range header on, and decrypts them with the key. The cipher is AES in CTR
 * mode with a counter that starts at zero, so the bytes from any offset decrypt on their own and
 * seeking works.
 */
package com.tallenex.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StreamServer {

    private final String token;
    private final byte[] key;
    private ServerSocket socket;

    public StreamServer(String token, byte[] key) {
        this.token = token;
        this.key = key;
    }

    /**
     * Listens on a free port of 127.0.0.1 and returns it; each connection is served on its own
     * thread until stop closes the socket.
     */
    public int start() throws IOException {
        ServerSocket listening = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        socket = listening;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return listening.getLocalPort();
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = line(in).split(" ");
            String range = null;
            for (String header; !(header = line(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("range:")) range = header.substring(6).trim();
            }
            if (request.length < 2 || !request[1].split("\\?")[0].equals("/stream")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            HttpURLConnection upstream = Api.media(token, range);
            int code = upstream.getResponseCode();
            if (code >= 400) {
                out.write(("HTTP/1.1 " + code + " Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // "bytes 100-199/4096" starts the reply at byte 100 of the lesson.
            String contentRange = upstream.getHeaderField("Content-Range");
            long offset = contentRange == null ? 0 : Long.parseLong(contentRange.replaceAll("bytes (\\d+)-.*", "$1"));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, offset / 16).array()));
            // Moves the key stream to the byte within the first block.
            cipher.update(new byte[(int) (offset % 16)]);
            out.write(("HTTP/1.1 " + (code == 206 ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\n"
                + (contentRange == null ? "" : "Content-Range: " + contentRange + "\r\n")
                + "Content-Length: " + upstream.getContentLengthLong() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[16384];
            try (InputStream body = upstream.getInputStream()) {
                for (int n; (n = body.read(buffer)) > 0; ) out.write(cipher.update(buffer, 0, n));
            }
            upstream.disconnect();
        } catch (Exception ignored) {
            // The player closes connections when it seeks; the socket is closed either way.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') text.write(c);
        return text.toString("ISO-8859-1");
    }
}
