/*
 * Checks gcj02ToWgs84 to within 1e-6 degrees against one Beijing pair and two points outside its
 * bounding box: one in the southern hemisphere and one at latitude 56, just above the 55.8271
 * limit.
 */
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
        // 北京一带加偏约向北 150 m、向东 530 m
        assertWgs(39.9042, 116.4074, 39.905603, 116.413642);
    }

    @Test
    public void leavesCoordinatesOutsideChinaUnchanged() {
        assertWgs(-36.8485, 174.7633, -36.8485, 174.7633);
        assertWgs(56.0, 120.0, 56.0, 120.0);
    }
}
