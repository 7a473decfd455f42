/*
 * Drives MainActivity under Robolectric through its bottle and nozzle choices, sliders, wind
 * modes, target solver and split-screen drag, and checks the labels and HUD. Rather than
 * hard-coding results, most checks build the RocketConfig the UI should have produced and compare
 * the HUD with RocketPhysics.simulate on that config. A mismatch therefore points at the mapping
 * from widgets to config, not at the physics. Each test starts from a fresh activity with the
 * app's servers pointed at the local ones, and drains the background pools afterwards.
 */
package com.nz.waterrocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        Background.pointAppAtStubs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void settle() throws Exception {
        Background.drain();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Compares five HUD labels with a fresh simulation of cfg. It uses the UI's own format strings
     * with Locale.US, so the decimal separator is fixed.
     */
    private void assertHudShows(RocketPhysics.RocketConfig cfg) {
        RocketPhysics.SimResult sim = RocketPhysics.simulate(cfg);
        assertEquals(String.format(Locale.US, "%.1fm", sim.rangeM), text(R.id.hud_range));
        assertEquals(String.format(Locale.US, "%.1fm", sim.apogeeM), text(R.id.hud_apogee));
        assertEquals(String.format(Locale.US, "%.0fkm/h", sim.maxSpeedKmh), text(R.id.hud_speed));
        assertEquals(String.format(Locale.US, "%.1fs", sim.flightTimeS), text(R.id.hud_time));
        assertEquals(String.format(Locale.US, "地面直线位移: %.1f m", sim.totalDistanceM), text(R.id.tv_total_ground_dist));
    }

    @Test
    public void opensWithTheDefaultRocketSimulated() {
        // The untouched UI should match a default RocketConfig: Cd 0.35, 4.5 bar, 500 ml, 45° and
        // heading 90°, as the label checks below confirm.
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        RocketPhysics.SimResult sim = RocketPhysics.simulate(cfg);
        assertHudShows(cfg);
        assertEquals("0.0m", text(R.id.hud_drift));
        assertEquals(String.format(Locale.US, "落点概率云(电子云): 95%%范围 ±%.1fm (射向) × ±%.1fm (横偏) · CEP: %.1fm",
                sim.dispersion.semiMajorX, sim.dispersion.semiMinorZ, sim.dispersion.cepRadiusM), text(R.id.tv_dispersion_cloud));
        assertEquals("侧偏航向角: 0.0°", text(R.id.tv_drift_angle));
        assertEquals(String.format(Locale.US, "喷水推力: %.1f ms", sim.waterBurnTimeMs), text(R.id.tv_burn_water));
        assertEquals(String.format(Locale.US, "排气推力: %.1f ms", sim.airBurnTimeMs), text(R.id.tv_burn_air));
        assertEquals(String.format(Locale.US, "峰值推力: %.1f N · 峰值过载: %.1f G · 落地动能: %.1f J",
                sim.maxThrustN, sim.maxAccelerationG, sim.impactEnergyJ), text(R.id.tv_impact_energy));
        assertEquals("0.35", text(R.id.tv_cd_val));
        assertEquals("4.5 bar", text(R.id.tv_pressure_val));
        assertEquals("500 ml", text(R.id.tv_water_val));
        assertEquals("45°", text(R.id.tv_angle_val));
        assertEquals("090° (正东 E)", text(R.id.tv_heading_val));
        // No location is supplied in this test, so the launch-site label shows the app's fallback
        // coordinates.
        assertEquals("📍 发射场: 38.998000°N, 117.315000°E", text(R.id.tv_gps_coords));
    }

    @Test
    public void bottlePresetMovesCdAndWaterSlidersAndCapsWaterAt70Percent() {
        // The 2 L choice applies preset 3. The Cd slider at 23 means 0.15 + 23 × 0.01 = 0.38, and
        // the water slider's maximum becomes 1400, which is 70% of 2000 ml.
        click(R.id.rb_spec_2000);
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        RocketPhysics.applyBottlePreset(cfg, 3);
        assertEquals(23, bar(R.id.sb_cd).getProgress());
        assertEquals("0.38", text(R.id.tv_cd_val));
        assertEquals(1400, bar(R.id.sb_water).getMax());
        assertEquals(660, bar(R.id.sb_water).getProgress());
        assertEquals("660 ml", text(R.id.tv_water_val));
        assertHudShows(cfg);

        // Switching to 500 ml resets Cd to progress 10 (0.25) and caps water at 350, which is 70%
        // of 500. The water label then reads 165 ml.
        click(R.id.rb_spec_500);
        assertEquals(10, bar(R.id.sb_cd).getProgress());
        assertEquals(350, bar(R.id.sb_water).getMax());
        assertEquals("165 ml", text(R.id.tv_water_val));
    }

    @Test
    public void specSlidersFollowTheirMappings() {
        // Cd is 0.15 plus 0.01 per step, and pressure is 1.0 plus 0.1 bar per step: progress 30
        // gives 0.45 and progress 50 gives 6.0 bar.
        bar(R.id.sb_cd).setProgress(30);
        bar(R.id.sb_pressure).setProgress(50);
        bar(R.id.sb_water).setProgress(10);
        assertEquals("0.45", text(R.id.tv_cd_val));
        assertEquals("6.0 bar", text(R.id.tv_pressure_val));
        assertEquals("30 ml", text(R.id.tv_water_val)); // 30 ml 以下按 30 ml 计
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.dragCoefficient = 0.15 + 30 * 0.01;
        cfg.pressureBar = 1.0 + 50 * 0.1;
        // The simulation is expected to use the 30 ml floor, not the slider's value of 10.
        cfg.waterVolumeMl = 30;
        assertHudShows(cfg);
    }

    @Test
    public void nozzleChoiceChangesTheSimulation() {
        String wide = text(R.id.hud_range);
        // The 9 mm nozzle changes the result. Switching to 21 mm must restore the range read
        // before, so the default setup behaves like the 21 mm choice.
        click(R.id.rb_nozzle_9);
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.nozzleDiameterMm = 9.0;
        assertHudShows(cfg);
        click(R.id.rb_nozzle_21);
        assertEquals(wide, text(R.id.hud_range));
    }

    @Test
    public void attitudeSlidersUpdateLabelsRelativeWindAndYawColours() {
        // Manual mode must be chosen first, because otherwise the wind sliders are disabled.
        click(R.id.rb_wind_manual);
        bar(R.id.sb_wind_speed).setProgress(40); // 4.0 m/s 北风
        // The angle slider starts at 30° and adds one degree per step.
        bar(R.id.sb_angle).setProgress(0);
        assertEquals("30°", text(R.id.tv_angle_val));
        bar(R.id.sb_heading).setProgress(0);
        assertEquals("000° (正北 N)", text(R.id.tv_heading_val));
        // The breakdown uses the angle between the wind origin and the heading. Wind from 0°
        // against heading 0° gives 0°, so all 4.0 m/s is headwind.
        assertEquals("矢量分解: 逆风 4.0m/s · 横向无侧风 (夹角 0°)", text(R.id.tv_crosswind_breakdown));
        bar(R.id.sb_heading).setProgress(225);
        assertEquals("225° (西南 SW)", text(R.id.tv_heading_val));
        // Heading 225 gives (0 − 225) mod 360 = 135°. 4.0 × cos 135° ≈ −2.8 reads as a 2.8 m/s
        // tailwind, and 4.0 × sin 135° ≈ 2.8 reads as a right crosswind.
        assertEquals("矢量分解: 顺风 2.8m/s · 右侧风 2.8m/s (夹角 135°)", text(R.id.tv_crosswind_breakdown));

        TextView yaw = activity.findViewById(R.id.tv_yaw_val);
        // Yaw progress 25 is centred and each step is one degree. So 30 gives +5° in amber (right)
        // and 20 gives −5° in blue (left).
        bar(R.id.sb_yaw).setProgress(30);
        assertEquals("+5.0° (偏右)", yaw.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.accent_amber), yaw.getCurrentTextColor());
        bar(R.id.sb_yaw).setProgress(20);
        assertEquals("-5.0° (偏左)", yaw.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.accent_blue), yaw.getCurrentTextColor());
        bar(R.id.sb_yaw).setProgress(25);
        assertEquals("0.0° (居中)", yaw.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.text_primary), yaw.getCurrentTextColor());

        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.launchAngleDeg = 30;
        cfg.launchHeadingDeg = 225;
        cfg.windSpeedMs = 40 * 0.1;
        // The config takes the relative 135°, not the slider's absolute wind direction.
        cfg.windAngleDeg = 135;
        assertHudShows(cfg);
    }

    @Test
    public void manualWindSlidersWorkOnlyInManualMode() {
        // Outside manual mode, both wind sliders start disabled.
        assertFalse(bar(R.id.sb_wind_speed).isEnabled());
        assertFalse(bar(R.id.sb_wind_angle).isEnabled());
        click(R.id.rb_wind_manual);
        assertTrue(bar(R.id.sb_wind_speed).isEnabled());
        assertTrue(bar(R.id.sb_wind_angle).isEnabled());

        bar(R.id.sb_wind_speed).setProgress(50);
        bar(R.id.sb_wind_angle).setProgress(180);
        assertEquals("5.0 m/s", text(R.id.tv_wind_speed_val));
        assertEquals("180° (正南 S)", text(R.id.tv_wind_angle_val));
        // Wind from 180° with the default 90° heading gives a 90° relative angle. That leaves no
        // along-track component and puts all 5.0 m/s to the right.
        assertEquals("矢量分解: 纵向无风 · 右侧风 5.0m/s (夹角 90°)", text(R.id.tv_crosswind_breakdown));
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.windSpeedMs = 50 * 0.1;
        cfg.windAngleDeg = 90;
        double drift = RocketPhysics.simulate(cfg).lateralDriftM;
        // The drift must be at least 0.05 m so that it rounds to a nonzero label. A positive drift
        // gets the + prefix and amber; a negative one gets no prefix and blue.
        assertTrue(Math.abs(drift) >= 0.05);
        assertEquals(String.format(Locale.US, drift > 0 ? "+%.1fm" : "%.1fm", drift), text(R.id.hud_drift));
        assertEquals(ContextCompat.getColor(activity, drift > 0 ? R.color.accent_amber : R.color.accent_blue),
                ((TextView) activity.findViewById(R.id.hud_drift)).getCurrentTextColor());
        assertHudShows(cfg);

        click(R.id.rb_wind_ecmwf);
        assertFalse(bar(R.id.sb_wind_speed).isEnabled());
        assertFalse(bar(R.id.sb_wind_angle).isEnabled());
    }

    /**
     * Types the target distance and presses solve. Input errors show up as toasts.
     */
    private void solve(String target) {
        ((TextView) activity.findViewById(R.id.et_target_dist)).setText(target);
        click(R.id.btn_solve_target);
    }

    @Test
    public void solverRejectsEmptyMalformedAndOutOfRangeTargets() {
        // Empty, malformed and 5 m inputs each give their own toast, and the result box stays
        // hidden.
        solve("");
        assertEquals("请输入目标射程距离", ShadowToast.getTextOfLatestToast());
        solve("1..5");
        assertEquals("目标距离格式有误", ShadowToast.getTextOfLatestToast());
        solve("5");
        assertEquals("目标距离超出常规可乐瓶水火箭射程范围 (5m ~ 300m)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.box_solve_result).getVisibility());
    }

    @Test
    public void solvingShowsTheSummaryAndApplyingCopiesItIntoTheSliders() throws Exception {
        solve("60");
        View button = activity.findViewById(R.id.btn_solve_target);
        // The test waits until the solve button is enabled again and treats that as the sign that
        // the result is on screen.
        Background.until(button::isEnabled);
        // Mode 0 is the lowest-pressure search on the default config, which the UI is expected to
        // have run.
        RocketPhysics.SolveResult best = RocketPhysics.solveForTarget(new RocketPhysics.RocketConfig(), 60, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.box_solve_result).getVisibility());
        String summary = text(R.id.tv_solve_summary);
        assertTrue(summary, summary.startsWith("【3D 最优发射配置方案 (目标 60.0m)】"));
        assertTrue(summary, summary.contains(String.format(Locale.US, "▶ 充气气压: %.1f bar", best.recommendedPressureBar)));
        assertTrue(summary, summary.contains(String.format(Locale.US, "▶ 预估射程: %.1f m", best.predictedRangeM)));
        assertTrue(summary, summary.contains("0° (无需侧风修正)"));
        // The trajectory view keeps the target in a private field, read here by reflection.
        assertEquals(60.0, (double) Background.peek(activity.findViewById(R.id.trajectory_view), "targetDistanceM"), 0.0);

        click(R.id.btn_apply_solve);
        assertEquals("已应用最优 3D 发射与侧风补偿参数！", ShadowToast.getTextOfLatestToast());
        // Applying inverts the slider mappings. For example, 2.5 bar becomes round((2.5 − 1.0) ×
        // 10) = 15, and 50° becomes angle progress 20.
        assertEquals((int) Math.round((best.recommendedPressureBar - 1.0) * 10), bar(R.id.sb_pressure).getProgress());
        assertEquals((int) Math.round(best.recommendedWaterMl), bar(R.id.sb_water).getProgress());
        assertEquals((int) Math.round(best.recommendedAngleDeg - 30), bar(R.id.sb_angle).getProgress());
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.pressureBar = best.recommendedPressureBar;
        cfg.waterVolumeMl = best.recommendedWaterMl;
        cfg.launchAngleDeg = best.recommendedAngleDeg;
        assertHudShows(cfg);
    }

    private static void drag(View handle, float fromY, float toY) {
        // Sends DOWN, MOVE and UP 50 ms apart, keeping x at 10 so the move is purely vertical.
        long t = SystemClock.uptimeMillis();
        for (MotionEvent e : new MotionEvent[]{MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0)}) {
            handle.dispatchTouchEvent(e);
        }
    }

    @Test
    public void mapSectionFollowsTheDragWithinLimitsAndTheFocusPresets() {
        View map = activity.findViewById(R.id.layout_map_section);
        int start = map.getHeight();
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        float density = activity.getResources().getDisplayMetrics().density;
        drag(activity.findViewById(R.id.split_handle), 400, 360);
        // Moving the handle up 40 px shrinks the map by the same 40 px.
        assertEquals(start - 40, map.getLayoutParams().height);
        // A drag far past the top stops at the 180 dp minimum height.
        drag(activity.findViewById(R.id.split_drag_center), 400, -5000);
        assertEquals((int) (180 * density), map.getLayoutParams().height);
        // A drag far past the bottom stops at the screen height minus 140 dp.
        drag(activity.findViewById(R.id.split_handle), 400, 5400);
        assertEquals(screen - (int) (140 * density), map.getLayoutParams().height);

        click(R.id.btn_focus_map);
        // The focus buttons set fixed shares of the screen height, 70%, 45% and 25%, truncated to
        // whole pixels.
        assertEquals((int) (screen * 0.70), map.getLayoutParams().height);
        click(R.id.btn_focus_balance);
        assertEquals((int) (screen * 0.45), map.getLayoutParams().height);
        click(R.id.btn_focus_params);
        assertEquals((int) (screen * 0.25), map.getLayoutParams().height);
    }
}
