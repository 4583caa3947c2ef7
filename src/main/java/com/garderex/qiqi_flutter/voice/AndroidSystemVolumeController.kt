/*
 * Reads and sets the device playback volume as a percent through AudioManager, converting raw
 * levels with VolumePercentMapper. A write goes to both the music and voice-call streams. A read
 * uses one stream, chosen from the current audio mode, so the reported percent follows the stream
 * that is in use.
 */
package com.garderex.qiqi_flutter.voice

import android.content.Context
import android.media.AudioManager

class AndroidSystemVolumeController(
    context: Context
) : SystemVolumeController {

    private val appContext = context.applicationContext

    // 先统一采集常见流，再按当前模式选择优先控制流。
    private val managedStreams = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_VOICE_CALL
    )

    override fun getPlaybackVolumePercent(): Int {
        // Without an audio service, the volume reads as 0.
        val audioManager = audioManagerOrNull() ?: return 0
        val stream = resolveControlStream(audioManager)
        val maxVolume = audioManager.getStreamMaxVolume(stream)
        val currentVolume = audioManager.getStreamVolume(stream)
        return VolumePercentMapper.rawToPercent(currentVolume, maxVolume)
    }

    override fun setPlaybackVolumePercent(percent: Int): SetVolumeResult {
        val audioManager = audioManagerOrNull()
            ?: return SetVolumeResult.Failure(
                fallbackPercent = 0,
                reason = "audio_manager_unavailable"
            )

        return try {
            // 音量写入所有受管理的流。
            managedStreams.forEach { stream ->
                val maxVolume = audioManager.getStreamMaxVolume(stream)
                // Each stream has its own maximum, so the same percent can map to a different raw
                // level on each stream.
                val targetRaw = VolumePercentMapper.percentToRaw(percent, maxVolume)
                // Flag 0 asks for no volume UI.
                audioManager.setStreamVolume(stream, targetRaw, 0)
            }

            // 返回值读取当前控制流的实际音量。
            val controlStream = resolveControlStream(audioManager)
            val maxVolume = audioManager.getStreamMaxVolume(controlStream)
            // The result is read back instead of echoing percent, because snapping to whole raw
            // steps can make it differ.
            val currentRaw = audioManager.getStreamVolume(controlStream)
            SetVolumeResult.Success(
                appliedPercent = VolumePercentMapper.rawToPercent(currentRaw, maxVolume)
            )
        } catch (t: Throwable) {
            // On any exception, the caller still gets the percent that can currently be read, as a
            // fallback.
            SetVolumeResult.Failure(
                fallbackPercent = getPlaybackVolumePercent(),
                reason = t.message
            )
        }
    }

    private fun audioManagerOrNull(): AudioManager? {
        return appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    private fun resolveControlStream(audioManager: AudioManager): Int {
        // IN_COMMUNICATION/IN_CALL 模式下控制 voice call 流，否则控制 music 流。
        return when (audioManager.mode) {
            AudioManager.MODE_IN_COMMUNICATION,
            AudioManager.MODE_IN_CALL -> AudioManager.STREAM_VOICE_CALL

            else -> AudioManager.STREAM_MUSIC
        }
    }
}
