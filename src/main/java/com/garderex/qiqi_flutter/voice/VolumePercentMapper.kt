/*
 * Converts between a 0–100 percent and a raw volume step in 0..max, clamping inputs and truncating
 * toward zero.
 */
package com.garderex.qiqi_flutter.voice

object VolumePercentMapper {
    fun percentToRaw(percent: Int, max: Int): Int {
        if (max <= 0) return 0
        // With max 15, 50 percent gives 7.5, truncated to 7; passing 7 back through rawToPercent
        // gives 46.
        return ((percent.coerceIn(0, 100) / 100f) * max).toInt().coerceIn(0, max)
    }

    fun rawToPercent(raw: Int, max: Int): Int {
        if (max <= 0) return 0
        return ((raw.coerceIn(0, max) * 100f) / max).toInt().coerceIn(0, 100)
    }
}
