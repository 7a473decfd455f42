/*
 * Obtains the current 10 m wind speed and direction from Open-Meteo for either a supplied point or
 * the device location. fetchEcmwfByDeviceLocation first tries a last-known fix from the GPS,
 * network and passive providers in that order, and otherwise requests one fresh fix with a
 * 4.5-second timeout. Coordinates from the network provider are converted from GCJ-02 to WGS-84
 * before fetchEcmwfWind is called. fetchEcmwfWind makes the HTTP request on a single background
 * thread, parses the "current" object into WeatherData and posts success or error to the main
 * thread. Errors found during the location lookup are delivered directly on the calling thread
 * instead.
 */
package com.nz.waterrocket;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WeatherService {
    /**
     * A single thread, so weather requests run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "WaterRocketWeather";

    public static class WeatherData {
        public double latitude;
        public double longitude;
        public double windSpeedMs;
        public double windDirectionDeg;
        /**
         * Taken from the response's "time" field, or "now" when that field is absent.
         */
        public String updateTime;
        public String sourceModel;
        public String locationName; // 调用方传入的位置名称
    }

    public interface WeatherCallback {
        void onSuccess(WeatherData data);
        void onError(String message);
    }

    /**
     * 获取设备当前定位，并查询该位置的 ECMWF 风速风向数据
     */
    public static void fetchEcmwfByDeviceLocation(Context context, WeatherCallback callback) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            // Reported synchronously on the caller's thread, unlike the posted callbacks of
            // fetchEcmwfWind.
            callback.onError("系统定位服务不可用");
            return;
        }

        // 尝试立即获取一次最后已知定位
        Location last = null;
        // The first non-null fix wins, with no check of its age or accuracy.
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (last == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last == null && lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                last = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (SecurityException e) {
            // A SecurityException from any provider query aborts the whole lookup instead of
            // trying the next provider.
            callback.onError("未获得定位权限，无法获取当前位置");
            return;
        }

        if (last != null) {
            double lat = last.getLatitude();
            double lon = last.getLongitude();
            // 网络定位按 GCJ-02 坐标处理，转换为 WGS-84
            if (LocationManager.NETWORK_PROVIDER.equals(last.getProvider())) {
                CoordinateTransform.LatLon wgs84 = CoordinateTransform.gcj02ToWgs84(lat, lon);
                lat = wgs84.lat;
                lon = wgs84.lon;
            }
            fetchEcmwfWind(lat, lon, "当前设备定位", callback);
            return;
        }

        // 若无缓存，主动拉起单次更新请求
        try {
            // A one-element array lets the listener and the timeout read and set the same flag.
            // Both run on the main looper, so whichever runs first delivers the only callback and
            // the other does nothing.
            final boolean[] hasFired = {false};
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (hasFired[0]) return;
                    hasFired[0] = true;
                    try {
                        // Stops further updates once the first fix has been handled.
                        lm.removeUpdates(this);
                    } catch (SecurityException ignored) {}
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                        CoordinateTransform.LatLon wgs84 = CoordinateTransform.gcj02ToWgs84(lat, lon);
                        lat = wgs84.lat;
                        lon = wgs84.lon;
                    }
                    fetchEcmwfWind(lat, lon, "当前实时定位", callback);
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            
            // This branch prefers the network provider over GPS, the reverse of the cached lookup
            // above, and does not use the passive provider.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
            } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
            } else {
                // No request is registered in this branch, so no timeout is scheduled.
                callback.onError("定位服务未开启，无法获取当前坐标");
                return;
            }
            
            // 超时保护（防止单次定位一直没有结果）
            mainHandler.postDelayed(() -> {
                if (!hasFired[0]) {
                    hasFired[0] = true;
                    try {
                        lm.removeUpdates(listener);
                    } catch (SecurityException ignored) {}
                    callback.onError("获取当前定位超时，请确认开启GPS");
                }
            }, 4500);
        } catch (SecurityException e) {
            // requestSingleUpdate can throw this when location permission is missing.
            callback.onError("定位权限受限: " + e.getMessage());
        } catch (Exception e) {
            callback.onError("定位请求异常: " + e.getMessage());
        }
    }

    /**
     * 根据经纬度从 Open-Meteo 拉取 ECMWF IFS 模型的当前风速风向
     */
    public static void fetchEcmwfWind(double lat, double lon, String locName, WeatherCallback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // ECMWF IFS 模型, 指定 10m 高度, 获取当前风速与风向
                String urlString = String.format(Locale.US, 
                        "%s/v1/forecast?latitude=%.4f&longitude=%.4f&current=wind_speed_10m,wind_direction_10m&wind_speed_unit=ms&models=ecmwf_ifs025", 
                        System.getProperty("waterrocket.weather.base", "https://api.open-meteo.com"), lat, lon);

                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6500);
                conn.setReadTimeout(6500);
                conn.setRequestProperty("User-Agent", "WaterRocket-Simulator/1.1.2");

                int code = conn.getResponseCode();
                // Any other status skips the body and falls through to the error post below, which
                // reports that code.
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();

                    JSONObject root = new JSONObject(result.toString());
                    // A 200 response without "current" also ends in the error post, reporting code
                    // 200.
                    if (root.has("current")) {
                        JSONObject current = root.getJSONObject("current");
                        WeatherData data = new WeatherData();
                        data.latitude = lat;
                        data.longitude = lon;
                        // Missing fields become 0.0 instead of failing, which looks the same as a
                        // reported calm from north.
                        data.windSpeedMs = current.optDouble("wind_speed_10m", 0.0);
                        data.windDirectionDeg = current.optDouble("wind_direction_10m", 0.0);
                        data.updateTime = current.optString("time", "now");
                        data.sourceModel = "ECMWF IFS";
                        data.locationName = locName;

                        // 在主线程执行UI回调
                        mainHandler.post(() -> callback.onSuccess(data));
                        // Returning here skips the error post that follows.
                        return;
                    }
                }
                mainHandler.post(() -> callback.onError("ECMWF 接口异常 (" + code + ")"));
            } catch (Exception e) {
                Log.w(TAG, "ECMWF fetch failed: " + e.getMessage());
                // Also reached on malformed JSON, because JSONObject throws JSONException.
                mainHandler.post(() -> callback.onError("网络请求超时或无连接: " + e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
}
