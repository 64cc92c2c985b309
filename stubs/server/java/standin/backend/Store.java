/*
 * Stand-in for the app's backend (the DubShow server, which can't be had): its data, read from
 * stubs/server/data, and the work behind each endpoint. Counts, uploads and records live in
 * memory; every start begins again from the data folder.
 */
package standin.backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Store {

    /** Videos per page of GetLatestInstaVideos. */
    static final int PAGE = 10;

    static final class Category {
        String id, name, color, icon;
    }

    /** A sound, clip song or video: what users like. */
    static class Liked {
        int likes;
    }

    static final class Sound extends Liked {
        String id, name, category, uploader, mix, file;
        byte[] bytes;
        LocalDate date;
        List<String> tags;
        int uses, reports;
    }

    static final class ClipCategory {
        String id, name, image;
        final List<Clip> items = new ArrayList<>();
    }

    static final class Clip extends Liked {
        String id, name, text, file;
        int reports;
    }

    static final class Video extends Liked {
        String id, link, text, file, image;
        LocalDate date;
        int type, plays;
        boolean challenge;
    }

    private final Path media;
    private final Properties ad = new Properties();
    private final List<Category> categories = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final List<ClipCategory> clipCategories = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    /** Uploaded M4A files by the fileName they were sent with, waiting for AddInfoUserAudio. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    final Set<String> gcmIds = new LinkedHashSet<>();
    /** UsedApp, VideoClick and BannerActions reports, as "endpoint query". */
    final List<String> records = new ArrayList<>();

    Store(Path data) throws IOException {
        media = data.resolve("media");
        try (Reader r = Files.newBufferedReader(data.resolve("ad.properties"), StandardCharsets.UTF_8)) {
            ad.load(r);
        }
        for (String[] f : rows(data.resolve("categories.tsv"))) {
            Category c = new Category();
            c.id = f[0];
            c.name = f[1];
            c.color = f[2];
            c.icon = f[3];
            categories.add(c);
        }
        for (String[] f : rows(data.resolve("sounds.tsv"))) {
            Sound s = new Sound();
            s.id = f[0];
            s.name = f[1];
            s.category = f[2];
            s.uploader = f[3];
            s.likes = Integer.parseInt(f[4]);
            s.uses = Integer.parseInt(f[5]);
            s.date = LocalDate.parse(f[6]);
            s.mix = f[7];
            s.tags = Arrays.asList(f[8].split(","));
            s.file = f[9];
            sounds.add(s);
        }
        for (String[] f : rows(data.resolve("clips.tsv"))) {
            ClipCategory cc = null;
            for (ClipCategory c : clipCategories) if (c.id.equals(f[0])) cc = c;
            if (cc == null) {
                cc = new ClipCategory();
                cc.id = f[0];
                cc.name = f[1];
                cc.image = f[2];
                clipCategories.add(cc);
            }
            Clip c = new Clip();
            c.id = f[3];
            c.name = f[4];
            c.likes = Integer.parseInt(f[5]);
            c.file = f[6];
            c.text = f[7].replace("\\n", "\n");
            cc.items.add(c);
        }
        for (String[] f : rows(data.resolve("videos.tsv"))) {
            Video v = new Video();
            v.id = f[0];
            v.type = Integer.parseInt(f[1]);
            v.likes = Integer.parseInt(f[2]);
            v.plays = Integer.parseInt(f[3]);
            v.date = LocalDate.parse(f[4]);
            v.challenge = f[5].equals("1");
            v.link = f[6];
            v.text = f[7];
            v.file = f[8];
            v.image = f[9];
            videos.add(v);
        }
    }

    /** The rows of a tab-separated file after its header line; '#' lines are comments. */
    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (header) header = false;
            else rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String uploader(Sound s) {
        return s.uploader.isEmpty() ? "0" : s.uploader;
    }

    private Category category(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c;
        return null;
    }

    private Sound sound(String id) {
        for (Sound s : sounds) if (s.id.equals(id)) return s;
        return null;
    }

    private Clip clip(String id) {
        for (ClipCategory cc : clipCategories) for (Clip c : cc.items) if (c.id.equals(id)) return c;
        return null;
    }

    private Video video(String id) {
        for (Video v : videos) if (v.id.equals(id)) return v;
        return null;
    }

    // ---- lists

    /** GetCategories: "number" is the count of the category's sounds, so it changes when one is added. */
    synchronized List<Object> categories() {
        List<Object> list = new ArrayList<>();
        for (Category c : categories) {
            int n = 0;
            for (Sound s : sounds) if (s.category.equals(c.id)) n++;
            list.add(map("id", c.id, "name", c.name, "number", String.valueOf(n), "color", c.color));
        }
        return list;
    }

    private Map<String, Object> soundItem(Sound s) {
        Category c = category(s.category);
        return map("id", s.id, "audio_name", s.name, "like_count", String.valueOf(s.likes),
                "uploader_name", uploader(s), "category_name", c == null ? "" : c.name);
    }

    private Map<String, Object> categorySoundItem(Sound s) {
        return map("id", s.id, "name", s.name, "like_count", String.valueOf(s.likes), "uploader_name", uploader(s));
    }

    /** The four home tabs: most liked, most used, most liked of the last month, newest. */
    synchronized List<Object> soundTab(String tab) {
        List<Sound> list = new ArrayList<>(sounds);
        Comparator<Sound> byLikes = Comparator.comparingInt((Sound s) -> s.likes).reversed();
        switch (tab) {
            case "GetTrending":
                list.sort(byLikes);
                break;
            case "GetInProgressSounds":
                list.sort(Comparator.comparingInt((Sound s) -> s.uses).reversed());
                break;
            case "GetMonthTrending":
                LocalDate newest = LocalDate.MIN;
                for (Sound s : sounds) if (s.date.isAfter(newest)) newest = s.date;
                LocalDate from = newest.minusDays(30);
                list.removeIf(s -> s.date.isBefore(from));
                list.sort(byLikes);
                break;
            default: // GetLatest
                list.sort(Comparator.comparing((Sound s) -> s.date).thenComparingInt(s -> Integer.parseInt(s.id)).reversed());
        }
        List<Object> out = new ArrayList<>();
        for (Sound s : list) out.add(soundItem(s));
        return out;
    }

    /** GetItems: the sounds of one category. */
    synchronized List<Object> items(String categoryId) {
        List<Object> out = new ArrayList<>();
        for (Sound s : sounds) if (s.category.equals(categoryId)) out.add(categorySoundItem(s));
        return out;
    }

    /** GetVideoMixItems: the sounds that have a mix group, by group. */
    synchronized List<Object> mixItems() {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Sound s : sounds)
            if (!s.mix.isEmpty()) groups.computeIfAbsent(s.mix, k -> new ArrayList<>()).add(categorySoundItem(s));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) out.add(map("name", g.getKey(), "items", g.getValue()));
        return out;
    }

    /** Search: sounds with a tag that contains the query, or whose name does. */
    synchronized List<Object> search(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (Sound s : sounds) {
            boolean found = s.name.toLowerCase(Locale.ROOT).contains(q);
            for (String t : s.tags) found |= t.toLowerCase(Locale.ROOT).contains(q);
            if (found) out.add(soundItem(s));
        }
        return out;
    }

    /** GetClipItemsWithCategories. */
    synchronized List<Object> clips() {
        List<Object> out = new ArrayList<>();
        for (ClipCategory cc : clipCategories) {
            List<Object> items = new ArrayList<>();
            for (Clip c : cc.items)
                items.add(map("item_id", c.id, "item_name", c.name, "like_count", String.valueOf(c.likes), "text", c.text));
            out.add(map("cat_id", cc.id, "cat_name", cc.name, "items", items));
        }
        return out;
    }

    /**
     * The video lists; base is the address the files are served from. GetLatestInstaVideos gives
     * PAGE videos from offset on, newest first, and [] past the end.
     */
    synchronized List<Object> videoTab(String tab, int offset, String base) {
        List<Video> list = new ArrayList<>(videos);
        Comparator<Video> byLikes = Comparator.comparingInt((Video v) -> v.likes).reversed();
        switch (tab) {
            case "GetTrendingInstaVideos":
                list.sort(byLikes);
                break;
            case "GetMonthInstaVideos":
                LocalDate newest = LocalDate.MIN;
                for (Video v : videos) if (v.date.isAfter(newest)) newest = v.date;
                LocalDate from = newest.minusDays(30);
                list.removeIf(v -> v.date.isBefore(from));
                list.sort(byLikes);
                break;
            case "GetChallengeVideos":
                list.removeIf(v -> !v.challenge);
                list.sort(byLikes);
                break;
            case "GetInProgressVideos":
                list.sort(Comparator.comparingInt((Video v) -> v.plays).reversed());
                break;
            default: // GetLatestInstaVideos
                list.sort(Comparator.comparing((Video v) -> v.date).reversed());
                list = list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + PAGE, list.size()));
        }
        List<Object> out = new ArrayList<>();
        for (Video v : list)
            out.add(map("id", v.id, "image", base + "Media/" + v.image, "video", base + "Media/" + v.file,
                    "like_count", v.likes, "date", v.date.toString(), "link", v.link, "text", v.text, "type", v.type));
        return out;
    }

    /** GetAd: the settings of ad.properties, with the groups the app reads. */
    synchronized Map<String, Object> ad() {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean video = Boolean.parseBoolean(ad.getProperty("has_Video"));
        m.put("has_Video", video);
        if (video) {
            m.put("id_Video", ad.getProperty("id_Video"));
            m.put("name_video", ad.getProperty("name_video"));
        }
        boolean inner = Boolean.parseBoolean(ad.getProperty("has_innerAd"));
        m.put("has_innerAd", inner);
        if (inner)
            m.put("innerAd", map("id", ad.getProperty("innerAd.id"), "title", ad.getProperty("innerAd.title"),
                    "link", ad.getProperty("innerAd.link"), "description", ad.getProperty("innerAd.description")));
        for (String kind : new String[] {"Banner", "Interstitial"}) {
            boolean has = Boolean.parseBoolean(ad.getProperty("has_" + kind));
            m.put("has_" + kind, has);
            if (has) {
                m.put("id_" + kind, ad.getProperty("id_" + kind));
                m.put("link_" + kind, ad.getProperty("link_" + kind));
            }
        }
        return m;
    }

    // ---- actions

    /** LikeAddRemove: add or remove one like of a sound; false for an unknown sound or action. */
    synchronized boolean likeSound(String id, String action) {
        return like(sound(id), action);
    }

    /** VideoClipLikeAddRemove, for a clip song. */
    synchronized boolean likeClip(String id, String action) {
        return like(clip(id), action);
    }

    /** LikeAddRemoveInstaVideo. */
    synchronized boolean likeVideo(String id, String action) {
        return like(video(id), action);
    }

    private static boolean like(Liked item, String action) {
        if (item == null || !"add".equals(action) && !"remove".equals(action)) return false;
        item.likes = "add".equals(action) ? item.likes + 1 : Math.max(0, item.likes - 1);
        return true;
    }

    /** PlayedInstaVideo: one more play, which orders GetInProgressVideos. */
    synchronized boolean played(String videoId) {
        Video v = video(videoId);
        if (v != null) v.plays++;
        return v != null;
    }

    /** UsedAudio: a recording was started with this sound, which orders GetInProgressSounds. */
    synchronized boolean used(String soundId) {
        Sound s = sound(soundId);
        if (s != null) s.uses++;
        return s != null;
    }

    /** InappropriateReport, for a sound or a clip song. */
    synchronized boolean report(String id) {
        Sound s = sound(id);
        if (s != null) {
            s.reports++;
            return true;
        }
        Clip c = clip(id);
        if (c != null) c.reports++;
        return c != null;
    }

    /** VideoClick, BannerActions and UsedApp are recorded as they come. */
    synchronized void record(String what) {
        records.add(what);
    }

    synchronized void addGcm(String gcm) {
        gcmIds.add(gcm);
    }

    /** True for an MPEG-4 file (ftyp box first) holding AAC audio (an mp4a sample entry). */
    static boolean isM4a(byte[] file) {
        if (file == null || file.length < 12) return false;
        if (!new String(file, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) return false;
        return new String(file, StandardCharsets.ISO_8859_1).contains("mp4a");
    }

    /**
     * AudioConvertor: a sound of any type Debian's ffmpeg reads, converted to the format of the
     * data's own sounds (AAC in M4A, 44100 Hz, mono, 128 kbit/s); null when ffmpeg can't read it.
     */
    static byte[] toM4a(byte[] sound) throws IOException {
        Path in = Files.createTempFile("upload", "");
        Path out = Files.createTempFile("converted", ".m4a");
        try {
            Files.write(in, sound);
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.toString(),
                    "-vn", "-c:a", "aac", "-b:a", "128k", "-ar", "44100", "-ac", "1", out.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            return ffmpeg.waitFor() == 0 ? Files.readAllBytes(out) : null;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.delete(in);
            Files.delete(out);
        }
    }

    /** Keeps an uploaded M4A under its fileName for AddInfoUserAudio. */
    synchronized void upload(String fileName, byte[] file) {
        uploads.put(fileName, file);
    }

    /**
     * AddInfoUserAudio: publishes the upload sent under fileName as a new sound of the category,
     * with its tags, so the lists and Search then have it. Null when there is no such upload or
     * category.
     */
    synchronized String publish(String fileName, String name, String categoryId, String uploader, List<String> tags) {
        byte[] file = uploads.get(fileName);
        if (file == null || name == null || category(categoryId) == null) return null;
        uploads.remove(fileName);
        int max = 0;
        for (Sound s : sounds) max = Math.max(max, Integer.parseInt(s.id));
        Sound s = new Sound();
        s.id = String.valueOf(max + 1);
        s.name = name;
        s.category = categoryId;
        s.uploader = uploader == null ? "" : uploader.replace("-", " ");
        s.mix = "";
        s.date = LocalDate.now();
        s.tags = new ArrayList<>(new LinkedHashSet<>(tags));
        s.bytes = file;
        sounds.add(s);
        return s.id;
    }

    // ---- files

    private byte[] media(String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path p = media.resolve(name);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    /** A file of the media folder by name (the video items' image and video addresses). */
    byte[] mediaFile(String name) throws IOException {
        return media(name);
    }

    synchronized byte[] soundFile(String id) throws IOException {
        Sound s = sound(id);
        return s == null ? null : s.bytes != null ? s.bytes : media(s.file);
    }

    synchronized byte[] clipFile(String id) throws IOException {
        Clip c = clip(id);
        return c == null ? null : media(c.file);
    }

    synchronized byte[] icon(String categoryId) throws IOException {
        Category c = category(categoryId);
        return c == null ? null : media(c.icon);
    }

    synchronized byte[] clipImage(String categoryId) throws IOException {
        for (ClipCategory cc : clipCategories) if (cc.id.equals(categoryId)) return media(cc.image);
        return null;
    }

    synchronized byte[] bannerImage(String bannerId) throws IOException {
        return media(ad.getProperty("image." + bannerId));
    }

    synchronized byte[] promoVideo() throws IOException {
        return media(ad.getProperty("video_file"));
    }
}
