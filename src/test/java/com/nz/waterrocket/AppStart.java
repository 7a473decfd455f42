/*
 * Runs MainActivity under Robolectric as a one-off launch that prints results and asserts nothing
 * about them. It points the app's weather and tile addresses at local servers, turns on the GPS
 * provider with a last-known fix, builds the activity, then grants any permissions it asked for
 * and passes the result back. It waits for the location status to change and for the background
 * pools to empty. Only then does it print each view in TEXTS and save a PNG of the whole window,
 * so the output reflects finished background work.
 */
package com.nz.waterrocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * 启动入口：以 Robolectric 为宿主打开 MainActivity，只做设备与用户的部分
 * (给出定位、允许定位权限)，等后台拉取完成后打印屏幕文字并截图到 target/screen.png。
 * 运行: mvn -q test -Dtest=AppStart [-Dlat=纬度 -Dlon=经度]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
public class AppStart {
    /**
     * The print loop reads these ids in this order, so each output line matches one id. Each id
     * must be a TextView, or the cast in the loop fails.
     */
    private static final int[] TEXTS = {R.id.tv_ecmwf_status, R.id.tv_gps_coords,
            R.id.hud_range, R.id.hud_drift, R.id.hud_apogee, R.id.hud_speed, R.id.hud_time,
            R.id.tv_dispersion_cloud, R.id.tv_total_ground_dist, R.id.tv_drift_angle,
            R.id.tv_burn_water, R.id.tv_burn_air, R.id.tv_impact_energy,
            R.id.tv_wind_speed_val, R.id.tv_wind_angle_val, R.id.tv_crosswind_breakdown};

    @Test
    public void start() throws Exception {
        System.out.println("替身服务器: " + Background.pointAppAtStubs());

        // 设备: GPS 已开启，最后一次定位在给定坐标 (默认为应用自己的兜底坐标)
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The lat and lon system properties override the default fix. A value that isn't a number
        // makes parseDouble throw, and the run stops before the activity is built.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "38.998")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "117.315")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The activity is built only after the location manager is set up, so anything it reads at
        // startup already sees the enabled provider and the fix.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 用户: 在系统权限对话框里允许定位，系统把结果交回应用
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // This is null when the activity requested nothing, and then no grant is simulated.
        if (ask != null) {
            shadowOf(app).grantPermissions(ask.requestedPermissions);
            int[] granted = new int[ask.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
        }
        TextView status = activity.findViewById(R.id.tv_ecmwf_status);
        // Polls until the status label leaves its location-acquiring text. It then drains the
        // pools, so results posted after that change are also on screen.
        Background.until(() -> !status.getText().toString().startsWith("定位获取"));
        Background.drain();

        for (int id : TEXTS) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the qualifiers on the
        // class. At mdpi, one dp is one pixel.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        // The path is relative to the working directory, so the target folder must already exist.
        // PNG is lossless, so the quality argument does not change the output.
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: " + png.getAbsolutePath());
    }
}
