/*
 * Stand-in for the photo server that the app uploads to (its uploadImage.php), which can't be had here; it is
 * not part of the app. Tests start it on a free loopback port and point MainActivity.SERVER_URL at it; a
 * person starts it with `java stubs/UploadServer.java [port] [folder]`.
 *
 * POST /uploadImage.php?user=U&old=O with the form field image (a base64 JPEG) stores the image as a new file
 * for user U, deletes the file that O names when it is one of this server's, and answers the new file's
 * address; a GET of that address serves the file. A request without a decodable image gets 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class UploadServer {
    private static final String IMAGES = "/images/";
    private final HttpServer server;
    private final Path folder;

    public UploadServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/uploadImage.php", this::upload);
        server.createContext(IMAGES, this::serve);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(body.getOrDefault("image", ""));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (!"POST".equals(exchange.getRequestMethod()) || ImageIO.read(new ByteArrayInputStream(image)) == null) {
            answer(exchange, 400, "no image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = query.getOrDefault("user", "").replaceAll("[^A-Za-z0-9_]", "_");
        Path file = Files.write(Files.createTempFile(folder, user + "-", ".jpg"), image);
        String old = query.getOrDefault("old", "");
        if (old.contains(IMAGES)) {
            Path oldFile = folder.resolve(old.substring(old.lastIndexOf('/') + 1));
            if (Files.isRegularFile(oldFile)) {
                Files.delete(oldFile);
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        answer(exchange, 200, ("http://" + host + IMAGES + file.getFileName()).getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES.length());
        Path file = folder.resolve(name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            answer(exchange, 200, Files.readAllBytes(file));
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        UploadServer server = new UploadServer(port, Paths.get(args.length > 1 ? args[1] : "uploads"));
        System.out.println("Upload server at " + server.address() + "; set MainActivity.SERVER_URL to it");
    }
}
