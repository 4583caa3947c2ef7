/*
 * Plays one mono 16-bit PCM clip at 16 kHz on a new background thread, so the caller returns at
 * once. Each call builds its own AudioTrack, writes the whole clip, waits for the unplayed rest,
 * then stops and releases that track. Calls share no state, so overlapping calls play on separate
 * tracks.
 */
package com.garderex.qiqi_flutter.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.concurrent.thread

object SimplePcmDebugPlayer {
    private const val TAG = "SimplePcmDebugPlayer"
    private const val SAMPLE_RATE = 16000

    fun play(context: Context, pcm: ByteArray) {
        if (pcm.isEmpty()) {
            Log.w(TAG, "play skipped: pcm empty")
            return
        }
        thread(name = "ble-debug-pcm-player") {
            // The buffer is at least SAMPLE_RATE bytes, which is half a second of 16-bit mono
            // audio at 16 kHz.
            val minBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(SAMPLE_RATE)
            val audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(minBufferSize)
                .build()
            runCatching {
                audioTrack.play()
                audioTrack.write(pcm, 0, pcm.size)
                // write returns once the clip is buffered, not played: the rest plays before stop.
                val unplayedFrames = pcm.size / 2 - audioTrack.playbackHeadPosition
                // Each frame is 2 bytes. A 64000-byte clip is 32000 frames; if the head is at
                // 24000 when write returns, the thread sleeps 8000 * 1000 / 16000 = 500 ms.
                if (unplayedFrames > 0) Thread.sleep(unplayedFrames * 1000L / SAMPLE_RATE)
                Log.d(TAG, "play success bytes=${pcm.size} context=${context.packageName}")
            }.onFailure { throwable ->
                Log.w(TAG, "play failed bytes=${pcm.size}", throwable)
            }
            // Stop and release run even after a failed write, so the track is freed either way.
            runCatching { audioTrack.stop() }
            runCatching { audioTrack.release() }
        }
    }
}
