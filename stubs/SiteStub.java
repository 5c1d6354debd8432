/*
 * Stand-in for the score site and the banner site, which can't be reached here. Run it as
 * `java stubs/SiteStub.java PORT` and start the game with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT: every request of the game then comes here, whatever its host.
 *
 * /m_ban/publish.php keeps the scores sent to it while it runs and answers in the headers pos0
 * (the score's rank among all of them, 1 the best) and pos1 (its rank among those with the same
 * p0 and p1). /m_ban/pic.php answers a blank PNG banner of one colour that fits the screen that
 * xx and yy report, with the headers id (the slot as four digits) and ost (views left) = 3.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class SiteStub {
    private static final List<String[]> scores = new ArrayList<>(); // {score, p0, p1}

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/m_ban/publish.php", SiteStub::publish);
        server.createContext("/m_ban/pic.php", SiteStub::banner);
        server.start();
        System.out.println("SiteStub: listening on 127.0.0.1:" + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void publish(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        int score;
        try {
            score = Integer.parseInt(q.get("score"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "text/plain", "bad score".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String p0 = q.get("p0"), p1 = q.get("p1");
        int common = 1, level = 1;
        synchronized (scores) {
            for (String[] s : scores) {
                if (Integer.parseInt(s[0]) > score) {
                    common++;
                    if (s[1].equals(p0) && s[2].equals(p1)) level++;
                }
            }
            scores.add(new String[] {String.valueOf(score), String.valueOf(p0), String.valueOf(p1)});
        }
        System.out.println("SiteStub: score " + score + " of " + q.get("uname") + " at p0=" + p0
                + " p1=" + p1 + ": pos0=" + common + " pos1=" + level);
        exchange.getResponseHeaders().set("pos0", String.valueOf(common));
        exchange.getResponseHeaders().set("pos1", String.valueOf(level));
        reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void banner(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        int width = size(q.get("xx"), 120), height = size(q.get("yy"), 120);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, 0xF0C040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String slot = String.valueOf(size(q.get("n"), 1));
        while (slot.length() < 4) slot = "0" + slot;
        System.out.println("SiteStub: banner " + slot + ", " + width + "x" + height);
        exchange.getResponseHeaders().set("id", slot);
        exchange.getResponseHeaders().set("ost", "3");
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    /** The number in value, or fallback when it is missing or not positive. */
    private static int size(String value, int fallback) {
        try {
            int n = Integer.parseInt(value);
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
