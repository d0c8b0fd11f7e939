/*
 * Converts, measures and estimates line mileage values, which are held in kilometres.
 * calculateDistance gives haversine metres between two coordinates. calculateMileageValue measures
 * from the first two or three references to the queried point and uses lastM, the last valid
 * mileage, to reject jumps before interpolating. The remaining functions shift a value by metres
 * according to direction, or render K-notation strings.
 */
package com.example.myapplication

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object MileageUtils {
    fun formatMileage(v: Double): String {
        // 先整体取整到米，避免小数部分进位成 1000
        val totalMeters = (v * 1000).roundToLong()
        val i = totalMeters / 1000
        val s = String.format(Locale.US, "%03d", Math.abs(totalMeters % 1000))
        return "K$i+$s"
    }

    fun calculateDistance(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        // Earth radius is in metres, so the result is in metres.
        val r = 6371000.0
        val dLa = Math.toRadians(la2 - la1)
        val dLo = Math.toRadians(lo2 - lo1)
        val a = sin(dLa / 2).pow(2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(dLo / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    /**
     * 核心逻辑：插值法
     */
    fun calculateMileageValue(lat: Double, lng: Double, refs: List<MileageReference>, lastM: Double = 0.0): Double {
        // With no references, the result is lastM when it is positive, else 0.0.
        if (refs.isEmpty()) return if (lastM > 0) lastM else 0.0

        val v1 = refs[0].calibratedMileage ?: refs[0].mileageValue
        val d1 = calculateDistance(lat, lng, refs[0].latitude, refs[0].longitude)

        // 1. 僵尸点判定 (距离照片点超过 600m)
        if (d1 > 600) return lastM

        // 2. 智能屏蔽跳变 (如果距离最近点小于50米，但算出的里程与上一个有效点差距离谱)
        if (lastM > 0.0 && d1 < 50.0 && kotlin.math.abs(v1 - lastM) > 50.0) {
            // When the first reference is close but far from lastM, the second one is used only if
            // it lies within 50 of lastM.
            if (refs.size > 1) {
                val v2 = refs[1].calibratedMileage ?: refs[1].mileageValue
                if (kotlin.math.abs(v2 - lastM) <= 50.0) return v2
            }
            return lastM
        }

        // A single reference that passed the checks above is returned as is.
        if (refs.size == 1) return v1

        val v2 = refs[1].calibratedMileage ?: refs[1].mileageValue
        val d2 = calculateDistance(lat, lng, refs[1].latitude, refs[1].longitude)

        // 僵尸点穿透检查
        if (lastM > 0.0 && d2 < 50.0 && kotlin.math.abs(v2 - lastM) > 50.0) {
            // The second reference is a close outlier, so v1 is kept unless a third reference sits
            // within 50 of lastM.
            var resultZombie = v1
            if (refs.size > 2) {
                val v3 = refs[2].calibratedMileage ?: refs[2].mileageValue
                if (kotlin.math.abs(v3 - lastM) <= 50.0) resultZombie = v3
            }
            return resultZombie
        }

        // 如果非常近，就不插值了
        if (d1 < 5.0) return v1

        val dBaseline = calculateDistance(refs[0].latitude, refs[0].longitude, refs[1].latitude, refs[1].longitude)
        // This converts the km difference to metres so it can be compared with the ground
        // baseline.
        val deltaInMeters = (v2 - v1) * 1000.0

        // 异常数据剔除
        if (kotlin.math.abs(deltaInMeters) > 5.0 * dBaseline) {
            if (lastM > 0.0 && kotlin.math.abs(v1 - lastM) > 50.0) return lastM
            return v1
        }

        // 标准插值计算
        return if (dBaseline in 2.0..2000.0) {
            // Projects the point onto the baseline. With d1=30, d2=70 and baseline 100,
            // (900−4900+10000)/20000 = 0.3, giving v1 + 0.3·(v2−v1).
            val scale = ((d1 * d1 - d2 * d2 + dBaseline * dBaseline) / (2 * dBaseline * dBaseline)).coerceIn(0.0, 1.0)
            val resultV = v1 + (v2 - v1) * scale
            if (lastM > 0.0 && kotlin.math.abs(resultV - lastM) > 50.0) lastM else resultV
        } else {
            // For a baseline under 2 m or over 2000 m, the value of the nearer reference is used
            // instead.
            val resultDist = if (d1 < d2) v1 else v2
            if (lastM > 0.0 && kotlin.math.abs(resultDist - lastM) > 50.0) lastM else resultDist
        }
    }

    /**
     * 计算位移里程
     */
    fun calculateDisplacedMileage(baseMileage: Double, displacementMeters: Double, direction: String): Double {
        val displacementKm = displacementMeters / 1000.0
        // Only "上行" subtracts; any other direction adds, so 12.0 with 250 m gives 11.75 or 12.25.
        return if (direction == "上行") baseMileage - displacementKm else baseMileage + displacementKm
    }

    /**
     * 格式化为标准显示格式 (K0000+000)
     */
    fun formatMileageForDisplay(mileage: String): String {
        if (mileage == "未知里程" || mileage == "Unknown" || mileage.isBlank()) return "K0000+000"

        // Accepts "K12+345", a decimal km value such as "12.5", which pads to 500 m, or a plain
        // integer km.
        val value = mileage.replace("K", "").replace(" ", "")
        if (value.contains("+")) {
            val km = value.substringBefore("+").toIntOrNull() ?: 0
            val m = value.substringAfter("+").toIntOrNull() ?: 0
            return String.format("K%04d+%03d", km, m)
        }

        if (value.contains(".")) {
            val km = value.substringBefore(".").toIntOrNull() ?: 0
            // Only the first three decimals count, so "12.3456" gives 345 m by truncation.
            val decimalPart = value.substringAfter(".").padEnd(3, '0').take(3)
            val m = decimalPart.toIntOrNull() ?: 0
            return String.format("K%04d+%03d", km, m)
        }

        // Parts that cannot be parsed become 0.
        val km = value.toIntOrNull() ?: 0
        return String.format("K%04d+%03d", km, 0)
    }
}
