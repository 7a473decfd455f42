package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 替身服务器 (stand-in)：代替本机无法访问的两个外部服务，只监听 127.0.0.1。
 * - Open-Meteo 预报接口 GET /v1/forecast：由自带的平滑风场按坐标与当前小时计算 10m 风速 (m/s) 与风向 (来向, 0-360)。
 * - ESRI World_Imagery 瓦片 GET /ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}：
 *   按全球像素坐标生成的 256x256 JPEG 地貌图，相邻瓦片边缘相接。
 * 用法: java stubs/StubServers.java [端口]，端口 0 表示任取空闲端口。
 */
public class StubServers {
    private static final String TILE_PATH = "/ArcGIS/rest/services/World_Imagery/MapServer/tile/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub servers on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/forecast", StubServers::forecast);
        server.createContext(TILE_PATH, StubServers::tile);
        server.start();
        return server;
    }

    private static void forecast(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lon = Double.parseDouble(q.get("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            send(ex, 400, "application/json", error("Parameter 'latitude' and 'longitude' must be numbers"));
            return;
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            send(ex, 400, "application/json", error("Latitude must be in range of -90 to 90°. Longitude must be in range of -180 to 180°."));
            return;
        }
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        double h = hour.getHour();
        // 风场: 东西分量 u 与南北分量 v 随经纬度缓慢变化、随小时转动，邻近点风近似，远处不同
        double u = 4.0 * Math.sin(Math.toRadians(lat * 7.0) + h * 0.26) + 2.5 * Math.cos(Math.toRadians(lon * 5.0) - h * 0.13);
        double v = 3.0 * Math.cos(Math.toRadians(lat * 4.0 - lon * 3.0)) + 2.0 * Math.sin(h * 0.26 + Math.toRadians(lon * 2.0));
        double speed = Math.hypot(u, v);
        // 气象风向是风的来向：风吹向 (u, v)，来自其反方向
        double dir = (Math.toDegrees(Math.atan2(-u, -v)) + 360.0) % 360.0;
        // Always returns wind_speed_10m and wind_direction_10m, whatever the current parameter
        // asks for, and leaves out fields that real Open-Meteo replies carry, such as elevation,
        // timezone and current_units.
        String body = String.format(Locale.US,
                "{\"latitude\":%.4f,\"longitude\":%.4f,\"current\":{\"time\":\"%s\",\"wind_speed_10m\":%.2f,\"wind_direction_10m\":%.0f}}",
                lat, lon, hour.toLocalDateTime().toString(), speed, dir);
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void tile(HttpExchange ex) throws IOException {
        String[] zyx = ex.getRequestURI().getPath().substring(TILE_PATH.length()).split("/");
        int z, y, x;
        try {
            z = Integer.parseInt(zyx[0]);
            y = Integer.parseInt(zyx[1]);
            x = Integer.parseInt(zyx[2]);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "Invalid tile request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (z < 0 || z > 23 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
            send(ex, 404, "text/plain", "Tile not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < 256; py++) {
            for (int px = 0; px < 256; px++) {
                img.setRGB(px, py, ground((long) x * 256 + px, (long) y * 256 + py, z));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    /** 全球像素 (gx, gy) 处的地貌颜色：田块、道路与明暗纹理都只取决于全球坐标，因此瓦片边缘相接。 */
    private static int ground(long gx, long gy, int z) {
        if (Math.floorMod(gx, 320) < 5 || Math.floorMod(gy, 288) < 5) return 0x8A8A84; // 道路
        long cell = (gx / 40) * 73856093L ^ (gy / 40) * 19349663L ^ z * 83492791L;
        int[] fields = {0x2F5D31, 0x3E7240, 0x6B8E4E, 0x8C7A4F, 0x556B2F, 0x9C8C64};
        int c = fields[(int) Math.floorMod(cell, fields.length)];
        int shade = (int) (10 * Math.sin(gx * 0.21) * Math.sin(gy * 0.17));
        int r = clamp((c >> 16) + shade), g = clamp(((c >> 8) & 0xFF) + shade), b = clamp((c & 0xFF) + shade);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static byte[] error(String reason) {
        return ("{\"error\":true,\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
