/*
 * Stand-in for the classification server, which can't be had here. POST /classify takes the
 * multipart field "file", stores the upload in the vault folder, writes a Markdown note about it
 * (its name, size and image type, read from the bytes that were sent) and answers
 * {"success": true, "note_path": "<the note's path inside the vault>"}; a request with no file
 * answers 400 with success false. It listens on 127.0.0.1 only.
 *
 * Run: java stubs/com/zalletix/stubs/ClassifyServer.java [port] [vault folder]
 */
package com.zalletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ClassifyServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path vault = Path.of(args.length > 1 ? args[1] : "vault").toAbsolutePath();
        HttpServer server = start(port, vault);
        System.out.println("Classification stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", notes in " + vault);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path vault) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/classify", exchange -> {
            try (exchange) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] body = exchange.getRequestBody().readAllBytes();
                String[] file = "POST".equals(exchange.getRequestMethod()) && contentType != null
                        ? filePart(new String(body, StandardCharsets.ISO_8859_1), contentType) : null;
                if (file == null) {
                    reply(exchange, 400, "{\"success\": false, \"error\": \"no file\"}");
                    return;
                }
                String name = file[0].replaceAll("[^A-Za-z0-9._ -]", "_");
                byte[] bytes = file[1].getBytes(StandardCharsets.ISO_8859_1);
                String notePath = "notes/" + name + ".md";
                Files.createDirectories(vault.resolve("attachments"));
                Files.createDirectories(vault.resolve("notes"));
                Files.write(vault.resolve("attachments").resolve(name), bytes);
                Files.writeString(vault.resolve(notePath), "# " + name + "\n\n- size: " + bytes.length
                        + " bytes\n- type: " + imageType(bytes) + "\n\n![[" + name + "]]\n");
                reply(exchange, 200, "{\"success\": true, \"note_path\": \"" + notePath + "\"}");
            }
        });
        server.start();
        return server;
    }

    /** The file name and content of the part named "file", or null when there is none. */
    private static String[] filePart(String body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            if (!headers.contains("name=\"file\"")) continue;
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            return new String[] {name.find() ? name.group(1) : "upload", content};
        }
        return null;
    }

    private static String imageType(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "PNG";
        if (head.startsWith("\u00FF\u00D8\u00FF")) return "JPEG";
        if (head.startsWith("GIF8")) return "GIF";
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) return "WebP";
        return "unknown";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
    }
}
