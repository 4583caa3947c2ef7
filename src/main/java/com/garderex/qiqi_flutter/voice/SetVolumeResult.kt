/*
 * Result of a volume change: the percent applied, or a fallback percent with an optional reason.
 */
package com.garderex.qiqi_flutter.voice

sealed interface SetVolumeResult {
    data class Success(val appliedPercent: Int) : SetVolumeResult

    data class Failure(
        val fallbackPercent: Int,
        val reason: String? = null,
    ) : SetVolumeResult
}
