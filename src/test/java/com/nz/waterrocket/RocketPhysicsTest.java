/*
 * Exercises RocketPhysics directly, without Android. It covers the water, air and coast phases of
 * one flight and the burn times taken from them, the empty and overfilled water cases, and the
 * fallback for an unknown bottle preset. It also covers the target solver's two pressure modes, an
 * unreachable target and crosswind yaw correction. Each test builds its RocketConfig from the
 * defaults, so the expectations rest on the default 1.5 L bottle.
 */
package com.nz.waterrocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RocketPhysicsTest {
    @Test
    public void phasesRunWaterThenAirThenCoastAndBurnTimesMatchThem() {
        RocketPhysics.SimResult sim = RocketPhysics.simulate(new RocketPhysics.RocketConfig());
        // Holds the last phase seen: 0 for water, 1 for air, 2 for coast.
        int phase = 0;
        double waterEnd = 0, airEnd = 0;
        for (RocketPhysics.TrajectoryPoint p : sim.trajectory) {
            assertTrue("phase never goes back", p.phase >= phase);
            // 每段的第一个采样点记在切换后那一步的末尾：水推与空气推步长 0.2 ms，滑翔步长 10 ms
            if (p.phase == 1 && phase == 0) waterEnd = p.time - 0.0002;
            if (p.phase == 2 && phase == 1) airEnd = p.time - 0.01;
            phase = p.phase;
        }
        assertEquals(2, phase);
        // For example, a first air point at 0.0452 s puts the end of water thrust at 0.0450 s,
        // which must match a 45.0 ms water burn.
        assertEquals(waterEnd * 1000, sim.waterBurnTimeMs, 0.01);
        assertEquals((airEnd - waterEnd) * 1000, sim.airBurnTimeMs, 0.01);
        assertTrue(sim.rangeM > 20 && sim.apogeeM > 5 && sim.flightTimeS > airEnd);
        // The last trajectory point must lie exactly at ground level.
        assertEquals(0.0, sim.trajectory.get(sim.trajectory.size() - 1).y, 1e-9);
    }

    @Test
    public void noWaterStartsWithAirThrustAndOverfillIsCappedAt98Percent() {
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.waterVolumeMl = 0;
        RocketPhysics.SimResult dry = RocketPhysics.simulate(cfg);
        // With no water, the first point is already in air thrust and the water burn time is zero.
        assertEquals(1, dry.trajectory.get(0).phase);
        assertEquals(0.0, dry.waterBurnTimeMs, 0.0);

        cfg.waterVolumeMl = 1470; // 1.5 L 的 98%
        double capped = RocketPhysics.simulate(cfg).rangeM;
        cfg.waterVolumeMl = 5000;
        // 5000 ml is expected to be clamped to 98% of 1.5 L, which is 1470 ml, so both fills give
        // the same range.
        assertEquals(capped, RocketPhysics.simulate(cfg).rangeM, 1e-9);
    }

    @Test
    public void unknownPresetFallsThroughToTheStandardBottle() {
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        // Preset 0 is the 0.5 L bottle. Preset 9 matches no preset and takes the standard 1.5 L
        // values.
        RocketPhysics.applyBottlePreset(cfg, 0);
        assertEquals(0.5, cfg.bottleVolumeL, 0.0);
        RocketPhysics.applyBottlePreset(cfg, 9);
        assertEquals("1.50L 标准大可乐瓶", cfg.specName);
        assertEquals(1.5, cfg.bottleVolumeL, 0.0);
        assertEquals(0.35, cfg.dragCoefficient, 0.0);
        assertEquals(500, cfg.waterVolumeMl, 0.0);
        // 只有 500mL 预设改了流量系数，回落时保持原值
        assertEquals(0.98, cfg.dischargeCoefficient, 0.0);
    }

    @Test
    public void lowestPressureModeUndercutsTheFixedPressureMode() {
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.pressureBar = 3.5;
        // Mode 1 keeps the given pressure and searches only the other settings. These tests treat
        // 1.8 m as the hit tolerance.
        RocketPhysics.SolveResult fixed = RocketPhysics.solveForTarget(cfg, 45, 1);
        assertEquals(3.5, fixed.recommendedPressureBar, 0.0);
        assertTrue(fixed.errorM < 1.8);

        // Mode 0 searches for the lowest pressure that still hits, here 2.5 bar against the fixed
        // 3.5.
        RocketPhysics.SolveResult low = RocketPhysics.solveForTarget(cfg, 45, 0);
        assertTrue(low.errorM < 1.8);
        assertTrue(low.recommendedPressureBar < fixed.recommendedPressureBar);
        // 再低一档 (2.0 bar) 时整个网格都打不到 1.8 m 以内
        assertEquals(2.5, low.recommendedPressureBar, 0.0);
        cfg.pressureBar = 2.0;
        assertTrue(RocketPhysics.solveForTarget(cfg, 45, 1).errorM >= 1.8);
    }

    @Test
    public void unreachableTargetFallsBackToTheClosestShot() {
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        RocketPhysics.applyBottlePreset(cfg, 0);
        // 300 m is beyond a 0.5 L bottle, so the solver still returns its closest simulation.
        // errorM is then the signed shortfall, target minus distance.
        RocketPhysics.SolveResult r = RocketPhysics.solveForTarget(cfg, 300, 1);
        assertNotNull(r.simResult);
        assertTrue(r.errorM > 1.8);
        assertEquals(300 - r.simResult.totalDistanceM, r.errorM, 1e-9);
    }

    @Test
    public void crosswindIsTrimmedByYawAgainstTheDrift() {
        RocketPhysics.RocketConfig cfg = new RocketPhysics.RocketConfig();
        cfg.windSpeedMs = 5;
        cfg.windAngleDeg = 270; // 风从左侧来，火箭向右漂
        // Wind at a relative 270° pushes the rocket right, so the recommended yaw must have the
        // opposite sign to the uncorrected drift.
        RocketPhysics.SolveResult r = RocketPhysics.solveForTarget(cfg, 60, 1);
        RocketPhysics.RocketConfig unyawed = new RocketPhysics.RocketConfig();
        unyawed.windSpeedMs = 5;
        unyawed.windAngleDeg = 270;
        // Repeats the recommended shot without yaw, to measure the drift that the yaw should
        // reduce.
        unyawed.pressureBar = r.recommendedPressureBar;
        unyawed.waterVolumeMl = r.recommendedWaterMl;
        unyawed.launchAngleDeg = r.recommendedAngleDeg;
        double drift = RocketPhysics.simulate(unyawed).lateralDriftM;
        assertTrue(Math.abs(drift) > 0.4);
        assertTrue(Math.signum(r.recommendedYawDeg) == -Math.signum(drift));
        assertTrue(Math.abs(r.predictedDriftM) < Math.abs(drift));

        cfg.windSpeedMs = 0.1; // 0.2 m/s 以下不修正
        assertEquals(0.0, RocketPhysics.solveForTarget(cfg, 60, 1).recommendedYawDeg, 0.0);
    }
}
