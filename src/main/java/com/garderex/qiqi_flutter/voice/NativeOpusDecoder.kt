/*
 * Decodes Opus packets through a JNI library, loaded on first use of the class, using a native
 * handle created in the constructor. decode passes each packet with a fixed frame sample count. It
 * returns null for an empty packet or a zero handle. release destroys and zeroes the handle, so
 * later decodes return null and a second release does nothing.
 */
package com.garderex.qiqi_flutter.voice

/**
 * 基于 JNI Opus C 实现的解码入口。
 *
 * `decode(packet)` 每次接收一帧 opus 包。
 */
class NativeOpusDecoder(
    private val sampleRate: Int = 16_000,
    private val channelCount: Int = 1,
    private val frameSamples: Int = DEFAULT_FRAME_SAMPLES,
) {
    private var nativeHandle: Long = nativeCreateDecoder(sampleRate, channelCount)

    fun decode(packet: ByteArray): ByteArray? {
        if (packet.isEmpty() || nativeHandle == 0L) {
            return null
        }
        return nativeDecode(nativeHandle, packet, frameSamples)
    }

    fun release() {
        if (nativeHandle != 0L) {
            nativeDestroyDecoder(nativeHandle)
            nativeHandle = 0L
        }
    }

    private external fun nativeCreateDecoder(sampleRate: Int, channels: Int): Long

    private external fun nativeDestroyDecoder(handle: Long)

    private external fun nativeDecode(
        handle: Long,
        input: ByteArray,
        frameSize: Int,
    ): ByteArray?

    companion object {
        init {
            System.loadLibrary("qiqi_opus_jni")
        }

        private const val DEFAULT_FRAME_SAMPLES = 320
    }
}
