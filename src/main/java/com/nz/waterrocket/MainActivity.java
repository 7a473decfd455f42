/*
 * Holds a water-rocket launch model in one mutable config object and keeps it in step with the
 * screen's sliders, radio groups and buttons. Each user change writes a converted value into the
 * config and calls updateSimulation, which reruns the physics, refreshes every label and the HUD,
 * and passes the result to the trajectory view. Wind comes either from a location-based weather
 * fetch or from the manual sliders. Moving or typing the launch-site coordinates refetches the
 * satellite map, and in auto mode the wind too. A target-range solve runs on a worker thread, and
 * its result can be written back into the config and sliders; the isUpdatingUi flag stops the
 * slider listeners from reacting while code sets progress values itself.
 */
package com.nz.waterrocket;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    // 视图与业务变量
    private TrajectoryView trajectoryView;
    private TextView tvEcmwfStatus;
    private View viewEcmwfDot;
    private View chipEcmwf;

    // 视图聚焦调整
    private View layoutMapSection;
    private View splitHandle;
    private View splitDragCenter;
    private TextView btnFocusMap, btnFocusBalance, btnFocusParams;

    // HUD 数据看板
    private TextView hudRange, hudDrift, hudApogee, hudSpeed, hudTime;

    // 规格
    private RadioGroup rgBottlePreset;
    /**
     * Progress values are raw integers; the listeners below turn them into config units with
     * linear offsets and scales, and the preset handler and handleApplySolve apply the inverse
     * mapping, so both directions must change together.
     */
    private SeekBar sbCd, sbPressure, sbWater;
    private TextView tvCdVal, tvPressureVal, tvWaterVal;

    // 喷嘴
    private RadioGroup rgNozzle;

    // 姿态参数
    private SeekBar sbAngle, sbHeading, sbYaw;
    private TextView tvAngleVal, tvHeadingVal, tvYawVal;

    // 环境风
    private RadioGroup rgWindMode;
    private RadioButton rbWindEcmwf, rbWindManual;
    private SeekBar sbWindSpeed, sbWindAngle;
    private TextView tvWindSpeedVal, tvWindAngleVal, tvCrosswindBreakdown;
    private Button btnRefreshLocation;

    // 反向推算
    private EditText etTargetDist;
    private RadioGroup rgSolveMode;
    private Button btnSolveTarget;

    private View boxSolveResult;
    private TextView tvSolveSummary;
    private Button btnApplySolve;

    // 弹着点
    private TextView tvDispersionCloud, tvTotalGroundDist, tvDriftAngle, tvBurnWater, tvBurnAir, tvImpactEnergy;

    // 真实GPS定位控制
    private TextView tvGpsCoords;
    private Button btnGpsEdit, btnGpsNorth, btnGpsSouth, btnGpsWest, btnGpsEast;
    private View layoutCustomGps;
    private EditText etCustomLat, etCustomLon;
    private Button btnApplyCoords;

    /**
     * Single shared model; every listener writes into it and both simulate and solveForTarget read
     * from it, so it must hold the latest slider state before either runs.
     */
    private RocketPhysics.RocketConfig config = new RocketPhysics.RocketConfig();
    /**
     * Stays null until a solve returns a simulation result; handleApplySolve does nothing while it
     * is null.
     */
    private RocketPhysics.SolveResult lastSolveResult;

    /**
     * True when wind comes from the automatic fetch; async weather results are dropped once it is
     * false, and the manual wind sliders are enabled only while it is false.
     */
    private boolean isEcmwfAuto = true;
    /**
     * Re-entrancy guard: set around programmatic setProgress/check changes so the listeners return
     * early instead of writing back into config and rerunning the simulation for each control.
     */
    private boolean isUpdatingUi = false;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * reply.
     */
    private static final int PERMISSION_REQ_LOCATION = 1001;

    // 真实位置锁定
    private double currentLat = 38.998, currentLon = 117.315; // 初始兜底

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before setupListeners, because the listener setup dereferences the view fields
        // that initViews fills.
        initViews();
        setupListeners();

        // 启动自动GPS定位+ECMWF获取流程
        requestLocationAndFetchEcmwf(); // 拉取风参
        // Fetches the map right away for the fallback coordinates; the device-location weather
        // success path fetches it again for the real position.
        fetchRealSatelliteMap(currentLat, currentLon); // 拉取地图
        
        // Runs synchronously with the default config so every label and the HUD show values before
        // any async result arrives.
        updateSimulation();
    }

    /**
     * Several of these views are null-checked later (split handle, focus buttons, GPS controls,
     * dispersion label), so a layout that leaves them out still works; the other views are used
     * without checks.
     */
    private void initViews() {
        trajectoryView = findViewById(R.id.trajectory_view);
        tvEcmwfStatus = findViewById(R.id.tv_ecmwf_status);
        viewEcmwfDot = findViewById(R.id.view_ecmwf_dot);
        chipEcmwf = findViewById(R.id.chip_ecmwf);

        // 视图聚焦引用
        layoutMapSection = findViewById(R.id.layout_map_section);
        splitHandle = findViewById(R.id.split_handle);
        splitDragCenter = findViewById(R.id.split_drag_center);
        btnFocusMap = findViewById(R.id.btn_focus_map);
        btnFocusBalance = findViewById(R.id.btn_focus_balance);
        btnFocusParams = findViewById(R.id.btn_focus_params);

        hudRange = findViewById(R.id.hud_range);
        hudDrift = findViewById(R.id.hud_drift);
        hudApogee = findViewById(R.id.hud_apogee);
        hudSpeed = findViewById(R.id.hud_speed);
        hudTime = findViewById(R.id.hud_time);

        rgBottlePreset = findViewById(R.id.rg_bottle_preset);
        sbCd = findViewById(R.id.sb_cd);
        tvCdVal = findViewById(R.id.tv_cd_val);
        sbPressure = findViewById(R.id.sb_pressure);
        tvPressureVal = findViewById(R.id.tv_pressure_val);
        sbWater = findViewById(R.id.sb_water);
        tvWaterVal = findViewById(R.id.tv_water_val);

        rgNozzle = findViewById(R.id.rg_nozzle);

        sbAngle = findViewById(R.id.sb_angle);
        tvAngleVal = findViewById(R.id.tv_angle_val);
        sbHeading = findViewById(R.id.sb_heading);
        tvHeadingVal = findViewById(R.id.tv_heading_val);
        sbYaw = findViewById(R.id.sb_yaw);
        tvYawVal = findViewById(R.id.tv_yaw_val);

        rgWindMode = findViewById(R.id.rg_wind_mode);
        rbWindEcmwf = findViewById(R.id.rb_wind_ecmwf);
        rbWindManual = findViewById(R.id.rb_wind_manual);
        sbWindSpeed = findViewById(R.id.sb_wind_speed);
        tvWindSpeedVal = findViewById(R.id.tv_wind_speed_val);
        sbWindAngle = findViewById(R.id.sb_wind_angle);
        tvWindAngleVal = findViewById(R.id.tv_wind_angle_val);
        tvCrosswindBreakdown = findViewById(R.id.tv_crosswind_breakdown);
        btnRefreshLocation = findViewById(R.id.btn_refresh_location);

        etTargetDist = findViewById(R.id.et_target_dist);
        rgSolveMode = findViewById(R.id.rg_solve_mode);
        btnSolveTarget = findViewById(R.id.btn_solve_target);

        boxSolveResult = findViewById(R.id.box_solve_result);
        tvSolveSummary = findViewById(R.id.tv_solve_summary);
        btnApplySolve = findViewById(R.id.btn_apply_solve);

        tvDispersionCloud = findViewById(R.id.tv_dispersion_cloud);
        tvTotalGroundDist = findViewById(R.id.tv_total_ground_dist);
        tvDriftAngle = findViewById(R.id.tv_drift_angle);
        tvBurnWater = findViewById(R.id.tv_burn_water);
        tvBurnAir = findViewById(R.id.tv_burn_air);
        tvImpactEnergy = findViewById(R.id.tv_impact_energy);

        // 绑定 GPS 控制微调组件
        tvGpsCoords = findViewById(R.id.tv_gps_coords);
        btnGpsEdit = findViewById(R.id.btn_gps_edit);
        btnGpsNorth = findViewById(R.id.btn_gps_north);
        btnGpsSouth = findViewById(R.id.btn_gps_south);
        btnGpsWest = findViewById(R.id.btn_gps_west);
        btnGpsEast = findViewById(R.id.btn_gps_east);
        layoutCustomGps = findViewById(R.id.layout_custom_gps);
        etCustomLat = findViewById(R.id.et_custom_lat);
        etCustomLon = findViewById(R.id.et_custom_lon);
        btnApplyCoords = findViewById(R.id.btn_apply_coords);

        // Shows the fallback coordinates until a location fix or user edit replaces them.
        updateGpsDisplay(); // 显示兜底值
    }

    /**
     * Each slider listener converts progress to a config field, then calls updateSimulation;
     * heading and wind listeners also recompute the relative wind angle first, because the
     * simulation reads config.windAngleDeg.
     */
    private void setupListeners() {
        // 1. 地图与模拟视图局部拖拽 Touch 拦截
        if (splitHandle != null && splitHandle.getVisibility() != View.GONE) {
            View.OnTouchListener dragListener = new View.OnTouchListener() {
                // Drag state lives in this one listener instance, which both the handle and its
                // centre view share.
                private float startY;
                private int startHeight;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (layoutMapSection == null) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are used because the handle moves as the map
                            // section resizes, which would shift view-relative Y values mid-drag.
                            startY = event.getRawY();
                            startHeight = layoutMapSection.getHeight();
                            if (v.getParent() != null) {
                                // Keeps ancestor views from intercepting the following move
                                // events, so a scrolling parent does not take over the drag.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            // Returning true on DOWN is needed to keep receiving the MOVE and UP
                            // events of this gesture.
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float deltaY = event.getRawY() - startY;
                            int newHeight = (int) (startHeight + deltaY);
                            
                            int screenHeight = getResources().getDisplayMetrics().heightPixels;
                            // Clamp range in pixels: with density 3.0 and a 2400 px screen, the
                            // map stays between 540 px and 2400 − 420 = 1980 px tall.
                            int minHeight = (int) (180 * getResources().getDisplayMetrics().density);
                            int maxHeight = screenHeight - (int) (140 * getResources().getDisplayMetrics().density);
                            
                            if (newHeight < minHeight) newHeight = minHeight;
                            if (newHeight > maxHeight) newHeight = maxHeight;
                            
                            // Changes the existing layout params in place; requestLayout is what
                            // makes the new height take effect.
                            ViewGroup.LayoutParams params = layoutMapSection.getLayoutParams();
                            params.height = newHeight;
                            layoutMapSection.requestLayout();
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (v.getParent() != null) {
                                // Hands touch interception back to the parent once the drag ends
                                // or is cancelled.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            return true;
                    }
                    return false;
                }
            };
            splitHandle.setOnTouchListener(dragListener);
            if (splitDragCenter != null) {
                splitDragCenter.setOnTouchListener(dragListener);
            }

            // 聚焦按钮交互
            if (btnFocusMap != null) {
                btnFocusMap.setOnClickListener(v -> {
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    // Focus presets give the map 70%, 45% or 25% of screen height; on a 2000 px
                    // screen that is 1400, 900 or 500 px.
                    layoutMapSection.getLayoutParams().height = (int) (screenHeight * 0.70);
                    layoutMapSection.requestLayout();
                });
            }
            if (btnFocusBalance != null) {
                btnFocusBalance.setOnClickListener(v -> {
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    layoutMapSection.getLayoutParams().height = (int) (screenHeight * 0.45);
                    layoutMapSection.requestLayout();
                });
            }
            if (btnFocusParams != null) {
                btnFocusParams.setOnClickListener(v -> {
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    layoutMapSection.getLayoutParams().height = (int) (screenHeight * 0.25);
                    layoutMapSection.requestLayout();
                });
            }
        }

        // 2. 瓶子预设 RadioGroup
        rgBottlePreset.setOnCheckedChangeListener((group, checkedId) -> {
            // Ignores changes made while code is updating the controls.
            if (isUpdatingUi) return;
            // Preset index 0–3 follows the four bottle radio buttons in order; any other checked
            // id leaves config as it was but still re-syncs the sliders below.
            if (checkedId == R.id.rb_spec_500) {
                RocketPhysics.applyBottlePreset(config, 0);
            } else if (checkedId == R.id.rb_spec_1250) {
                RocketPhysics.applyBottlePreset(config, 1);
            } else if (checkedId == R.id.rb_spec_1500) {
                RocketPhysics.applyBottlePreset(config, 2);
            } else if (checkedId == R.id.rb_spec_2000) {
                RocketPhysics.applyBottlePreset(config, 3);
            }
            // Re-syncs the sliders from whatever values config now holds, with the guard set so
            // their listeners do not write the rounded values back.
            isUpdatingUi = true;
            // Inverse of the drag slider mapping: Cd 0.35 gives round((0.35 − 0.15) × 100) = 20.
            int cdProgress = (int) Math.round((config.dragCoefficient - 0.15) * 100);
            sbCd.setProgress(cdProgress);
            // The maximum is set before the progress so the new water amount is not clamped to the
            // previous bottle's maximum; a 1.5 L bottle allows 1.5 × 1000 × 0.70 = 1050 ml.
            sbWater.setMax((int) (config.bottleVolumeL * 1000 * 0.70));
            sbWater.setProgress((int) Math.round(config.waterVolumeMl));
            isUpdatingUi = false;
            updateSimulation();
        });

        // 3. 滑动条监听
        sbCd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                // Progress 20 gives 0.15 + 20 × 0.01 = 0.35.
                config.dragCoefficient = 0.15 + progress * 0.01;
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbPressure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                // Progress 50 gives 1.0 + 50 × 0.1 = 6.0 bar.
                config.pressureBar = 1.0 + progress * 0.1;
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbWater.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                // Water never drops below 30 ml: progress 10 is stored as 30 ml, although the
                // slider itself still shows 10.
                config.waterVolumeMl = Math.max(30, progress);
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        rgNozzle.setOnCheckedChangeListener((group, checkedId) -> {
            if (isUpdatingUi) return;
            // Every checked id other than the 21 mm button, including a cleared group, selects the
            // 9 mm nozzle.
            if (checkedId == R.id.rb_nozzle_21) {
                config.nozzleDiameterMm = 21.0;
            } else {
                config.nozzleDiameterMm = 9.0;
            }
            updateSimulation();
        });

        sbAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                // Progress 15 gives a 45° launch angle.
                config.launchAngleDeg = 30 + progress;
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbHeading.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                config.launchHeadingDeg = progress;
                // Heading changes the wind's angle relative to the launch direction, so it is
                // recomputed before simulating.
                recalculateRelativeWind();
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbYaw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                config.launchYawDeg = progress - 25; // 进度偏移 25 为居中
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        rgWindMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Has no isUpdatingUi guard; switching to manual keeps the last fetched wind values in
            // config, and switching back starts a new fetch.
            isEcmwfAuto = (checkedId == R.id.rb_wind_ecmwf);
            sbWindSpeed.setEnabled(!isEcmwfAuto);
            sbWindAngle.setEnabled(!isEcmwfAuto);
            if (isEcmwfAuto) {
                requestLocationAndFetchEcmwf();
            }
        });
        // 启动时默认 ECMWF 模式，手动风速滑条先禁用 (布局属性 android:enabled 对 SeekBar 无效)
        sbWindSpeed.setEnabled(!isEcmwfAuto);
        sbWindAngle.setEnabled(!isEcmwfAuto);

        sbWindSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                // Progress 35 gives 3.5 m/s.
                config.windSpeedMs = progress * 0.1;
                recalculateRelativeWind();
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbWindAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingUi) return;
                config.meteoWindDirectionDeg = progress;
                recalculateRelativeWind();
                updateSimulation();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Both the refresh button and the status chip restart the full permission-check and fetch
        // flow.
        btnRefreshLocation.setOnClickListener(v -> requestLocationAndFetchEcmwf());
        chipEcmwf.setOnClickListener(v -> requestLocationAndFetchEcmwf());

        // GPS 按钮微调事件
        if (btnGpsNorth != null) {
            // Each nudge moves the site by 0.0005° in one axis.
            btnGpsNorth.setOnClickListener(v -> nudgeLocation(0.0005, 0.0));
        }
        if (btnGpsSouth != null) {
            btnGpsSouth.setOnClickListener(v -> nudgeLocation(-0.0005, 0.0));
        }
        if (btnGpsWest != null) {
            btnGpsWest.setOnClickListener(v -> nudgeLocation(0.0, -0.0005));
        }
        if (btnGpsEast != null) {
            btnGpsEast.setOnClickListener(v -> nudgeLocation(0.0, 0.0005));
        }
        if (btnGpsEdit != null) {
            btnGpsEdit.setOnClickListener(v -> {
                if (layoutCustomGps != null) {
                    // Toggles the entry panel; when opening it, the fields are prefilled with
                    // Locale.US so the decimal separator is a dot that Double.parseDouble accepts.
                    boolean isVisible = (layoutCustomGps.getVisibility() == View.VISIBLE);
                    layoutCustomGps.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                    if (!isVisible && etCustomLat != null && etCustomLon != null) {
                        etCustomLat.setText(String.format(Locale.US, "%.6f", currentLat));
                        etCustomLon.setText(String.format(Locale.US, "%.6f", currentLon));
                    }
                }
            });
        }
        if (btnApplyCoords != null) {
            btnApplyCoords.setOnClickListener(v -> handleApplyCustomCoords());
        }

        btnSolveTarget.setOnClickListener(v -> handleSolveTarget());
        btnApplySolve.setOnClickListener(v -> handleApplySolve());
    }

    /**
     * Without fine-location permission this only raises the request and the fetch continues from
     * onRequestPermissionsResult; with permission it fetches at once.
     */
    private void requestLocationAndFetchEcmwf() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, PERMISSION_REQ_LOCATION);
        } else {
            executeEcmwfFetch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_LOCATION) {
            // An empty result array, as from a cancelled dialog, counts as denied; only the first
            // entry, fine location, is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                executeEcmwfFetch();
            } else {
                tvEcmwfStatus.setText("定位权限未开放 (ECMWF失败)");
                tvEcmwfStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_rose));
                viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_rose));
                Toast.makeText(this, "需要定位权限以获取当前实况气象，已切换为手动模式", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a pending state before the async fetch; the callbacks may arrive off the UI thread, so
     * they post back with runOnUiThread.
     */
    private void executeEcmwfFetch() {
        tvEcmwfStatus.setText("定位获取ECMWF...");
        tvEcmwfStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_blue));
        viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_blue));

        WeatherService.fetchEcmwfByDeviceLocation(this, new WeatherService.WeatherCallback() {
            @Override
            public void onSuccess(WeatherService.WeatherData data) {
                runOnUiThread(() -> {
                    // A result that arrives after the activity starts finishing, or after the user
                    // has switched to manual wind, is dropped.
                    if (isFinishing() || !isEcmwfAuto) return;
                    
                    // 同步真实GPS
                    currentLat = data.latitude;
                    currentLon = data.longitude;
                    updateGpsDisplay();

                    config.windSpeedMs = data.windSpeedMs;
                    config.meteoWindDirectionDeg = data.windDirectionDeg;

                    // The sliders are moved under the guard, so their listeners do not run
                    // recalculateRelativeWind or updateSimulation here.
                    isUpdatingUi = true;
                    sbWindSpeed.setProgress((int) Math.round(data.windSpeedMs * 10));
                    sbWindAngle.setProgress((int) Math.round(data.windDirectionDeg));
                    isUpdatingUi = false;

                    // Called explicitly because the guarded slider listeners skipped it.
                    recalculateRelativeWind();
                    updateSimulation();

                    // 定位成功后，重新拉取当前发射点的卫星地图
                    fetchRealSatelliteMap(currentLat, currentLon);

                    // %03.0f zero-pads the direction to three digits, so 45.4° is shown as "045°".
                    tvEcmwfStatus.setText(String.format(Locale.US, "ECMWF: %.1fm/s %03.0f°", data.windSpeedMs, data.windDirectionDeg));
                    tvEcmwfStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.accent_green));
                    viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.accent_green));
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    // Only finishing is checked, so the failure state and toast also appear in
                    // manual mode.
                    if (isFinishing()) return;
                    tvEcmwfStatus.setText("ECMWF: 获取失败");
                    tvEcmwfStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.accent_rose));
                    viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.accent_rose));
                    Toast.makeText(MainActivity.this, "气象/定位获取失败: " + message + "，请手动覆盖", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // ====== GPS 坐标微调与卫星地图实拉逻辑 ======

    private void updateGpsDisplay() {
        // Coordinates are formatted with Locale.US and six decimals.
        if (tvGpsCoords != null) {
            tvGpsCoords.setText(String.format(Locale.US, "📍 发射场: %.6f°N, %.6f°E", currentLat, currentLon));
        }
    }

    /**
     * Moves the site by the given degree offsets and refreshes the label and map; in auto mode the
     * wind is refetched for the new coordinates.
     */
    private void nudgeLocation(double deltaLat, double deltaLon) {
        currentLat += deltaLat;
        currentLon += deltaLon;
        
        updateGpsDisplay();
        fetchRealSatelliteMap(currentLat, currentLon); // 微调后立即重新拉取卫星地图
        
        if (isEcmwfAuto) {
            executeEcmwfFetchForCoords(currentLat, currentLon);
        }
        
        Toast.makeText(this, 
                String.format(Locale.US, "已移动至: %.5f°N, %.5f°E", currentLat, currentLon), 
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Both fields must parse and fall within range before anything changes; on any failure the
     * site, map and wind are left as they were.
     */
    private void handleApplyCustomCoords() {
        if (etCustomLat == null || etCustomLon == null) return;
        String latStr = etCustomLat.getText().toString().trim();
        String lonStr = etCustomLon.getText().toString().trim();
        
        try {
            // A blank or non-numeric field throws NumberFormatException, which the catch below
            // reports with a toast.
            double lat = Double.parseDouble(latStr);
            double lon = Double.parseDouble(lonStr);
            
            // 校验范围
            if (lat < -85 || lat > 85 || lon < -180 || lon > 180) {
                Toast.makeText(this, "经纬度数值超出有效范围 (-85~85, -180~180)", Toast.LENGTH_SHORT).show();
                return;
            }
            
            currentLat = lat;
            currentLon = lon;
            
            updateGpsDisplay();
            if (layoutCustomGps != null) {
                layoutCustomGps.setVisibility(View.GONE);
            }
            
            fetchRealSatelliteMap(currentLat, currentLon);
            if (isEcmwfAuto) {
                executeEcmwfFetchForCoords(currentLat, currentLon);
            }
            
            Toast.makeText(this, 
                    String.format(Locale.US, "已设定发射场坐标: %.6f°N, %.6f°E", currentLat, currentLon), 
                    Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入合法的经纬度数值", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike executeEcmwfFetch, this uses the given coordinates, leaves the launch site and map as
     * they are, does not show a pending state, and shows no toast on error.
     */
    private void executeEcmwfFetchForCoords(double lat, double lon) {
        WeatherService.fetchEcmwfWind(lat, lon, "发射场位置", new WeatherService.WeatherCallback() {
            @Override
            public void onSuccess(WeatherService.WeatherData data) {
                runOnUiThread(() -> {
                    if (isFinishing() || !isEcmwfAuto) return;
                    config.windSpeedMs = data.windSpeedMs;
                    config.meteoWindDirectionDeg = data.windDirectionDeg;

                    isUpdatingUi = true;
                    sbWindSpeed.setProgress((int) Math.round(data.windSpeedMs * 10));
                    sbWindAngle.setProgress((int) Math.round(data.windDirectionDeg));
                    isUpdatingUi = false;

                    recalculateRelativeWind();
                    updateSimulation();

                    tvEcmwfStatus.setText(String.format(Locale.US, "ECMWF: %.1fm/s %03.0f°", data.windSpeedMs, data.windDirectionDeg));
                    tvEcmwfStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.accent_green));
                    viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.accent_green));
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    tvEcmwfStatus.setText("ECMWF: 获取失败");
                    tvEcmwfStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.accent_rose));
                    viewEcmwfDot.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.accent_rose));
                });
            }
        });
    }

    /**
     * The result is applied on the UI thread and skipped when the activity is finishing or the
     * view is missing.
     */
    private void fetchRealSatelliteMap(double lat, double lon) {
        SatelliteMapFetcher.fetchSatelliteMap(this, lat, lon, new SatelliteMapFetcher.SatelliteCallback() {
            @Override
            public void onSuccess(SatelliteMapFetcher.SatelliteMapResult result) {
                runOnUiThread(() -> {
                    if (isFinishing() || trajectoryView == null) return;
                    trajectoryView.setRealSatelliteMap(result);
                });
            }

            @Override
            public void onError(String message) {
                // 地图加载失败时静默忽略
            }
        });
    }

    private void recalculateRelativeWind() {
        // Direction relative to the launch heading, normalised to [0, 360): meteo 30° with heading
        // 300° gives (30 − 300 + 360) % 360 = 90°; adding 360 keeps the left side non-negative for
        // inputs in [0, 360).
        config.windAngleDeg = (config.meteoWindDirectionDeg - config.launchHeadingDeg + 360) % 360;
    }

    private String getCompassHeadingName(double deg) {
        // Normalises any input, including negatives, to [0, 360): −30 becomes 330.
        double d = (deg % 360 + 360) % 360;
        // Eight 45° sectors centred on the compass points; 330° falls through every test to NW,
        // and 350° lands in the wrapped north sector.
        if (d >= 337.5 || d < 22.5) return "正北 N";
        if (d < 67.5) return "东北 NE";
        if (d < 112.5) return "正东 E";
        if (d < 157.5) return "东南 SE";
        if (d < 202.5) return "正南 S";
        if (d < 247.5) return "西南 SW";
        if (d < 292.5) return "正西 W";
        return "西北 NW";
    }

    /**
     * Rebuilds the whole display from config alone, so it can be called after any change in any
     * order; the simulation runs synchronously on the UI thread, so it reruns on every slider
     * tick.
     */
    private void updateSimulation() {
        tvCdVal.setText(String.format(Locale.US, "%.2f", config.dragCoefficient));
        tvPressureVal.setText(String.format(Locale.US, "%.1f bar", config.pressureBar));
        tvWaterVal.setText(String.format(Locale.US, "%.0f ml", config.waterVolumeMl));

        tvAngleVal.setText(String.format(Locale.US, "%.0f°", config.launchAngleDeg));
        tvHeadingVal.setText(String.format(Locale.US, "%03.0f° (%s)", config.launchHeadingDeg, getCompassHeadingName(config.launchHeadingDeg)));
        // Yaw below 0.1° in size is shown as centred; positive and negative values get their own
        // sign text and colour.
        if (Math.abs(config.launchYawDeg) < 0.1) {
            tvYawVal.setText("0.0° (居中)");
            tvYawVal.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        } else if (config.launchYawDeg > 0) {
            tvYawVal.setText(String.format(Locale.US, "+%.1f° (偏右)", config.launchYawDeg));
            tvYawVal.setTextColor(ContextCompat.getColor(this, R.color.accent_amber));
        } else {
            tvYawVal.setText(String.format(Locale.US, "%.1f° (偏左)", config.launchYawDeg));
            tvYawVal.setTextColor(ContextCompat.getColor(this, R.color.accent_blue));
        }

        tvWindSpeedVal.setText(String.format(Locale.US, "%.1f m/s", config.windSpeedMs));
        tvWindAngleVal.setText(String.format(Locale.US, "%03.0f° (%s)", config.meteoWindDirectionDeg, getCompassHeadingName(config.meteoWindDirectionDeg)));

        // 立即重新生成基础 SimResult，获取包含散布云参数的全量结果
        RocketPhysics.SimResult sim = RocketPhysics.simulate(config);
        
        // Drift below 0.05 m in size is shown as 0.0 m, which also avoids a "+0.0" or "-0.0"
        // label.
        hudRange.setText(String.format(Locale.US, "%.1fm", sim.rangeM));
        if (Math.abs(sim.lateralDriftM) < 0.05) {
            hudDrift.setText("0.0m");
            hudDrift.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        } else if (sim.lateralDriftM > 0) {
            hudDrift.setText(String.format(Locale.US, "+%.1fm", sim.lateralDriftM));
            hudDrift.setTextColor(ContextCompat.getColor(this, R.color.accent_amber));
        } else {
            hudDrift.setText(String.format(Locale.US, "%.1fm", sim.lateralDriftM));
            hudDrift.setTextColor(ContextCompat.getColor(this, R.color.accent_blue));
        }
        hudApogee.setText(String.format(Locale.US, "%.1fm", sim.apogeeM));
        hudSpeed.setText(String.format(Locale.US, "%.0fkm/h", sim.maxSpeedKmh));
        hudTime.setText(String.format(Locale.US, "%.1fs", sim.flightTimeS));

        // Splits the wind along the relative angle: 4 m/s at 180° gives along = −4 (shown as a 4.0
        // m/s tailwind) and side ≈ 0 (below 0.2, shown as no crosswind).
        double wt = Math.toRadians(config.windAngleDeg);
        double alongComp = config.windSpeedMs * Math.cos(wt);  // 纵风(逆风+)
        double sideComp = config.windSpeedMs * Math.sin(wt);   // 侧风(右侧+)

        String alongStr = Math.abs(alongComp) < 0.2 ? "纵向无风" : (alongComp > 0 ? String.format(Locale.US, "逆风 %.1fm/s", alongComp) : String.format(Locale.US, "顺风 %.1fm/s", Math.abs(alongComp)));
        String sideStr = Math.abs(sideComp) < 0.2 ? "横向无侧风" : (sideComp > 0 ? String.format(Locale.US, "右侧风 %.1fm/s", sideComp) : String.format(Locale.US, "左侧风 %.1fm/s", Math.abs(sideComp)));

        tvCrosswindBreakdown.setText(String.format(Locale.US, "矢量分解: %s · %s (夹角 %.0f°)", alongStr, sideStr, config.windAngleDeg));

        // 绑定卡片数据
        if (tvDispersionCloud != null && sim.dispersion != null) {
            // %% prints a literal percent sign in the format string.
            tvDispersionCloud.setText(String.format(Locale.US, "落点概率云(电子云): 95%%范围 ±%.1fm (射向) × ±%.1fm (横偏) · CEP: %.1fm", 
                    sim.dispersion.semiMajorX, sim.dispersion.semiMinorZ, sim.dispersion.cepRadiusM));
        }
        tvTotalGroundDist.setText(String.format(Locale.US, "地面直线位移: %.1f m", sim.totalDistanceM));
        tvDriftAngle.setText(String.format(Locale.US, "侧偏航向角: %.1f°", sim.deflectionDeg));
        tvBurnWater.setText(String.format(Locale.US, "喷水推力: %.1f ms", sim.waterBurnTimeMs));
        tvBurnAir.setText(String.format(Locale.US, "排气推力: %.1f ms", sim.airBurnTimeMs));
        tvImpactEnergy.setText(String.format(Locale.US, "峰值推力: %.1f N · 峰值过载: %.1f G · 落地动能: %.1f J", sim.maxThrustN, sim.maxAccelerationG, sim.impactEnergyJ));

        // The view gets the simulation result plus the launch angles and wind it was computed
        // with.
        trajectoryView.setSimResult(sim, config.launchAngleDeg, config.launchHeadingDeg, config.launchYawDeg, config.windSpeedMs, config.windAngleDeg);
    }

    // ====== 反向推算 3D 求解控制区 ======
    private void handleSolveTarget() {
        // Checks the input, then runs the solver on a new thread and posts the outcome back to the
        // UI thread.
        String distStr = etTargetDist.getText().toString().trim();
        if (TextUtils.isEmpty(distStr)) {
            Toast.makeText(this, "请输入目标射程距离", Toast.LENGTH_SHORT).show();
            return;
        }
        double targetM;
        try {
            targetM = Double.parseDouble(distStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "目标距离格式有误", Toast.LENGTH_SHORT).show();
            return;
        }

        // Accepts only values above 5 m and up to 300 m; exactly 5 is rejected and 300 is allowed.
        if (targetM <= 5 || targetM > 300) {
            Toast.makeText(this, "目标距离超出常规可乐瓶水火箭射程范围 (5m ~ 300m)", Toast.LENGTH_SHORT).show();
            return;
        }

        int checkedId = rgSolveMode.getCheckedRadioButtonId();
        // Mode 0 only when the min-pressure button is checked; any other state, including no
        // selection, gives mode 1.
        final int modeIndex = (checkedId == R.id.rb_solve_min_p) ? 0 : 1;

        // Disabling the button until the result is posted stops this button from starting a second
        // solve while one runs.
        btnSolveTarget.setEnabled(false);
        btnSolveTarget.setText("3D 逆解与侧风补偿计算中...");

        // 重新计算相对风
        recalculateRelativeWind();
        // The solver works on the shared config from this worker thread while the UI thread keeps
        // running.
        new Thread(() -> {
            RocketPhysics.SolveResult result = RocketPhysics.solveForTarget(config, targetM, modeIndex);

            runOnUiThread(() -> {
                btnSolveTarget.setEnabled(true);
                btnSolveTarget.setText("开始反推最优发射配置");

                // The button is reset before this check so it works again even when no solution is
                // found.
                if (result.simResult == null) {
                    Toast.makeText(this, "未能找到有效解，请尝试调大容积或提高气压限制", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Kept for handleApplySolve; a failed solve leaves the previous result in place.
                lastSolveResult = result;
                trajectoryView.setTargetDistance(targetM);
                boxSolveResult.setVisibility(View.VISIBLE);

                // Water as a percentage of bottle volume: 600 ml in a 1.5 L bottle is 600 / 1500 ×
                // 100 = 40%.
                double waterVolPct = result.recommendedWaterMl / (config.bottleVolumeL * 1000.0) * 100.0;
                String yawStr;
                // Yaw below 0.5° in size is reported as needing no correction.
                if (Math.abs(result.recommendedYawDeg) < 0.5) {
                    yawStr = "0° (无需侧风修正)";
                } else if (result.recommendedYawDeg > 0) {
                    yawStr = String.format(Locale.US, "+%.1f° (向右前置配平)", result.recommendedYawDeg);
                } else {
                    yawStr = String.format(Locale.US, "%.1f° (向左前置配平)", result.recommendedYawDeg);
                }

                // Pressure is also shown in psi: 6.0 bar × 14.5038 ≈ 87 psi.
                String summary = String.format(Locale.US,
                        "【3D 最优发射配置方案 (目标 %.1fm)】\n" +
                                "▶ 规格: %s (Cd=%.2f)\n" +
                                "▶ 充气气压: %.1f bar (约 %.0f psi)\n" +
                                "▶ 推荐装水: %.0f mL (容积比 %.1f%%)\n" +
                                "▶ 发射仰角: %.0f° · 航向: %03.0f°\n" +
                                "▶ 侧风瞄准修正角: %s\n" +
                                "▶ 预估射程: %.1f m (侧漂残余: %.2f m)\n" +
                                "▶ 预计顶点高度: %.1f m · 滞空: %.1f s",
                        targetM, config.specName, config.dragCoefficient,
                        result.recommendedPressureBar, result.recommendedPressureBar * 14.5038, // bar to psi
                        result.recommendedWaterMl, waterVolPct,
                        result.recommendedAngleDeg, config.launchHeadingDeg,
                        yawStr,
                        result.predictedRangeM, result.predictedDriftM,
                        result.predictedApogeeM, result.predictedFlightTimeS
                );
                tvSolveSummary.setText(summary);
            });
        }).start();
    }

    /**
     * Copies the recommended pressure, water, angle and yaw into config; heading and wind stay as
     * they are, so the relative wind angle needs no recomputing.
     */
    private void handleApplySolve() {
        if (lastSolveResult == null) return;
        // The guard makes the four setProgress calls below run without their listeners, so the
        // simulation runs once at the end instead of four times on a half-applied config.
        isUpdatingUi = true;
        config.pressureBar = lastSolveResult.recommendedPressureBar;
        config.waterVolumeMl = lastSolveResult.recommendedWaterMl;
        config.launchAngleDeg = lastSolveResult.recommendedAngleDeg;
        config.launchYawDeg = lastSolveResult.recommendedYawDeg;

        // Inverse slider mappings: 6.0 bar gives progress 50, 45° gives 15, and +5° yaw gives 30.
        sbPressure.setProgress((int) Math.round((config.pressureBar - 1.0) * 10));
        sbWater.setProgress((int) Math.round(config.waterVolumeMl));
        sbAngle.setProgress((int) Math.round(config.launchAngleDeg - 30));
        sbYaw.setProgress((int) Math.round(config.launchYawDeg + 25));

        isUpdatingUi = false;
        updateSimulation();
        Toast.makeText(this, "已应用最优 3D 发射与侧风补偿参数！", Toast.LENGTH_SHORT).show();
    }
}
