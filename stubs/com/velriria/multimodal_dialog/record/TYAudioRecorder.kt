/*
 * Stand-in for the cloud dialog SDK's TYAudioRecorder. It records for real: resume() starts an
 * android.media.AudioRecord on the given audio source (16 kHz, mono, 16-bit PCM) and reads it on
 * its own thread, handing each buffer to onRecorderData with firstPack true for the first buffer
 * after that resume; pause() stops reading and release() frees the AudioRecord. The name argument
 * is accepted and not used, and the SDK's own audio processing is not rebuilt.
 */
package com.velriria.multimodal_dialog.record

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord

class TYAudioRecorder(
    name: String,
    context: Context,
    private val callback: IRecorderCallback,
    private val audioSource: Int,
) {
    enum class RecordState { RECORDING, PAUSED, RELEASED }

    companion object {
        private const val SAMPLE_RATE = 16000
        /** 20 ms of 16 kHz 16-bit mono PCM. */
        private const val FRAME_BYTES = 640
    }

    private var audioRecord: AudioRecord? = null
    private var readThread: Thread? = null
    @Volatile
    private var reading = false

    @Synchronized
    fun resume() {
        if (reading) return
        val record = audioRecord ?: AudioRecord(
            audioSource,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                FRAME_BYTES * 4,
            ),
        ).also { audioRecord = it }
        record.startRecording()
        reading = true
        callback.onRecorderStart()
        callback.onRecordStateChanged(RecordState.RECORDING)
        readThread = Thread({
            val buffer = ByteArray(FRAME_BYTES)
            var firstPack = true
            while (reading) {
                val len = record.read(buffer, 0, buffer.size)
                if (len < 0) break
                if (len > 0 && reading) {
                    callback.onRecorderData(buffer, len, firstPack)
                    firstPack = false
                }
            }
        }, "TYAudioRecorder").apply { start() }
    }

    @Synchronized
    fun pause() {
        if (!reading) return
        reading = false
        audioRecord?.stop()
        readThread?.takeIf { it !== Thread.currentThread() }?.join()
        readThread = null
        callback.onRecorderStop()
        callback.onRecordStateChanged(RecordState.PAUSED)
    }

    @Synchronized
    fun release() {
        pause()
        audioRecord?.release()
        audioRecord = null
        callback.onRecordStateChanged(RecordState.RELEASED)
    }
}
