/*
 * Reads or sets playback volume as a percent; setting returns a result.
 */
package com.garderex.qiqi_flutter.voice

interface SystemVolumeController {
    fun getPlaybackVolumePercent(): Int
    fun setPlaybackVolumePercent(percent: Int): SetVolumeResult
}
