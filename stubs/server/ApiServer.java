/*
 * Answers the app's HTTPS calls from one JSON data file. handle sends the YouTube category and
 * video paths and the Dailymotion videos path to methods that filter, sort and page the file's
 * entries. It serves any other path as a thumbnail if its URL is in the data, and answers 404
 * otherwise. Unlike YouTube's Data API, the part parameter is ignored, so every video item carries
 * snippet, statistics and contentDetails, and pageToken is a plain decimal offset rather than an
 * opaque token. Each thumbnail is a 480x360 PNG of one flat colour, not the picture the real hosts
 * serve.
 */
package server;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app reaches and that can't be reached here: the YouTube Data
 * API v3 (https://www.googleapis.com/youtube/v3/videoCategories and /videos), Dailymotion's
 * REST API (https://api.dailymotion.com/videos) and the thumbnail hosts. It serves HTTPS on port
 * 443 of this machine from a JSON data file, whose form the README gives, and computes each answer
 * from that data and the request's parameters. The app's JVM reaches it through settings alone:
 * the hosts file beside this one, and the key and trust store that keys.sh makes.
 */
public class ApiServer {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, Object> mYoutube;
    private final Map<String, Object> mDailymotion;
    private final Map<String, byte[]> mThumbnails = new HashMap<>();
    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final AtomicInteger mRequestCount = new AtomicInteger();

    /**
     * Serves the data file at dataPath, with the key that keys.sh made (-Dstubs.server.keystore).
     */
    public static ApiServer start(String dataPath) throws IOException, GeneralSecurityException {
        return new ApiServer(dataPath);
    }

    @SuppressWarnings("unchecked")
    private ApiServer(String dataPath) throws IOException, GeneralSecurityException {
        Map<String, Object> data;
        try (InputStream in = new FileInputStream(dataPath)) {
            data = JSON.createJsonParser(in).parse(Map.class);
        }
        mYoutube = (Map<String, Object>) data.get("youtube");
        mDailymotion = (Map<String, Object>) data.get("dailymotion");
        for (Map<String, Object> video : list(mYoutube, "videos")) {
            mThumbnails.put((String) video.get("thumbnail"), null);
        }
        for (Map<String, Object> video : list(mDailymotion, "videos")) {
            mThumbnails.put((String) video.get("thumbnail_720_url"), null);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.server.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The requests answered since the start.
     */
    public int getRequestCount() {
        return mRequestCount.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        mRequestCount.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }

        Object answer = null;
        if (path.equals("/youtube/v3/videoCategories")) {
            answer = youtubeVideoCategories(query);
        } else if (path.equals("/youtube/v3/videos")) {
            // Requests by id or by any other filter get 400 here, whereas YouTube's API also
            // serves videos by id.
            if (!"mostPopular".equals(query.get("chart"))) {
                send(exchange, 400, "text/plain", "Only chart=mostPopular is served".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer = youtubeVideos(query);
        } else if (path.equals("/videos")) {
            answer = dailymotionVideos(query);
        }
        if (answer != null) {
            send(exchange, 200, "application/json; charset=UTF-8", JSON.toByteArray(answer));
            return;
        }

        String url = "https://" + exchange.getRequestHeaders().getFirst("Host").replace(":443", "") + path;
        if (mThumbnails.containsKey(url)) {
            send(exchange, 200, "image/png", thumbnail(url));
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The categories of regionCode: id and snippet.title.
     */
    private Object youtubeVideoCategories(Map<String, String> query) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> category : list(mYoutube, "categories")) {
            if (category.get("regionCode").equals(query.get("regionCode"))) {
                items.add(Map.of("id", category.get("id"), "snippet", Map.of("title", category.get("title"))));
            }
        }
        return Map.of("items", items);
    }

    /**
     * The most popular videos of videoCategoryId and regionCode, most viewed first, maxResults a
     * page from the offset that pageToken carries.
     */
    private Object youtubeVideos(Map<String, String> query) {
        List<Map<String, Object>> videos = new ArrayList<>();
        for (Map<String, Object> video : list(mYoutube, "videos")) {
            if (video.get("categoryId").equals(query.get("videoCategoryId"))
                    && video.get("regionCode").equals(query.get("regionCode"))) {
                videos.add(video);
            }
        }
        videos.sort(Comparator.comparing((Map<String, Object> video) -> number(video, "viewCount")).reversed());

        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> video : videos.subList(Math.min(offset, videos.size()), Math.min(offset + maxResults, videos.size()))) {
            Map<String, Object> statistics = new LinkedHashMap<>();
            for (String count : new String[]{"viewCount", "likeCount", "dislikeCount"}) {
                if (video.get(count) != null) {
                    statistics.put(count, video.get(count).toString());
                }
            }
            items.add(Map.of(
                    "id", video.get("id"),
                    "snippet", Map.of("title", video.get("title"), "publishedAt", video.get("publishedAt"),
                            "thumbnails", Map.of("high", Map.of("url", video.get("thumbnail")))),
                    "statistics", statistics,
                    "contentDetails", Map.of("duration", video.get("duration"))));
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        if (offset + maxResults < videos.size()) {
            answer.put("nextPageToken", String.valueOf(offset + maxResults));
        }
        answer.put("pageInfo", Map.of("totalResults", videos.size(), "resultsPerPage", maxResults));
        answer.put("items", items);
        return answer;
    }

    /**
     * The videos of channel in trending order, limit a page from page, each with only the fields
     * named in fields.
     */
    private Object dailymotionVideos(Map<String, String> query) {
        List<Map<String, Object>> videos = new ArrayList<>();
        for (Map<String, Object> video : list(mDailymotion, "videos")) {
            if (!query.containsKey("channel") || video.get("channel").equals(query.get("channel"))) {
                videos.add(video);
            }
        }
        // The sort parameter is never read: the list is always in descending trending order,
        // whereas Dailymotion's API orders by the sort that the request names.
        videos.sort(Comparator.comparing((Map<String, Object> video) -> number(video, "trending")).reversed());

        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * limit, videos.size());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> video : videos.subList(from, Math.min(from + limit, videos.size()))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String field : query.getOrDefault("fields", "id,title").split(",")) {
                if (video.containsKey(field)) {
                    fields.put(field, video.get(field));
                }
            }
            list.add(fields);
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("page", page);
        answer.put("limit", limit);
        answer.put("total", videos.size());
        answer.put("has_more", from + limit < videos.size());
        answer.put("list", list);
        return answer;
    }

    /**
     * A 480x360 PNG of one colour that the URL picks, made once.
     */
    private synchronized byte[] thumbnail(String url) throws IOException {
        byte[] png = mThumbnails.get(url);
        if (png == null) {
            BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((url.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            mThumbnails.put(url, png);
        }
        return png;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> platform, String name) {
        return platform == null || platform.get(name) == null ? List.of() : (List<Map<String, Object>>) platform.get(name);
    }

    private static BigDecimal number(Map<String, Object> video, String name) {
        return video.get(name) == null ? BigDecimal.ZERO : new BigDecimal(video.get(name).toString());
    }
}
