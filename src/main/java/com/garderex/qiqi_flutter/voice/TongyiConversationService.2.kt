/*
 * Runs a voice conversation as an Android service around a MultiModalDialog session. Microphone
 * frames arrive in recorderCallback.onRecorderData, are held back while device recording input is
 * fresh, gated against current playback for barge-in, and then sent to the dialog. Dialog results
 * come back through dialogCallback, which queues synthesized speech on the player, reports status,
 * captures transcript messages and decides when to reconnect. Both callbacks, the audio-focus
 * listener and the heartbeat share the mutable fields below, so each flag or counter may be
 * changed from more than one path.
 */
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import com.velriria.multimodal_dialog.record.IRecorderCallback
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

class TongyiConversationService : Service() {
  companion object {
    private const val TAG = "TongyiConversationSvc"
    /**
     * Input PCM is treated as 16-bit mono, so one millisecond is 32 bytes; a 640-byte frame is 20
     * ms.
     */
    private const val INPUT_SAMPLE_RATE = 16000
    private const val HEARTBEAT_INTERVAL_MS = 15000L
    /**
     * Mic frames are withheld while device recording input is younger than this; after it expires
     * the device-input state is cleared.
     */
    private const val DEVICE_RECORDING_GUARD_MS = 2000L
    /**
     * Accumulated local speech needed before playback is interrupted: 16000 bytes, since
     * 16000*1000/16000/2 = 500 ms.
     */
    private const val DEVICE_LOCAL_BARGE_IN_MIN_PCM_MS = 500L
    /**
     * onSpeechTimeout only tries SCO silent recovery once at least this many consecutive silent
     * diagnostics have been counted.
     */
    private const val SCO_SILENT_DIAGNOSTIC_THRESHOLD = 2

    /**
     * Returns whatever instance currently holds, or null if nothing has been stored there.
     */
    fun getInstance(): TongyiConversationService? = instance

    private var instance: TongyiConversationService? = null
  }

  private var dialog: MultiModalDialog? = null
  private var player: SimplePcmPlayer? = null

  private var reconnectAttempts = 0
  private var reconnecting = false
  private var running = false
  private var deviceRecordingInputActive = false
  private var lastDeviceRecordingAtMs = 0L
  private var pendingDeviceRecordingPcmBytes = 0
  private var pendingDeviceRecordingChunks = 0
  private var pendingLocalBargeInPcmBytes = 0
  private var pendingLocalBargeInChunks = 0
  private var lastUserSpeechAtMs = 0L
  private var scoConsecutiveSilentDiagnostics = 0
  private var scoSilentRecoveryAttempts = 0
  private var scoSilentRecoveryInProgress = false
  private var synthesizedAudioBytes = 0L

  private var currentDeviceId: String = ""
  private var currentDeviceName: String = "QIQI"
  private var currentCharacterId: String = ""
  private var currentCharacterName: String = ""
  private var currentCharacterLanguage: String = ""
  private var currentCharacterVoice: String = ""
  private var currentCharacterPrompt: String = ""
  private var currentAudioRouteMode: String = ""
  /**
   * Random UUID with the dashes removed, giving a 32-character hex id.
   */
  private var taskId: String = UUID.randomUUID().toString().replace("-", "")
  private var currentDialogMode: Constant.DialogMode = Constant.DialogMode.DUPLEX

  /**
   * Only COMMUNICATION turns on the recorder's internal echo cancellation; the others pick a plain
   * capture source with it off, and two entries share VOICE_RECOGNITION.
   */
  private enum class RecorderProfile(val audioSource: Int, val useInternalAec: Boolean) {
    COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, useInternalAec = true),
    HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, useInternalAec = false),
    HUAWEI_MIC(MediaRecorder.AudioSource.MIC, useInternalAec = false),
    HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, useInternalAec = false),
    MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, useInternalAec = false),
  }

  private var currentRecorderProfile: RecorderProfile = RecorderProfile.COMMUNICATION

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Recent mic frames kept so they can be sent to the dialog, in order, after a barge-in
   * interrupts playback.
   */
  private val micPrerollQueue = ArrayDeque<ByteArray>()
  // BLE 音频调试 WAV 输出目录与缓冲
  val bleDebugWavDir: java.io.File by lazy { File(filesDir, "ble-audio-debug").also { it.mkdirs() } }
  var bleDebugWavBuffer = java.io.ByteArrayOutputStream()

  // 对话记录持久化
  private val historyRepository: HistoryRepository by lazy { HistoryRepository(applicationContext) }

  /**
   * Permanent and transient focus loss both end the session and stop the service; regaining focus
   * only logs, and any other focus change is ignored.
   */
  private val focusChangeListener =
      AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
          AudioManager.AUDIOFOCUS_LOSS -> {
            logZhBluetoothRoute("AudioFocus 永久失去，停止语音会话")
            emitConversationStatus("stopped", "语音会话已停止")
            updateNotification("语音会话已停止")
            stopSelf()
          }
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
            logZhBluetoothRoute("AudioFocus 暂时失去，停止语音会话")
            emitConversationStatus("stopped", "语音会话已停止")
            updateNotification("语音会话已停止")
            stopSelf()
          }
          AudioManager.AUDIOFOCUS_GAIN -> {
            logZhBluetoothRoute("AudioFocus 恢复（需用户手动重新开始对话）")
          }
        }
      }

  /**
   * Reposts itself every 15 s while running is true; once running is false the chain ends and it
   * has to be posted again to resume. runCatching keeps a throwing heartbeat from stopping the
   * repost.
   */
  private val heartbeatTask =
      object : Runnable {
        override fun run() {
          if (!running) return
          runCatching { dialog?.sendHearBeat() }
          mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
      }

  private val dialogCallback = object : IDialogCallback {
    // Success clears the reconnect counters; failure is classified, shown and reported, and a
    // reconnect is started only when the classification asks for it.
    override fun onStartResult(isSuccess: Boolean, errorInfo: TYError?) {
      if (isSuccess) {
        reconnectAttempts = 0
        reconnecting = false
        updateNotification("语音已连接: $currentDeviceName")
        emitConversationStatus("connected", "语音已连接")
      } else {
        val classification = classifyConversationError(errorInfo)
        updateNotification(classification.label)
        emitConversationStatus(classification.code, classification.label)
        if (classification.shouldReconnect) {
          reconnectWithLatestSession("start-failed")
        }
      }
    }

    override fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?) {
      Log.d(TAG, "onInterruptResult success=$isSuccess error=${errorInfo?.message}")
      // Playback is cut locally only when the dialog confirms the interrupt.
      if (isSuccess) {
        player?.interruptPlayback()
      }
    }

    override fun onReadyToSpeech() {
      emitConversationStatus("ready", "等待说话")
    }

    override fun onConvStateChangedCallback(state: ConvConstants.DialogState) {
      // The code is the state name lowercased with Locale.ROOT, so it stays the same on every
      // device locale.
      emitConversationStatus(
        "dialog_state_${state.name.lowercase(Locale.ROOT)}",
        mapDialogStateToLabel(state),
        state.name,
      )
    }

    override fun onSpeechTimeout(timeout: Long) {
      // -1 means no user speech has been timed yet.
      val sinceLastSpeechMs = if (lastUserSpeechAtMs > 0L) {
        System.currentTimeMillis() - lastUserSpeechAtMs
      } else {
        -1L
      }
      val scoActive = isBluetoothCommunicationRouteActive()
      val scoRecovering = scoSilentRecoveryInProgress
      Log.w(
        TAG,
        "onSpeechTimeout timeoutMs=${timeout}ms sinceLastSpeechMs=$sinceLastSpeechMs " +
          "scoActive=$scoActive scoRecovering=$scoRecovering " +
          "scoSilentDiagnostics=$scoConsecutiveSilentDiagnostics routeMode=$currentAudioRouteMode",
      )
      updateNotification("语音超时，尝试恢复")
      emitConversationStatus("speech_timeout", "正在听你说")

      // SCO 模式下，如果已有连续静默诊断帧，优先尝试 SCO 静默恢复
      if (scoActive && !scoRecovering && scoConsecutiveSilentDiagnostics >= SCO_SILENT_DIAGNOSTIC_THRESHOLD) {
        Log.w(TAG, "onSpeechTimeout attempting SCO silent recovery")
        mainHandler.post { attemptScoSilentRecovery() }
        return
      }

      // SCO 路由下静默恢复尝试未达上限时，不走外层重连
      if (scoActive && scoSilentRecoveryAttempts < 2) {
        return
      }

      Log.w(TAG, "onSpeechTimeout restarting conversation after timeout")
      reconnectWithLatestSession("speech-timeout", refreshAudioRoute = true)
    }

    // Only logged; the audio actually played comes from onSynthesizedSpeech.
    override fun onPlaybackAudioData(bytes: ByteArray) {
      if (bytes.isEmpty()) {
        return
      }
      Log.d(TAG, "onPlaybackAudioData size=${bytes.size}")
    }

    override fun onErrorReceived(errorInfo: TYError) {
      val classification = classifyConversationError(errorInfo)
      Log.w(TAG, "onErrorReceived key=${errorInfo.key} message=${errorInfo.message.orEmpty().ifBlank { "-" }} -> ${classification.code}")
      updateNotification(classification.label)
      emitConversationStatus(classification.code, classification.label)
      if (classification.shouldReconnect) {
        reconnectWithLatestSession("network-error")
      }
    }

    override fun onSynthesizedSpeech(bytes: ByteArray) {
      // Running total over the service's life. Example: 96000 bytes is 48000 16-bit samples, so
      // 3000 ms at 16 kHz or 1000 ms at 48 kHz.
      synthesizedAudioBytes += bytes.size
      // 采样率不确定，按 16k 与 48k 各估算一份时长
      val durMs16k = (synthesizedAudioBytes / 2) * 1000 / 16000
      val durMs48k = (synthesizedAudioBytes / 2) * 1000 / 48000
      Log.d(TAG, "onSynthesizedSpeech size=${bytes.size} totalBytes=$synthesizedAudioBytes duration16kMs=$durMs16k duration48kMs=$durMs48k")
      player?.enqueue(bytes)
    }

    // Only two event types are kept: human-speaking details as user messages and responding
    // details as assistant messages.
    override fun onConvEventCallback(event: ConvEvent?) {
      if (event == null) return
      when (event.eventType) {
        ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL -> captureConversationMessage(event, isUser = true)
        ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL -> captureConversationMessage(event, isUser = false)
        else -> Unit
      }
    }

    override fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType) = Unit

    override fun onGotRenderView(renderView: android.view.SurfaceView) = Unit

    override fun onDebugInfoTrack(
        level: Int,
        debugInfoType: Constant.TYDebugInfoType,
        debugInfo: String
    ) {
      if (debugInfo.isBlank()) {
        return
      }
      Log.d(
          TAG,
          "onDebugInfoTrack level=$level type=${debugInfoType.name} info=$debugInfo"
      )
    }

    override fun onKeyWordSpotted(word: String, type: Constant.KeyWordsType) = Unit
  }

  /**
   * Only onRecorderData does work, and it returns 0 on every path.
   */
  private val recorderCallback = object : IRecorderCallback {
    override fun onRecordStateChanged(state: TYAudioRecorder.RecordState) = Unit

    override fun onRecorderStart() = Unit

    override fun onRecorderStop() = Unit

    override fun onRecorderData(data: ByteArray, len: Int, firstPack: Boolean): Int {
      // Copies exactly len bytes, so the frame that is sent and the one kept as preroll do not
      // share the array passed in.
      val pcm = if (len == data.size) data.copyOf() else data.copyOf(len)
      val deviceInputActive = deviceRecordingInputActive
      if (deviceInputActive) {
        val deviceInputAgeMs = System.currentTimeMillis() - lastDeviceRecordingAtMs
        // Example: 1500 ms since the last device recording, so the frame is only stored as
        // preroll; at 2100 ms the device-input flag and every pending counter are reset and the
        // frame goes on.
        if (deviceInputAgeMs < DEVICE_RECORDING_GUARD_MS) {
          Log.d(
            TAG,
            "onRecorderData skipped deviceInputActive delta=$deviceInputAgeMs len=$len firstPack=$firstPack",
          )
          rememberMicPreroll(pcm)
          return 0
        }
        deviceRecordingInputActive = false
        pendingDeviceRecordingPcmBytes = 0
        pendingDeviceRecordingChunks = 0
        pendingLocalBargeInPcmBytes = 0
        pendingLocalBargeInChunks = 0
        Log.d(TAG, "onRecorderData deviceInputExpired len=$len firstPack=$firstPack")
      }
      if (len > 0) {
        // 按 16k 单声道估算本帧时长
        val durMs16k = len.toLong() * 1000 / (INPUT_SAMPLE_RATE.toLong() * 2)
      }

      // A first packet restarts the barge-in count at this frame's length; later frames add to the
      // running total.
      val localBargeInPcmBytes = if (firstPack) {
        pendingLocalBargeInPcmBytes = 0
        pendingLocalBargeInChunks = 0
        len
      } else {
        pendingLocalBargeInPcmBytes + len
      }
      pendingLocalBargeInPcmBytes = localBargeInPcmBytes
      pendingLocalBargeInChunks += 1
      val localBargeInDurationMs = localBargeInPcmBytes.toLong() * 1000L / INPUT_SAMPLE_RATE / 2
      // Needs both active playback and a Bluetooth output route; during it frames still reach the
      // dialog but never interrupt.
      val bluetoothOutputActive = player?.isPlaybackActive() == true && player?.isBluetoothOutputRouteActive() == true
      if (bluetoothOutputActive) {
        maybeLogLocalBargeInSkipped(
          len = len,
          reason = "bluetooth-playback-active durationMs=$localBargeInDurationMs",
        )
        // 蓝牙播放期间继续发送麦克数据，但不触发打断
        val bluetoothDuringLocalBargeInStats = maybeLogMicDiagnostic(pcm, len, firstPack)
        if (!shouldDropSilentLocalMicFrame(bluetoothDuringLocalBargeInStats)) {
          sendDialogAudioData(pcm, "onRecorderData")
        }
        rememberMicPreroll(pcm)
        return 0
      }
      // 手机播放模式（phone_mic_only / android_phone_mode）播放期间不打断播放，
      // 继续把麦克数据送给 dialog 引擎并保留预录。
      if (player?.isPlaybackActive() == true &&
        (currentAudioRouteMode == "phone_mic_only" || currentAudioRouteMode == "android_phone_mode")) {
        maybeLogLocalBargeInSkipped(
          len = len,
          reason = "phone-mode-playback-active durationMs=$localBargeInDurationMs",
        )
        // 不做打断，但仍把这一帧送进引擎
        val phoneDuringLocalBargeInStats = maybeLogMicDiagnostic(pcm, len, firstPack)
        if (!shouldDropSilentLocalMicFrame(phoneDuringLocalBargeInStats)) {
          sendDialogAudioData(pcm, "onRecorderData")
        }
        rememberMicPreroll(pcm)
        return 0
      }
      // On a first packet the interrupt depends only on that one frame's length, not on playback
      // state; a 640-byte first frame is 20 ms and skips.
      if (firstPack) {
        // 本地语音累计达到阈值才打断播放
        val shouldInterrupt = localBargeInDurationMs >= DEVICE_LOCAL_BARGE_IN_MIN_PCM_MS
        if (shouldInterrupt) {
          Log.d(TAG, "onRecorderData firstPack len=$len interruptPlayback durationMs=$localBargeInDurationMs")
          player?.interruptPlayback()
          // Preroll goes out before the current frame, which is then added to the preroll store
          // again.
          val prerollChunks = consumeMicPreroll()
          if (prerollChunks.isNotEmpty()) {
            var totalBytes = 0
            prerollChunks.forEach { chunk ->
              totalBytes += chunk.size
              sendDialogAudioData(chunk, "onRecorderData.preroll")
            }
            Log.d(TAG, "onRecorderData sendAudioData.preroll chunks=${prerollChunks.size} bytes=$totalBytes firstPack=$firstPack")
          }
        } else {
          Log.d(TAG, "onRecorderData firstPack skipInterrupt len=$len durationMs=$localBargeInDurationMs minDurationMs=$DEVICE_LOCAL_BARGE_IN_MIN_PCM_MS")
        }
      } else if (player?.isPlaybackActive() == true) {
        // 播放期间本地语音达到阈值后再打断，并把累计 preroll 补发。
        if (localBargeInDurationMs >= DEVICE_LOCAL_BARGE_IN_MIN_PCM_MS) {
          Log.d(TAG, "onRecorderData delayedInterrupt len=$len durationMs=$localBargeInDurationMs")
          player?.interruptPlayback()
          val prerollChunks = consumeMicPreroll()
          if (prerollChunks.isNotEmpty()) {
            var totalBytes = 0
            prerollChunks.forEach { chunk ->
              totalBytes += chunk.size
              sendDialogAudioData(chunk, "onRecorderData.preroll")
            }
            Log.d(TAG, "onRecorderData sendAudioData.preroll chunks=${prerollChunks.size} bytes=$totalBytes firstPack=$firstPack")
          }
        } else {
          maybeLogLocalBargeInSkipped(
            len = len,
            reason = "short-local-barge-in durationMs=$localBargeInDurationMs",
          )
        }
      }

      // Every path that reaches here, interrupted or not, sends the frame unless it is judged
      // silent, then keeps it as preroll.
      val micDiagnostic = maybeLogMicDiagnostic(pcm, len, firstPack)
      if (!shouldDropSilentLocalMicFrame(micDiagnostic)) {
        sendDialogAudioData(pcm, "onRecorderData")
      }
      rememberMicPreroll(pcm)
      return 0
    }
  }

}
