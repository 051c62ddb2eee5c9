// Stand-in for the torrent trackers that the app talks to (rutracker.org, nnmclub.to, tfile.co,
// rutor.org, mediastore.in.ua), which cannot be reached here. It serves, from the data files in
// stubs/tracker/data, pages with the structures that the app parses, log-ins, and .torrent files
// bencoded from each topic's data. The app reaches it through the JVM's proxy settings, which
// start() points at it; https (log-ins, rutracker's map, downloads) goes through a CONNECT tunnel
// and TLS with a certificate that the JDK's keytool makes at run time, trusted through
// javax.net.ssl.trustStore. It keeps what each plain http request carried, for the tests to read.
package com.pelvitro.rutrackerrss.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class TrackerStandIn extends Dispatcher implements Closeable {
    private static final String[] TRACKERS = {"rutracker.org", "nnmclub.to", "tfile.co", "rutor.org", "mediastore.in.ua"};
    private static final String[] TLS_HOSTS = {"login.rutracker.org", "rutracker.org", "dl.rutracker.org", "nnmclub.to"};
    private static final String STORE_PASSWORD = "stand-in";
    private static final Pattern SESSION = Pattern.compile("session=([\\w-]+)");

    static final class Section {
        final String id, name;
        final List<Section> subs = new ArrayList<>();

        Section(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Topic {
        String id, section, title, size;
        String[] pictures;
    }

    static final class Tracker {
        String user, password;
        final Map<String, List<Section>> categories = new LinkedHashMap<>();
        final Map<String, Topic> topics = new LinkedHashMap<>();
    }

    private final Map<String, Tracker> trackers = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> plainRequests = new CopyOnWriteArrayList<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();

    /** Loads every tracker's data, starts the servers and points the JVM's proxies at them. */
    public static TrackerStandIn start() throws IOException, GeneralSecurityException {
        TrackerStandIn standIn = new TrackerStandIn();
        for (String name : TRACKERS) {
            standIn.trackers.put(name, load(name));
        }
        standIn.http.setDispatcher(standIn);
        standIn.https.setDispatcher(standIn);
        standIn.https.useHttps(tlsContext().getSocketFactory(), true);
        standIn.http.start();
        standIn.https.start();
        System.setProperty("http.proxyHost", standIn.http.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(standIn.http.getPort()));
        System.setProperty("https.proxyHost", standIn.https.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(standIn.https.getPort()));
        return standIn;
    }

    @Override
    public void close() throws IOException {
        for (String property : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(property);
        }
        http.shutdown();
        https.shutdown();
    }

    private static Tracker load(String name) throws IOException {
        Tracker tracker = new Tracker();
        List<Section> sections = null;
        Section section = null;
        try (InputStream in = TrackerStandIn.class.getResourceAsStream("/tracker/" + name + ".txt");
             Scanner lines = new Scanner(in, "UTF-8")) {
            while (lines.hasNextLine()) {
                String[] f = lines.nextLine().split("\t", -1);
                switch (f[0]) {
                    case "account":
                        tracker.user = f[1];
                        tracker.password = f[2];
                        break;
                    case "category":
                        sections = new ArrayList<>();
                        tracker.categories.put(f[1], sections);
                        break;
                    case "section":
                        section = new Section(f[1], f[2]);
                        sections.add(section);
                        break;
                    case "sub":
                        section.subs.add(new Section(f[1], f[2]));
                        break;
                    case "topic":
                        Topic topic = new Topic();
                        topic.id = f[1];
                        topic.section = f[2];
                        topic.title = f[3];
                        topic.size = f[4];
                        topic.pictures = f[5].isEmpty() ? new String[0] : f[5].split(";");
                        tracker.topics.put(topic.id, topic);
                        break;
                    default:
                        break;
                }
            }
        }
        return tracker;
    }

    /** The address under which the app stores a section of this tracker. */
    public static String sectionUrl(String tracker, String id) {
        switch (tracker) {
            case "rutor.org":
                return "http://alt.rutor.org/rss.php?category=" + id;
            case "mediastore.in.ua":
                return "http://mediastore.in.ua/torrents/" + id + "/";
            default:
                return "http://" + tracker + "/forum/viewforum.php?f=" + id;
        }
    }

    /** The address of a topic's page on this tracker. */
    public static String topicUrl(String tracker, String section, String id) {
        switch (tracker) {
            case "rutor.org":
                return "http://rutor.org/torrent/" + id + "/";
            case "mediastore.in.ua":
                return "http://mediastore.in.ua/torrents/" + section + "/" + id + ".html";
            default:
                return "http://" + tracker + "/forum/viewtopic.php?t=" + id;
        }
    }

    /** The site behind the app's tracker key: the app chooses tfile.co as "tfile.me". */
    private static String site(String tracker) {
        return tracker.equals("tfile.me") ? "tfile.co" : tracker;
    }

    /** Each topic of the tracker (the app's key) as {section address, topic address, title}. */
    public List<String[]> topics(String seltracker) {
        String tracker = site(seltracker);
        List<String[]> out = new ArrayList<>();
        for (Topic t : trackers.get(tracker).topics.values()) {
            out.add(new String[]{sectionUrl(tracker, t.section), topicUrl(tracker, t.section, t.id), t.title});
        }
        return out;
    }

    /** Each request that came over plain http: its address, Cookie header and body. */
    public List<String> plainRequests() {
        return plainRequests;
    }

    /** The .torrent file that the tracker (the app's key) gives for a topic. */
    public byte[] torrentFile(String seltracker, String topicId) {
        String tracker = site(seltracker);
        Topic topic = trackers.get(tracker).topics.get(topicId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] name = topic.title.getBytes(StandardCharsets.UTF_8);
            bencode(out, "d8:announce");
            bencode(out, ("http://" + tracker + "/announce").getBytes(StandardCharsets.UTF_8));
            bencode(out, "4:infod6:lengthi" + bytes(topic.size) + "e4:name");
            bencode(out, name);
            bencode(out, "12:piece lengthi262144e6:pieces");
            // The info dictionary describes no real content: its length is the topic's size text
            // scaled by powers of 1024 ("1.5 GB" gives 1.5 × 1024³ = 1610612736 bytes), and pieces
            // is a single SHA-1 of the title. A BitTorrent metainfo file instead holds one SHA-1
            // for each 262144-byte piece of the content, which for that length would be 6144
            // hashes.
            bencode(out, MessageDigest.getInstance("SHA-1").digest(name));
            bencode(out, "ee");
            return out.toByteArray();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bencode(OutputStream out, String raw) throws IOException {
        out.write(raw.getBytes(StandardCharsets.US_ASCII));
    }

    private static void bencode(OutputStream out, byte[] string) throws IOException {
        bencode(out, string.length + ":");
        out.write(string);
    }

    private static long bytes(String size) {
        String[] parts = size.split(" ");
        int power = List.of("B", "KB", "MB", "GB", "TB").indexOf(parts[1]);
        return (long) (Double.parseDouble(parts[0]) * Math.pow(1024, power));
    }

    // The https server asks this before a connection's first request, the CONNECT, and answers it
    // by tunnelling into TLS.
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String target = request.getRequestLine().split(" ")[1];
        URI uri = URI.create(target.startsWith("/") ? "https://" + request.getHeader("Host") + target : target);
        String name = uri.getHost().replaceFirst("^(login|dl|alt)\\.", "");
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            return html(404, "Нет такого сайта");
        }
        String path = uri.getPath();
        if (path.startsWith("/pic/")) {
            return picture(path);
        }
        String body = request.getBody().readUtf8();
        if (request.getHandshake() == null) {
            plainRequests.add(uri + " " + request.getHeader("Cookie") + " " + body);
        }
        Map<String, String> form = form(uri.getRawQuery());
        form.putAll(form(body));
        Matcher session = SESSION.matcher(String.valueOf(request.getHeader("Cookie")));
        boolean loggedIn = session.find() && name.equals(sessions.get(session.group(1)));
        switch (name + path) {
            case "rutracker.org/forum/login.php":
                return login(name, tracker, form.get("login_username"), form.get("login_password"));
            case "nnmclub.to/forum/login.php":
                return login(name, tracker, form.get("username"), form.get("password"));
            case "rutracker.org/forum/index.php":
                return html(200, "1".equals(form.get("map")) ? rutrackerMap(tracker) : rutrackerIndex(tracker));
            case "nnmclub.to/forum/index.php":
                return html(200, nnmclubIndex(tracker));
            case "tfile.co/forum/":
                return html(200, tfileIndex(tracker));
            case "mediastore.in.ua/":
                return html(200, mediastoreMenu(tracker));
            case "rutracker.org/forum/dl.php":
            case "nnmclub.to/forum/download.php":
                return loggedIn ? torrent(name, tracker, form.get("t") != null ? form.get("t") : form.get("id"))
                        : html(200, "Для скачивания войдите на трекер");
            case "tfile.co/forum/download.php":
                return torrent(name, tracker, form.get("id"));
            default:
                break;
        }
        Matcher file = Pattern.compile("/files/(\\w+)\\.torrent").matcher(path);
        if (name.equals("mediastore.in.ua") && file.matches()) {
            return torrent(name, tracker, file.group(1));
        }
        Matcher topicId = Pattern.compile("(?:/forum/viewtopic\\.php|/torrent/(\\w+)/.*|/torrents/\\w[\\w-]*/(\\w+)\\.html)").matcher(path);
        if (topicId.matches()) {
            String id = topicId.group(1) != null ? topicId.group(1) : topicId.group(2) != null ? topicId.group(2) : form.get("t");
            Topic topic = tracker.topics.get(id);
            if (topic != null) {
                return html(200, topicPage(name, topic));
            }
        }
        return html(404, "Страница не найдена");
    }

    private MockResponse login(String name, Tracker tracker, String user, String password) {
        if (tracker.user == null || !tracker.user.equals(user) || !tracker.password.equals(password)) {
            return html(200, "<form method=\"post\" action=\"login.php\">Неверное имя или пароль</form>");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, name);
        return html(200, "Вы вошли как " + esc(user)).addHeader("Set-Cookie", "session=" + token + "; path=/");
    }

    private MockResponse torrent(String name, Tracker tracker, String id) {
        if (id == null || !tracker.topics.containsKey(id)) {
            return html(404, "Раздача не найдена");
        }
        return new MockResponse().setHeader("Content-Type", "application/x-bittorrent")
                .setHeader("Cache-Control", "no-store")
                .setBody(new Buffer().write(torrentFile(name, id)));
    }

    private static MockResponse picture(String path) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xffffff);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        Buffer png = new Buffer();
        try {
            ImageIO.write(image, "png", png.outputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    private static MockResponse html(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setHeader("Cache-Control", "no-store")
                .setBody("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String rutrackerMap(Tracker tracker) {
        StringBuilder b = new StringBuilder("<div id=\"f-map\">");
        for (Map.Entry<String, List<Section>> category : tracker.categories.entrySet()) {
            b.append("<ul class=\"tree-root\"><li><span class=\"c-title\"><span title=\"").append(esc(category.getKey())).append("\">")
                    .append(esc(category.getKey())).append("</span></span><ul>");
            for (Section s : category.getValue()) {
                b.append("<li><div class=\"forum\"><span class=\"b\"><a href=\"").append(s.id).append("\">").append(esc(s.name)).append("</a></span></div>");
                if (!s.subs.isEmpty()) {
                    b.append("<ul>");
                    for (Section sub : s.subs) {
                        b.append("<li><span><a href=\"").append(sub.id).append("\">").append(esc(sub.name)).append("</a></span></li>");
                    }
                    b.append("</ul>");
                }
                b.append("</li>");
            }
            b.append("</ul></li></ul>");
        }
        return b.append("</div>").toString();
    }

    // The forum index as a guest sees it
    private static String rutrackerIndex(Tracker tracker) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<Section>> category : tracker.categories.entrySet()) {
            b.append("<div class=\"category\"><h3 class=\"cat_title\">").append(esc(category.getKey()))
                    .append("</h3><table class=\"forums\"><tbody>");
            for (Section s : category.getValue()) {
                b.append("<tr><td class=\"row1\"><h4 class=\"forumlink\"><a href=\"viewforum.php?f=").append(s.id).append("\">")
                        .append(esc(s.name)).append("</a></h4><p class=\"subforums\">");
                for (Section sub : s.subs) {
                    b.append("<span class=\"sf_title\"><em>·</em><a href=\"viewforum.php?f=").append(sub.id).append("\">")
                            .append(esc(sub.name)).append("</a></span>");
                }
                b.append("</p></td></tr>");
            }
            b.append("</tbody></table></div>");
        }
        return b.toString();
    }

    private static String nnmclubIndex(Tracker tracker) {
        StringBuilder b = new StringBuilder("<table class=\"forumline\"><tbody>");
        for (Map.Entry<String, List<Section>> category : tracker.categories.entrySet()) {
            b.append("<tr><td class=\"catLeft\" colspan=\"2\"><h2 class=\"cattitle\"><a href=\"index.php\">")
                    .append(esc(category.getKey())).append("</a></h2></td></tr>");
            for (Section s : category.getValue()) {
                b.append("<tr><td class=\"row1\"><h3 class=\"forumlink\"><a href=\"viewforum.php?f=").append(s.id).append("\">")
                        .append(esc(s.name)).append("</a></h3>");
                for (Section sub : s.subs) {
                    b.append("<h4><a href=\"viewforum.php?f=").append(sub.id).append("\">").append(esc(sub.name)).append("</a></h4>");
                }
                b.append("</td></tr>");
            }
        }
        return b.append("</tbody></table>").toString();
    }

    private static String tfileIndex(Tracker tracker) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<Section>> category : tracker.categories.entrySet()) {
            b.append("<div class=\"category\"><p class=\"sm-cat\"><a href=\"./\">Форум</a> » <a href=\"./\">")
                    .append(esc(category.getKey())).append("</a></p><div class=\"forums\">");
            for (Section s : category.getValue()) {
                b.append("<div class=\"forum-container\"><p class=\"forum\"><a href=\"viewforum.php?f=").append(s.id).append("\">")
                        .append(esc(s.name)).append("</a></p><div class=\"subforums\">");
                for (Section sub : s.subs) {
                    b.append("<span><a href=\"viewforum.php?f=").append(sub.id).append("\">").append(esc(sub.name)).append("</a></span>");
                }
                b.append("</div></div>");
            }
            b.append("</div></div>");
        }
        return b.toString();
    }

    private static String mediastoreMenu(Tracker tracker) {
        StringBuilder b = new StringBuilder("<ul class=\"menu\"><li class=\"top\"><a href=\"/\"><span>Главная</span></a></li>")
                .append("<li class=\"top\"><a href=\"/news/\"><span>Новости</span></a></li>");
        for (Map.Entry<String, List<Section>> category : tracker.categories.entrySet()) {
            b.append("<li class=\"top\"><a id=\"").append(esc(category.getKey())).append("\" href=\"/torrents/\"><span>")
                    .append(esc(category.getKey())).append("</span></a><ul class=\"sub\">");
            for (Section s : category.getValue()) {
                b.append("<li><span><a href=\"/torrents/").append(s.id).append("/\">").append(esc(s.name)).append("</a></span>");
                if (!s.subs.isEmpty()) {
                    b.append("<ul>");
                    for (Section sub : s.subs) {
                        b.append("<li><a href=\"/torrents/").append(sub.id).append("/\">").append(esc(sub.name)).append("</a></li>");
                    }
                    b.append("</ul>");
                }
                b.append("</li>");
            }
            b.append("</ul></li>");
        }
        return b.append("</ul>").toString();
    }

    private static String topicPage(String name, Topic topic) {
        StringBuilder b = new StringBuilder("<h1>").append(esc(topic.title)).append("</h1>");
        switch (name) {
            case "rutracker.org":
                b.append("<div class=\"post_body\">");
                for (String picture : topic.pictures) {
                    b.append("<var class=\"postImg\" title=\"").append(esc(picture)).append("\"></var>");
                }
                return b.append("<span>").append(esc(topic.size)).append("</span></div>").toString();
            case "nnmclub.to":
                b.append("<table><tbody><tr><td class=\"gensmall\"><span class=\"genmed\"><a href=\"download.php?id=").append(topic.id)
                        .append("\">Скачать</a></span></td></tr></tbody></table>");
                for (String picture : topic.pictures) {
                    b.append("<var class=\"postImg\" title=\"").append(esc(picture)).append("\"></var>");
                }
                return b.append("<span title=\"Размер блока: 4 MB\">").append(esc(topic.size)).append("</span>").toString();
            case "tfile.co":
                for (String picture : topic.pictures) {
                    b.append("<img class=\"postImgAligned\" src=\"").append(esc(picture)).append("\">");
                }
                return b.append("<div class=\"info-torrent\"><span>").append(esc(topic.size)).append("</span></div>")
                        .append("<div class=\"help\"><a rel=\"nofollow\" href=\"download.php?id=").append(topic.id)
                        .append("&amp;uk=1111111111\">Скачать</a></div>").toString();
            case "mediastore.in.ua":
                for (String picture : topic.pictures) {
                    b.append("<a rel=\"lightbox\" href=\"").append(esc(picture)).append("\"><img src=\"").append(esc(picture)).append("\"></a>");
                }
                return b.append("<a class=\"index\" href=\"/files/").append(topic.id).append(".torrent\">Скачать</a>").toString();
            default:
                return b.append("<p>").append(esc(topic.size)).append("</p>").toString();
        }
    }

    /**
     * The TLS context of the https stand-in. The JDK's keytool makes its key and certificate for
     * the TLS_HOSTS once a JVM, at run time, into a key store that also serves as the JVM's trust
     * store.
     */
    private static synchronized SSLContext tlsContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            File file = File.createTempFile("tracker-stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", TLS_HOSTS[0], "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + TLS_HOSTS[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS), "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            path = file.getPath();
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStore", path);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
