package com.nz.waterrocket;

/**
 * 坐标系转换 — GCJ-02 (国测局加偏坐标) 转 WGS-84。
 * 中国境外的坐标不加偏，原样返回。
 */
public class CoordinateTransform {
    // Krasovsky 1940 椭球长半轴与第一偏心率平方
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static class LatLon {
        public final double lat;
        public final double lon;

        public LatLon(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * The offset has no closed-form inverse. The WGS-84 point is found by fixed-point iteration:
     * each pass shifts the guess by the gap between its own GCJ-02 image and the given point,
     * which converges to well under a centimetre in a few passes.
     */
    public static LatLon gcj02ToWgs84(double lat, double lon) {
        if (outOfChina(lat, lon)) return new LatLon(lat, lon);
        double wgsLat = lat;
        double wgsLon = lon;
        for (int i = 0; i < 10; i++) {
            double[] d = offset(wgsLat, wgsLon);
            double dLat = wgsLat + d[0] - lat;
            double dLon = wgsLon + d[1] - lon;
            wgsLat -= dLat;
            wgsLon -= dLon;
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLon) < 1e-9) break;
        }
        return new LatLon(wgsLat, wgsLon);
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** GCJ-02 减 WGS-84 的偏移量 (度)，在 WGS-84 点上求值。 */
    private static double[] offset(double lat, double lon) {
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double ellipsoidFactor = 1.0 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtEllipsoidFactor = Math.sqrt(ellipsoidFactor);
        dLat = (dLat * 180.0) / ((A * (1.0 - EE)) / (ellipsoidFactor * sqrtEllipsoidFactor) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtEllipsoidFactor * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }
}
