/*
 * Stand-in for the shop's web server (the app's REAL_SERVER_URL / DEV_SERVER_URL, which can't be
 * had here). A small JDK HttpServer on 127.0.0.1 that answers the calls the app makes, in the
 * shapes the app reads: the init call (update policy, page routing list, message sets), the
 * appInfo page that sets the cookies, the side menu's login and category info, chat and page
 * uploads with the stored files' info and bytes, and a small HTML page for any other path.
 * What it answers comes from its settings and from what it was sent and stored.
 */
package com.weltara.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ShopServer {

    /** The labels of the app's screens, one set per locale the app asks for. */
    private static final String[] LOCALES = {"ko", "en", "ja", "zh-Hans", "zh-Hant"};
    private static final String[][] LABELS = {
            {"album", "Album"}, {"brand", "Brand"}, {"camera", "Camera"}, {"cameraRoll", "Camera roll"},
            {"cancel", "Cancel"}, {"cart", "Cart"}, {"chat.addItem", "Add item"},
            {"chat.download", "Download"}, {"chat.find", "Find"}, {"chat.latestMessage", "Latest"},
            {"chat.previous", "Oldest"}, {"chat.result", "results"}, {"chat.search", "Search"},
            {"check", "OK"}, {"clear", "Clear"}, {"confirm", "Confirm"},
            {"customService", "Customer service"}, {"cut", "Cut"}, {"cutok", "Cut OK"},
            {"delete", "Delete"}, {"done", "Done"}, {"download.imageDelay", "Downloading the image"},
            {"download.success", "Download complete"}, {"elapsedTime", "Elapsed time"},
            {"enterUrl", "Enter the URL"}, {"error.resolution", "This resolution is not supported"},
            {"error.retry", "An error occurred. Retry?"}, {"estimate", "Estimate"}, {"exit", "Exit the app?"},
            {"guide", "Guide"}, {"home", "Home"}, {"image.edit", "Edit image"}, {"inc", "Inc."},
            {"input.address", "Address"}, {"input.example", "e.g. rtmp://host/app/stream"},
            {"invoice", "Invoice"}, {"joinin", "Join"}, {"language", "Language"}, {"login", "Login"},
            {"message", "Messages"}, {"my", "My page"}, {"network.error", "Network error"},
            {"new", "New"}, {"next", "Next"}, {"no", "No"}, {"notSupported.aos", "Not supported on this Android version"},
            {"notSupported.devices", "Not supported on this device"},
            {"notSupported.resolution", "This ratio is not supported"}, {"notification", "Notifications"},
            {"orderWrite", "Order"}, {"page.previous", "Previous"}, {"pause", "Pause"},
            {"paymentViewTitle", "Payment"}, {"price", "Price"}, {"remove", "Remove"}, {"retry", "Retry"},
            {"save", "Save"}, {"trend", "Trend"}, {"validation", "OK"}, {"video", "Video"},
            {"video.delete.exist", "Delete the recorded clip?"}, {"video.edit.delete", "Delete"},
            {"video.edit.delete.confirm", "Delete this video?"}, {"video.edit.removeCut", "Remove cut"},
            {"video.exist.select", "Select a video"}, {"video.min.seconds", "Record at least 3 seconds"},
            {"video.origin", "Original"}, {"video.playTime", "Play time"}, {"video.progress", "Saving"},
            {"video.save.confirm", "Save the videos?"}, {"video.select", "Select"},
            {"vidoe.recording", "Recording"}, {"yes", "Yes"}};

    // Settings a run may change.
    /** Empty, SKIP, SELECT, FORCE or CRASH. */
    public String updateStatus = "";
    public String updateMessage = "A new version is available.";
    public String storeUrl = "com.weltara.beta";
    /** The page routing list: url pattern and screen type. */
    public final List<String[]> pages = new ArrayList<>(List.of(
            new String[]{"/main/*", "MAIN"},
            new String[]{"/goods/goodsView*", "GOODS"},
            new String[]{"/chat/chatView*", "CHAT"},
            new String[]{"/goods/search/total*", "SEARCH"},
            new String[]{"/notification/list*", "COMMON"},
            new String[]{"/mypage*", "COMMON"}));
    /** The categories: cateSeq, cateName and the child categories. */
    public final JSONArray categories = new JSONArray();
    /** The logged-in user, or null. */
    public String loginId;
    public String loginType;
    public int point;
    public int messageCount;
    public int notificationCount;

    private final HttpServer server;
    private final Path storage;
    private final SecureRandom random = new SecureRandom();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<Long, StoredFile> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> autoLogins = Collections.synchronizedMap(new HashMap<>());
    private long nextFileSeq = 1;

    private static class StoredFile {
        String name;
        String contentType;
        Path path;
    }

    public ShopServer() throws IOException {
        storage = Files.createTempDirectory("shopserver");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        try {
            categories.put(category(1, "Women", category(11, "Dresses"), category(12, "Shoes")));
            categories.put(category(2, "Men", category(21, "Shirts")));
            categories.put(category(3, "Kids"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject category(int seq, String name, JSONObject... children) throws JSONException {
        JSONObject category = new JSONObject().put("cateSeq", seq).put("cateName", name);
        if (children.length > 0) {
            JSONArray childNodes = new JSONArray();
            for (JSONObject child : children) {
                childNodes.put(child);
            }
            category.put("childNodes", childNodes);
        }
        return category;
    }

    public ShopServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app is pointed at, for TSConstant.setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void login(String id, String type) {
        loginId = id;
        loginType = type;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/app/v1/init")) {
                sendJson(exchange, ok().put("data", init()));
            } else if (path.equals("/app/v1/appInfo")) {
                appInfo(exchange, params);
            } else if (path.equals("/app/v1/loginInfo")) {
                JSONObject data = new JSONObject()
                        .put("chat", new JSONObject().put("messageCount", messageCount))
                        .put("notification", new JSONObject().put("notificationCnt", notificationCount))
                        .put("point", point);
                sendJson(exchange, ok().put("data", data));
            } else if (path.equals("/app/v1/cateInfo")) {
                sendJson(exchange, ok().put("data", new JSONObject().put("categories", categories)));
            } else if (path.equals("/app/v1/downloadFileInfo")) {
                StoredFile file = files.get(parseSeq(params.get("fileSeq")));
                sendJson(exchange, file == null ? fail("No such file")
                        : ok().put("originFileName", file.name));
            } else if (path.equals("/common/file/download")) {
                StoredFile file = files.get(parseSeq(params.get("fileSeq")));
                if (file == null) {
                    send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
                    send(exchange, 200, file.contentType, Files.readAllBytes(file.path));
                }
            } else if ("POST".equals(exchange.getRequestMethod()) && contentType(exchange).startsWith("multipart/form-data")) {
                sendJson(exchange, ok().put("data", upload(exchange)));
            } else {
                String html = "<html><head><title>" + path + "</title></head><body><h1>" + path + "</h1></body></html>";
                send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject init() throws JSONException {
        JSONObject app = new JSONObject()
                .put("updateStatus", updateStatus)
                .put("message", updateMessage)
                .put("storeUrl", storeUrl);
        JSONArray page = new JSONArray();
        for (String[] entry : pages) {
            page.put(new JSONObject().put("url", entry[0]).put("type", entry[1]));
        }
        JSONObject messages = new JSONObject();
        for (String locale : LOCALES) {
            JSONObject set = new JSONObject();
            for (String[] label : LABELS) {
                set.put("app.common." + label[0], label[1]);
            }
            messages.put(locale, set);
        }
        return new JSONObject().put("app", app).put("page", page).put("messages", messages);
    }

    /**
     * The page the app loads at start-up: it sets userLocale from the app's locale, and, for a
     * logged-in user (or one that comes back with a known WAAL auto-login cookie), JSESSIONID,
     * ALI (the login JSON encrypted with the session id's first 16 characters) and WAAL.
     */
    private void appInfo(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        List<String> cookies = new ArrayList<>();
        cookies.add("userLocale=" + userLocale(params.getOrDefault("locale", "")));
        String[] login = loginId == null ? null : new String[]{loginId, loginType};
        String waal = requestCookies(exchange).get("WAAL");
        if (login == null && waal != null && autoLogins.containsKey(waal)) {
            login = autoLogins.get(waal).split(":", 2);
        }
        if (login != null) {
            String session = token(32);
            String body = new JSONObject().put("id", login[0]).put("type", login[1]).toString();
            cookies.add("JSESSIONID=" + session);
            cookies.add("ALI=" + encrypt(body, session.substring(0, 16)));
            if (waal == null || !autoLogins.containsKey(waal)) {
                waal = token(24);
                autoLogins.put(waal, login[0] + ":" + login[1]);
            }
            cookies.add("WAAL=" + waal);
        }
        for (String cookie : cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        }
        String html = "<html><body>appInfo</body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** "ko_KR" gives "ko", "zh_CN" "zh-Hans", "zh_TW" "zh-Hant"; any unknown language "en". */
    static String userLocale(String locale) {
        String[] parts = locale.split("[_-]");
        switch (parts[0]) {
            case "ko":
            case "ja":
                return parts[0];
            case "zh":
                return parts.length > 1 && (parts[1].equals("TW") || parts[1].equals("HK") || parts[1].equals("Hant"))
                        ? "zh-Hant" : "zh-Hans";
            default:
                return "en";
        }
    }

    /** Stores each part named fileData and answers one entry per file. */
    private JSONArray upload(HttpExchange exchange) throws IOException, JSONException {
        String boundary = contentType(exchange).replaceFirst(".*boundary=", "").replace("\"", "");
        byte[] body = readAll(exchange.getRequestBody());
        JSONArray data = new JSONArray();
        for (byte[] part : split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (!"fileData".equals(name) || fileName == null) {
                continue;
            }
            int end = part.length;
            if (end >= 2 && part[end - 2] == '\r' && part[end - 1] == '\n') {
                end -= 2;
            }
            StoredFile file = new StoredFile();
            file.name = fileName.substring(fileName.lastIndexOf('/') + 1);
            file.contentType = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    file.contentType = line.substring("content-type:".length()).trim();
                }
            }
            long seq;
            synchronized (files) {
                seq = nextFileSeq++;
            }
            file.path = storage.resolve(seq + "-" + file.name);
            Files.write(file.path, java.util.Arrays.copyOfRange(part, headerEnd + 4, end));
            files.put(seq, file);
            data.put(new JSONObject()
                    .put("code", 200)
                    .put("contentType", file.contentType)
                    .put("fullPath", url() + "/common/file/download?fileSeq=" + seq)
                    .put("msg", file.name)
                    .put("fileSeq", seq));
        }
        return data;
    }

    private static List<byte[]> split(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            // The closing delimiter ends the body: what follows it is not a part.
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, from);
            // Skips the line end after the delimiter.
            while (from < body.length && (body[from] == '\r' || body[from] == '\n')) {
                from++;
            }
            int to = next < 0 ? body.length : next;
            if (from < to) {
                parts.add(java.util.Arrays.copyOfRange(body, from, to));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String headerValue(String headers, String key) {
        for (String item : headers.split("[;\r\n]")) {
            item = item.trim();
            if (item.startsWith(key + "=\"")) {
                return item.substring(key.length() + 2, item.lastIndexOf('"'));
            }
        }
        return null;
    }

    private static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static long parseSeq(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String contentType(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type;
    }

    private static Map<String, String> requestCookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2) {
                    cookies.put(pair[0], pair[1]);
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "success");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 201).put("msg", msg);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
