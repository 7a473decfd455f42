/*
 * Draws a simulated water-rocket flight either as a rotatable 3D orthographic scene over a
 * satellite-map mesh or as a 2D range-versus-height profile, with a row of on-canvas buttons and a
 * wind readout on top. Callers pass data through setSimResult, setTargetDistance and
 * setRealSatelliteMap, which store fields and call invalidate; onDraw picks a scene painter by
 * currentMode and ends with drawTopControls. drawTopControls rewrites the button rectangles that
 * onTouchEvent hit-tests, so buttons respond only after a first draw. A ValueAnimator moves
 * simProgress from 0 to 1, and both painters cut the trajectory at that fraction to replay the
 * launch.
 */
package com.nz.waterrocket;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;
import java.util.Locale;

/**
 * 水火箭三维飞行轨迹可视化与模拟发射自定义 View
 */
public class TrajectoryView extends View {

    /**
     * Values stored in currentMode. onDraw draws the 3D scene only for MODE_3D; any other int,
     * including MODE_2D, falls through to the 2D profile.
     */
    public static final int MODE_2D = 0;
    public static final int MODE_3D = 1;

    /**
     * Starts in the 3D view. setViewMode stores whatever int it is given without checking it.
     */
    private int currentMode = MODE_3D;
    private boolean showSatelliteMap = true;

    /**
     * Stays null until setSimResult is called. Each draw path and startSimulatedLaunch check for
     * null and for an empty trajectory before reading any points.
     */
    private RocketPhysics.SimResult currentResult;
    /**
     * A negative value means no target. Only values above zero draw the target marker and widen
     * the plotted range in either view.
     */
    private double targetDistanceM = -1.0;

    // 物理环境状态缓存
    private double currentLaunchAngleDeg = 45.0;
    /**
     * Rotates the satellite mesh and the north arrow in the 3D scene and appears in the X-axis
     * label.
     */
    private double currentLaunchHeadingDeg = 90.0;
    private double currentLaunchYawDeg = 0.0;
    /**
     * Wind speed and wind angle are read only by drawWindHud, which turns them into the text in
     * the top-right box.
     */
    private double currentWindSpeedMs = 0.0;
    private double currentWindAngleDeg = 0.0;

    // 3D 轨道相机状态
    private float camAzimuthDeg = 40f;
    /**
     * Dragging keeps elevation within 5 to 88 degrees and wraps azimuth into 0 to 360. Pinching
     * keeps camScale within 0.4 to 3.5. The top and side buttons set fixed angles, and
     * reset3DCamera restores 40, 28 and 1.0.
     */
    private float camElevationDeg = 28f;
    private float camScale = 1.0f;

    // 实时沉浸动态模拟控制
    private boolean isSimulatingLaunch = false;
    /**
     * 1.0 means the whole trajectory is drawn. The painters truncate the trajectory only while
     * isSimulatingLaunch is true, so every path that ends a replay sets this back to 1.0.
     */
    private float simProgress = 1.0f; // 0.0 -> 1.0
    /**
     * Held so that a second start or a stop can cancel the replay that is running.
     */
    private ValueAnimator simAnimator = null;

    // 触屏交互状态
    private float lastTouchX = 0f;
    /**
     * Last pointer position used to turn each move event into an orbit delta. isDragging is
     * cleared while a pinch is running so a two-finger gesture does not also rotate the camera.
     */
    private float lastTouchY = 0f;
    private boolean isDragging = false;

    // 3D 原生按钮组交互区域
    private final RectF btnModeBounds = new RectF();
    private final RectF btnSatBounds = new RectF();
    private final RectF btnSimLaunchBounds = new RectF();
    private final RectF btnTopViewBounds = new RectF();
    private final RectF btnSideViewBounds = new RectF();
    private final RectF btnResetBounds = new RectF();

    /**
     * When this result carries a bitmap, it is drawn in place of fallbackSatelliteBitmap and also
     * supplies the pixel centre and scale.
     */
    private SatelliteMapFetcher.SatelliteMapResult satelliteMapData = null;
    private Bitmap fallbackSatelliteBitmap = null;

    /**
     * The map is warped as a 6 by 6 grid of cells, which needs 7 by 7 vertices. Each vertex holds
     * an x and a y, so meshVerts holds 7 * 7 * 2 = 98 floats, the size drawBitmapMesh expects for
     * these counts.
     */
    private static final int MESH_WIDTH = 6;
    private static final int MESH_HEIGHT = 6;
    private final float[] meshVerts = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];

    // 主题画笔管理
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waterPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint airPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coastPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint railPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dropLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Bitmap filtering smooths the satellite image when drawBitmapMesh stretches it across the
     * projected grid.
     */
    private final Paint satMeshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Alpha-filled discs and rings for the two landing-dispersion circles drawn around the impact
     * point in 3D.
     */
    private final Paint probOuterFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probInnerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probRing95Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probRingCepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints for the moving rocket marker and its exhaust plume during a replay.
     */
    private final Paint rocketBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rocketNosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waterPlumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint airPlumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on every frame and reset before each rebuild. The 2D and 3D painters share the three
     * flight-phase paths, which works because onDraw runs only one painter per frame.
     */
    private final Path waterPath = new Path();
    private final Path airPath = new Path();
    private final Path coastPath = new Path();
    private final Path shadowPath = new Path();
    private final Path probPath95 = new Path();
    private final Path probPathCep = new Path();

    // 2D 布局
    private final RectF plotArea2D = new RectF();

    /**
     * Built in init. onTouchEvent feeds them only in 3D mode.
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector doubleTapDetector;

    /**
     * Each constructor ends in init, so the paints and gesture detectors exist however the view is
     * inflated.
     */
    public TrajectoryView(Context context) {
        super(context);
        init(context);
    }

    public TrajectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrajectoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets every shared paint once, with stroke widths, text sizes and dash lengths multiplied by
     * display density so they keep the same physical size on any screen. It also loads a 512 by
     * 512 fallback map and builds the pinch and double-tap detectors, which act only in 3D.
     */
    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;

        gridPaint.setColor(Color.parseColor("#1E293B"));
        gridPaint.setStrokeWidth(1.0f * density);
        gridPaint.setStyle(Paint.Style.STROKE);

        axisPaint.setColor(Color.parseColor("#475569"));
        axisPaint.setStrokeWidth(1.5f * density);
        axisPaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(10.0f * density);

        waterPathPaint.setColor(Color.parseColor("#38BDF8"));
        waterPathPaint.setStrokeWidth(3.2f * density);
        waterPathPaint.setStyle(Paint.Style.STROKE);
        waterPathPaint.setStrokeCap(Paint.Cap.ROUND);

        airPathPaint.setColor(Color.parseColor("#34D399"));
        airPathPaint.setStrokeWidth(2.8f * density);
        airPathPaint.setStyle(Paint.Style.STROKE);
        airPathPaint.setStrokeCap(Paint.Cap.ROUND);

        coastPathPaint.setColor(Color.parseColor("#F8FAFC"));
        coastPathPaint.setStrokeWidth(2.4f * density);
        coastPathPaint.setStyle(Paint.Style.STROKE);
        coastPathPaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPathPaint.setColor(Color.parseColor("#475569"));
        shadowPathPaint.setStrokeWidth(1.6f * density);
        shadowPathPaint.setStyle(Paint.Style.STROKE);
        // Dash on and off lengths are also scaled by density, so the dash rhythm keeps its
        // physical spacing.
        shadowPathPaint.setPathEffect(new DashPathEffect(new float[]{4.0f * density, 3.0f * density}, 0));

        targetPaint.setColor(Color.parseColor("#FBBF24"));
        targetPaint.setStrokeWidth(1.5f * density);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setPathEffect(new DashPathEffect(new float[]{5.0f * density, 4.0f * density}, 0));

        dropLinePaint.setColor(Color.parseColor("#64748B"));
        dropLinePaint.setStrokeWidth(1.2f * density);
        dropLinePaint.setStyle(Paint.Style.STROKE);
        dropLinePaint.setPathEffect(new DashPathEffect(new float[]{3.0f * density, 3.0f * density}, 0));

        railPaint.setColor(Color.parseColor("#FB7185"));
        railPaint.setStrokeWidth(2.5f * density);
        railPaint.setStyle(Paint.Style.STROKE);

        // The outer disc uses alpha 28 and the inner one alpha 55, so where both overlap the
        // centre reads darker than the wider outer zone.
        probOuterFillPaint.setColor(Color.argb(28, 244, 63, 94));
        probOuterFillPaint.setStyle(Paint.Style.FILL);
        
        probInnerFillPaint.setColor(Color.argb(55, 244, 63, 94));
        probInnerFillPaint.setStyle(Paint.Style.FILL);

        probRing95Paint.setColor(Color.parseColor("#FDA4AF"));
        probRing95Paint.setStrokeWidth(1.2f * density);
        probRing95Paint.setStyle(Paint.Style.STROKE);
        probRing95Paint.setPathEffect(new DashPathEffect(new float[]{3.5f * density, 3.0f * density}, 0));

        probRingCepPaint.setColor(Color.parseColor("#F43F5E"));
        probRingCepPaint.setStrokeWidth(1.5f * density);
        probRingCepPaint.setStyle(Paint.Style.STROKE);

        rocketBodyPaint.setColor(Color.parseColor("#F8FAFC"));
        rocketBodyPaint.setStyle(Paint.Style.FILL);

        rocketNosePaint.setColor(Color.parseColor("#F43F5E"));
        rocketNosePaint.setStyle(Paint.Style.FILL);

        waterPlumePaint.setColor(Color.parseColor("#38BDF8"));
        waterPlumePaint.setStrokeWidth(3.5f * density);
        waterPlumePaint.setStyle(Paint.Style.STROKE);
        waterPlumePaint.setStrokeCap(Paint.Cap.ROUND);

        airPlumePaint.setColor(Color.parseColor("#6EE7B7"));
        airPlumePaint.setStrokeWidth(2.5f * density);
        airPlumePaint.setStyle(Paint.Style.STROKE);

        satMeshPaint.setFilterBitmap(true);
        satMeshPaint.setDither(true);

        // Used whenever no real map bitmap is present. If this returns null, draw3DScene skips the
        // map layer because it checks the active bitmap for null.
        fallbackSatelliteBitmap = SatelliteTileService.getLaunchFieldSatelliteBitmap(512, 512);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false in 2D mode leaves the scale event unconsumed and camScale
                // untouched.
                if (currentMode == MODE_3D) {
                    float scaleFactor = detector.getScaleFactor();
                    camScale *= scaleFactor;
                    // The zoom factor compounds across events and is clamped after each step. For
                    // example, 3.2 * 1.2 = 3.84 is held to 3.5, and 0.45 * 0.8 = 0.36 is raised to
                    // 0.4.
                    camScale = Math.max(0.4f, Math.min(3.5f, camScale));
                    invalidate();
                    return true;
                }
                return false;
            }
        });

        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (currentMode == MODE_3D) {
                    reset3DCamera();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Passing null, or a result without a bitmap, makes the 3D scene fall back to the built-in
     * map.
     */
    public void setRealSatelliteMap(SatelliteMapFetcher.SatelliteMapResult result) {
        this.satelliteMapData = result;
        invalidate();
    }

    public void reset3DCamera() {
        camAzimuthDeg = 40f;
        camElevationDeg = 28f;
        camScale = 1.0f;
        invalidate();
    }

    /**
     * Only stores the mode and redraws. The camera state is kept, so switching back to 3D shows
     * the same angle.
     */
    public void setViewMode(int mode) {
        currentMode = mode;
        invalidate();
    }

    public int getViewMode() {
        return currentMode;
    }

    public void toggleSatelliteMap() {
        showSatelliteMap = !showSatelliteMap;
        invalidate();
    }

    public boolean isSatelliteMapEnabled() {
        return showSatelliteMap;
    }

    /**
     * Replays the current result. It does nothing when there is no trajectory, so the replay
     * button has no effect before setSimResult.
     */
    public void startSimulatedLaunch() {
        if (currentResult == null || currentResult.trajectory == null || currentResult.trajectory.isEmpty()) return;
        
        // cancel() also delivers onAnimationEnd to the old animator's listener, which resets the
        // replay fields. Cancelling before they are set below keeps that late reset from undoing
        // the new start.
        if (simAnimator != null && simAnimator.isRunning()) {
            simAnimator.cancel();
        }
        isSimulatingLaunch = true;
        simProgress = 0.0f;
        
        // The replay lasts as long as the simulated flight, held between 2.5 and 8 seconds. A 1.8
        // s flight gives 1800 ms, raised to 2500. A 4.2 s flight plays in 4200 ms. A 12 s flight
        // is cut to 8000 ms.
        long durationMs = (long) Math.min(8000, Math.max(2500, currentResult.flightTimeS * 1000.0));
        simAnimator = ValueAnimator.ofFloat(0f, 1f);
        simAnimator.setDuration(durationMs);
        // Linear timing keeps simProgress proportional to elapsed time, so equal steps of wall
        // time advance equally through the point list.
        simAnimator.setInterpolator(new LinearInterpolator());
        simAnimator.addUpdateListener(animation -> {
            // Each frame stores the fraction and redraws. The painters turn it into a point index.
            simProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Runs both when the replay finishes and when it is cancelled, so either way the full
        // trajectory is drawn again and the button returns to its start label.
        simAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isSimulatingLaunch = false;
                simProgress = 1.0f;
                invalidate();
            }
        });
        simAnimator.start();
    }

    /**
     * Safe to call when nothing is running. The fields are reset directly as well, so the view
     * ends in the full-trajectory state even without an animator.
     */
    public void stopSimulatedLaunch() {
        if (simAnimator != null && simAnimator.isRunning()) {
            simAnimator.cancel();
        }
        isSimulatingLaunch = false;
        simProgress = 1.0f;
        invalidate();
    }

    public boolean isSimulatingLaunch() {
        return isSimulatingLaunch;
    }

    /**
     * Stores the new result and the launch and wind settings used by the 3D map rotation, the axis
     * label and the wind readout.
     */
    public void setSimResult(RocketPhysics.SimResult result, double launchAngleDeg,
                             double headingDeg, double yawDeg, double windSpeedMs, double windAngleDeg) {
        this.currentResult = result;
        this.currentLaunchAngleDeg = launchAngleDeg;
        this.currentLaunchHeadingDeg = headingDeg;
        this.currentLaunchYawDeg = yawDeg;
        this.currentWindSpeedMs = windSpeedMs;
        this.currentWindAngleDeg = windAngleDeg;
        // During a replay the animation keeps its progress, so a new result continues from the
        // same fraction of its own point list. The running animator keeps the duration it was
        // given at start.
        if (!isSimulatingLaunch) {
            simProgress = 1.0f;
        }
        invalidate();
    }

    public void setTargetDistance(double targetDist) {
        this.targetDistanceM = targetDist;
        invalidate();
    }

    /**
     * A down event on a button is consumed at once and starts no drag. In 3D mode the remaining
     * events drive the double-tap, pinch and one-finger orbit handlers. In 2D mode anything that
     * is not a button goes to the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (btnModeBounds.contains(x, y)) {
                // Flips between the two views. Any mode other than 3D becomes 3D.
                setViewMode(currentMode == MODE_3D ? MODE_2D : MODE_3D);
                return true;
            }
            if (btnSatBounds.contains(x, y)) {
                toggleSatelliteMap();
                return true;
            }
            // The same button starts or stops a replay, chosen by the current isSimulatingLaunch
            // flag.
            if (btnSimLaunchBounds.contains(x, y)) {
                if (isSimulatingLaunch) stopSimulatedLaunch();
                else startSimulatedLaunch();
                return true;
            }
            // The camera buttons are tested only in 3D. Their rectangles keep their last 3D
            // positions after switching to 2D, and this check keeps taps there from moving the
            // hidden camera.
            if (currentMode == MODE_3D) {
                if (btnTopViewBounds.contains(x, y)) {
                    // 88 degrees is the upper drag limit and lights the top-view chip, which needs
                    // at least 80.
                    camElevationDeg = 88.0f;
                    camAzimuthDeg = 0.0f;
                    invalidate();
                    return true;
                }
                if (btnSideViewBounds.contains(x, y)) {
                    // 8 degrees with a 90-degree azimuth looks along the ground from the side and
                    // lights the side-view chip, which needs at most 12.
                    camElevationDeg = 8.0f;
                    camAzimuthDeg = 90.0f;
                    invalidate();
                    return true;
                }
                if (btnResetBounds.contains(x, y)) {
                    reset3DCamera();
                    return true;
                }
            }
        }

        if (currentMode == MODE_3D) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // While a finger is down in 3D, the parent is asked not to intercept, so a
                // scrolling container cannot take over the orbit drag. The request is released on
                // up or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }

            // Both detectors see every event, including the down that starts a drag, so a double
            // tap can reset the camera and a pinch can zoom.
            doubleTapDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
            // While a pinch is running, the drag is dropped and its events are consumed, so moving
            // two fingers changes only the zoom.
            if (scaleDetector.isInProgress()) {
                isDragging = false;
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for the down event makes the view receive the moves that
                    // follow.
                    lastTouchX = x;
                    lastTouchY = y;
                    isDragging = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Horizontal motion turns the azimuth by 0.42 degrees per pixel and vertical
                    // motion changes the elevation by 0.35 degrees per pixel. From azimuth 40, a
                    // 100 px rightward drag gives -2, which is wrapped to 358. A 100 px downward
                    // drag from 28 gives 63, and larger drags stop at 88.
                    if (isDragging && event.getPointerCount() == 1) {
                        float dx = x - lastTouchX;
                        float dy = y - lastTouchY;
                        camAzimuthDeg -= dx * 0.42f;
                        camAzimuthDeg = (camAzimuthDeg + 360f) % 360f;
                        camElevationDeg += dy * 0.35f;
                        camElevationDeg = Math.max(5f, Math.min(88f, camElevationDeg));
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    return true;
            }
        }
        // Reached in 2D mode, and in 3D for any action outside the switch such as a secondary
        // pointer going down or up.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // A view that has not been laid out yet has zero size, and the scale math below divides by
        // its dimensions.
        if (w <= 0 || h <= 0) return;

        float density = getResources().getDisplayMetrics().density;

        if (currentMode == MODE_3D) {
            draw3DScene(canvas, w, h, density);
        } else {
            draw2DScene(canvas, w, h, density);
        }

        // Drawn last so the buttons sit above either scene. This is also where their hit
        // rectangles are refreshed for onTouchEvent.
        drawTopControls(canvas, density, w);
    }

    /**
     * Screen position in pixels returned by project3D.
     */
    private static class Point2D {
        float px, py;
        Point2D(float px, float py) { this.px = px; this.py = py; }
    }

    /**
     * 3D 正交投影转换器
     * @param range 射程方向 X 坐标
     * @param alt 竖直高度 Y轴为正
     * @param crosswind 水平侧偏 Z轴为正
     * @param originX 投影中心 X
     * @param originY 投影中心 Y
     * @param originZ 投影中心 Z
     */
    private Point2D project3D(double range, double alt, double crosswind,
                              double originX, double originY, double originZ,
                              float screenCenterX, float screenCenterY, float baseScale,
                              double sinAz, double cosAz, double sinEl, double cosEl) {
        // Coordinates are taken relative to the pivot, so camera rotation turns the scene about
        // that point and not about the launch site.
        double exOffset = range - originX;
        double ezOffset = crosswind - originZ;

        // 绕竖直世界轴 Y 转动 (Azimuth rotation)
        double rx = exOffset * cosAz - ezOffset * sinAz;
        // Turns the ground plane about the vertical axis. At azimuth 0, rx is the range offset and
        // rz the crosswind offset. At 90 degrees, crosswind becomes horizontal screen motion and
        // range becomes depth.
        double rz = exOffset * sinAz + ezOffset * cosAz;
        // Height needs no turn for azimuth. It only mixes with depth in the pitch step.
        double ry = alt - originY;

        // 绕地平横轴转动 (Elevation pitch rotation)
        double ryRot = ry * cosEl - rz * sinEl;

        // Depth after the pitch is discarded, so the view is orthographic and far objects are not
        // shrunk. At elevation 0, ryRot is the plain height offset. At 90 degrees, it is -rz, and
        // the ground is seen from straight above.
        float sx = (float) (rx * baseScale);
        float sy = (float) (ryRot * baseScale);

        // Screen y grows downward, so the world-up value is subtracted from the centre.
        return new Point2D(sx + screenCenterX, screenCenterY - sy);
    }

    /**
     * Sizes the scene from the flight, then draws back to front: map mesh, ground grid, axes and
     * north arrow, launch badge, target, dispersion, ground shadow, phase paths, rocket, apogee
     * marker, impact badge and hint. Every point goes through project3D with the same pivot, scale
     * and camera trig.
     */
    private void draw3DScene(Canvas canvas, int w, int h, float density) {
        double canvasMaxRange = 60.0;
        double canvasMaxAlt = 25.0;
        double canvasMaxCross = 15.0;

        if (currentResult != null && !currentResult.trajectory.isEmpty()) {
            // Padding keeps the flight inside the frame. With a total distance of 80 m, an apogee
            // of 30 m and a drift of 4 m, the extents are 92, 37.5 and 4 * 1.5 + 10 = 16 m. The
            // floors of 60, 25 and 15 m keep short flights from filling the screen.
            canvasMaxRange = Math.max(60.0, currentResult.totalDistanceM * 1.15);
            canvasMaxAlt = Math.max(25.0, currentResult.apogeeM * 1.25);
            canvasMaxCross = Math.max(15.0, Math.abs(currentResult.lateralDriftM) * 1.5 + 10.0);
        }
        if (targetDistanceM > 0) {
            canvasMaxRange = Math.max(canvasMaxRange, targetDistanceM * 1.15);
        }

        // One scale for all three axes keeps the proportions true. In the example above, maxExtent
        // is 92.
        double maxExtent = Math.max(canvasMaxRange, Math.max(canvasMaxAlt, canvasMaxCross));
        
        // 投影中心相对发射点 (0, 0, 0) 的世界坐标
        double originX = Math.max(20.0, canvasMaxRange * 0.45);
        // The pivot sits partway down-range and above the ground, at no less than 20 m and 10 m.
        // For the example, originX = 92 * 0.45 = 41.4 and originY = 37.5 * 0.35 = 13.125.
        double originY = Math.max(10.0, canvasMaxAlt * 0.35);
        double originZ = 0.0;

        // 视图中心向侧偏方向平移一半侧偏量
        double driftFocus = (currentResult != null) ? currentResult.lateralDriftM * 0.5 : 0.0;
        // Moving the pivot by half the drift keeps a flight that curves sideways near the centre
        // of the screen.
        double totalOriginZ = originZ + driftFocus;

        float cx = w * 0.5f;
        // The pivot is placed slightly below mid-height, which leaves more room above it for the
        // climb.
        float cy = h * 0.58f;
        // 70% of the shorter side spans maxExtent at zoom 1. On a 1080 by 900 px view with
        // maxExtent 92, that is 630 / 92, about 6.85 px per metre. A pinch multiplies this value.
        float baseScaleFactor = Math.min(w, h) * 0.70f / (float) maxExtent * camScale;

        // The camera trig is computed once per frame and passed to every project3D call.
        double azRad = Math.toRadians(camAzimuthDeg);
        double elRad = Math.toRadians(camElevationDeg);
        double sinAz = Math.sin(azRad);
        double cosAz = Math.cos(azRad);
        double sinEl = Math.sin(elRad);
        double cosEl = Math.cos(elRad);

        // For maxExtent 92, the nice step is 20 m, so gridLinesX = ceil(92 / 20) = 5 and
        // spanRangeX = 100 m. Half the extent, 46, gives 3 lines, so the grid runs 60 m to each
        // side.
        double gridStep = calculateNiceStep(maxExtent, 5);
        int gridLinesX = (int) Math.ceil(maxExtent / gridStep);
        int gridLinesZ = (int) Math.ceil((maxExtent * 0.5) / gridStep);

        double spanRangeX = gridLinesX * gridStep;
        double halfSpanZ = gridLinesZ * gridStep;

        // 1. 按相机与发射方位旋转的卫星地图网格
        boolean useRealSat = (satelliteMapData != null && satelliteMapData.mapBitmap != null);
        Bitmap activeBitmap = useRealSat ? satelliteMapData.mapBitmap : fallbackSatelliteBitmap;

        if (showSatelliteMap && activeBitmap != null) {
            int bw = activeBitmap.getWidth();
            int bh = activeBitmap.getHeight();

            // The fallback image is centred on the launch site and scaled so its width covers
            // twice the grid span. A 512 px bitmap over 2 * 100 m gives 2.56 px per metre.
            float fcx = useRealSat ? satelliteMapData.centerPixelX : (bw * 0.5f);
            float fcy = useRealSat ? satelliteMapData.centerPixelY : (bh * 0.5f);
            float fullRealPpm = useRealSat ? satelliteMapData.pixelsPerMeter : (float) bw / (float) (2.0 * spanRangeX);

            // 发射方位角的旋转矩阵
            double headingRad = Math.toRadians(currentLaunchHeadingDeg);
            // Map east and north are rotated into the flight frame by the launch heading.
            double hSin = Math.sin(headingRad);
            double hCos = Math.cos(headingRad);

            // Vertices are written row by row from the top of the image, the order drawBitmapMesh
            // reads them in.
            int vertIndex = 0;
            for (int yi = 0; yi <= MESH_HEIGHT; yi++) {
                float ty = (float) yi / MESH_HEIGHT;
                // 图片 y 轴向下，北向为正
                float dy = -(ty * bh - fcy) / fullRealPpm;
                // Each row becomes 7 vertices spread evenly across the image width.
                for (int xi = 0; xi <= MESH_WIDTH; xi++) {
                    float tx = (float) xi / MESH_WIDTH;
                    // Metres east of the launch site for this vertex, with the image's pixel x
                    // measured from the centre pixel.
                    float dx = (tx * bw - fcx) / fullRealPpm;

                    // 按发射方位旋转地图坐标
                    double localExOffset = dx * hSin + dy * hCos;
                    // With heading 90, range equals the east offset and crosswind equals minus the
                    // north offset. With heading 0, range equals north and crosswind equals east.
                    // In both cases positive crosswind lies to the right of the heading.
                    double localEzOffset = dx * hCos - dy * hSin;

                    // The map lies flat at zero height, so it tilts and turns with the camera like
                    // the grid.
                    Point2D projPt = project3D(localExOffset, 0.0, localEzOffset, originX, originY, totalOriginZ,
                            cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
                    meshVerts[vertIndex++] = projPt.px;
                    meshVerts[vertIndex++] = projPt.py;
                }
            }
            // Offsets of 0 and no colour array: every vertex comes from meshVerts and the bitmap's
            // own colours are kept.
            canvas.drawBitmapMesh(activeBitmap, MESH_WIDTH, MESH_HEIGHT, meshVerts, 0, null, 0, satMeshPaint);
        }

        // 2. 地面坐标网格线
        for (double lz = -halfSpanZ; lz <= halfSpanZ; lz += gridStep) {
            // Lines parallel to the range axis, from the launch site out to the full span, one per
            // crosswind step.
            Point2D p1 = project3D(0.0, 0.0, lz, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            Point2D p2 = project3D(spanRangeX, 0.0, lz, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawLine(p1.px, p1.py, p2.px, p2.py, gridPaint);
        }
        // Cross lines start at the launch site and are labelled where they meet the range axis, so
        // the labels read metres of range.
        for (double lx = 0; lx <= spanRangeX; lx += gridStep) {
            Point2D p1 = project3D(lx, 0.0, -halfSpanZ, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            Point2D p2 = project3D(lx, 0.0, halfSpanZ, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawLine(p1.px, p1.py, p2.px, p2.py, gridPaint);

            // 水平距离标注
            Point2D labelPt = project3D(lx, 0.0, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawText(String.format(Locale.US, "%.0fm", lx), labelPt.px + 2 * density, labelPt.py + 10 * density, textPaint);
        }

        // 3. 地面三维数学轴线
        Point2D ptOrigin = project3D(0.0, 0.0, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);

        // X: 射程方向 (红)
        Point2D ptXEnd = project3D(spanRangeX, 0.0, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        // Copies axisPaint so the red colour and width do not change the shared paint used
        // elsewhere.
        Paint axisXRed = new Paint(axisPaint);
        axisXRed.setColor(Color.parseColor("#F43F5E"));
        axisXRed.setStrokeWidth(2.0f * density);
        canvas.drawLine(ptOrigin.px, ptOrigin.py, ptXEnd.px, ptXEnd.py, axisXRed);
        // The heading is printed with zero padding to three digits, so 90 shows as 090.
        canvas.drawText(String.format(Locale.US, "X 射程 (%03.0f°)", currentLaunchHeadingDeg), ptXEnd.px + 4 * density, ptXEnd.py, axisXRed);

        // Y: 高度空间轴 (绿)
        Point2D ptYEnd = project3D(0.0, spanRangeX * 0.5, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        // The height axis is drawn half as long as the range span.
        Paint axisYGreen = new Paint(axisPaint);
        axisYGreen.setColor(Color.parseColor("#34D399"));
        axisYGreen.setStrokeWidth(2.0f * density);
        canvas.drawLine(ptOrigin.px, ptOrigin.py, ptYEnd.px, ptYEnd.py, axisYGreen);
        canvas.drawText("Y 高度", ptYEnd.px, ptYEnd.py - 4 * density, axisYGreen);

        // Z: 侧偏轴 (蓝)
        Point2D ptZEnd = project3D(0.0, 0.0, halfSpanZ, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        // The crosswind axis runs along the positive side only, to the edge of the grid.
        Paint axisZBlue = new Paint(axisPaint);
        axisZBlue.setColor(Color.parseColor("#38BDF8"));
        axisZBlue.setStrokeWidth(2.0f * density);
        canvas.drawLine(ptOrigin.px, ptOrigin.py, ptZEnd.px, ptZEnd.py, axisZBlue);
        canvas.drawText("Z 侧偏", ptZEnd.px + 4 * density, ptZEnd.py + 4 * density, axisZBlue);

        // 指北方向虚线
        double northLen = Math.max(15.0, maxExtent * 0.25);
        // Length is at least 15 m or a quarter of maxExtent, so 23 m when maxExtent is 92.
        double headingRadNorth = Math.toRadians(currentLaunchHeadingDeg);
        // Places north in the flight frame with the same rotation used for the map. Heading 0 puts
        // north along the range axis. Heading 90 puts it along negative crosswind, where the map's
        // north also lies.
        double nEastX = northLen * Math.cos(headingRadNorth);
        double nEastZ = -northLen * Math.sin(headingRadNorth);
        Point2D ptNorthEnd = project3D(nEastX, 0.0, nEastZ, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        
        Paint northDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northDashPaint.setColor(Color.parseColor("#38BDF8"));
        northDashPaint.setStrokeWidth(1.8f * density);
        northDashPaint.setStyle(Paint.Style.STROKE);
        northDashPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 3 * density}, 0));
        canvas.drawLine(ptOrigin.px, ptOrigin.py, ptNorthEnd.px, ptNorthEnd.py, northDashPaint);
        
        Paint northTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northTextPaint.setColor(Color.parseColor("#38BDF8"));
        northTextPaint.setTextSize(9.5f * density);
        northTextPaint.setFakeBoldText(true);
        canvas.drawText("真北 N ↑", ptNorthEnd.px + 4 * density, ptNorthEnd.py, northTextPaint);

        // 发射场原点节点标识徽章
        drawLaunchSiteBadge(canvas, ptOrigin, density, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);

        // 4. 目标靶标
        if (targetDistanceM > 0) {
            // The target sits on the range axis at zero crosswind. Its label anchor is 6 m above
            // it, so the leader line tilts with the camera.
            Point2D ptTarget = project3D(targetDistanceM, 0.0, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawCircle(ptTarget.px, ptTarget.py, 6 * density, targetPaint);
            canvas.drawCircle(ptTarget.px, ptTarget.py, 12 * density, targetPaint);
            
            Point2D ptTargetLabel = project3D(targetDistanceM, 6.0, 0.0, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawLine(ptTarget.px, ptTarget.py, ptTargetLabel.px, ptTargetLabel.py, targetPaint);
            
            Paint targetLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            targetLabelPaint.setColor(Color.parseColor("#FBBF24"));
            targetLabelPaint.setTextSize(9.5f * density);
            targetLabelPaint.setFakeBoldText(true);
            canvas.drawText(String.format(Locale.US, "目标: %.0fm", targetDistanceM), ptTargetLabel.px + 4 * density, ptTargetLabel.py, targetLabelPaint);
        }

        // 5. 渲染 3D 飞行轨迹
        if (currentResult == null || currentResult.trajectory.isEmpty()) return;

        // A non-empty trajectory is guaranteed from here on. The hint text at the end of this
        // method is therefore drawn only when there is a flight.
        List<RocketPhysics.TrajectoryPoint> fullTraj = currentResult.trajectory;
        int maxIdx = fullTraj.size() - 1;
        int renderIdx = maxIdx;

        if (isSimulatingLaunch) {
            // The replay draws the first fraction of the points. For 201 points (maxIdx 200) at
            // progress 0.37, the index is 74. The index never drops below 1, so the first frame
            // already shows a segment.
            renderIdx = Math.max(1, (int) (simProgress * maxIdx));
        }

        RocketPhysics.TrajectoryPoint lastPt = fullTraj.get(fullTraj.size() - 1);
        // The impact marker uses the final point's range and crosswind at ground height, even
        // while a replay is partway through.
        Point2D impactPt = project3D(lastPt.x, 0.0, lastPt.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);

        // Drawn before the shadow and paths so the trajectory lines stay visible over the shaded
        // zones.
        drawImpactDispersionCloud(canvas, lastPt, impactPt, density, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);

        shadowPath.reset();
        // Each drawn point is flattened to the ground, so the shadow follows the flight over the
        // map up to the current replay index.
        for (int si = 0; si <= renderIdx; si++) {
            RocketPhysics.TrajectoryPoint step = fullTraj.get(si);
            Point2D shadowPt = project3D(step.x, 0.0, step.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            if (si == 0) shadowPath.moveTo(shadowPt.px, shadowPt.py);
            else shadowPath.lineTo(shadowPt.px, shadowPt.py);
        }
        canvas.drawPath(shadowPath, shadowPathPaint);

        waterPath.reset();
        airPath.reset();
        coastPath.reset();
        // The apogee is tracked only over the points drawn so far. During a replay it is the
        // highest point reached up to that moment.
        Point2D apogeeCanvasPt = null;
        RocketPhysics.TrajectoryPoint apogeeData = null;
        float apexHeightM = -1.0f;
        RocketPhysics.TrajectoryPoint prevPt = null;

        for (int i = 0; i <= renderIdx; i++) {
            RocketPhysics.TrajectoryPoint pt = fullTraj.get(i);
            Point2D cc = project3D(pt.x, pt.y, pt.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);

            // apexHeightM holds the highest y seen so far. Starting at −1 lets a flight that stays
            // at ground level still record a point, and ties keep the earlier point.
            if (pt.y > apexHeightM) {
                apexHeightM = pt.y;
                apogeeCanvasPt = cc;
                apogeeData = pt;
            }

            // The first point always starts the water path, whatever its phase.
            if (i == 0) {
                waterPath.moveTo(cc.px, cc.py);
            } else {
                // Phase 0 extends the water path, phase 1 the air path, and any other value the
                // coast path. When the phase changes, the new path starts with moveTo at the first
                // point of that phase.
                if (pt.phase == 0) {
                    waterPath.lineTo(cc.px, cc.py);
                } else if (pt.phase == 1) {
                    if (prevPt != null && prevPt.phase == 0) {
                        airPath.moveTo(cc.px, cc.py);
                    } else {
                        airPath.lineTo(cc.px, cc.py);
                    }
                } else {
                    if (prevPt != null && prevPt.phase != 2) {
                        coastPath.moveTo(cc.px, cc.py);
                    } else {
                        coastPath.lineTo(cc.px, cc.py);
                    }
                }
            }
            prevPt = pt;
        }

        // Drawn in phase order, so later phases are painted over earlier ones where they cross.
        canvas.drawPath(waterPath, waterPathPaint);
        canvas.drawPath(airPath, airPathPaint);
        canvas.drawPath(coastPath, coastPathPaint);

        // The rocket marker and telemetry appear only while a replay is running and has not
        // reached the final point.
        if (isSimulatingLaunch && renderIdx < maxIdx) {
            RocketPhysics.TrajectoryPoint stepPt = fullTraj.get(renderIdx);
            // The next point sets the marker's heading. It is capped at maxIdx, although the guard
            // above already keeps renderIdx + 1 in range.
            RocketPhysics.TrajectoryPoint nextStepPt = fullTraj.get(Math.min(maxIdx, renderIdx + 1));
            Point2D currCoord = project3D(stepPt.x, stepPt.y, stepPt.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            Point2D nextCoord = project3D(nextStepPt.x, nextStepPt.y, nextStepPt.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            drawInFlightRocket(canvas, currCoord, nextCoord, stepPt.phase, density);
            drawLiveFlightTelemetryBadge(canvas, stepPt, density, w);
        }

        // During a replay the apogee marker waits until half the points are drawn, so with maxIdx
        // 200 it appears from index 100.
        if (apogeeCanvasPt != null && apogeeData != null && (!isSimulatingLaunch || renderIdx >= maxIdx / 2)) {
            // A dashed drop line joins the apogee to its ground position, which shows where along
            // the track the peak occurs.
            Point2D ptGroundDrop = project3D(apogeeData.x, 0.0, apogeeData.z, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            canvas.drawLine(apogeeCanvasPt.px, apogeeCanvasPt.py, ptGroundDrop.px, ptGroundDrop.py, dropLinePaint);
            
            Paint apexDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            apexDotPaint.setColor(Color.parseColor("#38BDF8"));
            canvas.drawCircle(apogeeCanvasPt.px, apogeeCanvasPt.py, 4.5f * density, apexDotPaint);
            
            Paint labelApexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelApexPaint.setColor(Color.parseColor("#F8FAFC"));
            labelApexPaint.setTextSize(9.5f * density);
            labelApexPaint.setFakeBoldText(true);
            // The label prints the result's apogeeM and not the y of the tracked point, so both
            // agree only when the trajectory data contains the peak.
            canvas.drawText(String.format(Locale.US, "最高: %.1fm", currentResult.apogeeM), apogeeCanvasPt.px + 5 * density, apogeeCanvasPt.py - 4 * density, labelApexPaint);
        }

        // 落点信息与落点标示显示
        if (!isSimulatingLaunch || renderIdx >= maxIdx) {
            // The impact badge waits for the replay to reach its final index, or appears at once
            // when no replay is running.
            drawImpactSiteBadge(canvas, impactPt, lastPt, ptOrigin, density, originX, originY, totalOriginZ, cx, cy, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        }

        Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setColor(Color.parseColor("#475569"));
        hintPaint.setTextSize(8.5f * density);
        String hintText = "单指旋转 · 双指缩放 · 双击复位";
        // Centred horizontally and set 6 dp above the bottom edge.
        canvas.drawText(hintText, (w - hintPaint.measureText(hintText)) / 2.0f, h - 6 * density, hintPaint);
    }

    /**
     * Shades two ground circles centred on the final point: an outer one at 2.1 times the CEP
     * radius and an inner one at the CEP radius. Nothing is drawn when the result has no
     * dispersion data.
     */
    private void drawImpactDispersionCloud(Canvas canvas, RocketPhysics.TrajectoryPoint lastPt, Point2D lastCanvasPt, float density,
                                           double originX, double originY, double originZ, float screenCenterX, float screenCenterY,
                                           float baseScaleFactor, double sinAz, double cosAz, double sinEl, double cosEl) {
        if (currentResult == null || currentResult.dispersion == null) return;

        RocketPhysics.DispersionCloud dispersion = currentResult.dispersion;
        // Floors of 1.5 m and 0.8 m keep the circles visible. A CEP of 2 m gives radii of 4.2 m
        // and 2 m. A CEP of 0.3 m gives 1.5 m and 0.8 m.
        double radius95 = Math.max(1.5, dispersion.cepRadiusM * 2.1);
        double radiusCep = Math.max(0.8, dispersion.cepRadiusM);

        probPath95.reset();
        // 32 segments approximate each circle. The loop runs to 32 inclusive, so the last vertex
        // returns to the starting angle and closes the ring.
        int ringSegments = 32;
        for (int i = 0; i <= ringSegments; i++) {
            double theta = 2.0 * Math.PI * i / ringSegments;
            double rx = lastPt.x + Math.cos(theta) * radius95;
            double rz = lastPt.z + Math.sin(theta) * radius95;
            Point2D p = project3D(rx, 0.0, rz, originX, originY, originZ, screenCenterX, screenCenterY, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            if (i == 0) probPath95.moveTo(p.px, p.py);
            else probPath95.lineTo(p.px, p.py);
        }
        // Each ring is filled and then stroked, using the same path for both.
        canvas.drawPath(probPath95, probOuterFillPaint);
        canvas.drawPath(probPath95, probRing95Paint);

        probPathCep.reset();
        for (int i = 0; i <= ringSegments; i++) {
            double theta = 2.0 * Math.PI * i / ringSegments;
            double rx = lastPt.x + Math.cos(theta) * radiusCep;
            double rz = lastPt.z + Math.sin(theta) * radiusCep;
            Point2D p = project3D(rx, 0.0, rz, originX, originY, originZ, screenCenterX, screenCenterY, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
            if (i == 0) probPathCep.moveTo(p.px, p.py);
            else probPathCep.lineTo(p.px, p.py);
        }
        // The inner disc goes on after the outer one, so its colour adds to the outer fill.
        canvas.drawPath(probPathCep, probInnerFillPaint);
        canvas.drawPath(probPathCep, probRingCepPaint);
    }

    /**
     * Draws the rocket at the current screen point, pointed toward the next one. The direction is
     * a unit vector, and (1, 0) is used when the two points are less than 0.001 px apart, to avoid
     * dividing by a zero length.
     */
    private void drawInFlightRocket(Canvas canvas, Point2D currPt, Point2D nextPt, int phase, float density) {
        float dx = nextPt.px - currPt.px;
        float dy = nextPt.py - currPt.py;
        float dist = (float) Math.hypot(dx, dy);
        float ux = dist > 0.001f ? dx / dist : 1.0f;
        float uy = dist > 0.001f ? dy / dist : 0.0f;

        // Draw Plume
        if (phase == 0) {
            // The water phase trails a 16 dp plume behind the rocket, with a translucent glow at
            // its midpoint.
            float pLen = 16.0f * density;
            canvas.drawLine(currPt.px, currPt.py, currPt.px - ux * pLen, currPt.py - uy * pLen, waterPlumePaint);
            
            Paint glowPlumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPlumePaint.setColor(Color.argb(120, 56, 189, 248));
            canvas.drawCircle(currPt.px - ux * pLen * 0.5f, currPt.py - uy * pLen * 0.5f, 6 * density, glowPlumePaint);
        } else if (phase == 1) {
            // The air phase trails a shorter 10 dp plume. Other phases draw no plume.
            float pLen = 10.0f * density;
            canvas.drawLine(currPt.px, currPt.py, currPt.px - ux * pLen, currPt.py - uy * pLen, airPlumePaint);
        }

        // The body circle is drawn first and the nose circle 3 dp further along the direction of
        // travel, so the nose shows which way the rocket moves.
        canvas.drawCircle(currPt.px, currPt.py, 4.5f * density, rocketBodyPaint);
        canvas.drawCircle(currPt.px + ux * 3.0f * density, currPt.py + uy * 3.0f * density, 3.0f * density, rocketNosePaint);
    }

    /**
     * Shows the current point's time, height, range and speed in a box centred below the button
     * row. The 36 dp baseline clears the 6 dp margin plus the 24 dp button height.
     */
    private void drawLiveFlightTelemetryBadge(Canvas canvas, RocketPhysics.TrajectoryPoint pt, float density, int w) {
        // Speed is the length of the 3D velocity vector converted from m/s to km/h. With vx 10, vy
        // 5 and vz 0, that is about 11.18 m/s, or 40 km/h.
        float speed = (float) (Math.hypot(Math.hypot(pt.vx, pt.vy), pt.vz) * 3.6);
        String info = String.format(Locale.US, "🚀 飞行中 T+%.2fs · 高度:%.1fm · 射程:%.1fm · 速度:%.0fkm/h",
                pt.time, pt.y, pt.x, speed);

        Paint bgTelemetryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgTelemetryPaint.setColor(Color.parseColor("#0F172A")); // Dark blue space HUD
        
        Paint fgTelemetryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgTelemetryPaint.setColor(Color.parseColor("#38BDF8")); // Neon blue text
        fgTelemetryPaint.setTextSize(10.0f * density);
        fgTelemetryPaint.setFakeBoldText(true);

        float tw = fgTelemetryPaint.measureText(info);
        float px = (w - tw) / 2.0f;
        float py = 36.0f * density;
        float pad = 8.0f * density;
        float r = 4.0f * density;

        // The box reaches 14 dp above the text baseline and 4 dp below it, with 8 dp of padding on
        // each side.
        RectF bgRect = new RectF(px - pad, py - 14.0f * density, px + tw + pad, py + 4.0f * density);
        canvas.drawRoundRect(bgRect, r, r, bgTelemetryPaint);
        
        Paint strokeTelemetryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeTelemetryPaint.setColor(Color.parseColor("#0284C7")); // Stroked neon blue border
        strokeTelemetryPaint.setStyle(Paint.Style.STROKE);
        strokeTelemetryPaint.setStrokeWidth(1.2f * density);
        canvas.drawRoundRect(bgRect, r, r, strokeTelemetryPaint);

        canvas.drawText(info, px, py, fgTelemetryPaint);
    }

    /**
     * Rings and a filled dot mark the launch site. A leader line runs to a label placed 10 m above
     * the site in world space, so the label's position changes with the camera.
     */
    private void drawLaunchSiteBadge(Canvas canvas, Point2D canvasPt, float density,
                                     double originX, double originY, double originZ, float screenCenterX, float screenCenterY,
                                     float baseScaleFactor, double sinAz, double cosAz, double sinEl, double cosEl) {
        // 绘制发射场原点标识靶心
        Paint originPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        originPaint.setColor(Color.parseColor("#38BDF8"));
        originPaint.setStyle(Paint.Style.STROKE);
        originPaint.setStrokeWidth(1.2f * density);
        canvas.drawCircle(canvasPt.px, canvasPt.py, 6 * density, originPaint);
        canvas.drawCircle(canvasPt.px, canvasPt.py, 12 * density, originPaint);
        
        Paint originFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        originFillPaint.setColor(Color.parseColor("#0284C7"));
        originFillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(canvasPt.px, canvasPt.py, 4.5f * density, originFillPaint);

        // 坐标文字信息
        Point2D ptTextAnchor = project3D(0.0, 10.0, 0.0, originX, originY, originZ, screenCenterX, screenCenterY, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        
        Paint leaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leaderPaint.setColor(Color.parseColor("#38BDF8"));
        leaderPaint.setStrokeWidth(1.5f * density);
        canvas.drawLine(canvasPt.px, canvasPt.py, ptTextAnchor.px, ptTextAnchor.py, leaderPaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTextSize(9.0f * density);
        textPaint.setFakeBoldText(true);
        
        String label = "发射点 (0,0)";
        float tw = textPaint.measureText(label);
        
        Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBgPaint.setColor(Color.parseColor("#0284C7"));
        // The background box spans from 14 dp above the anchor down to the anchor. The text
        // baseline sits 3.5 dp above the anchor and is centred on it.
        float pad = 4.0f * density;
        RectF labelRect = new RectF(ptTextAnchor.px - tw / 2.0f - pad, ptTextAnchor.py - 14.0f * density,
                ptTextAnchor.px + tw / 2.0f + pad, ptTextAnchor.py);
        canvas.drawRoundRect(labelRect, 3.0f * density, 3.0f * density, labelBgPaint);
        canvas.drawText(label, ptTextAnchor.px - tw / 2.0f, ptTextAnchor.py - 3.5f * density, textPaint);
    }

    /**
     * Marks the impact point, draws a dashed line to it from the launch site, and labels it 10 m
     * above. The label reads currentResult without a null check; the caller reaches this only
     * after confirming a non-empty trajectory.
     */
    private void drawImpactSiteBadge(Canvas canvas, Point2D canvasPt, RocketPhysics.TrajectoryPoint lastPt, Point2D ptOrigin, float density,
                                     double originX, double originY, double originZ, float screenCenterX, float screenCenterY,
                                     float baseScaleFactor, double sinAz, double cosAz, double sinEl, double cosEl) {
        // 落点标记
        Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        anchorPaint.setColor(Color.parseColor("#F43F5E"));
        anchorPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setStrokeWidth(1.5f * density);
        canvas.drawCircle(canvasPt.px, canvasPt.py, 6 * density, anchorPaint);
        
        Paint anchorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        anchorFillPaint.setColor(Color.parseColor("#E11D48"));
        anchorFillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(canvasPt.px, canvasPt.py, 4 * density, anchorFillPaint);

        // 落点瞄准线指示器
        Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setColor(Color.parseColor("#F43F5E"));
        dashPaint.setStrokeWidth(1.4f * density);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 3 * density}, 0));
        canvas.drawLine(ptOrigin.px, ptOrigin.py, canvasPt.px, canvasPt.py, dashPaint);

        // 落点文字信息标注
        Point2D ptTextAnchor = project3D(lastPt.x, 10.0, lastPt.z, originX, originY, originZ, screenCenterX, screenCenterY, baseScaleFactor, sinAz, cosAz, sinEl, cosEl);
        
        Paint leaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leaderPaint.setColor(Color.parseColor("#F43F5E"));
        leaderPaint.setStrokeWidth(1.5f * density);
        canvas.drawLine(canvasPt.px, canvasPt.py, ptTextAnchor.px, ptTextAnchor.py, leaderPaint);

        // Zero or positive drift is reported as right of the line of flight, and negative drift as
        // left, followed by its magnitude.
        String driftStr = currentResult.lateralDriftM >= 0 ? "偏右" : "偏左";
        String cepStr = "";
        // The CEP suffix is added only when dispersion data exists. Otherwise the label ends after
        // the drift.
        if (currentResult.dispersion != null) {
            cepStr = String.format(Locale.US, " [CEP:±%.1fm]", currentResult.dispersion.cepRadiusM);
        }
        // The distance shown is rangeM from the result and not the final point's x coordinate.
        String label = String.format(Locale.US, "落点: %.1fm (%s%.1fm)%s",
                currentResult.rangeM, driftStr, Math.abs(currentResult.lateralDriftM), cepStr);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTextSize(9.0f * density);
        textPaint.setFakeBoldText(true);
        float tw = textPaint.measureText(label);

        Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBgPaint.setColor(Color.parseColor("#E11D48"));
        RectF labelRect = new RectF(ptTextAnchor.px - tw / 2.0f - 4 * density, ptTextAnchor.py - 14.0f * density,
                ptTextAnchor.px + tw / 2.0f + 4 * density, ptTextAnchor.py);
        canvas.drawRoundRect(labelRect, 3 * density, 3 * density, labelBgPaint);
        canvas.drawText(label, ptTextAnchor.px - tw / 2.0f, ptTextAnchor.py - 3.5f * density, textPaint);
    }

    /**
     * Plots range against height in metres with one shared scale for both axes, so the arc keeps
     * its true shape. The grid fills whatever extra room the other axis leaves.
     */
    private void draw2DScene(Canvas canvas, int w, int h, float density) {
        float paddingLeft = 36.0f * density;
        float paddingBottom = 26.0f * density;
        float paddingRight = 24.0f * density;
        float paddingTop = 36.0f * density;

        plotArea2D.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);

        double maxRng = 50.0;
        double maxAlt = 20.0;

        if (currentResult != null && !currentResult.trajectory.isEmpty()) {
            // The 2D range is sized from rangeM, while the 3D scene uses totalDistanceM. The
            // floors of 50 m and 20 m keep short flights from filling the plot.
            maxRng = Math.max(50.0, currentResult.rangeM * 1.1);
            maxAlt = Math.max(20.0, currentResult.apogeeM * 1.15);
        }
        if (targetDistanceM > 0) {
            maxRng = Math.max(maxRng, targetDistanceM * 1.1);
        }

        double plotW = plotArea2D.width();
        double plotH = plotArea2D.height();
        // The tighter axis sets the scale. A 1000 by 500 px plot with maxRng 88 and maxAlt 34.5
        // gives min(11.36, 14.49) = 11.36 px per metre. The height axis then shows 500 / 11.36,
        // about 44 m.
        double scale = Math.min(plotW / maxRng, plotH / maxAlt);

        double actualMaxX = plotW / scale;
        double actualMaxY = plotH / scale;

        // Both axes use the same step, taken from the larger extent, so the grid squares are
        // square.
        double gridStep = calculateNiceStep(Math.max(maxRng, maxAlt), 5);

        for (double x = 0; x <= actualMaxX; x += gridStep) {
            float px = (float) (plotArea2D.left + x * scale);
            // Stops before a line or label would fall past the plot edge, in case rounding pushes
            // one past the computed maximum.
            if (px > plotArea2D.right) break;
            canvas.drawLine(px, plotArea2D.top, px, plotArea2D.bottom, gridPaint);
            String label = String.format(Locale.US, "%.0fm", x);
            float tw = textPaint.measureText(label);
            canvas.drawText(label, px - tw / 2.0f, plotArea2D.bottom + 16 * density, textPaint);
        }

        for (double y = 0; y <= actualMaxY; y += gridStep) {
            float py = (float) (plotArea2D.bottom - y * scale);
            if (py < plotArea2D.top) break;
            canvas.drawLine(plotArea2D.left, py, plotArea2D.right, py, gridPaint);
            String label = String.format(Locale.US, "%.0fm", y);
            float tw = textPaint.measureText(label);
            canvas.drawText(label, plotArea2D.left - tw - 6 * density, py + 4 * density, textPaint);
        }

        canvas.drawLine(plotArea2D.left, plotArea2D.bottom, plotArea2D.right, plotArea2D.bottom, axisPaint);
        canvas.drawLine(plotArea2D.left, plotArea2D.top, plotArea2D.left, plotArea2D.bottom, axisPaint);

        // The target is drawn only when it fits inside the visible range. A farther target is not
        // drawn, even though maxRng already includes it.
        if (targetDistanceM > 0 && targetDistanceM <= actualMaxX) {
            float tx = (float) (plotArea2D.left + targetDistanceM * scale);
            if (tx <= plotArea2D.right) {
                canvas.drawLine(tx, plotArea2D.top, tx, plotArea2D.bottom, targetPaint);
                // This single paint draws both the marker dot and its label.
                Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                anchorPaint.setColor(Color.parseColor("#FBBF24"));
                anchorPaint.setStyle(Paint.Style.FILL);
                anchorPaint.setTextSize(9 * density);
                canvas.drawCircle(tx, plotArea2D.top + 6 * density, 4 * density, anchorPaint);
                String targetLabel = String.format(Locale.US, "目标: %.0fm", targetDistanceM);
                canvas.drawText(targetLabel, tx + 6 * density, plotArea2D.top + 9 * density, anchorPaint);
            }
        }

        if (currentResult == null || currentResult.trajectory.isEmpty()) return;

        List<RocketPhysics.TrajectoryPoint> points = currentResult.trajectory;
        // Same truncation as in 3D, except that here the whole point list still sets the scale.
        int renderIdx = points.size() - 1;
        if (isSimulatingLaunch) {
            renderIdx = Math.max(1, (int) (simProgress * renderIdx));
        }

        waterPath.reset();
        airPath.reset();
        coastPath.reset();
        
        float apexHeightM = -1.0f;
        float apexPx = 0.0f;
        float apexPy = 0.0f;
        RocketPhysics.TrajectoryPoint prevPt = null;

        for (int i = 0; i <= renderIdx; i++) {
            RocketPhysics.TrajectoryPoint pt = points.get(i);
            // Screen y is measured up from the bottom of the plot.
            float screenX = (float) (plotArea2D.left + pt.x * scale);
            float screenY = (float) (plotArea2D.bottom - pt.y * scale);

            if (pt.y > apexHeightM) {
                apexHeightM = pt.y;
                apexPx = screenX;
                apexPy = screenY;
            }

            if (i == 0) {
                waterPath.moveTo(screenX, screenY);
            } else {
                if (pt.phase == 0) {
                    waterPath.lineTo(screenX, screenY);
                } else if (pt.phase == 1) {
                    if (prevPt != null && prevPt.phase == 0) {
                        airPath.moveTo(screenX, screenY);
                    } else {
                        airPath.lineTo(screenX, screenY);
                    }
                } else {
                    if (prevPt != null && prevPt.phase != 2) {
                        coastPath.moveTo(screenX, screenY);
                    } else {
                        coastPath.lineTo(screenX, screenY);
                    }
                }
            }
            prevPt = pt;
        }

        canvas.drawPath(waterPath, waterPathPaint);
        canvas.drawPath(airPath, airPathPaint);
        canvas.drawPath(coastPath, coastPathPaint);

        // apexHeightM starts at −1, so an apex is labelled only when some point rises above 0 m.
        if (apexHeightM > 0) {
            // The dot sits on the highest drawn point, and its label is centred 8 dp above it.
            Paint apexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            apexPaint.setColor(Color.parseColor("#38BDF8"));
            canvas.drawCircle(apexPx, apexPy, 4.5f * density, apexPaint);
            
            Paint textApexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textApexPaint.setColor(Color.parseColor("#F8FAFC"));
            textApexPaint.setTextSize(10 * density);
            textApexPaint.setFakeBoldText(true);
            String apexStr = String.format(Locale.US, "最高: %.1fm", currentResult.apogeeM);
            float tw = textApexPaint.measureText(apexStr);
            canvas.drawText(apexStr, apexPx - tw / 2.0f, apexPy - 8 * density, textApexPaint);
        }

        Paint originAnchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        originAnchorPaint.setColor(Color.parseColor("#0284C7"));
        // The launch site is always the bottom-left corner of the plot.
        canvas.drawCircle(plotArea2D.left, plotArea2D.bottom, 5 * density, originAnchorPaint);
        
        Paint titleOriginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titleOriginPaint.setColor(Color.parseColor("#38BDF8"));
        titleOriginPaint.setTextSize(9.5f * density);
        titleOriginPaint.setFakeBoldText(true);
        canvas.drawText("发射点", plotArea2D.left - 4 * density, plotArea2D.bottom - 10 * density, titleOriginPaint);

        RocketPhysics.TrajectoryPoint lastPt = points.get(points.size() - 1);
        // The landing marker uses the final point and is drawn at every frame of a replay, pinned
        // to the ground line.
        float landingX = (float) (plotArea2D.left + lastPt.x * scale);
        float landingY = plotArea2D.bottom;

        if (currentResult.dispersion != null) {
            // The CEP appears as a translucent bar reaching one CEP radius on each side of the
            // landing point. At 2 m and 11.36 px per metre, that is about 22.7 px each way.
            float cepPx = (float) (currentResult.dispersion.cepRadiusM * scale);
            Paint cepLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cepLinePaint.setColor(Color.argb(70, 244, 63, 94));
            cepLinePaint.setStrokeWidth(5.0f * density);
            canvas.drawLine(landingX - cepPx, landingY, landingX + cepPx, landingY, cepLinePaint);
        }

        Paint landingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        landingPaint.setColor(Color.parseColor("#F43F5E"));
        canvas.drawCircle(landingX, landingY, 5 * density, landingPaint);

        Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(Color.parseColor("#FDA4AF"));
        infoPaint.setTextSize(10.5f * density);
        infoPaint.setFakeBoldText(true);
        String rangeStr = String.format(Locale.US, "落点: %.1fm", currentResult.rangeM);
        float tw = infoPaint.measureText(rangeStr);
        // The label starts 20 dp left of the landing point but moves left as needed so its right
        // end stays inside the plot.
        canvas.drawText(rangeStr, Math.min(plotArea2D.right - tw, landingX - 20 * density), landingY - 10 * density, infoPaint);
    }

    /**
     * Lays out the buttons left to right, each 24 dp tall with 5 dp gaps, and stores every
     * rectangle for onTouchEvent. The three camera buttons are laid out only in 3D, so in 2D their
     * rectangles keep their last positions. The wind box is right-aligned 8 dp from the edge.
     */
    private void drawTopControls(Canvas canvas, float density, int w) {
        float btnY = 6 * density;
        float bh = 24 * density;
        float bw = 54 * density;

        // 3D / 2D 模态切换控制钮
        btnModeBounds.set(8 * density, btnY, 8 * density + bw, btnY + bh);
        // The label and colour show the current mode, and tapping switches to the other one.
        String modeTxt = currentMode == MODE_3D ? "3D 空间" : "2D 剖面";
        int modeClr = currentMode == MODE_3D ? Color.parseColor("#38BDF8") : Color.parseColor("#94A3B8");
        drawChip(canvas, btnModeBounds, density, modeTxt, modeClr, true);

        // 卫星地图切换
        float satX = btnModeBounds.right + 5 * density;
        btnSatBounds.set(satX, btnY, satX + 52 * density, btnY + bh);
        String satTxt = showSatelliteMap ? "卫星开" : "卫星关";
        int satClr = showSatelliteMap ? Color.parseColor("#34D399") : Color.parseColor("#64748B");
        drawChip(canvas, btnSatBounds, density, satTxt, satClr, showSatelliteMap);

        // 火箭发射演练控制钮
        float simX = btnSatBounds.right + 5 * density;
        btnSimLaunchBounds.set(simX, btnY, simX + 64 * density, btnY + bh);
        // The button's label and colour follow isSimulatingLaunch, matching the start or stop
        // action that onTouchEvent takes.
        String simTxt = isSimulatingLaunch ? "⏹ 停止" : "🚀 模拟发射";
        int simClr = isSimulatingLaunch ? Color.parseColor("#F43F5E") : Color.parseColor("#38BDF8");
        drawChip(canvas, btnSimLaunchBounds, density, simTxt, simClr, true);

        // 3D专属预览视角控制钮
        if (currentMode == MODE_3D) {
            float topViewX = btnSimLaunchBounds.right + 5 * density;
            btnTopViewBounds.set(topViewX, btnY, topViewX + 38 * density, btnY + bh);
            // These chips light up from the elevation itself, so dragging to 80 degrees or more
            // also marks top view, and 12 degrees or less marks side view.
            boolean isTopActive = camElevationDeg >= 80.0f;
            drawChip(canvas, btnTopViewBounds, density, "俯视", isTopActive ? Color.parseColor("#FBBF24") : Color.parseColor("#64748B"), isTopActive);

            float sideViewX = btnTopViewBounds.right + 5 * density;
            btnSideViewBounds.set(sideViewX, btnY, sideViewX + 38 * density, btnY + bh);
            boolean isSideActive = camElevationDeg <= 12.0f;
            drawChip(canvas, btnSideViewBounds, density, "侧视", isSideActive ? Color.parseColor("#FBBF24") : Color.parseColor("#64748B"), isSideActive);

            float resetX = btnSideViewBounds.right + 5 * density;
            btnResetBounds.set(resetX, btnY, resetX + 38 * density, btnY + bh);
            drawChip(canvas, btnResetBounds, density, "复位", Color.parseColor("#94A3B8"), false);
        }

        // 风速 HUD
        drawWindHud(canvas, density, w - 8 * density, btnY);
    }

    /**
     * Draws a rounded button with a fill chosen by isActive, and a border and label in the given
     * colour. The label is centred horizontally, with its baseline 3.2 dp below the vertical
     * centre.
     */
    private void drawChip(Canvas canvas, RectF rect, float density, String text, int textColor, boolean isActive) {
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.parseColor(isActive ? "#14223A" : "#0F172A"));
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, 3.0f * density, 3.0f * density, bgPaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(textColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f * density);
        canvas.drawRoundRect(rect, 3.0f * density, 3.0f * density, borderPaint);

        Paint textGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textGlyphPaint.setColor(textColor);
        textGlyphPaint.setTextSize(9.0f * density);
        textGlyphPaint.setFakeBoldText(true);

        float tw = textGlyphPaint.measureText(text);
        canvas.drawText(text, rect.centerX() - tw / 2.0f, rect.centerY() + 3.2f * density, textGlyphPaint);
    }

    /**
     * Shows the wind in an 86 dp box ending at rightX, aligned with the top of the buttons.
     */
    private void drawWindHud(Canvas canvas, float density, float rightX, float topY) {
        float hh = 24 * density;
        float hw = 86 * density;
        float leftX = rightX - hw;

        Paint bgHudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgHudPaint.setColor(Color.parseColor("#0F172A"));
        bgHudPaint.setStyle(Paint.Style.FILL);
        RectF hudRect = new RectF(leftX, topY, rightX, topY + hh);
        canvas.drawRoundRect(hudRect, 3.0f * density, 3.0f * density, bgHudPaint);

        Paint hudBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hudBorderPaint.setColor(Color.parseColor("#334155"));
        hudBorderPaint.setStyle(Paint.Style.STROKE);
        hudBorderPaint.setStrokeWidth(1.0f * density);
        canvas.drawRoundRect(hudRect, 3.0f * density, 3.0f * density, hudBorderPaint);

        Paint textWindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textWindPaint.setColor(Color.parseColor("#38BDF8"));
        textWindPaint.setTextSize(9.0f * density);

        String windStr;
        // Speeds under 0.1 m/s are shown as no wind.
        if (currentWindSpeedMs < 0.1) {
            windStr = "风速: 无风";
        } else {
            double windAngleRad = Math.toRadians(currentWindAngleDeg);
            // The crosswind part is speed times the sine of the wind angle. At 5 m/s and 30
            // degrees, that is 2.5 m/s. The suffix appears only above 0.3 m/s, so winds close to
            // head-on or tail-on show the speed alone.
            double windCrossMs = currentWindSpeedMs * Math.sin(windAngleRad);
            String crossStr = Math.abs(windCrossMs) > 0.3 ? String.format(Locale.US, " 侧%.1f", Math.abs(windCrossMs)) : "";
            windStr = String.format(Locale.US, "风:%.1f%s", currentWindSpeedMs, crossStr);
        }

        canvas.drawText(windStr, leftX + 5 * density, topY + 16 * density, textWindPaint);
    }

    /**
     * Rounds maxRange / targetSteps to 1, 2, 5 or 10 times a power of ten, so grid labels fall on
     * round numbers. maxRange must be positive; the callers pass at least 50 m in 2D and 60 m in
     * 3D.
     */
    private double calculateNiceStep(double maxRange, int targetSteps) {
        double roughStep = maxRange / targetSteps;
        double magnitude = Math.pow(10, Math.floor(Math.log10(roughStep)));
        double residual = roughStep / magnitude;

        double niceStep;
        // For 92 / 5 = 18.4, the magnitude is 10 and the residual 1.84, which picks 2 and a step
        // of 20. For 60 / 5 = 12, the residual 1.2 picks 1 and a step of 10.
        if (residual < 1.5) {
            niceStep = 1.0;
        } else if (residual < 3.0) {
            niceStep = 2.0;
        } else if (residual < 7.0) {
            niceStep = 5.0;
        } else {
            niceStep = 10.0;
        }
        return niceStep * magnitude;
    }
}
