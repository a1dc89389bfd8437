// Stands in for the news CMS feed server: listing, article and search feeds and media, computed from stubs/feedserver/articles.txt.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FeedServer {

    static class Article extends HashMap<String, List<String>> {
        List<String> all(String key) {
            return getOrDefault(key, List.of());
        }

        String get(String key) {
            return getOrDefault(key, List.of("")).get(0);
        }
    }

    private final List<Article> articles = new ArrayList<>();
    private final Set<String> media = new HashSet<>(Set.of("contact.html"));
    private final HttpServer server;
    private final String base;

    public static void main(String[] args) throws IOException {
        System.out.println("Feed server on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 18080).base);
    }

    public static FeedServer start(int port) throws IOException {
        return new FeedServer(port);
    }

    private FeedServer(int port) throws IOException {
        Article a = null;
        for (String line : Files.readAllLines(Paths.get("stubs/feedserver/articles.txt"), UTF_8)) {
            if (line.isBlank()) {
                a = null;
            } else if (!line.startsWith("#")) {
                if (a == null) {
                    articles.add(a = new Article());
                }
                String[] kv = line.split("=", 2);
                a.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv[1]);
                String file = kv[1].split("\\|")[0];
                if (kv[0].equals("attach")) {
                    media.add(file);
                } else if (kv[0].equals("image") || kv[0].equals("media")) {
                    media.add(file + ".png");
                    media.add(file + "_t.png");
                }
            }
        }
        articles.sort((x, y) -> Long.compare(Long.parseLong(y.get("date")), Long.parseLong(x.get("date"))));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
        }
        long skip = 5L * Integer.parseInt(q.getOrDefault("mopage", q.getOrDefault("page", "0")));
        String section = q.get("section"), id = q.get("id"), query = q.getOrDefault("q", "").toLowerCase();
        StringBuilder xml = new StringBuilder("<rss><channel>\n");
        String type = "text/xml; charset=UTF-8", file = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        int status = 200;
        switch (path) {
            case "/listing" -> articles.stream().filter(a -> a.get("section").equals(section))
                    .skip(skip).limit(5).forEach(a -> item(xml, a, false));
            case "/search" -> articles.stream().filter(a -> (a.get("headline") + "\n" + a.get("abstract") + "\n"
                    + a.get("content")).toLowerCase().contains(query)).skip(skip).limit(5).forEach(a -> item(xml, a, false));
            case "/article" -> articles.stream().filter(a -> a.get("id").equals(id)).forEach(a -> item(xml, a, true));
            default -> {
                if (!path.equals("/media/" + file) || !media.contains(file)) {
                    status = 404;
                    body = "Not found".getBytes(UTF_8);
                    type = "text/plain";
                } else if (file.endsWith(".png")) {
                    body = png(file);
                    type = "image/png";
                } else if (file.endsWith(".html")) {
                    body = ("<html><body><h1>Contact us</h1><p>Visit <a href=\"https://example.org/\">our website</a> or "
                            + "<a href=\"mailto:newsdesk@example.org?subject=Hello\">email the newsdesk</a>.</p></body></html>").getBytes(UTF_8);
                    type = "text/html; charset=UTF-8";
                } else {
                    body = wav();
                    type = "audio/wav";
                }
            }
        }
        if (body == null) {
            body = xml.append("</channel></rss>\n").toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void item(StringBuilder x, Article a, boolean full) {
        List<String> images = a.all("image"), attachments = a.all("attach");
        x.append("<item>\n");
        tag(x, "a_id", a.get("id"));
        tag(x, "a_headline", a.get("headline"));
        tag(x, "a_abstract", a.get("abstract"));
        tag(x, "a_publish_date", a.get("date"));
        tag(x, "a_updated", a.get("updated"));
        tag(x, "a_author", a.get("author"));
        tag(x, "a_thumbnail", images.isEmpty() ? "" : base + "media/" + images.get(0).split("\\|")[0] + "_t.png");
        if (full) {
            tag(x, "a_sub_headline", a.get("sub"));
            tag(x, "a_url", base + "article?id=" + a.get("id"));
            x.append("<a_content><![CDATA[").append(a.get("content").replace("]]>", "]]]]><![CDATA[>")).append("]]></a_content>\n");
            for (String i : images) {
                String[] p = i.split("\\|", -1);
                tag(x, "ai_resized", base + "media/" + p[0] + ".png");
                tag(x, "ai_thumbnail", base + "media/" + p[0] + "_t.png");
                tag(x, "ai_caption", p[1]);
                tag(x, "ai_source", p[2]);
            }
            for (String m : a.all("media")) {
                tag(x, "ai_media_resized", base + "media/" + m + ".png");
                tag(x, "ai_media_thumbnail", base + "media/" + m + "_t.png");
            }
            for (String t : attachments) {
                String[] p = t.split("\\|", -1);
                tag(x, "aa_filename", base + "media/" + p[0]);
                tag(x, "aa_media_description", p[1]);
                tag(x, "aa_link", base + "media/" + p[0]);
                tag(x, "aa_description", p[2]);
            }
            for (String r : a.all("related")) {
                tag(x, "a_related_id", r);
                tag(x, "a_related_headline", articles.stream().filter(b -> b.get("id").equals(r)).findFirst().orElse(new Article()).get("headline"));
            }
        } else {
            tag(x, "a_comment_count", "0");
            tag(x, "a_media_count", String.valueOf(images.size()));
            tag(x, "a_document_count", String.valueOf(attachments.size()));
            tag(x, "a_speechkit", attachments.isEmpty() ? "" : base + "media/" + attachments.get(0).split("\\|")[0]);
            tag(x, "a_featured_title", a.get("featured"));
        }
        x.append("</item>\n");
    }

    private static void tag(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append(">\n");
    }

    private static byte[] png(String file) throws IOException {
        boolean thumb = file.endsWith("_t.png");
        int w = thumb ? 160 : 640, h = thumb ? 90 : 360, rgb = file.replace("_t.png", ".png").hashCode() | 0x404040;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            img.setRGB(i % w, i / w, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] wav() {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFFxxxxWAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(n).putInt(n)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF_8)).putInt(n).putInt(4, 36 + n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 60 * Math.sin(i * Math.PI * 880 / n)));
        }
        return b.array();
    }
}
