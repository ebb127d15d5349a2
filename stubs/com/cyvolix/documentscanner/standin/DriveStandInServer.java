/*
 * Answers Drive v3 REST calls over plain HTTP on the loopback and keeps every file in memory. Each
 * request passes through the one synchronized handle, which checks the bearer header and then
 * routes by path, method and query to one of these: listing, metadata-only creation, metadata
 * update, media download, or the two-step resumable upload. In that upload, a POST or PATCH opens
 * a session and returns its Location, and PUTs to that URL add bytes until the Content-Range total
 * is reached. The file, content and upload maps are shared state guarded by that same lock, which
 * paths also takes.
 */
package com.cyvolix.documentscanner.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's servers: a small Drive v3 server on the loopback, files kept in
 * memory. It serves what the app's Drive client sends: listing with a query, folder creation,
 * resumable upload of a new file or of new content for an existing one, metadata update and
 * download. Start it by hand with main (prints its URL) and put that URL in the app's
 * "driveRootUrl" setting.
 */
public class DriveStandInServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    // One query term: field = 'value', field = word, or 'value' in parents; terms joined by "and"
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)\\s*(and\\s+|$)",
            Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    // Metadata and content of each file and folder by id, in creation order
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    // Resumable uploads begun but not finished: metadata, bytes received so far and, for new
    // content of an existing file, that file's id
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadBytes = new HashMap<>();
    private final Map<String, String> uploadTargets = new HashMap<>();
    private int nextId = 1;

    public DriveStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveStandInServer driveServer = new DriveStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(driveServer.getUrl());
    }

    // The root URL for the Drive client, e.g. http://127.0.0.1:41234/
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // Every stored file and folder as a path from the top ("a/b/c.jpg"), folders ending in "/"
    public synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (JsonObject file : files.values()) {
            String path = file.get("name").getAsString() + (FOLDER.equals(mimeType(file)) ? "/" : "");
            for (JsonObject parent = parentOf(file); parent != null; parent = parentOf(parent)) {
                path = parent.get("name").getAsString() + "/" + path;
            }
            paths.add(path);
        }
        return paths;
    }

    private JsonObject parentOf(JsonObject file) {
        return file.has("parents") ? files.get(file.getAsJsonArray("parents").get(0).getAsString()) : null;
    }

    private static String mimeType(JsonObject file) {
        return file.has("mimeType") ? file.get("mimeType").getAsString() : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any one-word token after "Bearer " is accepted, unlike Drive, which checks the OAuth
            // token and refuses a bad one with 401.
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                sendError(exchange, 401, "Login Required");
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query.get("q"));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JsonObject file = readJson(exchange);
                store(file, null);
                sendJson(exchange, 200, file);
            } else if ((path.equals("/upload/drive/v3/files") && method.equals("POST")
                    || path.startsWith("/upload/drive/v3/files/") && files.containsKey(path.substring(23)) && method.equals("PATCH"))
                    && "resumable".equals(query.get("uploadType"))) {
                JsonObject file = readJson(exchange);
                String contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                if (!file.has("mimeType")) {
                    file.addProperty("mimeType", contentType == null ? "application/octet-stream" : contentType);
                }
                String uploadId = String.valueOf(nextId++);
                uploads.put(uploadId, file);
                uploadBytes.put(uploadId, new ByteArrayOutputStream());
                if (method.equals("PATCH")) {
                    uploadTargets.put(uploadId, path.substring(23));
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                exchange.getResponseHeaders().set("Location",
                        "http://" + host + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")
                    && uploads.containsKey(query.get("upload_id"))) {
                upload(exchange, query.get("upload_id"));
            } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16)) && method.equals("PATCH")) {
                // Every body field is copied onto the file, and the addParents and removeParents
                // parameters are ignored, whereas Drive moves a file only through those
                // parameters.
                sendJson(exchange, 200, update(path.substring(16), readJson(exchange)));
            } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16)) && method.equals("GET")
                    && "media".equals(query.get("alt"))) {
                String id = path.substring(16);
                send(exchange, 200, mimeType(files.get(id)), contents.getOrDefault(id, new byte[0]));
            } else {
                sendError(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    // Answers the files matching every term of q
    private void list(HttpExchange exchange, String q) throws IOException {
        // Only "=" comparisons and "'id' in parents" terms joined by "and" are understood here, so
        // other query syntax that Drive accepts, such as "or", "not" or "contains", gets 400.
        List<String[]> terms = new ArrayList<>();
        String text = q == null ? "" : q;
        Matcher matcher = TERM.matcher(text);
        int end = 0;
        while (end < text.length() && matcher.find() && matcher.start() == end) {
            if (matcher.group(4) != null) {
                terms.add(new String[]{"parents", unescape(matcher.group(4))});
            } else {
                terms.add(new String[]{matcher.group(1), matcher.group(2) != null ? unescape(matcher.group(2)) : matcher.group(3)});
            }
            end = matcher.end();
        }
        if (end < text.length()) {
            sendError(exchange, 400, "Invalid Value: q");
            return;
        }
        JsonArray found = new JsonArray();
        for (JsonObject file : files.values()) {
            boolean matches = true;
            for (String[] term : terms) {
                if (term[0].equals("parents")) {
                    matches &= file.has("parents") && file.getAsJsonArray("parents").contains(new JsonPrimitive(term[1]));
                } else if (term[0].equals("trashed")) {
                    // nothing is ever trashed here
                    matches &= term[1].equals("false");
                } else {
                    matches &= file.has(term[0]) && file.get(term[0]).getAsString().equals(term[1]);
                }
            }
            if (matches) {
                // Each entry carries only id, name and mimeType, whatever the fields parameter
                // asks for, and all matches come in one reply with no nextPageToken, whereas Drive
                // pages its results.
                JsonObject entry = new JsonObject();
                entry.add("id", file.get("id"));
                entry.add("name", file.get("name"));
                entry.add("mimeType", file.get("mimeType"));
                found.add(entry);
            }
        }
        JsonObject result = new JsonObject();
        result.add("files", found);
        sendJson(exchange, 200, result);
    }

    // One chunk of a resumable upload; "Content-Range: bytes a-b/total" or "bytes */total"
    private void upload(HttpExchange exchange, String uploadId) throws IOException {
        ByteArrayOutputStream received = uploadBytes.get(uploadId);
        received.write(readBody(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = range == null ? received.size() : Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (received.size() < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            send(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        JsonObject file = uploads.remove(uploadId);
        byte[] content = uploadBytes.remove(uploadId).toByteArray();
        String target = uploadTargets.remove(uploadId);
        if (target == null) {
            store(file, content);
        } else {
            file = update(target, file);
            contents.put(target, content);
        }
        sendJson(exchange, 200, file);
    }

    // Sets the given fields on the stored file
    private JsonObject update(String id, JsonObject changes) {
        JsonObject file = files.get(id);
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            file.add(entry.getKey(), entry.getValue());
        }
        return file;
    }

    private void store(JsonObject file, byte[] content) {
        String id = "file" + nextId++;
        file.addProperty("id", id);
        files.put(id, file);
        if (content != null) {
            contents.put(id, content);
        }
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // The request body, unpacked when gzip-compressed
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
