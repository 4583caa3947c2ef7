package com.garderex.qiqi_flutter.voice

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.garderex.qiqi_flutter.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** BLE notifies of Opus frames decoded through Android's MediaCodec Opus decoder. */
@RunWith(RobolectricTestRunner::class)
class DeviceOpusDecoderTest {
    private val packets = javaClass.getResource("/opus/packets.hex")!!.readText().lines()
        .filter { it.isNotBlank() }.map { DartSide.hexBytes(it.trim()) }

    /**
     * Android's Opus decoder as the host provides it: libopus, with the channel count from the OpusHead
     * in csd-0 (Android reads channels, pre-skip and gain from it, not the input rate).
     */
    @Before
    fun androidOpusDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(1024, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            lateinit var opus: NativeOpusDecoder

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                val head = format.getByteBuffer("csd-0")!!.order(ByteOrder.LITTLE_ENDIAN)
                assertEquals("OpusHead", String(ByteArray(8).also { head.get(it) }))
                opus = NativeOpusDecoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelCount = head.get(9).toInt())
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                opus.decode(ByteArray(input.remaining()).also { input.get(it) })?.let { output.put(it) }
            }
        }))
    }

    @Test
    fun aNotifyIsSplitIntoItsDeclaredFrames() {
        val expected = NativeOpusDecoder().run { packets.take(4).map { decode(it)!! } }
        val notify = packets.take(4).reduce { a, b -> a + b }

        // Bytes past the four declared frames are dropped.
        val pcm = DeviceOpusDecoder().decodeFramed(notify + ByteArray(7), opusFrameCount = 4, opusFrameSize = 40)
        assertEquals(4, pcm.size)
        expected.zip(pcm).forEach { (want, got) -> assertArrayEquals(want, got) }

        // A notify shorter than declared is decoded as one packet; an empty one yields nothing.
        val decoder = DeviceOpusDecoder()
        assertEquals(listOf(640), decoder.decodeFramed(packets[0], opusFrameCount = 4, opusFrameSize = 40).map { it.size })
        assertEquals(0, decoder.decodeFramed(ByteArray(0), opusFrameCount = 4, opusFrameSize = 40).size)
        decoder.release()
    }
}
