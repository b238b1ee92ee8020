/*
 * Stand-in for the skin camera's Wi-Fi video module (the camera side of the Bluetooth skin camera,
 * reached by the app over Wi-Fi at the device's address). The device is not rebuilt: this serves
 * the app's CameraUtils protocol on loopback and makes its pictures in plain Java.
 *
 * Protocol (HTTP/1.1, keep-alive):
 *   GET /led?v=0|1   switch the light, 0 = RGB (white light), 1 = PL (polarised); answers "0"/"1"
 *   GET /frame?w=N   one JPEG, N x N*3/4 pixels (N 64..1600, default 640), lit by the current light
 * The port is the system property "zhihufu.camera.port" (default 8080, the app's default); 0 picks
 * a free port, and start() writes the port it got back into that property for the app to read.
 * The app reaches it when "zhihufu.camera.host" is 127.0.0.1 (AP mode) or when the stand-in device
 * reports 127.0.0.1 as its STA address.
 *
 * The picture is a patch of skin: skin tone, pores, pigment spots and redness at fixed places of
 * the patch, a slow drift (the hand moves) and sensor noise that change every frame. RGB shows the
 * skin's gloss and softer colour; PL removes the gloss and shows pigment and redness more strongly.
 * While the system property "standin.camera.picture" names an image file, that picture is what
 * lies in front of the camera instead: scaled to the frame, lit as the patch is and with the same
 * noise. The file is read again when the setting or the file changes.
 *
 * dropStream() closes every connection without an answer (the app sees the video lost) until
 * resumeStream().
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInCamera {
    /**
     * Pigment spots on the patch: x, y, radius (patch units) and strength.
     */
    private static final double[][] SPOTS = {
            {0.28, 0.32, 0.05, 0.9}, {0.70, 0.62, 0.035, 0.7}, {0.52, 0.62, 0.06, 0.5},
            {0.18, 0.70, 0.025, 1.0}, {0.83, 0.25, 0.045, 0.6}, {0.45, 0.45, 0.02, 0.8}};

    private HttpServer server;
    private ExecutorService executor;
    private volatile int led = 0;
    private volatile boolean dropped = false;
    private final AtomicInteger frames = new AtomicInteger();
    private String pictureName;
    private long pictureTime;
    private BufferedImage pictureImage;

    /**
     * Starts listening on 127.0.0.1 and returns the port.
     */
    public synchronized int start() throws IOException {
        int port = Integer.getInteger("zhihufu.camera.port", 8080);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("zhihufu.camera.port", String.valueOf(port));
        return port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * From now on every request is cut off unanswered, as when the camera's Wi-Fi drops.
     */
    public void dropStream() {
        dropped = true;
    }

    public void resumeStream() {
        dropped = false;
    }

    /**
     * The light now on: 0 RGB, 1 PL.
     */
    public int getLed() {
        return led;
    }

    /**
     * Frames served so far.
     */
    public int getFrameCount() {
        return frames.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (dropped) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String v = param(query, "v");
        byte[] body;
        if (path.equals("/led") && ("0".equals(v) || "1".equals(v))) {
            led = Integer.parseInt(v);
            body = v.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (path.equals("/frame")) {
            String w = param(query, "w");
            int width = w == null ? 640 : Math.max(64, Math.min(1600, Integer.parseInt(w)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture(width, width * 3 / 4, led, chosenPicture()), "jpg", out);
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * The picture that "standin.camera.picture" names (null while unset), read again when the
     * setting or the file's time changes.
     */
    private synchronized BufferedImage chosenPicture() throws IOException {
        String name = System.getProperty("standin.camera.picture");
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(name);
        long time = file.lastModified();
        if (!name.equals(pictureName) || time != pictureTime) {
            pictureImage = ImageIO.read(file);
            pictureName = name;
            pictureTime = time;
        }
        return pictureImage;
    }

    private BufferedImage picture(int width, int height, int led, BufferedImage chosen) {
        int n = frames.incrementAndGet();
        Random noise = new Random(System.nanoTime() ^ n);
        double driftX = 0.02 * Math.sin(n / 7.0), driftY = 0.02 * Math.cos(n / 11.0);
        boolean pl = led == 1;
        int[] pixels = new int[width * height];
        if (chosen != null) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(chosen, 0, 0, width, height, null);
            g.dispose();
            scaled.getRGB(0, 0, width, height, pixels, 0, width);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (chosen != null) {
                    int c = pixels[y * width + x];
                    pixels[y * width + x] = lit((c >> 16) & 255, (c >> 8) & 255, c & 255, x, y, width, height, pl, noise);
                    continue;
                }
                double u = (double) x / width + driftX, v = (double) y / height * 0.75 + driftY;
                double spot = 0;
                for (double[] s : SPOTS) {
                    double d = ((u - s[0]) * (u - s[0]) + (v - s[1]) * (v - s[1])) / (s[2] * s[2]);
                    if (d < 1) {
                        spot += (1 - d) * s[3];
                    }
                }
                double redness = Math.max(0, Math.sin(u * 9 + 1.3) * Math.cos(v * 7));
                double pore = pore(u, v);
                double show = pl ? 1.0 : 0.45;
                double r = 224 - spot * 55 * show - pore * 30;
                double g = 172 - spot * 75 * show - pore * 34 - redness * 30 * show;
                double b = 148 - spot * 70 * show - pore * 30 - redness * 12 * show;
                if (!pl) {
                    // Surface gloss of the white light, gone under the polariser.
                    double gloss = Math.exp(-((u - 0.55) * (u - 0.55) + (v - 0.35) * (v - 0.35)) / 0.02);
                    r += gloss * 30;
                    g += gloss * 60;
                    b += gloss * 75;
                }
                pixels[y * width + x] = lit(r, g, b, x, y, width, height, pl, noise);
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    /**
     * The colour at (x, y) under the light: PL a little dimmer, both falling off to the edges,
     * with the sensor's grain.
     */
    private static int lit(double r, double g, double b, int x, int y, int width, int height, boolean pl, Random noise) {
        double dx = (double) x / width - 0.5, dy = (double) y / height - 0.5;
        double light = (pl ? 0.85 : 1.0) * (1 - 0.7 * (dx * dx + dy * dy));
        double grain = noise.nextGaussian() * 4;
        return (clamp(r * light + grain) << 16) | (clamp(g * light + grain) << 8) | clamp(b * light + grain);
    }

    /**
     * Depth of the pore nearest to (u, v): one pore per 0.03-wide cell, placed by a hash of the cell.
     */
    private static double pore(double u, double v) {
        long cx = (long) Math.floor(u / 0.03), cy = (long) Math.floor(v / 0.03);
        long h = (cx * 73856093L) ^ (cy * 19349663L);
        h = (h ^ (h >>> 13)) * 0x5bd1e995L;
        double px = (cx + 0.2 + 0.6 * ((h & 0xff) / 255.0)) * 0.03;
        double py = (cy + 0.2 + 0.6 * (((h >> 8) & 0xff) / 255.0)) * 0.03;
        double r = 0.004 + 0.004 * (((h >> 16) & 0xff) / 255.0);
        double d = Math.sqrt((u - px) * (u - px) + (v - py) * (v - py)) / r;
        return d < 1 ? 1 - d * d : 0;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
