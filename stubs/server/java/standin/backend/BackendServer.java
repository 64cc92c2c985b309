/*
 * Stand-in for the app's backend (the DubShow server, which can't be had): an HTTP server on this
 * machine's loopback that answers every endpoint the app calls under /DubShow/, from the data in
 * stubs/server/data (see Store). Alone: main(port [data folder]); in-process: start(0) and stop().
 * The app follows it when the system property "dubshow.server" is http://127.0.0.1:<port>/DubShow/
 * (JSONParser.serverAddress).
 */
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one loopback HTTP API under a single path prefix. start builds a Store from a data folder,
 * binds an HttpServer with a cached thread pool, and sends every request through handle to answer.
 * answer turns the path into an endpoint name, merges query and form parameters, and dispatches to
 * Store lookups, recorded reports, multipart uploads or byte-range file replies, all written out
 * through send, json or file. The server, executor and store are static, so one instance runs per
 * process, and start stops any earlier one first.
 */
public final class BackendServer {

    static final String PREFIX = "/DubShow/";
    /**
     * Both numbers are optional: "bytes=100-" reads to the end and "bytes=-500" is a suffix. A
     * list such as "bytes=0-1,5-9" does not match, so the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;

    private BackendServer() {
    }

    /** Arguments: port (default 9090), data folder (default stubs/server/data). */
    public static void main(String[] args) throws IOException {
        // A port argument that is not a number throws NumberFormatException before anything
        // starts.
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 9090,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Stand-in backend at http://127.0.0.1:" + port + PREFIX);
    }

    /** Starts it on the loopback port (0: any free one) with stubs/server/data; returns the port. */
    public static int start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data"));
    }

    public static synchronized int start(int port, Path data) throws IOException {
        // Stopping first frees the previous port and threads when start is called again in the
        // same process.
        stop();
        // The store is replaced before binding, so it changes even if creating the server then
        // fails.
        store = new Store(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, BackendServer::handle);
        // A cached pool lets a slow file download run alongside other requests instead of queuing
        // them on one thread.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // With port 0 this is the port the system actually picked.
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            // stop(0) does not wait for running exchanges; shutdownNow then interrupts their
            // threads.
            executor.shutdownNow();
            // Only server is cleared, which is what makes a second stop a no-op.
            server = null;
        }
    }

    /** The UsedApp, VideoClick and BannerActions reports received so far, as "endpoint query". */
    public static synchronized List<String> records() {
        // Needs a prior start: locking on a null store throws NullPointerException. The copy keeps
        // later reports out of the caller's list.
        synchronized (store) {
            return new ArrayList<>(store.records);
        }
    }

    /** The push ids AddGCM has registered so far. */
    public static synchronized List<String> gcmIds() {
        synchronized (store) {
            return new ArrayList<>(store.gcmIds);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            System.out.println("stand-in backend: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            answer(ex, store);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure in answer, including a bad number in a parameter, becomes
            // an empty 500 reply.
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            // Closing in finally ends the exchange on every path, including the 500 reply.
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, Store s) throws IOException {
        // Only paths under the prefix reach here, so "/DubShow/Media/a.png" gives "Media/a.png".
        String name = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
        // The body is read in full for every method, since form fields and uploads both come from
        // it.
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // putAll replaces whole lists, so a form field overrides a query parameter with the same
        // name.
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        String host = ex.getRequestHeaders().getFirst("Host");
        // Links are built from the Host header so they point back at whatever address the client
        // used, for example "localhost:9090"; without it the bound port is used.
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + PREFIX;
        switch (name) {
            case "GetCategories":
                json(ex, s.categories());
                break;
            case "GetTrending":
            case "GetInProgressSounds":
            case "GetMonthTrending":
            case "GetLatest":
                json(ex, s.soundTab(name));
                break;
            case "GetItems":
                // A missing catID reaches the store as null.
                json(ex, s.items(p(q, "catID")));
                break;
            case "GetVideoMixItems":
                json(ex, s.mixItems());
                break;
            case "Search":
                json(ex, s.search(p(q, "tag") == null ? "" : p(q, "tag")));
                break;
            case "GetClipItemsWithCategories":
                json(ex, s.clips());
                break;
            case "GetLatestInstaVideos":
            case "GetTrendingInstaVideos":
            case "GetMonthInstaVideos":
            case "GetChallengeVideos":
            case "GetInProgressVideos":
                String offset = p(q, "request_number");
                // request_number is trimmed and parsed; missing means 0, and a non-number ends in
                // a 500.
                json(ex, s.videoTab(name, offset == null ? 0 : Integer.parseInt(offset.trim()), base));
                break;
            case "GetAd":
                json(ex, s.ad());
                break;
            case "LikeAddRemove":
                success(ex, s.likeSound(p(q, "audio_id"), p(q, "action")));
                break;
            case "VideoClipLikeAddRemove":
                success(ex, s.likeClip(p(q, "audio_id"), p(q, "action")));
                break;
            case "LikeAddRemoveInstaVideo":
                success(ex, s.likeVideo(p(q, "video_id"), p(q, "action")));
                break;
            case "PlayedInstaVideo":
                success(ex, s.played(p(q, "video_id")));
                break;
            case "UsedAudio":
                success(ex, s.used(p(q, "audio_id")));
                break;
            case "InappropriateReport":
                success(ex, s.report(p(q, "audio_id")));
                break;
            case "VideoClick":
            case "BannerActions":
            case "UsedApp":
                // The raw query is recorded undecoded; a request with no query is recorded with
                // "null".
                s.record(name + " " + ex.getRequestURI().getRawQuery());
                success(ex, true);
                break;
            case "AddGCM":
                String gcm = p(q, "gcm");
                // A missing or empty gcm is not stored and gets success false.
                if (gcm != null && !gcm.isEmpty()) s.addGcm(gcm);
                success(ex, gcm != null && !gcm.isEmpty());
                break;
            case "GetAudio":
                file(ex, s.soundFile(p(q, "audio_id")), "audio/mp4");
                break;
            case "GetClipAudio":
                file(ex, s.clipFile(p(q, "audio_id")), "audio/mp4");
                break;
            case "GetIcon":
                file(ex, s.icon(p(q, "cat_id")), null);
                break;
            case "GetVideoClipImage":
                file(ex, s.clipImage(p(q, "cat_id")), null);
                break;
            case "GetBannerImage":
                file(ex, s.bannerImage(p(q, "banner_id")), null);
                break;
            case "GetVideo":
                file(ex, s.promoVideo(), "video/mp4");
                break;
            case "AudioConvertor":
            case "AddAudioSendPreview":
            case "AddMP4Audio": {
                // The reply to the first two is the sound converted to M4A (the app keeps only M4A);
                // the last takes an M4A as it is and only needs a non-empty reply. What is published
                // is kept for AddInfoUserAudio.
                Map<String, byte[]> parts = multipart(body, type);
                byte[] file = parts.get("file");
                // Conversion runs only when a "file" part exists; AddMP4Audio keeps its upload
                // unchanged.
                if (!name.equals("AddMP4Audio") && file != null) file = Store.toM4a(file);
                if (!Store.isM4a(file)) {
                    // AddMP4Audio gets an empty 415, the converters a 415 carrying
                    // {"success":false}.
                    send(ex, 415, "application/json; charset=utf-8",
                            name.equals("AddMP4Audio") ? new byte[0] : Json.write(success(false)).getBytes(StandardCharsets.UTF_8));
                    break;
                }
                // AudioConvertor only converts; the other two keep the M4A under the sent
                // fileName.
                if (!name.equals("AudioConvertor") && parts.containsKey("fileName"))
                    s.upload(new String(parts.get("fileName"), StandardCharsets.UTF_8), file);
                if (name.equals("AddMP4Audio")) success(ex, true);
                else file(ex, file, "audio/mp4");
                break;
            }
            case "AddInfoUserAudio":
                // Repeated tags parameters are all kept, in order.
                List<String> tags = q.containsKey("tags") ? q.get("tags") : new ArrayList<>();
                success(ex, s.publish(p(q, "fileName"), p(q, "name"), p(q, "category"), p(q, "uploader"), tags) != null);
                break;
            default:
                // The rest of the path, already decoded by getPath, names the media file.
                if (name.startsWith("Media/")) file(ex, s.mediaFile(name.substring("Media/".length())), null);
                else send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static String p(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        // Only the first value counts: "a=1&a=2" gives "1".
        return values == null ? null : values.get(0);
    }

    /** Query or form parameters; the app sends most query values unencoded, so a bad escape is kept as is. */
    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            // Empty pairs, as in "a=1&&b=2", are skipped.
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = decode(i < 0 ? pair : pair.substring(0, i));
            // A pair without '=' gets an empty value: "tag=a+b&x" gives tag ["a b"] and x [""].
            m.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        // For `multipart/form-data; boundary="abc"; x=y` this yields abc: cut at the next ';',
        // quotes removed.
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps each character to one byte, so the byte search matches the boundary
        // exactly.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern partName = Pattern.compile("name=\"([^\"]*)\"");
        // the first delimiter has no CRLF before it
        int first = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        // Start lands just past "--boundary", at the CRLF that opens the part headers.
        int start = first < 0 ? -1 : first + delimiter.length - 2;
        // Two dashes after a delimiter mark the closing one and end the loop.
        while (start >= 0 && start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headers = indexOf(body, headEnd, start);
            // A part's data runs from after its blank line up to the next CRLF plus boundary, so
            // that CRLF is not part of the data.
            int next = headers < 0 ? -1 : indexOf(body, delimiter, headers + 4);
            // A truncated body stops the parsing; parts found so far are kept.
            if (next < 0) break;
            Matcher m = partName.matcher(new String(body, start, headers - start, StandardCharsets.UTF_8));
            // The first name="..." in the headers names the part; a later part with the same name
            // replaces it.
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headers + 4, next));
            start = next + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, Object> success(boolean ok) {
        // LinkedHashMap keeps key order for the JSON output.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", ok);
        return m;
    }

    private static void success(HttpExchange ex, boolean ok) throws IOException {
        json(ex, success(ok));
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Length -1 tells HttpServer there is no body; a positive length fixes Content-Length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** A file, 404 when there is none; answers Range (206) and HEAD. Images get their type from their first bytes. */
    private static void file(HttpExchange ex, byte[] file, String type) throws IOException {
        if (file == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (type == null)
            type = file.length > 1 && file[0] == (byte) 0x89 ? "image/png"
                    : file.length > 1 && file[0] == (byte) 0xFF ? "image/jpeg" : "video/mp4";
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        long from = 0, to = file.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // "bytes=-" and unmatched headers fall through to a full 200 reply.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                // Suffix range: with 1000 bytes, "bytes=-200" gives 800 to 999; a larger suffix
                // starts at 0.
                from = Math.max(0, file.length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                // An end past the file is clamped: "bytes=900-5000" on 1000 bytes gives 900 to
                // 999.
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            // A start at or past the end, such as "bytes=1000-" on 1000 bytes, cannot be served.
            if (from > to) {
                h.set("Content-Range", "bytes */" + file.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        // Fits in int because the file is one byte array; 800 to 999 gives 200.
        int length = (int) (to - from + 1);
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(length));
            // HEAD sends only headers, so Content-Length is set by hand while -1 suppresses the
            // body.
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        ex.getResponseBody().write(file, (int) from, length);
    }
}
