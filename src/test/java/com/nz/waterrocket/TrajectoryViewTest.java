/*
 * Tests TrajectoryView inside a real MainActivity by sending it synthetic touch events: taps on
 * its drawn chips, one-finger rotation, a two-finger pinch and a double tap. Chip hit areas are
 * private RectF fields filled in during drawing. Each tap therefore reads the rectangle by
 * reflection, taps its centre and redraws, and camera angles and scale are read the same way.
 * touch shares one down time across every event of a gesture, and pinch builds two-pointer events
 * around a fixed centre.
 */
package com.nz.waterrocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrajectoryViewTest {
    private TrajectoryView view;
    private long downTime;

    @Before
    public void open() throws Exception {
        Background.pointAppAtStubs();
        // The activity's layout gives the view its size, which redraw needs in order to create the
        // bitmap.
        view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.trajectory_view);
        redraw();
    }

    @After
    public void settle() throws Exception {
        Background.drain();
    }

    /** 绘制一帧：顶部按钮的点击区域在绘制时才确定。 */
    private void redraw() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y, long at) {
        // Only DOWN starts a new gesture. Later events reuse its downTime and add `at`
        // milliseconds, as events in a real gesture do.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, y, 0));
    }

    private void tap(String chip) throws Exception {
        RectF r = (RectF) Background.peek(view, chip);
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
        // Lifting 50 ms later at the same point keeps this a tap rather than a drag.
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 50);
        redraw();
    }

    private float camera(String field) throws Exception {
        return (float) Background.peek(view, field);
    }

    @Test
    public void chipsToggleModeSatelliteAndLaunch() throws Exception {
        // The view opens in 3D with satellite imagery on, and each chip toggles its own state.
        tap("btnModeBounds");
        assertEquals(TrajectoryView.MODE_2D, view.getViewMode());
        tap("btnModeBounds");
        assertEquals(TrajectoryView.MODE_3D, view.getViewMode());
        tap("btnSatBounds");
        assertFalse(view.isSatelliteMapEnabled());
        tap("btnSatBounds");
        assertTrue(view.isSatelliteMapEnabled());

        tap("btnSimLaunchBounds");
        assertTrue(view.isSimulatingLaunch());
        // Starting playback rewinds progress to 0, and tapping again stops it and jumps progress
        // to 1, the end.
        assertEquals(0f, (float) Background.peek(view, "simProgress"), 0f);
        tap("btnSimLaunchBounds");
        assertFalse(view.isSimulatingLaunch());
        assertEquals(1f, (float) Background.peek(view, "simProgress"), 0f);

        tap("btnSimLaunchBounds"); // 回放到头自动结束
        // Nine seconds of looper time lets a full playback run, after which it stops by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(view.isSimulatingLaunch());
    }

    @Test
    public void cameraPresetsDragPinchAndDoubleTap() throws Exception {
        tap("btnTopViewBounds");
        // Top view looks almost straight down at 88°. Side view is 8° at azimuth 90°, and reset
        // returns to 28° and 40°.
        assertEquals(88f, camera("camElevationDeg"), 0f);
        assertEquals(0f, camera("camAzimuthDeg"), 0f);
        tap("btnSideViewBounds");
        assertEquals(8f, camera("camElevationDeg"), 0f);
        assertEquals(90f, camera("camAzimuthDeg"), 0f);
        tap("btnResetBounds");
        assertEquals(28f, camera("camElevationDeg"), 0f);
        assertEquals(40f, camera("camAzimuthDeg"), 0f);

        // 单指旋转: 右移 100 px 方位角减 42°，下移 20 px 仰角加 7°
        touch(MotionEvent.ACTION_DOWN, 150, 200, 0);
        touch(MotionEvent.ACTION_MOVE, 250, 220, 400);
        touch(MotionEvent.ACTION_UP, 250, 220, 450);
        // That is 0.42° of azimuth and 0.35° of elevation per pixel: 40 − 42 = −2 wraps to 358,
        // and 28 + 7 = 35.
        assertEquals(358f, camera("camAzimuthDeg"), 1e-3f);
        assertEquals(35f, camera("camElevationDeg"), 1e-3f);

        // Spreads two fingers from 60 px to 240 px apart, four times the starting span.
        pinch(60, 240);
        // 两指间距超过手势的最小跨度后才计入缩放
        assertTrue(camera("camScale") > 1.2f);

        // 双击复位
        touch(MotionEvent.ACTION_DOWN, 150, 200, 0);
        touch(MotionEvent.ACTION_UP, 150, 200, 30);
        // A second DOWN 120 ms after the first and 2 px away counts as a double tap. It restores
        // the reset camera with scale 1.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime + 120, downTime + 120, MotionEvent.ACTION_DOWN, 152, 201, 0));
        assertEquals(40f, camera("camAzimuthDeg"), 0f);
        assertEquals(28f, camera("camElevationDeg"), 0f);
        assertEquals(1f, camera("camScale"), 0f);
    }

    /** 两指从间距 from 张开到 to (px)。 */
    private void pinch(float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger lands where pointer 0 of the pinch will be, at 160 − from/2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160 - from / 2, 160, 0));
        // The pointer index is shifted into the action's upper bits, so this ACTION_POINTER_DOWN
        // belongs to pointer 1.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(twoFingers(t, t + 10, pointerDown, ids, from));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart widen the span linearly. Step 5 of 60 → 240 is 60 + 180 × 5/10
            // = 150 px.
            view.dispatchTouchEvent(twoFingers(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, ids, from + (to - from) * step / 10));
        }
    }

    private static MotionEvent twoFingers(long down, long at, int action, MotionEvent.PointerProperties[] ids, float span) {
        MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            xy[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about (160, 160), so only the span changes between
            // events, not the midpoint.
            xy[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            xy[i].y = 160;
            xy[i].pressure = 1;
            xy[i].size = 1;
        }
        // The trailing arguments are meta state and button state 0, x and y precision 1, then
        // device id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(down, at, action, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
