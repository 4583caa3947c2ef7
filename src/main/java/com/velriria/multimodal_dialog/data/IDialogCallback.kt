/*
 * Listener interface through which a multimodal dialog session reports its results, events, audio
 * data, state changes, sound levels, errors and debug traces to its client.
 */
package com.velriria.multimodal_dialog.data

import android.view.SurfaceView
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.Constant

interface IDialogCallback {
    fun onConvEventCallback(event: ConvEvent?)
    /**
     * Interrupt and start both report a success flag together with a nullable TYError.
     */
    fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?)
    fun onGotRenderView(renderView: SurfaceView?)
    /**
     * Audio arrives as raw, nullable byte arrays, and this interface fixes no format for them.
     */
    fun onPlaybackAudioData(bytes: ByteArray?)
    fun onSynthesizedSpeech(bytes: ByteArray?)
    fun onKeyWordSpotted(word: String?, type: Constant.KeyWordsType?)
    fun onConvStateChangedCallback(state: ConvConstants.DialogState?)
    fun onStartResult(isSuccess: Boolean, errorInfo: TYError?)
    fun onReadyToSpeech()
    fun onSpeechTimeout(timeout: Long)
    fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType?)
    fun onErrorReceived(errorInfo: TYError?)
    fun onDebugInfoTrack(level: Int, type: Constant.TYDebugInfoType?, debugInfo: String?)
}
