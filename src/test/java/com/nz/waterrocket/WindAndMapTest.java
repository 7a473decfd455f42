/*
 * Robolectric tests that run MainActivity through the location-permission answer, getting a fix,
 * the ECMWF wind request, the satellite map and its drawing, plus direct calls to WeatherService,
 * SatelliteMapFetcher and SatelliteTileService. Before each test, all three location providers are
 * switched off, so each test turns on only the source it needs: a last known fix through knownFix,
 * or a live fix through simulateLocation. openAndAnswer stands in for the system permission
 * dialog, and waitForStatus blocks until the wind request has finished. Expected wind lines are
 * built by windAt, which asks the same forecast server at assertion time, so no wind numbers are
 * hard-coded.
 */
package com.nz.waterrocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindAndMapTest {
    /**
     * Base URL returned by Background.pointAppAtStubs; windAt builds its forecast query on it.
     */
    private String stubs;
    private Application app;
    private LocationManager lm;
    private MainActivity activity;
    /**
     * Only serverErrorsEndInTheFailureStatus creates this server; settle stops it with no delay
     * when it exists.
     */
    private HttpServer fake;

    @Before
    public void device() throws Exception {
        stubs = Background.pointAppAtStubs();
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider off, a test gets a location only by turning one on;
        // locationFailuresShowTheRoseStatusAndToasts relies on none being on.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(p, false);
        }
    }

    @After
    public void settle() throws Exception {
        // Background work is drained before fake is stopped, so pending requests still reach it.
        Background.drain();
        if (fake != null) fake.stop(0);
    }

    /**
     * Turns the provider on and gives it a last known location, so the app has a fix without
     * waiting; compare freshFixIsAwaitedFor4500ms, where no last fix exists.
     */
    private void knownFix(String provider, double lat, double lon) {
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, fix(provider, lat, lon));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** 打开应用，并像系统那样回答它的定位权限请求。 */
    private void openAndAnswer(int answer) {
        // The activity asks for fine and coarse location, in that order, during setup. Only a
        // granted answer is also recorded on the shadow application, so later permission checks
        // see it. A denied answer only passes denied results to the callback.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                ask.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(ask.requestedPermissions);
        // Every requested permission gets the same answer.
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The prefix "ECMWF: " matches both the success line and "ECMWF: 获取失败", but not the blue
     * loading text "定位获取ECMWF...", so this returns once the request ends either way. The drain
     * that follows also lets any map work finish.
     */
    private void waitForStatus() throws Exception {
        Background.until(() -> text(R.id.tv_ecmwf_status).startsWith("ECMWF: "));
        Background.drain();
    }

    /** 替身服务对该点给出的风，按应用的格式写成状态行。 */
    private String windAt(double lat, double lon) throws Exception {
        // Coordinates go out with four decimals. The server's wind depends on the current UTC
        // hour, so the expected line is fetched right when it is needed.
        URL url = new URL(String.format(Locale.US, "%s/v1/forecast?latitude=%.4f&longitude=%.4f&current=wind_speed_10m,wind_direction_10m",
                stubs, lat, lon));
        try (InputStream in = url.openStream()) {
            JSONObject current = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("current");
            // One decimal for speed and a zero-padded three-digit direction: 5.04 m/s from 7°
            // becomes "ECMWF: 5.0m/s 007°".
            return String.format(Locale.US, "ECMWF: %.1fm/s %03.0f°",
                    current.getDouble("wind_speed_10m"), current.getDouble("wind_direction_10m"));
        }
    }

    private void assertStatus(String expected, int color) {
        TextView status = activity.findViewById(R.id.tv_ecmwf_status);
        assertEquals(expected, status.getText().toString());
        // Compares the resolved colour value, not the resource id.
        assertEquals(ContextCompat.getColor(activity, color), status.getCurrentTextColor());
    }

    private SatelliteMapFetcher.SatelliteMapResult shownMap() throws Exception {
        // Reads the view's satelliteMapData field through Background.peek, since the test has no
        // other access to it.
        return (SatelliteMapFetcher.SatelliteMapResult) Background.peek(activity.findViewById(R.id.trajectory_view), "satelliteMapData");
    }

    @Test
    public void grantedPermissionFetchesWindMapAndLabelForTheGpsFix() throws Exception {
        knownFix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737);
        openAndAnswer(PackageManager.PERMISSION_GRANTED);
        waitForStatus();
        assertStatus(windAt(31.2304, 121.4737), R.color.accent_green);
        // The site label uses six decimals with N/E suffixes.
        assertEquals("📍 发射场: 31.230400°N, 121.473700°E", text(R.id.tv_gps_coords));
        String speed = text(R.id.tv_wind_speed_val);
        // Seek bar progress counts tenths of m/s: "5.3 m/s" gives 53. The delta of 1 absorbs
        // rounding.
        assertEquals(Math.round(Double.parseDouble(speed.replace(" m/s", "")) * 10),
                ((SeekBar) activity.findViewById(R.id.sb_wind_speed)).getProgress(), 1);
        // Exact match: a GPS fix reaches the map centre unconverted.
        assertEquals(31.2304, shownMap().centerLat, 0.0);

        // 手动按钮再次拉取同一位置
        activity.findViewById(R.id.btn_refresh_location).performClick();
        // The blue loading status is set at the click, before any background work runs.
        assertStatus("定位获取ECMWF...", R.color.accent_blue);
        waitForStatus();
        assertStatus(windAt(31.2304, 121.4737), R.color.accent_green);
    }

    @Test
    public void locationFailuresShowTheRoseStatusAndToasts() throws Exception {
        openAndAnswer(PackageManager.PERMISSION_DENIED);
        // A denied answer shows the rose status and the toast at once, with no waiting.
        assertStatus("定位权限未开放 (ECMWF失败)", R.color.accent_rose);
        assertEquals("需要定位权限以获取当前实况气象，已切换为手动模式", ShadowToast.getTextOfLatestToast());

        // 已授权但没有任何定位提供者开启
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.chip_ecmwf).performClick();
        assertStatus("ECMWF: 获取失败", R.color.accent_rose);
        assertEquals("气象/定位获取失败: 定位服务未开启，无法获取当前坐标，请手动覆盖", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkFixIsConvertedFromGcj02BeforeTheRequest() throws Exception {
        // A network fix is taken as GCJ-02 and turned into WGS-84 before the label and the
        // request. The expected values come from the app's own CoordinateTransform, so this checks
        // which path is taken, not the numbers of the transform.
        knownFix(LocationManager.NETWORK_PROVIDER, 39.905603, 116.413642);
        openAndAnswer(PackageManager.PERMISSION_GRANTED);
        waitForStatus();
        CoordinateTransform.LatLon wgs = CoordinateTransform.gcj02ToWgs84(39.905603, 116.413642);
        assertEquals(String.format(Locale.US, "📍 发射场: %.6f°N, %.6f°E", wgs.lat, wgs.lon), text(R.id.tv_gps_coords));
        assertStatus(windAt(wgs.lat, wgs.lon), R.color.accent_green);
    }

    @Test
    public void freshFixIsAwaitedFor4500ms() throws Exception {
        // Provider on but no last known fix, so the app must wait for a fresh one. At 4400 ms it
        // is still loading, and the next 100 ms reaches 4500 ms and the timeout.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openAndAnswer(PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertStatus("定位获取ECMWF...", R.color.accent_blue);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertStatus("ECMWF: 获取失败", R.color.accent_rose);
        assertEquals("气象/定位获取失败: 获取当前定位超时，请确认开启GPS，请手动覆盖", ShadowToast.getTextOfLatestToast());

        // 再试一次，这次定位在超时前送达
        activity.findViewById(R.id.btn_refresh_location).performClick();
        // A fix delivered right after the click arrives well inside the 4500 ms window.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5431, 114.0579));
        waitForStatus();
        assertStatus(windAt(22.5431, 114.0579), R.color.accent_green);
        assertEquals("📍 发射场: 22.543100°N, 114.057900°E", text(R.id.tv_gps_coords));
    }

    @Test
    public void serverErrorsEndInTheFailureStatus() throws Exception {
        // One-element arrays let the handler lambda read values that the test changes later; each
        // request is answered with the current code and body.
        int[] code = {500};
        String[] body = {"{\"error\":true}"};
        // Port 0 takes a free port. The app is sent to this server through the
        // waterrocket.weather.base property.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/v1/forecast", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code[0], b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fake.start();
        System.setProperty("waterrocket.weather.base", "http://127.0.0.1:" + fake.getAddress().getPort());
        knownFix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737);
        openAndAnswer(PackageManager.PERMISSION_GRANTED);
        waitForStatus();
        assertStatus("ECMWF: 获取失败", R.color.accent_rose);
        assertEquals("气象/定位获取失败: ECMWF 接口异常 (500)，请手动覆盖", ShadowToast.getTextOfLatestToast());

        code[0] = 200;
        // A 200 reply without a "current" object still counts as an interface error, and the
        // message shows the status code 200.
        body[0] = "{\"latitude\":31.23,\"longitude\":121.47}";
        activity.findViewById(R.id.btn_refresh_location).performClick();
        waitForStatus();
        assertEquals("气象/定位获取失败: ECMWF 接口异常 (200)，请手动覆盖", ShadowToast.getTextOfLatestToast());

        // 替身服务对越界坐标回 400
        Background.pointAppAtStubs();
        String[] error = {null};
        // Called directly, the error has no "气象/定位获取失败" prefix or "请手动覆盖" suffix; those appear
        // only in the UI toast.
        WeatherService.fetchEcmwfWind(95, 0, "越界", new WeatherService.WeatherCallback() {
            @Override public void onSuccess(WeatherService.WeatherData data) {}
            @Override public void onError(String message) { error[0] = message; }
        });
        Background.until(() -> error[0] != null);
        assertEquals("ECMWF 接口异常 (400)", error[0]);
    }

    @Test
    public void nudgesMoveTheSiteAndRefetchMapAndWind() throws Exception {
        knownFix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737);
        openAndAnswer(PackageManager.PERMISSION_GRANTED);
        waitForStatus();
        // One north nudge adds 0.0005°: 31.2304 becomes 31.2309. The toast shows five decimals,
        // while the label shows six.
        activity.findViewById(R.id.btn_gps_north).performClick();
        assertEquals("已移动至: 31.23090°N, 121.47370°E", ShadowToast.getTextOfLatestToast());
        // Drained so the map fetched for the moved site is in place before its centre is read.
        Background.drain();
        assertEquals(31.2309, shownMap().centerLat, 1e-9);
        // One east nudge adds 0.0005° of longitude: 121.4737 becomes 121.4742.
        activity.findViewById(R.id.btn_gps_east).performClick();
        assertEquals("📍 发射场: 31.230900°N, 121.474200°E", text(R.id.tv_gps_coords));
        Background.drain();
        assertEquals(121.4742, shownMap().centerLon, 1e-9);
        assertStatus(windAt(31.2309, 121.4742), R.color.accent_green);
    }

    @Test
    public void typedCoordinatesMoveTheSiteOnlyWhenValid() throws Exception {
        // No permission is answered here, so the default site 38.998, 117.315 stays in place and
        // fills the edit fields with six decimals.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_gps_edit).performClick();
        assertTrue(activity.findViewById(R.id.layout_custom_gps).isShown());
        EditText lat = activity.findViewById(R.id.et_custom_lat);
        EditText lon = activity.findViewById(R.id.et_custom_lon);
        assertEquals("38.998000", lat.getText().toString());
        assertEquals("117.315000", lon.getText().toString());

        // 95 is outside the latitude range -85..85 named in the toast. Text that is not a number
        // gets a different toast, and neither case moves the site.
        lat.setText("95");
        activity.findViewById(R.id.btn_apply_coords).performClick();
        assertEquals("经纬度数值超出有效范围 (-85~85, -180~180)", ShadowToast.getTextOfLatestToast());
        lat.setText("北纬22");
        activity.findViewById(R.id.btn_apply_coords).performClick();
        assertEquals("请输入合法的经纬度数值", ShadowToast.getTextOfLatestToast());
        assertEquals("📍 发射场: 38.998000°N, 117.315000°E", text(R.id.tv_gps_coords));

        lat.setText("22.5431");
        lon.setText("114.0579");
        // A valid pair hides the editor, moves the site and fetches the map and wind again.
        activity.findViewById(R.id.btn_apply_coords).performClick();
        assertFalse(activity.findViewById(R.id.layout_custom_gps).isShown());
        assertEquals("📍 发射场: 22.543100°N, 114.057900°E", text(R.id.tv_gps_coords));
        Background.drain();
        assertEquals(22.5431, shownMap().centerLat, 0.0);
        assertStatus(windAt(22.5431, 114.0579), R.color.accent_green);
    }

    @Test
    public void mapIsA2x2Zoom17MosaicAnchoredAtTheSiteAndDrawnUnderTheScene() throws Exception {
        // No location is needed: the map comes from the default site once background work is
        // drained.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Background.drain();
        SatelliteMapFetcher.SatelliteMapResult map = shownMap();
        // Zoom 17 with a 2x2 grid of 256-pixel tiles gives a 512x512 mosaic. The site's pixel
        // always falls in the middle half, from 128 to 384.
        assertEquals(512, map.mapBitmap.getWidth());
        assertEquals(512, map.mapBitmap.getHeight());
        assertEquals(17, map.zoomLevel);
        assertTrue(map.centerPixelX >= 128 && map.centerPixelX <= 384);
        assertTrue(map.centerPixelY >= 128 && map.centerPixelY <= 384);
        // The zoom-0 equator resolution, 156543.03392 m/px, times cos(latitude) and divided by
        // 2^17 = 131072, gives about 0.928 m/px at 38.998°. Its inverse is about 1.077 px/m.
        assertEquals(1.0 / (156543.03392 * Math.cos(Math.toRadians(38.998)) / 131072), map.pixelsPerMeter, 1e-4);
        // Each tile is cached as its own file, tile_17_<x>_<y>.jpg.
        String[] tiles = new File(activity.getCacheDir(), "satellite_tiles").list();
        assertEquals(4, tiles.length);
        for (String t : tiles) assertTrue(t, t.matches("tile_17_\\d+_\\d+\\.jpg"));

        TrajectoryView view = activity.findViewById(R.id.trajectory_view);
        Bitmap withMap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(withMap));
        // The two drawings differ only in the map, which shows that the mosaic is really drawn
        // under the scene.
        view.setRealSatelliteMap(null);
        Bitmap fallback = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(fallback));
        assertFalse(withMap.sameAs(fallback));
    }

    /**
     * outcome[0] gets either the result or the error string, and the method waits until it is
     * non-null. Callers must reset it to null before using it again.
     */
    private void fetchMap(Object[] outcome) throws Exception {
        SatelliteMapFetcher.fetchSatelliteMap(app, 38.998, 117.315, new SatelliteMapFetcher.SatelliteCallback() {
            @Override public void onSuccess(SatelliteMapFetcher.SatelliteMapResult mapResult) { outcome[0] = mapResult; }
            @Override public void onError(String errorMessage) { outcome[0] = errorMessage; }
        });
        Background.until(() -> outcome[0] != null);
    }

    @Test
    public void cachedTilesAreReadBackAndAFailedTileLeavesItsQuadrantEmpty() throws Exception {
        Object[] outcome = {null};
        fetchMap(outcome);
        File cache = new File(app.getCacheDir(), "satellite_tiles");
        String[] tiles = cache.list();
        Arrays.sort(tiles);
        assertEquals(4, tiles.length);

        // 瓦片服务不可达：三张来自缓存，右下那张 (x、y 最大) 无法读取也无法重新下载
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("waterrocket.tile.base", "http://127.0.0.1:" + gone.getLocalPort());
        }
        // After sorting, the last name is the bottom-right tile. Replacing it with a directory
        // makes it impossible to read as a bitmap and impossible to overwrite.
        File broken = new File(cache, tiles[3]);
        assertTrue(broken.delete() && broken.mkdir());
        outcome[0] = null;
        fetchMap(outcome);
        Bitmap mosaic = ((SatelliteMapFetcher.SatelliteMapResult) outcome[0]).mapBitmap;
        // (128,128) lies in the top-left tile, read from the cache, so it is opaque. (384,384)
        // lies in the empty bottom-right quadrant, so its alpha is 0.
        assertEquals(255, Color.alpha(mosaic.getPixel(128, 128)));
        assertEquals(0, Color.alpha(mosaic.getPixel(384, 384)));

        // With the cache empty and the server unreachable, all four tiles fail, and the fetch
        // reports an error instead of a result.
        for (File f : cache.listFiles()) assertTrue(f.delete());
        outcome[0] = null;
        fetchMap(outcome);
        assertEquals("无法从开放地图网站下载卫星瓦片", outcome[0]);
    }

    @Test
    public void onlineTileReachesTheCallerAndBecomesTheCachedBitmap() throws Exception {
        Bitmap[] got = {null};
        SatelliteTileService.fetchOnlineSatelliteTile(38.998, 117.315, bitmap -> got[0] = bitmap);
        Background.until(() -> got[0] != null);
        assertEquals(256, got[0].getWidth());
        // The bitmap passed to the caller is the same instance that getLaunchFieldSatelliteBitmap
        // returns afterwards.
        assertSame(got[0], SatelliteTileService.getLaunchFieldSatelliteBitmap(256, 256));

        Bitmap[] none = {null};
        // Latitude 89.9 lies beyond the Web Mercator limit, so the tile row falls outside
        // 0..2^16-1, the server answers 404, and no bitmap arrives.
        SatelliteTileService.fetchOnlineSatelliteTile(89.9, 0, bitmap -> none[0] = bitmap); // 超出 16 级范围: 404
        Background.drain();
        assertNull(none[0]);
    }
}
