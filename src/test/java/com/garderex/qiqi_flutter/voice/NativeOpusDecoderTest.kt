/*
 * Decodes ten recorded Opus packets from a test resource through NativeOpusDecoder. It checks the
 * PCM size, that some output is non-zero, and that empty input and a released decoder both give
 * null.
 */
package com.garderex.qiqi_flutter.voice

import com.garderex.qiqi_flutter.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeOpusDecoderTest {
    /** Real 20 ms packets decode to 320 samples of sound; empty or released gives null. */
    @Test
    fun decodesRealOpusPacketsToPcm() {
        val packets = javaClass.getResource("/opus/packets.hex")!!.readText().lines()
            .filter { it.isNotBlank() }.map { DartSide.hexBytes(it.trim()) }
        val decoder = NativeOpusDecoder()
        val pcm = packets.map { decoder.decode(it)!! }
        // Each packet gives 640 bytes, which are 320 samples of two bytes each.
        assertEquals(List(10) { 640 }, pcm.map { it.size })
        assertTrue(pcm.any { chunk -> chunk.any { it.toInt() != 0 } })
        assertNull(decoder.decode(ByteArray(0)))
        decoder.release()
        // After release, even a valid packet decodes to null.
        assertNull(decoder.decode(packets[0]))
    }
}
