/*
 * Supplies a launch-field overhead image in two ways that share one static bitmap slot.
 * getLaunchFieldSatelliteBitmap paints a stylised field with a running track at the requested size
 * and stores the result in that slot. fetchOnlineSatelliteTile downloads the single zoom-16 Web
 * Mercator tile containing a point on one background thread, writes it into the same slot and
 * posts it to the main thread. Because the download overwrites the slot, a later offline call of
 * matching size returns the downloaded tile instead of a painted one. A failed download produces
 * no callback at all.
 */
package com.nz.waterrocket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 卫星遥感下载服务 — 提供本地绘制的离线发射场俯瞰图，以及可选的在线卫星瓦片异步获取
 */
public class SatelliteTileService {
    /**
     * A single thread, so online tile requests run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds whichever bitmap was produced last, painted or downloaded.
     */
    private static Bitmap cachedSatelliteBitmap = null;

    public interface TileCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * 获取本地绘制的离线发射场俯瞰图 Bitmap，尺寸相同时复用缓存。
     */
    public static Bitmap getLaunchFieldSatelliteBitmap(int width, int height) {
        // The cached bitmap is reused only on an exact width and height match, for example a
        // 256x256 downloaded tile when 256x256 is requested.
        if (cachedSatelliteBitmap != null && cachedSatelliteBitmap.getWidth() == width && cachedSatelliteBitmap.getHeight() == height) {
            return cachedSatelliteBitmap;
        }

        // Width and height must be positive, as Bitmap.createBitmap throws
        // IllegalArgumentException otherwise.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 1. 绘制深沉草坪背景
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int colorGrass = Color.parseColor("#0F2218"); // 深绿草地
        int colorGrassLight = Color.parseColor("#183022");
        // A diagonal gradient from the top-left corner to the bottom-right one.
        Shader shader = new LinearGradient(0, 0, width, height, colorGrass, colorGrassLight, Shader.TileMode.CLAMP);
        bgPaint.setShader(shader);
        canvas.drawRect(0, 0, width, height, bgPaint);

        // 2. 绘制草坪跑道外边界 (田径场塑胶跑道)
        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#3B201A")); // 暗红塑胶
        trackPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the outline, so half of it, 6% of the width, lies outside
        // trackOval.
        trackPaint.setStrokeWidth(width * 0.12f);
        // For a 400x300 bitmap this gives a rectangle from (40,45) to (360,255) with a corner
        // radius of 100.
        RectF trackOval = new RectF(width * 0.10f, height * 0.15f, width * 0.90f, height * 0.85f);
        canvas.drawRoundRect(trackOval, width * 0.25f, width * 0.25f, trackPaint);

        // 3. 绘制跑道边缘线
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#5A6A5E"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2.5f);
        // Uses the same rectangle as the track, so this thin line runs along the middle of the
        // wide track stroke.
        canvas.drawRoundRect(trackOval, width * 0.25f, width * 0.25f, linePaint);

        // 4. 绘制草坪内部球场绿茵
        Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(Color.parseColor("#173B25"));
        innerPaint.setStyle(Paint.Style.FILL);
        RectF innerOval = new RectF(width * 0.16f, height * 0.21f, width * 0.84f, height * 0.79f);
        // The inner field uses insets of 16% and 21% with a corner radius of 20% of the width,
        // keeping it inside the track.
        canvas.drawRoundRect(innerOval, width * 0.2f, width * 0.2f, innerPaint);

        // 5. 绘制剪草花纹
        Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripePaint.setColor(Color.parseColor("#1D452D"));
        stripePaint.setStyle(Paint.Style.FILL);
        float stripeWidth = width * 0.05f;
        // Stripes are 5% of the width with equal gaps. For width 400 the inner field spans 64 to
        // 336 and stripes start at 64, 104 and so on up to 304, giving 7 stripes.
        for (float px = innerOval.left; px < innerOval.right; px += 2 * stripeWidth) {
            canvas.save();
            // The clip is the bounding rectangle, not the rounded shape, so it only trims a last
            // stripe that would pass the right edge.
            canvas.clipRect(innerOval);
            canvas.drawRect(px, innerOval.top, px + stripeWidth, innerOval.bottom, stripePaint);
            canvas.restore();
        }

        // 6. 绘制中圈与中线
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.parseColor("#648A70"));
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(2f);
        // The centre circle sits at the bitmap centre with a radius of 9% of the width.
        canvas.drawCircle(width * 0.5f, height * 0.5f, width * 0.09f, whitePaint);
        canvas.drawLine(width * 0.5f, innerOval.top, width * 0.5f, innerOval.bottom, whitePaint);

        // 7. 绘制防护外框
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.parseColor("#1B262C"));
        framePaint.setStyle(Paint.Style.STROKE);
        // The stroke straddles the bitmap edge, so only half, 2% of the width, is visible.
        framePaint.setStrokeWidth(width * 0.04f);
        canvas.drawRect(0, 0, width, height, framePaint);

        // 8. 叠加卫星镜头暗角（Vignetting）
        Paint vignettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Transparent at the centre, darkening toward a semi-transparent tint at 65% of the width;
        // CLAMP keeps that tint beyond the radius.
        Shader vignetteShader = new RadialGradient(
                width * 0.5f, height * 0.5f, width * 0.65f,
                Color.TRANSPARENT, Color.parseColor("#B008120D"), Shader.TileMode.CLAMP);
        vignettePaint.setShader(vignetteShader);
        canvas.drawRect(0, 0, width, height, vignettePaint);

        // The returned object is the cached instance itself, so anything drawn into it appears in
        // later returns of the same size.
        cachedSatelliteBitmap = bitmap;
        return bitmap;
    }

    /**
     * 异步拉取 ESRI World Imagery 卫星影像瓦片（无需 API KEY）。
     */
    public static void fetchOnlineSatelliteTile(double lat, double lon, TileCallback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // Web Mercator 坐标计算：取缩放等级 16
                int zoom = 16;
                // 1 << 16 gives 65536 tiles per side at this zoom.
                double scale = 1 << zoom;
                double worldX = (lon + 180.0) / 360.0 * scale;
                // Only the tile containing the point is fetched; no neighbours and no pixel offset
                // of the point are computed.
                int tileX = (int) Math.floor(worldX);
                
                double latRad = Math.toRadians(lat);
                double worldY = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * scale;
                int tileY = (int) Math.floor(worldY);

                // ESRI World Imagery 卫星影像瓦片接口
                String urlStr = String.format(Locale.US, 
                    System.getProperty("waterrocket.tile.base", "https://server.arcgisonline.com") + "/ArcGIS/rest/services/World_Imagery/MapServer/tile/%d/%d/%d",
                    zoom, tileY, tileX);

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "WaterRocket-Simulator/1.2.0");

                // A non-200 status, an undecodable body or any exception ends silently without a
                // callback.
                if (conn.getResponseCode() == 200) {
                    Bitmap onlineBitmap;
                    try (InputStream in = conn.getInputStream()) {
                        onlineBitmap = BitmapFactory.decodeStream(in);
                    }
                    if (onlineBitmap != null) {
                        // After this, getLaunchFieldSatelliteBitmap called with the tile's size
                        // returns this tile.
                        cachedSatelliteBitmap = onlineBitmap; // 覆盖内存中的缓存位图
                        mainHandler.post(() -> callback.onLoaded(onlineBitmap));
                    }
                }
            } catch (Exception ignored) {
                // 网络不可用等失败时静默忽略
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }
}
