package com.nz.waterrocket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateTransformTest {
    private static void assertWgs(double wgsLat, double wgsLon, double gcjLat, double gcjLon) {
        CoordinateTransform.LatLon wgs = CoordinateTransform.gcj02ToWgs84(gcjLat, gcjLon);
        assertEquals(wgsLat, wgs.lat, 1e-6);
        assertEquals(wgsLon, wgs.lon, 1e-6);
    }

    @Test
    public void removesTheGcj02OffsetInsideChina() {
        // 北京天安门一带约向东北偏 150 m / 530 m，上海一带约向东南偏
        assertWgs(39.9042, 116.4074, 39.905603, 116.413642);
        assertWgs(31.2304, 121.4737, 31.228458, 121.478223);
    }

    @Test
    public void leavesCoordinatesOutsideChinaUnchanged() {
        assertWgs(-36.8485, 174.7633, -36.8485, 174.7633);
        assertWgs(51.5072, -0.1276, 51.5072, -0.1276);
        assertWgs(56.0, 120.0, 56.0, 120.0);
    }
}
