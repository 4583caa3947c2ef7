/*
 * Tests the audio channel through DartSide: the playback volume percent is clamped and read back,
 * capture is gated by RECORD_AUDIO, and local preview playback is run on Robolectric's
 * ShadowMediaPlayer. The preview test writes a short WAV file, registers its duration with
 * ShadowMediaPlayer and collects each player created through a create listener, so it can check
 * their states as virtual time passes or as a stop call arrives.
 */
package com.garderex.qiqi_flutter.capabilities

import android.media.MediaPlayer
import com.garderex.qiqi_flutter.DartSide
import com.garderex.qiqi_flutter.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioChannelTest {
    private val side = DartSide.start(out = {})

    /**
     * Returns a nullable Reply, so tests use !! before reading its value.
     */
    private fun audio(method: String, args: Any? = null) = side.call("com.garderex.qiqi/audio", method, args)

    @After
    fun stop() = side.stop()

    /** The percent is clamped to 0..100 and the reply is the volume as read back. */
    @Test
    fun volumeIsClampedAndReadBack() {
        // 150 is clamped to 100, which is the stream's top step and reads back as exactly 100.
        assertEquals(Reply("success", 100), audio("setPlaybackVolumePercent", mapOf("percent" to 150)))
        assertEquals(Reply("success", 100), audio("getPlaybackVolumePercent"))
        // 50 % of the music stream's 15 steps is step 7, which reads back as 46 %.
        assertEquals(Reply("success", 46), audio("setPlaybackVolumePercent", mapOf("percent" to 50)))
        // The getter gives the same rounded value the setter replied with.
        assertEquals(Reply("success", 46), audio("getPlaybackVolumePercent"))
        // A negative percent is clamped to 0.
        assertEquals(Reply("success", 0), audio("setPlaybackVolumePercent", mapOf("percent" to -5)))
    }

    /** Capture needs RECORD_AUDIO; once granted it runs until stopped. */
    @Test
    fun captureNeedsRecordAudio() {
        // Without RECORD_AUDIO the start fails and nothing is left capturing.
        assertEquals("AUDIO_START_FAILED", audio("startCapture")!!.value)
        assertEquals(Reply("success", false), audio("isCapturing"))

        // The permission is granted on the application's shadow, so the next startCapture is
        // allowed.
        shadowOf(side.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        assertEquals(Reply("success", null), audio("startCapture"))
        assertEquals(Reply("success", true), audio("isCapturing"))
        assertEquals(Reply("success", null), audio("stopCapture"))
        assertEquals(Reply("success", false), audio("isCapturing"))
    }

    /** A real file plays until its end or a stop; an empty or missing path is refused. */
    @Test
    fun previewPlaysAFileAndRefusesEmptyOrMissingPaths() {
        // A blank path is refused the same way as a path to no file.
        assertEquals("AUDIO_PREVIEW_PLAY_FAILED", audio("playLocalPreviewAudio", mapOf("filePath" to " "))!!.value)
        assertEquals("AUDIO_PREVIEW_PLAY_FAILED", audio("playLocalPreviewAudio", mapOf("filePath" to "/no/such.wav"))!!.value)

        val wav = shortWav()
        // Android's media framework: the file plays for 100 ms (1600 samples at 16 kHz).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(100, 0))
        val players = mutableListOf<MediaPlayer>()
        // Players are recorded in creation order, so index 0 is the first preview and index 1 the
        // second.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        assertEquals(Reply("success", null), audio("playLocalPreviewAudio", mapOf("filePath" to wav.path)))
        assertTrue(players[0].isPlaying)
        // 200 ms is past the 100 ms duration, so the first player finishes and reaches the END
        // state, which a MediaPlayer enters only once released.
        side.letTimePass(200)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)

        audio("playLocalPreviewAudio", mapOf("filePath" to wav.path))
        assertTrue(players[1].isPlaying)
        // stopLocalPreviewAudio also releases the player that is still playing.
        assertEquals(Reply("success", null), audio("stopLocalPreviewAudio"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }

    /**
     * Builds a standard 44-byte PCM WAV header: RIFF size 36 + data size, a 16-byte fmt chunk,
     * format 1, one channel, 16,000 Hz, 32,000 bytes per second, 2-byte blocks, 16 bits per
     * sample.
     */
    private fun shortWav(): File {
        // 3200 zero bytes are 1600 16-bit samples, which is 100 ms at 16 kHz.
        val pcm = ByteArray(3200)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        // The header and the PCM are written to a fresh temp file so each call gets its own path.
        return File.createTempFile("preview", ".wav").apply { writeBytes(header.array() + pcm) }
    }
}
