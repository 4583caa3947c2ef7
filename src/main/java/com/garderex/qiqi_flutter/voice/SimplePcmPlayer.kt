/*
 * Streams mono 16-bit PCM chunks through one AudioTrack that a dedicated worker thread feeds.
 * Callers push chunks with enqueue. The worker takes them from the queue, passes each to
 * onPlayerData, then does a blocking write, and reports start and idle changes through onPlayStart
 * and onPlayIdle. interruptPlayback drops pending and buffered audio. switchOutputMode rebuilds
 * the track for a different usage or retargets the preferred device. release sets a flag that ends
 * the worker and makes enqueue and switchOutputMode ignore later calls.
 */
package com.garderex.qiqi_flutter.voice

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class SimplePcmPlayer(
    private val sampleRate: Int = 16000,
    private val onPlayStart: () -> Unit = {},
    private val onPlayIdle: () -> Unit = {},
    private val onPlayerData: (ByteArray, Int) -> Unit = { _, _ -> },
    initialOutputMode: OutputMode = OutputMode.VOICE_COMMUNICATION,
) {
    companion object {
        private const val TAG = "SimplePcmPlayer"
        /**
         * Bytes in one 16-bit mono sample, used to size the track buffer at one second.
         */
        private const val BYTES_PER_PCM_SAMPLE = 2
    }

    enum class OutputMode {
        VOICE_COMMUNICATION,
        MEDIA,
    }

    private val queue = LinkedBlockingQueue<ByteArray>()
    // Guards the queue and queuedBytes together, so the byte count matches what the queue holds
    // after enqueue, clear or dequeue.
    private val queueLock = Any()

    @Volatile
    private var playing = false

    @Volatile
    private var released = false

    @Volatile
    private var queuedBytes = 0

    @Volatile
    private var outputMode = initialOutputMode

    @Volatile
    private var preferredOutputDevice: AudioDeviceInfo? = null

    // Each 500 ms poll that finds nothing marks playback idle, so onPlayIdle fires once per gap
    // after playback has started.
    private val worker = thread(name = "tongyi-pcm-player") {
        Log.d(TAG, "worker.start sampleRate=$sampleRate")
        while (!released) {
            try {
                val chunk = queue.poll(500, TimeUnit.MILLISECONDS)
                if (chunk == null) {
                    if (playing) {
                        Log.d(TAG, "worker.idle queueSize=${queue.size}")
                        playing = false
                        onPlayIdle()
                    }
                    continue
                }
                synchronized(queueLock) {
                    // The count is clamped at 0 because a clear in interruptPlayback or release
                    // can reset it while this chunk was already taken off the queue. Without the
                    // clamp, the subtraction would go negative.
                    queuedBytes = (queuedBytes - chunk.size).coerceAtLeast(0)
                }
                if (!playing) {
                    Log.d(TAG, "worker.play-start queueSize=${queue.size} chunk=${chunk.size}")
                    playing = true
                    onPlayStart()
                }
                onPlayerData(chunk, chunk.size)
                // The write uses whichever track is current, so after switchOutputMode later
                // chunks go to the new track.
                val written = audioTrack.write(chunk, 0, chunk.size)
                Log.v(
                    TAG,
                    "worker.write blocking requested=${chunk.size} written=$written state=${audioTrack.state} playState=${audioTrack.playState}",
                )
            } catch (_: InterruptedException) {
                Log.d(TAG, "worker.interrupted released=$released")
                // The interrupt flag is set again when not released, and the loop ends either way.
                if (!released) {
                    Thread.currentThread().interrupt()
                }
                break
            } catch (_: IllegalStateException) {
                Log.w(
                    TAG,
                    "worker.illegal-state released=$released state=${audioTrack.state} playState=${audioTrack.playState}",
                )
                // A failed write loses that chunk, and the loop keeps running unless the player
                // was released.
                if (released) {
                    break
                }
            } catch (_: Exception) {
                Log.w(TAG, "worker.exception released=$released")
                if (released) {
                    break
                }
            }
        }
        // Ensures that a session which reported start also reports idle when the worker ends.
        if (playing) {
            Log.d(TAG, "worker.finish-set-idle")
            playing = false
            onPlayIdle()
        }
        Log.d(TAG, "worker.finish released=$released")
    }

    // Volatile because switchOutputMode replaces the track while the worker and callers read it.
    @Volatile
    private var audioTrack: AudioTrack = createAudioTrack(initialOutputMode, preferredOutputDevice)

    init {
        // The track is started once here and then stays in the playing state. Writes from the
        // worker feed it as a stream.
        audioTrack.play()
        Log.d(
            TAG,
            "init.play mode=$initialOutputMode state=${audioTrack.state} playState=${audioTrack.playState}",
        )
    }

    private fun createAudioTrack(mode: OutputMode, preferredDevice: AudioDeviceInfo?): AudioTrack {
        // The buffer is at least sampleRate * 2 bytes. At 16000 Hz that is 32000 bytes, one second
        // of audio.
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(sampleRate * BYTES_PER_PCM_SAMPLE)
        // VOICE_COMMUNICATION maps to voice usage with speech content, and MEDIA maps to media
        // usage with music content.
        val usage = when (mode) {
            OutputMode.VOICE_COMMUNICATION -> AudioAttributes.USAGE_VOICE_COMMUNICATION
            OutputMode.MEDIA -> AudioAttributes.USAGE_MEDIA
        }
        val contentType = when (mode) {
            OutputMode.VOICE_COMMUNICATION -> AudioAttributes.CONTENT_TYPE_SPEECH
            OutputMode.MEDIA -> AudioAttributes.CONTENT_TYPE_MUSIC
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minBufferSize)
            .build()
        applyPreferredDevice(track, preferredDevice, mode)
        return track
    }

    private fun applyPreferredDevice(track: AudioTrack, preferredDevice: AudioDeviceInfo?, mode: OutputMode) {
        // A null device clears any earlier preference. Any exception from the call is logged as
        // applied=false.
        val applied = runCatching { track.setPreferredDevice(preferredDevice) }.getOrDefault(false)
        Log.d(
            TAG,
            "applyPreferredDevice mode=$mode deviceId=${preferredDevice?.id ?: -1} type=${preferredDevice?.type ?: -1} name=${preferredDevice?.productName ?: "-"} applied=$applied",
        )
    }

    // Devices count as the same only by a non-blank product name, not by id. Two devices with the
    // same name match, and a blank or missing name never matches.
    private fun isSameDevice(expected: AudioDeviceInfo, actual: AudioDeviceInfo?): Boolean {
        if (actual == null) return false
        val expectedName = expected.productName?.toString()
        val actualName = actual.productName?.toString()
        return !expectedName.isNullOrBlank() && expectedName == actualName
    }

    fun enqueue(bytes: ByteArray) {
        // Empty chunks are dropped, so the worker never writes zero bytes.
        if (released || bytes.isEmpty()) return
        synchronized(queueLock) {
            queue.offer(bytes)
            queuedBytes += bytes.size
        }
        Log.d(
            TAG,
            "enqueue size=${bytes.size} queueSize=${queue.size} queuedBytes=$queuedBytes playState=${audioTrack.playState}",
        )
    }

    fun interruptPlayback() {
        Log.d(
            TAG,
            "interruptPlayback queueSizeBefore=${queue.size} queuedBytesBefore=$queuedBytes playing=$playing state=${audioTrack.state} playState=${audioTrack.playState}",
        )
        // Pending chunks and the count are cleared together under the lock, so a concurrent
        // enqueue lands either before the clear or after it.
        synchronized(queueLock) {
            queue.clear()
            queuedBytes = 0
        }
        // Pause, flush and then play discard audio already in the track but leave it started for
        // the next chunks.
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.play() }
        // The idle callback runs on the caller's thread here, not on the worker.
        if (playing) {
            playing = false
            onPlayIdle()
        }
        Log.d(
            TAG,
            "interruptPlayback.done queueSizeAfter=${queue.size} queuedBytesAfter=$queuedBytes playing=$playing state=${audioTrack.state} playState=${audioTrack.playState}",
        )
    }

    fun isPlaybackActive(): Boolean {
        // True only while audio is playing or queued and the track itself reports the playing
        // state.
        return !released && (playing || queue.isNotEmpty()) && audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
    }

    fun isBluetoothOutputRouteActive(): Boolean {
        // A null or failing routedDevice counts as not Bluetooth.
        val routed = runCatching { audioTrack.routedDevice }.getOrNull() ?: return false
        return when (routed.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            -> true
            else -> false
        }
    }

    @Synchronized
    fun switchOutputMode(nextMode: OutputMode, preferredDevice: AudioDeviceInfo? = null) {
        if (released) return
        // Devices are compared by id, so two null devices count as equal and the call does
        // nothing.
        if (outputMode == nextMode && preferredOutputDevice?.id == preferredDevice?.id) {
            return
        }
        // With the same mode, the current track is kept and only its device preference changes.
        if (outputMode == nextMode) {
            preferredOutputDevice = preferredDevice
            applyPreferredDevice(audioTrack, preferredOutputDevice, nextMode)
            Log.d(
                TAG,
                "switchOutputMode.reuse mode=$outputMode queueSize=${queue.size} playing=$playing preferred=${preferredDevice?.id ?: -1} routed=${describeCurrentRoutedDevice()}",
            )
            return
        }
        Log.d(
            TAG,
            "switchOutputMode from=$outputMode to=$nextMode queueSize=${queue.size} playing=$playing preferred=${preferredDevice?.id ?: -1}",
        )
        // Chunks still in the queue are kept and play on the new track, but audio buffered in the
        // old track is flushed away.
        val previousTrack = audioTrack
        runCatching { previousTrack.pause() }
        runCatching { previousTrack.flush() }
        runCatching { previousTrack.release() }
        preferredOutputDevice = preferredDevice
        audioTrack = createAudioTrack(nextMode, preferredOutputDevice)
        outputMode = nextMode
        audioTrack.play()
        Log.d(
            TAG,
            "switchOutputMode.done mode=$outputMode state=${audioTrack.state} playState=${audioTrack.playState} routed=${describeCurrentRoutedDevice()}",
        )
    }

    fun isRoutedToPreferredDevice(): Boolean {
        // With no preferred device set, any route counts as matching.
        val expected = preferredOutputDevice ?: return true
        val routed = runCatching { audioTrack.routedDevice }.getOrNull()
        val matched = isSameDevice(expected, routed)
        Log.d(
            TAG,
            "isRoutedToPreferredDevice expected=${expected.id}:${expected.type}:${expected.productName} actual=${routed?.id}:${routed?.type}:${routed?.productName} matched=$matched",
        )
        return matched
    }

    fun describeCurrentRoutedDevice(): String {
        val routed = runCatching { audioTrack.routedDevice }.getOrNull() ?: return "none"
        return "${routed.id}:${routed.type}:${routed.productName}"
    }

    fun release() {
        // The flag is set first so that enqueue rejects new chunks. The interrupt below then wakes
        // the worker from its poll so it can exit.
        released = true
        Log.d(TAG, "release.start queueSize=${queue.size} queuedBytes=$queuedBytes playing=$playing")
        synchronized(queueLock) {
            queue.clear()
            queuedBytes = 0
        }
        runCatching { worker.interrupt() }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.release() }
        Log.d(TAG, "release.done")
    }
}
