// A stand-in for a real tile server, for machines that reach none. It renders each tile that it is
// asked for: a plain fill whose colour follows x and y, a border, and the text "zoom/x/y".
//
// Run: java stubs/TileServer.java [port]   (port 8080 by default, bound to localhost)
// Tiles: GET /{zoom}/{x}/{y}.png; 404 for any other path and for x or y outside 0..2^zoom-1.
// Each request prints one line: its path and its request headers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TileServer {
    private static final int TILE_SIZE = 256;
    private static final Pattern TILE_PATH = Pattern.compile("/(\\d{1,2})/(\\d{1,10})/(\\d{1,10})\\.png");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TileServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Tile server stand-in on http://localhost:" + port + "/{zoom}/{x}/{y}.png");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(path + " " + exchange.getRequestHeaders().entrySet());
        byte[] tile = render(path);
        if (tile == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, tile.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tile);
            }
        }
        exchange.close();
    }

    /** The PNG of the tile that the path names, or null when it names none. */
    static byte[] render(String path) throws IOException {
        Matcher matcher = TILE_PATH.matcher(path);
        if (!matcher.matches()) return null;
        int zoom = Integer.parseInt(matcher.group(1));
        long x = Long.parseLong(matcher.group(2));
        long y = Long.parseLong(matcher.group(3));
        long tiles = 1L << zoom;
        if (zoom > 30 || x >= tiles || y >= tiles) return null;

        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Light colours, so that the black text stays readable
        g.setColor(new Color(150 + (int) (100 * x / tiles), 150 + (int) (100 * y / tiles), 210));
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, TILE_SIZE - 2, TILE_SIZE - 2);
        String label = zoom + "/" + x + "/" + y;
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        int width = g.getFontMetrics().stringWidth(label);
        g.drawString(label, (TILE_SIZE - width) / 2, TILE_SIZE / 2);
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
