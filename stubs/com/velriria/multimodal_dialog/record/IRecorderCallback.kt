/*
 * Stand-in for the cloud dialog SDK's IRecorderCallback, through which TYAudioRecorder reports its
 * state and hands over each PCM buffer it reads.
 */
package com.velriria.multimodal_dialog.record

interface IRecorderCallback {
    fun onRecordStateChanged(state: TYAudioRecorder.RecordState)
    fun onRecorderStart()
    fun onRecorderStop()
    fun onRecorderData(data: ByteArray, len: Int, firstPack: Boolean): Int
}
