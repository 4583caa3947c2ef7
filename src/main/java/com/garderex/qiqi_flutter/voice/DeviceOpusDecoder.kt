/*
 * Decodes Opus packets into raw PCM bytes with the platform MediaCodec Opus decoder, which is
 * configured and started once in the initializer. decodeFramed checks the BLE frame count and size
 * against the packet and passes the usable bytes to decode. decode either splits them into
 * fixed-size chunks or keeps them whole. queueAndDrain queues each chunk, and drainOutput collects
 * whatever PCM the codec has ready, which can come from earlier input. All calls share one codec
 * and one BufferInfo until release frees them.
 */
package com.garderex.qiqi_flutter.voice

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DeviceOpusDecoder(
    private val sampleRate: Int = 16_000,
    private val channelCount: Int = 1,
) {
    private val codec: MediaCodec
    private val bufferInfo = MediaCodec.BufferInfo()

    init {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            sampleRate,
            channelCount,
        )
        // The Opus decoder reads csd-0 as the OpusHead header, and csd-1 and csd-2 as 8-byte codec
        // delay and seek pre-roll values in nanoseconds.
        format.setByteBuffer("csd-0", buildOpusHead(sampleRate, channelCount))
        format.setByteBuffer("csd-1", buildNativeLongBuffer(OPUS_CODEC_DELAY_NS))
        format.setByteBuffer("csd-2", buildNativeLongBuffer(OPUS_SEEK_PRE_ROLL_NS))
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        codec.configure(format, null, null, 0)
        codec.start()
    }

    fun decode(packet: ByteArray, frameSize: Int? = null): List<ByteArray> {
        if (packet.isEmpty()) {
            return emptyList()
        }
        // A 100-byte packet with frameSize 40 is queued as chunks of 40, 40 and 20 bytes, and
        // their PCM is returned in order. Without a positive frameSize smaller than the packet,
        // the packet goes in whole.
        if (frameSize != null && frameSize > 0 && packet.size > frameSize) {
            val pcmFrames = mutableListOf<ByteArray>()
            var offset = 0
            while (offset < packet.size) {
                val end = minOf(offset + frameSize, packet.size)
                pcmFrames += queueAndDrain(packet.copyOfRange(offset, end))
                offset = end
            }
            return pcmFrames
        }
        return queueAndDrain(packet)
    }

    /**
     * 按 BLE 声明的帧数/帧长处理一个 notify 包：
     * - opusFrameCount > 1 时把 notify 拆成 N 个等长 Opus stream frame；
     * - 否则回退到单包 decode。
     */
    fun decodeFramed(
        packet: ByteArray,
        opusFrameCount: Int,
        opusFrameSize: Int,
    ): List<ByteArray> {
        if (packet.isEmpty()) {
            return emptyList()
        }
        if (opusFrameCount <= 1 || opusFrameSize <= 0) {
            return decode(packet)
        }
        // 4 frames of 40 bytes need 160 bytes. A 170-byte packet is cut to 160 and split in four,
        // while a 150-byte packet is decoded whole.
        val expectedSize = opusFrameCount * opusFrameSize
        if (packet.size < expectedSize) {
            return decode(packet)
        }
        val payload = packet.copyOfRange(0, expectedSize)
        return decode(payload, frameSize = opusFrameSize)
    }

    fun release() {
        // Each step is caught on its own, so a failing stop still lets release run.
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    private fun queueAndDrain(packet: ByteArray): List<ByteArray> {
        // Waits up to 10 ms for an input buffer; if none is free, the packet is dropped and
        // nothing is returned.
        val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
        if (inputIndex < 0) {
            return emptyList()
        }

        val inputBuffer = codec.getInputBuffer(inputIndex)
        if (inputBuffer != null) {
            inputBuffer.clear()
            inputBuffer.put(packet)
        }
        codec.queueInputBuffer(
            inputIndex,
            0,
            packet.size,
            System.nanoTime() / 1000L,
            0,
        )
        return drainOutput()
    }

    private fun drainOutput(): List<ByteArray> {
        val pcmFrames = mutableListOf<ByteArray>()
        while (true) {
            // Polls until no output appears within 10 ms; format and buffer change notices just
            // continue the loop.
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
                outputIndex >= 0 -> {
                    val outputBuffer = codec.getOutputBuffer(outputIndex)
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        val pcm = ByteArray(bufferInfo.size)
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        outputBuffer.get(pcm)
                        pcmFrames += pcm
                    }
                    // Every dequeued buffer is handed back, even an empty one, so the codec can
                    // reuse it.
                    codec.releaseOutputBuffer(outputIndex, false)
                }
            }
        }
        return pcmFrames
    }

    /**
     * Lays out the 19-byte OpusHead: magic, version 1, channel count, 16-bit little-endian
     * pre-skip, 32-bit little-endian sample rate, then zero gain and mapping family 0. For
     * example, 16000 Hz becomes 0x80, 0x3E, 0x00, 0x00.
     */
    private fun buildOpusHead(sampleRate: Int, channelCount: Int): ByteBuffer {
        val preSkip = 312
        val bytes = byteArrayOf(
            'O'.code.toByte(),
            'p'.code.toByte(),
            'u'.code.toByte(),
            's'.code.toByte(),
            'H'.code.toByte(),
            'e'.code.toByte(),
            'a'.code.toByte(),
            'd'.code.toByte(),
            1,
            channelCount.toByte(),
            (preSkip and 0xFF).toByte(),
            ((preSkip shr 8) and 0xFF).toByte(),
            (sampleRate and 0xFF).toByte(),
            ((sampleRate shr 8) and 0xFF).toByte(),
            ((sampleRate shr 16) and 0xFF).toByte(),
            ((sampleRate shr 24) and 0xFF).toByte(),
            0,
            0,
            0,
        )
        return ByteBuffer.wrap(bytes)
    }

    /**
     * flip makes the 8 native-order bytes readable from position 0.
     */
    private fun buildNativeLongBuffer(value: Long): ByteBuffer {
        return ByteBuffer.allocate(8)
            .order(ByteOrder.nativeOrder())
            .putLong(value)
            .apply { flip() }
    }

    private companion object {
        const val DEQUEUE_TIMEOUT_US = 10_000L
        const val OPUS_CODEC_DELAY_NS = 6_500_000L
        const val OPUS_SEEK_PRE_ROLL_NS = 80_000_000L
    }
}
