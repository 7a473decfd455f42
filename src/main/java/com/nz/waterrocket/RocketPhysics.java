/*
 * Simulates the three-dimensional flight of a pressurised bottle rocket and searches launch
 * settings that reach a requested horizontal distance. simulate turns a RocketConfig into SI
 * quantities and steps an eight-value state (position, velocity, air volume, air mass) with
 * fixed-step RK4, calling computeDerivatives four times per step. It moves through water thrust,
 * air thrust and coasting until ground contact, then fills a SimResult and its DispersionCloud.
 * solveForTarget calls simulate on a grid of pressures, water fractions and angles, then
 * optionally sweeps yaw to cancel wind drift. Each call builds its own state, and the shared
 * fields are constants.
 */
package com.nz.waterrocket;

import java.util.ArrayList;
import java.util.List;

/**
 * 三维飞行仿真引擎 (四阶龙格-库塔 RK4)
 * 统一参数映射: 角度, 偏航角, 坐标系推导
 */
public class RocketPhysics {
    // 物理常数
    public static final double G = 9.80665;
    /**
     * Sea-level air density, used only for aerodynamic drag outside the bottle.
     */
    public static final double RHO_AIR = 1.205;
    public static final double RHO_WATER = 1000.0;
    public static final double R_AIR = 287.05;
    public static final double GAMMA = 1.4;
    public static final double P_ATM = 101325.0;
    /**
     * Starting temperature of the compressed air, used with R_AIR to derive the initial air mass
     * and the ambient-density mass threshold.
     */
    public static final double T0 = 293.15; // 20°C

    // 瓶子参数结构体
    public static class RocketConfig {
        /**
         * Defaults match preset 2 in applyBottlePreset except for the spec name text.
         */
        public String specName = "1.5L 标准可乐瓶";
        public double bottleVolumeL = 1.5;
        public double bottleDiameterMm = 90;
        public double nozzleDiameterMm = 21;
        public double dryMassG = 150;
        public double dragCoefficient = 0.35;
        public double dischargeCoefficient = 0.98;
        
        // 条件参数
        public double launchRailLengthM = 1.0; // 轨道长度 (米)
        public double launchAngleDeg = 45;     // 俯仰发射角度 (相对于地平线)
        public double launchHeadingDeg = 90;   // 基准方位角
        public double launchYawDeg = 0;        // 相对基准方位角的偏航角
        public double pressureBar = 4.5;       // 气压 (bar)
        public double waterVolumeMl = 500;     // 发射时的水量
        public double windSpeedMs = 0;         // 风速
        public double meteoWindDirectionDeg = 0; // 气象台风向
        /**
         * simulate builds the wind vector from this angle: 0° points the air motion toward −x and
         * 90° toward −z.
         */
        public double windAngleDeg = 0;        // 内部物理风向 (仿真使用)
    }

    // 轨迹状态点
    public static class TrajectoryPoint {
        public final float x, y, z; // x: 前方, y: 高度, z: 横向
        public final float vx, vy, vz;
        public final float time;
        public final int phase; // 0=水推, 1=空气推, 2=无动力飞行
        // 受力物理参数
        public float thrust = 0f;    // N
        public float pressure = 0f;  // Pa
        public float accel = 0f;     // m/s²
        public float mass = 0f;      // kg

        /**
         * Leaves thrust, pressure, accel and mass at 0, so points built this way carry kinematics
         * only.
         */
        public TrajectoryPoint(float x, float y, float z, float vx, float vy, float vz, float time, int phase) {
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.time = time; this.phase = phase;
        }

        public TrajectoryPoint(float x, float y, float z, float vx, float vy, float vz, float time, int phase,
                               float thrust, float pressure, float accel, float mass) {
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.time = time; this.phase = phase;
            this.thrust = thrust;
            this.pressure = pressure;
            this.accel = accel;
            this.mass = mass;
        }
    }

    // 仿真结果
    public static class SimResult {
        public double rangeM = 0;        // 纵向总程
        public double lateralDriftM = 0; // 横向偏移
        public double totalDistanceM = 0; // 水平总距离
        public double deflectionDeg = 0;  // 横向偏折角度
        public double apogeeM = 0;       // 最高飞行高度
        public double maxSpeedMs = 0;    // 飞行过程中最高瞬时速度 (m/s)
        public double maxSpeedKmh = 0;   // 飞行过程中最高瞬时速度 (km/h)
        public double flightTimeS = 0;   // 飞行总滞空时间
        public double waterBurnTimeMs = 0; // 水推阶段消耗时间 (ms)
        public double airBurnTimeMs = 0;   // 空气推阶段消耗时间 (ms)
        public double impactSpeedMs = 0;   // 触地瞬时速度
        public double impactEnergyJ = 0;   // 冲击动能

        // 运动极值
        public double maxThrustN = 0;      // 最大推力 (N)
        public double maxAccelerationG = 0; // 最大加速度 (G)

        /**
         * simulate fills this with the launch point, periodic samples, one point at each phase
         * change and a final ground-contact point.
         */
        public List<TrajectoryPoint> trajectory = new ArrayList<>();
        public DispersionCloud dispersion = new DispersionCloud();
    }

    // 统计散射云包
    public static class DispersionCloud {
        public double semiMajorX = 0; // 纵向长轴
        public double semiMinorZ = 0; // 横向短轴
        public double cepRadiusM = 0; // 圆概率误差半径
    }

    /**
     * 快速瓶型预设覆盖
     */
    public static void applyBottlePreset(RocketConfig cfg, int presetId) {
        // Case 2 and default share one branch, so unknown ids get the 1.5 L set. Only case 0
        // resets dischargeCoefficient, and no case touches nozzle diameter, pressure or angles.
        switch (presetId) {
            case 0: // 500mL 双瓶体
                cfg.specName = "500mL 双瓶体(软头+尾翼)";
                cfg.bottleVolumeL = 0.5;
                cfg.bottleDiameterMm = 66;
                cfg.dryMassG = 95;
                cfg.dragCoefficient = 0.25; // 减阻降低
                cfg.dischargeCoefficient = 0.98;
                cfg.waterVolumeMl = 165; // 33% 水量
                break;
            case 1: // 1.25L 可乐瓶
                cfg.specName = "1.25L 中号可乐瓶";
                cfg.bottleVolumeL = 1.25;
                cfg.bottleDiameterMm = 88;
                cfg.dryMassG = 130;
                cfg.dragCoefficient = 0.33;
                cfg.waterVolumeMl = 410; // 33% 水量
                break;
            case 2: // 1.5L 标准
            default:
                cfg.specName = "1.50L 标准大可乐瓶";
                cfg.bottleVolumeL = 1.5;
                cfg.bottleDiameterMm = 90;
                cfg.dryMassG = 150;
                cfg.dragCoefficient = 0.35;
                cfg.waterVolumeMl = 500;
                break;
            case 3: // 2.0L 加大重型
                cfg.specName = "2.00L 加大重型可乐瓶";
                cfg.bottleVolumeL = 2.0;
                cfg.bottleDiameterMm = 104;
                cfg.dryMassG = 185;
                cfg.dragCoefficient = 0.38;
                cfg.waterVolumeMl = 660; // 33% 水量
                break;
        }
    }

    /**
     * 执行三维空间 RK4 仿真
     */
    public static SimResult simulate(RocketConfig cfg) {
        SimResult res = new SimResult();

        // 单位换算: L -> m^3
        double v0 = Math.max(0.0001, cfg.bottleVolumeL * 0.001);
        double vWater0 = Math.max(0, cfg.waterVolumeMl * 0.000001);
        // A full or overfull bottle is capped at 98% water so vAir0 stays positive, which keeps
        // the later gas-mass and pressure ratios finite.
        if (vWater0 >= v0) vWater0 = v0 * 0.98;
        double vAir0 = v0 - vWater0;

        double nozzleDiameter = Math.max(0.001, cfg.nozzleDiameterMm * 0.001);
        double nozzleRadius = nozzleDiameter * 0.5;
        // The bottle diameter is forced to at least 1.05 times the nozzle diameter, so A_ratio
        // stays below 1 and the area correction below stays positive.
        double bottleRadius = Math.max(nozzleDiameter * 1.05, cfg.bottleDiameterMm * 0.001) * 0.5;
        double dryMass = Math.max(0.01, cfg.dryMassG * 0.001);
        double A_nozzle = Math.PI * nozzleRadius * nozzleRadius;
        double A_bottle = Math.PI * bottleRadius * bottleRadius;
        double cD = Math.max(0.05, cfg.dragCoefficient);
        // A non-positive value falls back to 0.98, then the result is clamped to [0.5, 1.0]; for
        // example 1.2 becomes 1.0 and 0.3 becomes 0.5.
        double cDischarge = Math.max(0.5, Math.min(1.0, cfg.dischargeCoefficient > 0 ? cfg.dischargeCoefficient : 0.98));
        double A_ratio = A_nozzle / A_bottle;
        // With the default 21 mm nozzle and 90 mm bottle, A_nozzle ≈ 3.46e-4 m², A_bottle ≈
        // 6.36e-3 m², the ratio ≈ 0.054 and the correction ≈ 0.997.
        double nozzleAreaCorrection = Math.max(0.05, 1.0 - A_ratio * A_ratio);
        // The input is gauge pressure, so atmospheric is added: 4.5 bar gives 450000 + 101325 =
        // 551325 Pa absolute, and a negative input counts as 0.
        double pInitial = Math.max(0, cfg.pressureBar * 100000.0) + P_ATM;

        // Ideal-gas mass of the initial air: 551325 × 0.001 / (287.05 × 293.15) ≈ 0.00655 kg, so
        // the default launch mass is about 0.5 + 0.15 + 0.0066 ≈ 0.657 kg.
        double massAir0 = (pInitial * vAir0) / (R_AIR * T0);
        double mInitial = vWater0 * RHO_WATER + dryMass + massAir0;

        // 初始状态向量
        double x = 0.0; // 纵向距离
        double y = 0.0; // 高度
        double z = 0.0; // 横向偏移
        double vx = 0.0;
        double vy = 0.0;
        double vz = 0.0;
        double vol = vAir0;
        double massAir = massAir0;

        // Phase 1 starts directly when the water volume is at most 0.1 mL.
        int phase = (vWater0 <= 1e-7) ? 1 : 0;

        // 单位换算与初始发射向量解析 (三维)
        double launchRad = Math.toRadians(cfg.launchAngleDeg);
        double yawRad = Math.toRadians(cfg.launchYawDeg);
        
        // 初始轨道向量 Ux (前方), Uy (垂直), Uz (横向)
        double launchDirX = Math.cos(launchRad) * Math.cos(yawRad);
        double launchDirY = Math.sin(launchRad);
        double launchDirZ = Math.cos(launchRad) * Math.sin(yawRad);

        // 风速矢量
        double windRad = Math.toRadians(cfg.windAngleDeg);
        double windVx = -cfg.windSpeedMs * Math.cos(windRad);
        double windVz = -cfg.windSpeedMs * Math.sin(windRad);

        // 水喷完时 (空气膨胀至整瓶) 的绝热状态，作为空气推进阶段的基准
        double pCached = pInitial * Math.pow(vAir0 / v0, GAMMA);
        double tCached = T0 * Math.pow(pCached / pInitial, (GAMMA - 1.0) / GAMMA);
        double airDensityCached = pCached / (Math.max(100.0, tCached) * R_AIR);
        // 瓶内空气降到大气压时的剩余质量
        double massAirEmptyApprox = v0 * P_ATM / (R_AIR * T0);

        // −1 marks that the water phase has not ended yet; 0 means the run began without water.
        double tWaterEnd = (phase == 1) ? 0.0 : -1.0;

        // 初始状态轨迹点
        res.trajectory.add(new TrajectoryPoint((float)x, (float)y, (float)z, (float)vx, (float)vy, (float)vz, 0, phase, 0f, (float)pInitial, 0f, (float)mInitial));

        // 时间步长
        double dt = (phase == 2) ? 0.01 : 0.0002;
        
        double tAirEnd = -1.0;
        // The first sample comes after 15 ms; later samples follow every 5 ms under thrust and
        // every 20 ms when coasting.
        double nextSampleTime = 0.015;
        double t = 0.0;
        double apogeeM = 0.0;

        // 最高速度统计
        double maxSpeedMs = 0.0;
        double maxAccelMs2 = 0.0;
        double maxThrustN = 0.0;

        // 发射轨道状态缓存 (初始为发射方向)
        double ux_l = launchDirX;
        double uy_l = launchDirY;
        double uz_l = launchDirZ;

        // 四阶 RK4 求解主循环 (最多 60 秒)
        while (t < 60.0) {
            // 最高速度采样
            double currentSpeedSq = vx*vx + vy*vy + vz*vz;
            double currentSpeed = Math.sqrt(currentSpeedSq);
            if (currentSpeed > maxSpeedMs) maxSpeedMs = currentSpeed;

            // 最高飞行高度采样 (y)
            if (y > apogeeM) apogeeM = y;

            // 阶段切换
            if (phase == 0 && vol >= v0) {
                // 水已喷完，切入空气推进阶段
                pCached = pInitial * Math.pow(vAir0 / v0, GAMMA);
                tCached = T0 * Math.pow(pCached / pInitial, (GAMMA - 1.0) / GAMMA);
                airDensityCached = pCached / (Math.max(100.0, tCached) * R_AIR);
                vol = v0;
                massAir = massAir0;
                tWaterEnd = t;
                phase = 1;
            } else if (phase == 1) {
                // The pressure follows from the density ratio on the same adiabat: at the switch
                // massAir / v0 equals airDensityCached, so the pressure starts at pCached and
                // falls as mass leaves.
                double airPressureNow = airDensityCached > 0.0
                        ? pCached * Math.pow(massAir / v0 / airDensityCached, GAMMA)
                        : P_ATM;
                // Thrust ends when either the pressure or the mass reaches its ambient level,
                // whichever is hit first.
                if (airPressureNow <= P_ATM || massAir <= massAirEmptyApprox) {
                    // 空气推力耗尽，进入无动力飞行
                    tAirEnd = t;
                    phase = 2;
                    dt = 0.01;
                }
            }

            // --- RK4 积分演化 ---
            // 在每步开始时，更新火箭机首方向 ux_l, uy_l, uz_l，使其受风和空气动力学衰减影响
            // Until the rocket is rail-length from the origin, the nose stays on the launch
            // vector, so weathercocking begins only after leaving the rail. Below 0.4 m/s the nose
            // keeps its previous direction, which keeps the divisions by speed away from zero.
            if (Math.sqrt(x*x + y*y + z*z) < cfg.launchRailLengthM) {
                // 直接在轨道上，锁定方向
                ux_l = launchDirX;
                uy_l = launchDirY;
                uz_l = launchDirZ;
            } else if (currentSpeed > 0.4) {
                // 飞行中，机头向速度相对风速的方向旋转（迎风稳定性）
                double alignTimeConstant = (phase == 2) ? 0.12 : 0.4;
                double alpha = 1.0 - Math.exp(-dt / alignTimeConstant);
                
                // 相对空气的速度
                double relativeVx = vx - windVx;
                double relativeVz = vz - windVz;
                double relativeSpeed = Math.sqrt(relativeVx*relativeVx + vy*vy + relativeVz*relativeVz);
                
                // The ground-velocity direction is the fallback target when the air-relative speed
                // is too small to divide by.
                double targetX = vx / currentSpeed;
                double targetY = vy / currentSpeed;
                double targetZ = vz / currentSpeed;

                if (relativeSpeed > 0.4) {
                    // The target blends 88% of the ground-velocity direction with 12% of the
                    // air-relative direction, which turns the nose slightly into the wind.
                    targetX = 0.88 * (vx / currentSpeed) + 0.12 * (relativeVx / relativeSpeed);
                    targetY = 0.88 * (vy / currentSpeed) + 0.12 * (vy / relativeSpeed);
                    targetZ = 0.88 * (vz / currentSpeed) + 0.12 * (relativeVz / relativeSpeed);
                }
                
                double normT = Math.sqrt(targetX*targetX + targetY*targetY + targetZ*targetZ);
                if (normT > 1e-6) {
                    targetX /= normT; targetY /= normT; targetZ /= normT;
                }
                
                // Linear interpolation between unit vectors shortens them, so the result is
                // normalised again to keep the thrust direction a unit vector.
                ux_l = ux_l + (targetX - ux_l) * alpha;
                uy_l = uy_l + (targetY - uy_l) * alpha;
                uz_l = uz_l + (targetZ - uz_l) * alpha;
                
                double normL = Math.sqrt(ux_l*ux_l + uy_l*uy_l + uz_l*uz_l);
                if (normL > 1e-6) {
                    ux_l /= normL; uy_l /= normL; uz_l /= normL;
                }
            }

            // Every computeDerivatives call overwrites aux, so aux holds the last stage unless it
            // is read right after a call.
            double[] k1 = new double[8]; // dx, dy, dz, dvx, dvy, dvz, dvol, dmassAir
            double[] k2 = new double[8];
            double[] k3 = new double[8];
            double[] k4 = new double[8];
            double[] aux = new double[4]; // mass, thrust, pressure during RK4

            // 计算 Step 1
            computeDerivatives(phase, x, y, z, vx, vy, vz, vol, massAir, ux_l, uy_l, uz_l, windVx, windVz, v0, vAir0, pInitial, pCached, tCached, airDensityCached, dryMass, massAir0, A_nozzle, A_bottle, nozzleAreaCorrection, cDischarge, cD, k1, aux);

            // 物理参数提取
            double stepThrust = aux[1];
            double stepMass = aux[0];
            double stepPressure = aux[2];
            // Net acceleration, gravity and drag included, so a body in free fall without drag
            // reads exactly 1 G.
            double stepAccel = Math.sqrt(k1[3]*k1[3] + k1[4]*k1[4] + k1[5]*k1[5]);
            
            if (stepThrust > maxThrustN) maxThrustN = stepThrust;
            if (stepAccel > maxAccelMs2) maxAccelMs2 = stepAccel;

            // Classic RK4: two half-step stages from k1 and k2, one full-step stage from k3, then
            // weights 1, 2, 2, 1 over six.
            double halfDt = dt * 0.5;
            computeDerivatives(phase, x + k1[0]*halfDt, y + k1[1]*halfDt, z + k1[2]*halfDt, vx + k1[3]*halfDt, vy + k1[4]*halfDt, vz + k1[5]*halfDt, vol + k1[6]*halfDt, massAir + k1[7]*halfDt, ux_l, uy_l, uz_l, windVx, windVz, v0, vAir0, pInitial, pCached, tCached, airDensityCached, dryMass, massAir0, A_nozzle, A_bottle, nozzleAreaCorrection, cDischarge, cD, k2, aux);

            computeDerivatives(phase, x + k2[0]*halfDt, y + k2[1]*halfDt, z + k2[2]*halfDt, vx + k2[3]*halfDt, vy + k2[4]*halfDt, vz + k2[5]*halfDt, vol + k2[6]*halfDt, massAir + k2[7]*halfDt, ux_l, uy_l, uz_l, windVx, windVz, v0, vAir0, pInitial, pCached, tCached, airDensityCached, dryMass, massAir0, A_nozzle, A_bottle, nozzleAreaCorrection, cDischarge, cD, k3, aux);

            computeDerivatives(phase, x + k3[0]*dt, y + k3[1]*dt, z + k3[2]*dt, vx + k3[3]*dt, vy + k3[4]*dt, vz + k3[5]*dt, vol + k3[6]*dt, massAir + k3[7]*dt, ux_l, uy_l, uz_l, windVx, windVz, v0, vAir0, pInitial, pCached, tCached, airDensityCached, dryMass, massAir0, A_nozzle, A_bottle, nozzleAreaCorrection, cDischarge, cD, k4, aux);

            double dtSixth = dt / 6.0;
            x = x + dtSixth * (k1[0] + 2*k2[0] + 2*k3[0] + k4[0]);
            y = y + dtSixth * (k1[1] + 2*k2[1] + 2*k3[1] + k4[1]);
            z = z + dtSixth * (k1[2] + 2*k2[2] + 2*k3[2] + k4[2]);
            vx = vx + dtSixth * (k1[3] + 2*k2[3] + 2*k3[3] + k4[3]);
            vy = vy + dtSixth * (k1[4] + 2*k2[4] + 2*k3[4] + k4[4]);
            vz = vz + dtSixth * (k1[5] + 2*k2[5] + 2*k3[5] + k4[5]);
            
            // Only the reservoir variable of the current phase is advanced. vol stays frozen after
            // the water phase, and massAir stays at massAir0 during it.
            if (phase == 0) {
                vol = vol + dtSixth * (k1[6] + 2*k2[6] + 2*k3[6] + k4[6]);
            } else if (phase == 1) {
                massAir = massAir + dtSixth * (k1[7] + 2*k2[7] + 2*k3[7] + k4[7]);
                // Keeps the air mass from going negative after an overshooting step.
                if (massAir < 0) massAir = 0;
            }

            t += dt;

            // 采样轨迹点 (记录完整的物理字段)
            if (t >= nextSampleTime || phase != res.trajectory.get(res.trajectory.size() - 1).phase) {
                res.trajectory.add(new TrajectoryPoint((float)x, (float)Math.max(0, y), (float)z, (float)vx, (float)vy, (float)vz, (float)t, phase, (float)stepThrust, (float)stepPressure, (float)stepAccel, (float)stepMass));
                nextSampleTime = ((phase == 2) ? 0.02 : 0.005) + t;
            }

            // 触地检测与前一拍进行线性同步切分
            if (y < 0 && t > 0.05) {
                // The previous height is estimated by stepping back with the current vy. alpha is
                // the fraction of the step before the crossing: for example yPrev = 0.3 and y =
                // −0.1 give alpha = 0.75. If yPrev ≤ 0, alpha stays 0 and x, z and t roll back to
                // the start of the step.
                double yPrev = y - vy * dt;
                double alpha = 0.0;
                if (yPrev > 0 && vy != 0) {
                    alpha = yPrev / (yPrev - y);
                }
                x = x - vx * dt + vx * dt * alpha;
                z = z - vz * dt + vz * dt * alpha;
                t = t - dt + dt * alpha;
                
                // Velocity is not rolled back, so the impact point keeps the velocity at the end
                // of the step.
                res.trajectory.add(new TrajectoryPoint((float)x, 0f, (float)z, (float)vx, (float)vy, (float)vz, (float)t, phase, 0f, (float)P_ATM, 0f, (float)dryMass));
                break;
            }
        }

        // 结算仿真结果
        res.rangeM = Math.max(0.0, x);
        res.lateralDriftM = z;
        res.totalDistanceM = Math.hypot(x, z);
        // Deflection uses x floored at 1 mm to keep atan2 defined near zero range; for example x =
        // 50 and z = 5 give about 5.71°.
        res.deflectionDeg = Math.toDegrees(Math.atan2(z, Math.max(0.001, x)));
        res.apogeeM = apogeeM;
        res.maxSpeedMs = maxSpeedMs;
        res.maxSpeedKmh = maxSpeedMs * 3.6;
        res.flightTimeS = t;
        // Covers both the −1 marker and a run that began with no water.
        res.waterBurnTimeMs = (tWaterEnd > 0 ? tWaterEnd : 0) * 1000.0;
        // tAirEnd stays −1 if coasting never began, which gives 0.
        res.airBurnTimeMs = (tAirEnd > tWaterEnd ? tAirEnd - tWaterEnd : 0) * 1000.0;
        res.impactSpeedMs = Math.sqrt(vx*vx + vy*vy + vz*vz);
        // Kinetic energy is taken with the dry mass only, ignoring any air left in the bottle.
        res.impactEnergyJ = 0.5 * dryMass * res.impactSpeedMs * res.impactSpeedMs;

        res.maxThrustN = maxThrustN;
        res.maxAccelerationG = maxAccelMs2 / G;

        // 计算散射云包 (受风、射程、偏移综合影响)
        calculateDispersionCloud(res, cfg);

        return res;
    }

    /**
     * 物理计算本构方程组（计算瞬时导数）
     */
    private static void computeDerivatives(int phase, double x, double y, double z, double vx, double vy, double vz, double vol, double massAir, double ux_l, double uy_l, double uz_l, double windVx, double windVz, double v0, double vAir0, double pInitial, double pCached, double tCached, double airDensityCached, double dryMass, double massAir0, double A_nozzle, double A_bottle, double nozzleAreaCorrection, double cDischarge, double cD, double[] derivs, double[] aux) {
        double thrust = 0;
        double pressureVal = P_ATM;
        double dvol = 0;
        double dmassAir = 0;
        double mTotal_aux = dryMass;

        if (phase == 0) {
            // Clamped to [vAir0, v0] because the half and full trial stages can push vol past the
            // bottle volume.
            double vol_cl = Math.max(vAir0, Math.min(v0, vol));
            // Adiabatic expansion: with defaults, vol = 0.00125 m³ gives 551325 × 0.8^1.4 ≈ 403
            // kPa.
            double p_eff = pInitial * Math.pow(vAir0 / vol_cl, GAMMA);
            double dV = Math.max(0, v0 - vol_cl);
            // dV is the remaining water volume in m³, multiplied by RHO_WATER for its mass. Air mass
            // is held at massAir0 throughout this phase.
            double mRemaining = dryMass + dV * RHO_WATER + massAir0;
            mTotal_aux = mRemaining;
            // Water jet thrust is momentum flux ρv²A with v² = 2ΔP/ρ, that is 2·ΔP·A. At default
            // launch this is 0.98 × 2 × 3.46e-4 m² × 450000 Pa ≈ 305 N.
            double thrustArea = cDischarge * 2.0 * A_nozzle;
            double dP = p_eff - P_ATM;
            // A rough axial acceleration from pressure alone, used only to estimate how strongly
            // the water column is pressed against the nozzle.
            double accelEst = Math.max(0, dP) * thrustArea / mRemaining;
            
            // 水柱在加速度与重力作用下对喷口产生的附加压力
            double effectiveGravity = G * uy_l;
            // Adds the head of a water column of height dV / A_bottle under gravity along the nose
            // plus any extra acceleration; default launch water stands about 0.079 m tall.
            double pEffAdjusted = Math.max(0, dP + (effectiveGravity + Math.max(0, accelEst - effectiveGravity)) * RHO_WATER * (dV / A_bottle));
            
            // 喷水体积流量即空气体积增长率
            dvol = cDischarge * A_nozzle * Math.sqrt(2.0 * pEffAdjusted / (RHO_WATER * nozzleAreaCorrection));
            thrust = thrustArea * pEffAdjusted;
            pressureVal = p_eff;
        } else if (phase == 1) {
            // Flooring the air mass keeps density and pressure from reaching zero in the power
            // laws.
            double massAirActive = Math.max(1e-6, massAir);
            double airDensity = massAirActive / v0;
            mTotal_aux = dryMass + massAirActive;
            double airPressureNow = pCached * Math.pow(airDensity / Math.max(1e-6, airDensityCached), GAMMA);
            // Flooring at atmospheric pressure keeps the nozzle flow from reversing and the thrust
            // from going negative.
            airPressureNow = Math.max(P_ATM, airPressureNow);
            pressureVal = airPressureNow;
            
            double airTempNow = tCached * Math.pow(airPressureNow / Math.max(1.0, pCached), (GAMMA - 1.0) / GAMMA);
            airTempNow = Math.max(80.0, airTempNow);
            
            double airHoleArea = cDischarge * A_nozzle;
            // 声速 (壅塞) 喷流时的喷口压力
            double pCritical = airPressureNow * Math.pow(2.0 / (GAMMA + 1.0), GAMMA / (GAMMA - 1.0));
            
            double exhaustPressure, exhaustVelocity, exhaustTemp, exhaustDensity;
            if (pCritical > P_ATM) {
                exhaustPressure = pCritical;
                // In choked flow the exit temperature is 2/(γ+1) ≈ 0.833 of the bottle
                // temperature, and the exit velocity is the local speed of sound.
                exhaustTemp = airTempNow * (2.0 / (GAMMA + 1.0));
                exhaustVelocity = Math.sqrt(GAMMA * R_AIR * exhaustTemp);
                exhaustDensity = pCritical / (R_AIR * Math.max(50.0, exhaustTemp));
            } else {
                // In subsonic flow the gas expands isentropically to ambient pressure, so the
                // pressure term of the thrust is zero.
                exhaustPressure = P_ATM;
                double pRatio = Math.max(1e-4, P_ATM / airPressureNow);
                exhaustTemp = airTempNow * Math.pow(pRatio, (GAMMA - 1.0) / GAMMA);
                exhaustTemp = Math.max(80.0, exhaustTemp);
                exhaustVelocity = Math.sqrt(2.0 * GAMMA / (GAMMA - 1.0) * R_AIR * airTempNow * Math.max(0, 1.0 - Math.pow(pRatio, (GAMMA - 1.0) / GAMMA)));
                exhaustDensity = P_ATM / (R_AIR * Math.max(50.0, exhaustTemp));
            }
            
            double airMassFlow = airHoleArea * exhaustDensity * exhaustVelocity;
            // Thrust is the momentum flux plus the excess exit pressure over the nozzle area; the
            // air leaving sets the air-mass rate.
            thrust = A_nozzle * (exhaustPressure - P_ATM) + airMassFlow * exhaustVelocity;
            dmassAir = -airMassFlow;
        }

        // 计算阻力 (考虑相对于地面的风速)
        double relativeVx = vx - windVx;
        double relativeVz = vz - windVz;
        double speed = Math.sqrt(relativeVx*relativeVx + vy*vy + relativeVz*relativeVz);
        // Wind is horizontal only, so vy is used as is.
        double dragForce = 0.5 * RHO_AIR * cD * A_bottle * (speed * speed);
        double dragX = (speed > 1e-4) ? -dragForce * (relativeVx / speed) : 0;
        double dragY = (speed > 1e-4) ? -dragForce * (vy / speed) : 0;
        double dragZ = (speed > 1e-4) ? -dragForce * (relativeVz / speed) : 0;
        
        double gravityX = 0;
        // Gravity is a force on the current total mass, so dividing by mass below gives exactly
        // −G.
        double gravityY = -G * mTotal_aux;
        double gravityZ = 0;

        // Thrust acts along the nose direction passed in, not along the velocity.
        double ax = (thrust * ux_l + dragX + gravityX) / mTotal_aux;
        double ay = (thrust * uy_l + dragY + gravityY) / mTotal_aux;
        double az = (thrust * uz_l + dragZ + gravityZ) / mTotal_aux;

        derivs[0] = vx;
        derivs[1] = vy;
        derivs[2] = vz;
        derivs[3] = ax;
        derivs[4] = ay;
        derivs[5] = az;
        derivs[6] = dvol;
        derivs[7] = dmassAir;

        aux[0] = mTotal_aux;
        aux[1] = thrust;
        aux[2] = pressureVal;
    }

    /**
     * Empirical spread: range 60 m, drift 3 m and wind 2 m/s give sigmaX = 2.62 and sigmaZ = 2.14,
     * semi-axes 5.50 and 4.49, and a CEP of about 5.90 m. The floors keep the axes at least 3.78 m
     * and 2.52 m.
     */
    private static void calculateDispersionCloud(SimResult res, RocketConfig cfg) {
        // 散开半径与射程、横向偏移及风速正相关
        double sigmaX = Math.max(1.8, 0.032 * res.rangeM + 0.35 * cfg.windSpeedMs);
        double sigmaZ = Math.max(1.2, 0.18 * Math.abs(res.lateralDriftM) + 0.30 * cfg.windSpeedMs + 1.0);
        
        res.dispersion.semiMajorX = sigmaX * 2.1;
        res.dispersion.semiMinorZ = sigmaZ * 2.1;
        res.dispersion.cepRadiusM = (res.dispersion.semiMajorX + res.dispersion.semiMinorZ) * 0.59;
    }

    /**
     * 求解结果
     */
    public static class SolveResult {
        public double recommendedPressureBar;
        public double recommendedWaterMl;
        public double recommendedAngleDeg;
        public double recommendedYawDeg = 0; // 偏航方位调校角度
        public double predictedRangeM = 0;
        public double predictedDriftM = 0;
        public double predictedApogeeM = 0;
        public double predictedFlightTimeS = 0;
        public double errorM;
        public SimResult simResult = null;
    }

    /**
     * 穷举优化求解器
     */
    public static SolveResult solveForTarget(RocketConfig baseConfig, double targetDistanceM, int solveMode) {
        SolveResult bestResult = new SolveResult();
        bestResult.errorM = 1e9;
        // The trial config is a separate object, so baseConfig is never modified. Water, angle and
        // pressure are set inside the loops.
        RocketConfig trialCfg = new RocketConfig();
        
        // 复制基础参数
        trialCfg.specName = baseConfig.specName;
        trialCfg.bottleVolumeL = baseConfig.bottleVolumeL;
        trialCfg.bottleDiameterMm = baseConfig.bottleDiameterMm;
        trialCfg.nozzleDiameterMm = baseConfig.nozzleDiameterMm;
        trialCfg.dryMassG = baseConfig.dryMassG;
        trialCfg.dragCoefficient = baseConfig.dragCoefficient;
        trialCfg.dischargeCoefficient = baseConfig.dischargeCoefficient;
        trialCfg.launchRailLengthM = baseConfig.launchRailLengthM;
        trialCfg.launchHeadingDeg = baseConfig.launchHeadingDeg;
        trialCfg.windSpeedMs = baseConfig.windSpeedMs;
        trialCfg.windAngleDeg = baseConfig.windAngleDeg;
        trialCfg.launchYawDeg = 0; // 求解时先不偏航，由后续微调补偿

        // Mode 1 keeps the current pressure; every other mode sweeps 11 pressures from 2.0 to 7.0
        // bar in ascending order.
        double[] pTrial;
        if (solveMode == 1) { // 固定使用当前气压
            pTrial = new double[]{baseConfig.pressureBar};
        } else { // 遍历 2.0 -> 7.0 bar
            pTrial = new double[]{2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0, 5.5, 6.0, 6.5, 7.0};
        }

        // For a 1.5 L bottle, the fraction 0.33 gives round(495.0) = 495 mL.
        double maxVolMl = trialCfg.bottleVolumeL * 1000.0;
        double[] waterFractions = {0.18, 0.22, 0.26, 0.30, 0.33, 0.36, 0.40, 0.45};

        double bestPressureFound = 1e9;
        // 第一遍：寻找误差小于 1.8 米的方案（模式 0 优先采用低压）
        for (double p : pTrial) {
            trialCfg.pressureBar = p;
            for (double wf : waterFractions) {
                trialCfg.waterVolumeMl = Math.round(wf * maxVolMl);
                // 17 angles from 34° to 66°, so a full first pass runs up to 11 × 8 × 17 = 1496
                // simulations.
                for (double ang = 34; ang <= 66; ang += 2.0) {
                    trialCfg.launchAngleDeg = ang;
                    trialCfg.launchYawDeg = 0; // 调优内层不考虑风偏，专注距离拟合
                    SimResult sim = simulate(trialCfg);
                    double err = Math.abs(sim.totalDistanceM - targetDistanceM);
                    // Only solutions within 1.8 m qualify. In mode 0 a clearly lower pressure
                    // always replaces the best, an equal pressure needs a smaller error, and a
                    // higher pressure is skipped. In other modes only the error decides.
                    if (err < 1.8) {
                        if (bestResult.simResult != null) {
                            if (solveMode == 0) {
                                // 模式 0: 优先采用低压方案
                                if (p < bestPressureFound - 0.05) {
                                    // 有更低气压的解：优先采用
                                } else if (Math.abs(p - bestPressureFound) <= 0.05){
                                    // 气压相同：取误差更小的
                                    if (err >= bestResult.errorM) continue;
                                } else {
                                    // 气压更高：跳过
                                    continue;
                                }
                            } else {
                                if (err >= bestResult.errorM) continue;
                            }
                        }
                        
                        bestResult.errorM = err;
                        bestResult.recommendedPressureBar = p;
                        bestResult.recommendedWaterMl = trialCfg.waterVolumeMl;
                        bestResult.recommendedAngleDeg = ang;
                        bestResult.predictedRangeM = sim.rangeM;
                        bestResult.predictedDriftM = sim.lateralDriftM;
                        bestResult.predictedApogeeM = sim.apogeeM;
                        bestResult.predictedFlightTimeS = sim.flightTimeS;
                        bestResult.simResult = sim;
                        bestPressureFound = p;
                    }
                }
            }
            // 如果在当前压力下已经找到了很好的解，就不再往更高气压遍历了
            if (solveMode == 0 && bestResult.simResult != null && bestResult.errorM < 0.6) {
                break;
            }
        }

        // 如果全压遍历下没找到满意的精确目标解，那么放宽条件为最接近的解
        if (bestResult.simResult == null) {
            double minGlobalErr = 1e9;
            for (double p : pTrial) {
                trialCfg.pressureBar = p;
                for (double wf : waterFractions) {
                    trialCfg.waterVolumeMl = Math.round(wf * maxVolMl);
                    for (double ang = 35; ang <= 65; ang += 3.0) {
                        trialCfg.launchAngleDeg = ang;
                        SimResult sim = simulate(trialCfg);
                        double err = Math.abs(sim.totalDistanceM - targetDistanceM);
                        if (err < minGlobalErr) {
                            minGlobalErr = err;
                            bestResult.errorM = err;
                            bestResult.recommendedPressureBar = p;
                            bestResult.recommendedWaterMl = trialCfg.waterVolumeMl;
                            bestResult.recommendedAngleDeg = ang;
                            bestResult.predictedRangeM = sim.rangeM;
                            bestResult.predictedDriftM = sim.lateralDriftM;
                            bestResult.predictedApogeeM = sim.apogeeM;
                            bestResult.predictedFlightTimeS = sim.flightTimeS;
                            bestResult.simResult = sim;
                        }
                    }
                }
            }
        }

        // 有风时，微调最佳偏航角 (Yaw) 以抵消横向漂移
        if (bestResult.simResult != null && trialCfg.windSpeedMs > 0.2) {
            trialCfg.pressureBar = bestResult.recommendedPressureBar;
            trialCfg.waterVolumeMl = bestResult.recommendedWaterMl;
            trialCfg.launchAngleDeg = bestResult.recommendedAngleDeg;
            
            double originalDrift = bestResult.simResult.lateralDriftM;
            if (Math.abs(originalDrift) > 0.4) {
                double bestYaw = 0;
                // Yaw stays 0 unless some trial beats the zero-yaw drift. Only range, drift and
                // simResult are replaced, so apogee, flight time and errorM keep their zero-yaw
                // values.
                double minAbsDrift = Math.abs(originalDrift);
                
                // 根据风漂反向补偿 yaw
                double minY = (originalDrift < 0) ? 0 : -25;
                double maxY = (originalDrift < 0) ? 25 : 0;
                
                for (double yaw = minY; yaw <= maxY; yaw += 1.0) {
                    trialCfg.launchYawDeg = yaw;
                    SimResult simYaw = simulate(trialCfg);
                    double absDrift = Math.abs(simYaw.lateralDriftM);
                    if (absDrift < minAbsDrift) {
                        minAbsDrift = absDrift;
                        bestYaw = yaw;
                        bestResult.simResult = simYaw;
                        bestResult.predictedRangeM = simYaw.rangeM;
                        bestResult.predictedDriftM = simYaw.lateralDriftM;
                    }
                }
                bestResult.recommendedYawDeg = bestYaw;
            }
        }

        return bestResult;
    }
}
