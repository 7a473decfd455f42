/*
 * Fetches satellite imagery around a WGS84 point on a background pool and stitches four 256-pixel
 * zoom-17 tiles into a 512x512 mosaic. It also reports where the point falls in that mosaic and
 * how many mosaic pixels make one metre at that latitude. fetchSatelliteMap projects the point to
 * Web Mercator tile coordinates and picks the top-left tile so the point lands near the middle. It
 * then calls downloadTile for each of the four cells, and downloadTile serves a tile from a file
 * cache under the app cache directory or downloads it into that cache first. Success and error
 * callbacks are posted to the main thread through a shared handler.
 */
package com.nz.waterrocket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 卫星遥感瓦片引擎 — SatelliteMapFetcher
 * 以给定的经纬度为锚点，从ESRI全球卫星影像瓦片服务抓取卫星影像，
 * 拼接为 2x2 瓦片位图，并给出锚点像素位置与每米像素缩放因子。
 */
public class SatelliteMapFetcher {
    private static final String TAG = "SatelliteMapFetcher";
    /**
     * Shared by every call, so up to four fetches run at once, each downloading its own tiles one
     * after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper, so every callback from this class runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 卫星地图下载回调 */
    public interface SatelliteCallback {
        void onSuccess(SatelliteMapResult mapResult);
        void onError(String errorMessage);
    }

    /** 卫星瓦片拼装结果数据类 */
    public static class SatelliteMapResult {
        public Bitmap mapBitmap;       // 拼接镶嵌好的卫星大图位图
        public double centerLat;       // 锚点纬度中心
        public double centerLon;       // 锚点经度中心
        public int zoomLevel;          // 瓦片缩放层级
        public float pixelsPerMeter;   // 该纬度下每物理米对应的像素缩放因子
        public float centerPixelX;     // 锚点在拼接大图内的中心像素坐标 X
        public float centerPixelY;     // 锚点在拼接大图内的中心像素坐标 Y
    }

    /**
     * 发起卫星瓦片下载与镶嵌（后台执行网络下载，主线程回调）
     * @param context 上下文，用于文件系统缓存归档
     * @param lat 锚点纬度（WGS84）
     * @param lon 锚点经度（WGS84）
     * @param callback 拼装结果回调
     */
    public static void fetchSatelliteMap(Context context, double lat, double lon, SatelliteCallback callback) {
        executor.execute(() -> {
            // At zoom 17 the world is 2^17 = 131072 tiles wide, which is what scale below holds.
            int targetZoom = 17; // 固定使用第 17 级卫星瓦片
            try {
                // 计算目标经纬度在 World Mercator 投影下的像素坐标与瓦片坐标
                double scale = Math.pow(2, targetZoom);
                // Tile-unit X across the world; for example lon 0 gives 0.5 * 131072 = 65536.0.
                double worldX = (lon + 180.0) / 360.0 * scale;
                double latRad = Math.toRadians(lat);
                // Web Mercator Y in tile units, growing southward from 0 at the top; lat 0 gives
                // 0.5 * scale.
                double worldY = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * scale;

                int tileX = (int) Math.floor(worldX);
                int tileY = (int) Math.floor(worldY);

                // 锚点位于瓦片左/上半部时，从前一块瓦片开始拼接，使锚点靠近拼图中部
                if (!(worldX - tileX > 0.5)) tileX--;
                if (!(worldY - tileY > 0.5)) tileY--;

                // 下载 2x2 个 256x256 瓦片，总底幅 512x512 像素
                int drawSize = 256;
                // A new ARGB_8888 bitmap starts fully transparent, so a quadrant whose tile fails
                // stays transparent.
                Bitmap mosaic = Bitmap.createBitmap(drawSize * 2, drawSize * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mosaic);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                File cacheDir = new File(context.getCacheDir(), "satellite_tiles");
                // If the directory cannot be created, the file writes in downloadTile throw and
                // those tiles come back as null.
                if (!cacheDir.exists()) cacheDir.mkdirs();

                // Set by any single drawn tile, so a mosaic with one to three missing tiles still
                // counts as success.
                boolean stitchSuccess = false;
                for (int dx = 0; dx < 2; dx++) {
                    for (int dy = 0; dy < 2; dy++) {
                        // dx picks the column and dy the row, and the tile indices match the world
                        // tile grid at targetZoom.
                        Bitmap tile = downloadTile(cacheDir, targetZoom, tileX + dx, tileY + dy);
                        if (tile != null) {
                            canvas.drawBitmap(tile, dx * drawSize, dy * drawSize, paint);
                            stitchSuccess = true;
                        }
                    }
                }

                // Only reached when all four tiles failed.
                if (!stitchSuccess) {
                    mainHandler.post(() -> callback.onError("无法从开放地图网站下载卫星瓦片"));
                    return;
                }

                SatelliteMapResult result = new SatelliteMapResult();
                result.mapBitmap = mosaic;
                result.centerLat = lat;
                result.centerLon = lon;
                result.zoomLevel = targetZoom;

                // 计算锚点精确像素坐标：
                double exactPixelX = worldX * drawSize;
                // Both values are in world pixels at this zoom, and subtracting the mosaic's
                // top-left world pixel below gives the position inside the bitmap.
                double exactPixelY = worldY * drawSize;
                double startTileX = tileX * drawSize;
                double startTileY = tileY * drawSize;

                result.centerPixelX = (float) (exactPixelX - startTileX);
                result.centerPixelY = (float) (exactPixelY - startTileY);

                // 计算 Mercator 下当前纬度真实的像素/米缩放因子 (Pixels Per Meter = 1.0 / Resolution)
                // 在 Web 墨卡托缩放第 Zoom 级下，赤道上每像素对应 156543.03392 / 2^Zoom 米
                double cosLat = Math.cos(latRad);
                // The cos(lat) factor shrinks metres per pixel away from the equator. For example
                // lat 0 gives about 1.194 m per pixel, about 0.837 pixels per metre, while lat 60
                // gives about 0.597 m per pixel, about 1.675 pixels per metre.
                double resMetersPerPixel = 156543.03392 * cosLat / scale;
                result.pixelsPerMeter = (float) (1.0 / resMetersPerPixel);

                mainHandler.post(() -> callback.onSuccess(result));

            } catch (Exception e) {
                // Catches failures in projection, bitmap allocation or cache setup; failures of
                // single tiles are handled inside downloadTile and never reach here.
                Log.w(TAG, "fetchSatelliteMap error: " + e.getMessage());
                mainHandler.post(() -> callback.onError("卫星地图获取异常: " + e.getMessage()));
            }
        });
    }

    /**
     * 下载或使用本地缓存读取瓦片图
     */
    private static Bitmap downloadTile(File cacheDir, int z, int x, int y) {
        // The file name orders the tile as z, x, y, while the request URL below uses z, y, x.
        File tileFile = new File(cacheDir, String.format(Locale.US, "tile_%d_%d_%d.jpg", z, x, y));
        // Files of 1000 bytes or less are treated as absent, and a cached file that fails to
        // decode falls through to a fresh download that overwrites it.
        if (tileFile.exists() && tileFile.length() > 1000) {
            Bitmap cached = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
            if (cached != null) return cached;
        }

        // ESRI 全球卫星影像瓦片下载接口
        String urlTemplate = System.getProperty("waterrocket.tile.base", "https://server.arcgisonline.com") + "/ArcGIS/rest/services/World_Imagery/MapServer/tile/%d/%d/%d";
        String urlStr = String.format(Locale.US, urlTemplate, z, y, x);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "AeroRocket-WaterRocket-Sim/1.2.1");

            if (conn.getResponseCode() == 200) {
                // The body goes to the cache file first and is then decoded from it. Any status
                // other than 200, or any exception, returns null; a partly written file is deleted.
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tileFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
                } catch (Exception e) {
                    tileFile.delete();
                    throw e;
                }
                // Decoding from the written file keeps the returned bitmap and the cache entry on
                // the same bytes, and a null decode is returned as a failed tile.
                return BitmapFactory.decodeFile(tileFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Tile download failed [" + z + "/" + x + "/" + y + "]: " + e.getMessage());
        } finally {
            // Runs on every path after the connection opens, including the early return of the
            // decoded tile.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
