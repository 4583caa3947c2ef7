/*
 * Bridges a Flutter method channel to Android Bluetooth, audio, power and settings services.
 * onMethodCall decodes each call, runs the Bluetooth work either inline or as a coroutine in
 * scope, and answers the MethodChannel.Result with a value or an error code. Device lookups go
 * through shared name and address normalizers that decide which bonded, connected or audio devices
 * count as the target, and most steps write a timestamped line to an in-memory buffer that Dart
 * can read back. Profile operations open a BluetoothProfile proxy through a suspending wrapper,
 * act on it (often by reflection) and close it again. Bonding and classic discovery suspend on a
 * broadcast receiver plus a main-thread timeout, and the top-level finish functions end those
 * waits at most once.
 */
package com.garderex.qiqi_flutter.capabilities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Per-instance state is limited to the current Activity, one pending enable-Bluetooth result and
 * the debug log buffer. Every other value is queried from system services on each call, so no
 * device information is cached between calls.
 */
class BluetoothChannelHandler(context: Context) : MethodChannel.MethodCallHandler {
  companion object {
    /**
     * Request code shared by the enable dialog and the Bluetooth settings fallback in
     * ensureBluetoothEnabled, so onActivityResult answers the pending call whichever screen was
     * shown.
     */
    private const val REQUEST_ENABLE_BLUETOOTH = 9101
    /**
     * Classic scan timeout of 12 s. Internal visibility lets code in the same module outside this
     * class read it.
     */
    internal const val SCAN_TIMEOUT_MS = 12_000L
    /**
     * Cap on debugLogs. Once 200 lines are held, appendLog drops the oldest one, so getDebugLogs
     * returns at most the last 200 lines.
     */
    private const val MAX_DEBUG_LOGS = 200
  }

  /**
   * Application context rather than the Activity, so receivers, services and started activities
   * are not tied to one Activity instance. It is internal because the top-level finish functions
   * unregister receivers through it.
   */
  internal val appContext = context.applicationContext
  /**
   * SupervisorJob keeps one failed call from cancelling the others. Main.immediate starts each
   * launched block at once when onMethodCall is already on the main thread, so results are always
   * posted from the main thread. dispose cancels the whole scope.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Set by attachActivity and cleared by detachActivity. Only ensureBluetoothEnabled reads it, to
   * launch the enable dialog or the settings screen for a result.
   */
  private var activity: Activity? = null
  /**
   * At most one enable request waits here. It is answered and nulled by onActivityResult, the 600
   * ms direct-enable check, detachActivity or dispose. Whichever comes first takes it; later ones
   * find null and do nothing.
   */
  private var pendingEnableBluetoothResult: MethodChannel.Result? = null
  /**
   * isSupportedDeviceName compares these against an uppercased name, so the prefixes must stay
   * uppercase to ever match.
   */
  private val supportedClassicNamePrefixes = listOf("QIQI", "EARPHONE", "YH-V3")
  /**
   * Ring buffer of timestamped lines, written by appendLog and copied out by getDebugLogs.
   */
  private val debugLogs = ArrayDeque<String>()
  /**
   * These four UUIDs are looked for in a device's cached SDP service list by buildSdpSnapshot to
   * set supportsHfpBySdp.
   */
  private val HFP_HF_UUID: UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB")
  private val HFP_AG_UUID: UUID = UUID.fromString("0000111F-0000-1000-8000-00805F9B34FB")
  private val HSP_HS_UUID: UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB")
  private val HSP_AG_UUID: UUID = UUID.fromString("00001112-0000-1000-8000-00805F9B34FB")

  fun attachActivity(activity: Activity) {
    this.activity = activity
  }

  /**
   * Answers a waiting enable request with false, so the Dart caller is not left waiting once the
   * Activity that would deliver onActivityResult is gone. The 600 ms direct-enable coroutine then
   * finds null and stops.
   */
  fun detachActivity() {
    activity = null
    pendingEnableBluetoothResult?.success(false)
    pendingEnableBluetoothResult = null
  }

  /**
   * Returns true only for REQUEST_ENABLE_BLUETOOTH, so the host can pass other codes on. The
   * answer is read from the adapter, not from resultCode. A cancelled dialog still reports true if
   * Bluetooth was turned on some other way, and the settings fallback reports the real state when
   * the user returns.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != REQUEST_ENABLE_BLUETOOTH) {
      return false
    }
    // Taking and clearing the result before answering means a repeated callback with this request
    // code returns true without answering twice.
    val result = pendingEnableBluetoothResult
    pendingEnableBluetoothResult = null
    if (result != null) {
      val adapter = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)?.adapter
      val enabled = adapter?.isEnabled == true
      appendLog("bluetooth.enable result-dialog-finished enabled=${enabled} resultCode=${resultCode}")
      result.success(enabled)
    }
    return true
  }

  /**
   * Calls that touch profiles, bonding, polling or scanning run in scope and answer when their
   * coroutine ends; the rest answer inline. Exceptions from launched work become result.error with
   * a per-call code and the exception message, or a fixed text when the message is null.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "hasConnectedBluetoothDevice" -> {
        // Names are trimmed and blanks dropped. An empty list means no filter, so any connected
        // device on the checked profiles counts (see isExpectedTargetDevice).
        val expectedNames = (call.argument<List<String>>("expectedNames") ?: emptyList())
          .map(String::trim)
          .filter(String::isNotEmpty)
        // runCatching around a suspend call also catches CancellationException. After dispose
        // cancels scope, a call still in flight is therefore answered through onFailure instead of
        // never.
        scope.launch {
          runCatching { hasConnectedBluetoothDevice(expectedNames) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CONNECTED_DEVICE_CHECK_FAILED", it.message ?: "Bluetooth connected-device check failed", null) }
        }
      }
      "getManufacturer" -> result.success(AutoStartHelper.getManufacturer())
      "openAutoStartSettings" -> {
        // Any exception from the helper counts as false, so the Dart side always gets one of the
        // two strings.
        val openedAutoStartPage = runCatching {
          AutoStartHelper.openAutoStartOrFallback(appContext)
        }.getOrDefault(false)
        result.success(if (openedAutoStartPage) "OEM_AUTOSTART" else "FAILED")
      }
      "ensureClassicBond" -> {
        // A missing address becomes "", and ensureClassicBond then throws
        // IllegalArgumentException, which reaches Dart as CLASSIC_BOND_FAILED.
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        val expectedName = call.argument<String>("expectedName")?.trim()
        scope.launch {
          runCatching { ensureClassicBond(classicAddress, expectedName) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_BOND_FAILED", it.message ?: "Classic bond failed", null) }
        }
      }
      "removeClassicBond" -> {
        // Unlike the other classic calls, the address may stay null here. removeClassicBond can
        // then find the device by expectedName alone through resolveClassicDevice.
        val classicAddress = call.argument<String>("classicAddress")?.trim()
        val expectedName = call.argument<String>("expectedName")?.trim()
        scope.launch {
          runCatching { removeClassicBond(classicAddress, expectedName) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_REMOVE_BOND_FAILED", it.message ?: "Classic bond removal failed", null) }
        }
      }
      "disconnectClassicAudioProfiles" -> {
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        val expectedName = call.argument<String>("expectedName")?.trim()
        scope.launch {
          runCatching { disconnectClassicAudioProfiles(classicAddress, expectedName) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_DISCONNECT_FAILED", it.message ?: "Classic disconnect failed", null) }
        }
      }
      "reconnectClassicAudioProfiles" -> {
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        val expectedName = call.argument<String>("expectedName")?.trim()
        scope.launch {
          runCatching { reconnectClassicAudioProfiles(classicAddress, expectedName) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_RECONNECT_FAILED", it.message ?: "Classic reconnect failed", null) }
        }
      }
      "disconnectClassicAudioProfilesForce" -> {
        // The force variant invokes disconnect even when the profile does not list the device as
        // connected.
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        val expectedName = call.argument<String>("expectedName")?.trim()
        scope.launch {
          runCatching { disconnectClassicAudioProfilesForce(classicAddress, expectedName) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_DISCONNECT_FORCE_FAILED", it.message ?: "Classic force disconnect failed", null) }
        }
      }
      "waitForClassicAudioReady" -> {
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        val expectedName = call.argument<String>("expectedName")?.trim()
        // The default wait is 8000 ms. waitForClassicAudioReady raises anything below 1000 ms to
        // 1000.
        val timeoutMs = call.argument<Int>("timeoutMs") ?: 8000
        scope.launch {
          runCatching { waitForClassicAudioReady(classicAddress, expectedName, timeoutMs.toLong()) }
            .onSuccess { result.success(it) }
            .onFailure { result.error("CLASSIC_AUDIO_READY_FAILED", it.message ?: "Classic audio ready check failed", null) }
        }
      }
      "getBluetoothConnectionSnapshot" -> {
        // Filter names are normalized the same way as for hasConnectedBluetoothDevice. The
        // resulting map is sent to Dart unchanged.
        val expectedNames = (call.argument<List<String>>("expectedNames") ?: emptyList())
          .map(String::trim)
          .filter(String::isNotEmpty)
        scope.launch {
          runCatching { getBluetoothConnectionSnapshot(expectedNames) }
            .onSuccess { result.success(it) }
            .onFailure {
              result.error(
                "BT_CONNECTION_SNAPSHOT_FAILED",
                it.message ?: "Bluetooth connection snapshot failed",
                null
              )
            }
        }
      }
      "scanClassicNearbyDevices" -> {
        // A failed precheck (Bluetooth off, no scan permission, or location off below Android 12)
        // reaches Dart as SCAN_FAILED carrying the precheck's message.
        scope.launch {
          runCatching { scanClassicNearbyDevicesInternal() }
            .onSuccess { result.success(it) }
            .onFailure { result.error("SCAN_FAILED", it.message ?: "Classic scan failed", null) }
        }
      }
      "getLocalBluetoothAddress" -> {
        // Runs synchronously and answers null rather than an error when Bluetooth is off, the
        // adapter is missing or the connect permission is absent.
        runCatching { getLocalBluetoothAddress() }
          .onSuccess { result.success(it) }
          .onFailure {
            result.error(
              "BT_LOCAL_ADDRESS_FAILED",
              it.message ?: "Get local bluetooth address failed",
              null
            )
          }
      }
      "getDebugLogs" -> {
        // Copies the deque so Dart gets a list that later appendLog calls cannot change.
        result.success(debugLogs.toList())
      }
      "getBluetoothWakeTestLogs" -> {
        result.success(BluetoothConnectionReceiver.getSavedLogs(appContext))
      }

      "ensureBluetoothEnabled" -> {
        // Only errors thrown before an answer is sent (no BluetoothManager or no adapter) become
        // BT_ENABLE_FAILED. ensureBluetoothEnabled catches its own launch failures and answers
        // false itself.
        runCatching { ensureBluetoothEnabled(result) }
          .onFailure {
            result.error("BT_ENABLE_FAILED", it.message ?: "Bluetooth enable request failed", null)
          }
      }
      "getBackgroundDataRestrictionStatus" -> {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Sends the raw restrictBackgroundStatus constant from ConnectivityManager without mapping
        // it to a name.
        result.success(cm.restrictBackgroundStatus)
      }
      "openBackgroundDataSettings" -> {
        // Tries the per-app background data settings page first. If that action cannot be started,
        // it falls back to the app details page, and it answers true if either screen launched.
        val launched = try {
          val intent = Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
          intent.data = android.net.Uri.parse("package:" + appContext.packageName)
          // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
          // context, not from an Activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          appContext.startActivity(intent)
          true
        } catch (_: Exception) {
          try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = android.net.Uri.parse("package:" + appContext.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
            true
          } catch (_: Exception) {
            false
          }
        }
        result.success(launched)
      }
      "openBluetoothSettings" -> {
        runCatching {
          val intent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          appContext.startActivity(intent)
        }
          .onSuccess { result.success(null) }
          .onFailure { result.error("BT_SETTINGS_OPEN_FAILED", it.message ?: "Bluetooth settings open failed", null) }
      }
      "getAutoStartGuideText" -> {
        result.success(AutoStartHelper.autoStartGuideText())
      }
      "setWakeTargetDevice" -> {
        // This return leaves onMethodCall after answering INVALID_ARG. Only a missing argument is
        // rejected; a blank string is trimmed to "" and saved.
        val mac = call.argument<String>("mac")?.trim()
          ?: return result.error("INVALID_ARG", "mac is required", null)
        val name = call.argument<String>("name")?.trim()
          ?: return result.error("INVALID_ARG", "name is required", null)
        WakeTargetStore.save(appContext, mac, name)
        result.success(null)
      }
      "clearWakeTargetDevice" -> {
        WakeTargetStore.clear(appContext)
        result.success(null)
      }
      "getWakeTargetDevice" -> {
        // Dart gets null when nothing is stored, otherwise a map with mac and name.
        val wakeTarget = WakeTargetStore.get(appContext)
        if (wakeTarget == null) result.success(null)
        else result.success(mapOf("mac" to wakeTarget.mac, "name" to wakeTarget.name))
      }
      "isIgnoringBatteryOptimizations" -> {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        result.success(powerManager.isIgnoringBatteryOptimizations(appContext.packageName))
      }
      "openBatteryOptimizationSettings" -> {
        result.success(AutoStartHelper.openBatteryOptimizationSettings(appContext))
      }
      "getWakeServiceStatus" -> {
        result.success(BluetoothWakeService.isRunning(appContext))
      }
      "stopWakeService" -> {
        BluetoothWakeService.stop(appContext)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Answers the pending enable request before cancelling, so the Dart caller gets false instead of
   * waiting. Cancelling scope then ends every running coroutine, including the 600 ms
   * direct-enable check.
   */
  fun dispose() {
    pendingEnableBluetoothResult?.success(false)
    pendingEnableBluetoothResult = null
    scope.cancel()
  }

  /**
   * Tries these steps in order: report true if Bluetooth is already on; refuse a second concurrent
   * request with false; show the system enable dialog; call adapter.enable directly; open
   * Bluetooth settings for a result; otherwise answer false. Only the dialog, direct-enable and
   * settings paths leave the answer pending in pendingEnableBluetoothResult.
   */
  private fun ensureBluetoothEnabled(result: MethodChannel.Result) {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: throw IllegalStateException("Bluetooth manager unavailable")
    val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth is not supported")
    if (adapter.isEnabled) {
      appendLog("bluetooth.enable already-enabled")
      result.success(true)
      return
    }
    // The first request keeps waiting; only this new call is answered false.
    if (pendingEnableBluetoothResult != null) {
      appendLog("bluetooth.enable request-already-pending")
      result.success(false)
      return
    }

    val currentActivity = activity
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    // With no Activity the dialog cannot be launched anyway, so the resolve result then only goes
    // to the log.
    val resolveActivity = if (currentActivity != null) {
      intent.resolveActivity(currentActivity.packageManager)
    } else {
      @Suppress("DEPRECATION")
      appContext.packageManager.resolveActivity(intent, 0)
    }
    appendLog("bluetooth.enable resolveActivity=${resolveActivity != null}")
    // The result is stored before startActivityForResult so onActivityResult always finds it. If
    // the launch throws, the result is cleared again and the next approach is tried.
    val dialogLaunched = if (currentActivity == null || resolveActivity == null) {
      false
    } else {
      runCatching {
        pendingEnableBluetoothResult = result
        currentActivity.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH)
        true
      }.getOrElse { error ->
        pendingEnableBluetoothResult = null
        appendLog("bluetooth.enable request-dialog-failed error=${error.message}")
        false
      }
    }
    if (dialogLaunched) {
      appendLog("bluetooth.enable request-dialog-launched")
      return
    }

    // BLUETOOTH_CONNECT exists only from Android 12, so older versions skip this check.
    val hasConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
      true
    }
    appendLog("bluetooth.enable hasConnectPermission=$hasConnectPermission")
    if (!adapter.isEnabled && hasConnectPermission) {
      // Either a throw or a false return from adapter.enable falls through to the settings screen.
      val directEnableRequested = runCatching { adapter.enable() }
        .getOrElse { error ->
          appendLog("bluetooth.enable direct-enable-failed error=${error.message}")
          false
        }
      appendLog("bluetooth.enable direct-enable-result=$directEnableRequested enabled=${adapter.isEnabled}")
      // true only means the request was accepted. The answer therefore waits 600 ms and reports
      // the adapter state at that moment. If detachActivity or dispose answered first, the
      // coroutine finds null and stops.
      if (directEnableRequested) {
        pendingEnableBluetoothResult = result
        scope.launch {
          delay(600)
          val directResult = pendingEnableBluetoothResult ?: return@launch
          pendingEnableBluetoothResult = null
          val enabledNow = adapter.isEnabled
          appendLog("bluetooth.enable direct-enable-after-wait enabled=$enabledNow")
          directResult.success(enabledNow)
        }
        return
      }
    }

    // The settings screen gives no enable result of its own. Reusing REQUEST_ENABLE_BLUETOOTH
    // makes onActivityResult report adapter.isEnabled when the user comes back.
    if (currentActivity != null && !adapter.isEnabled) {
      appendLog("bluetooth.enable open-settings-fallback")
      val settingsIntent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
      val settingsLaunched = runCatching {
        pendingEnableBluetoothResult = result
        currentActivity.startActivityForResult(settingsIntent, REQUEST_ENABLE_BLUETOOTH)
        true
      }.getOrElse { error ->
        pendingEnableBluetoothResult = null
        appendLog("bluetooth.enable open-settings-failed error=${error.message}")
        false
      }
      if (settingsLaunched) {
        appendLog("bluetooth.enable open-settings-launched")
        return
      }
    }

    // Reached when no Activity is attached and direct enable failed or was not allowed, or when
    // every launch attempt threw.
    appendLog("bluetooth.enable all-approaches-failed enabled=${adapter.isEnabled}")
    result.success(false)
  }

  private fun isBluetoothEnabled(): Boolean = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
    ?.adapter
    ?.isEnabled == true

  /**
   * Checks HEADSET, A2DP, GATT and GATT_SERVER in that order and returns true at the first profile
   * with a matching connected device. Devices that are connected but filtered out are only logged.
   * A profile whose query throws counts as having no devices. Returns false without error when
   * Bluetooth is off or, on Android 12+, BLUETOOTH_CONNECT is missing.
   */
  private suspend fun hasConnectedBluetoothDevice(expectedNames: List<String>): Boolean {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java) ?: return false
    val adapter = bluetoothManager.adapter ?: return false
    if (!adapter.isEnabled) {
      appendLog("connected.check enabled=false")
      return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      appendLog("connected.check permission=false")
      return false
    }

    val profileTypes = listOf(
      BluetoothProfile.HEADSET,
      BluetoothProfile.A2DP,
      BluetoothProfile.GATT,
      BluetoothProfile.GATT_SERVER,
    )
    for (profileType in profileTypes) {
      val allConnected = runCatching { connectedDevices(bluetoothManager, profileType) }.getOrDefault(emptyList())
      val matched = allConnected.filter { device -> isExpectedTargetDevice(device, expectedNames) }
      if (matched.isNotEmpty()) {
        appendLog(
          "connected.check profile=$profileType matched=${matched.size} names=${
            matched.joinToString("|") { readableName(it) }
          }"
        )
        return true
      }
      if (allConnected.isNotEmpty()) {
        appendLog(
          "connected.check profile=$profileType ignored=${
            allConnected.joinToString("|") { readableName(it) }
          }"
        )
      }
    }
    appendLog("connected.check profile=none count=0")
    return false
  }

  /**
   * Returns a two-key map with a reason when there is no manager or adapter. Otherwise every key
   * is present, with empty lists and STATE_DISCONNECTED when Bluetooth is off or permission is
   * missing. Bonded and profile lists are filtered by isExpectedTargetDevice, communication
   * devices by matchesExpectedAudioDevice, and audioOutputDevices is not filtered by name at all.
   */
  private suspend fun getBluetoothConnectionSnapshot(expectedNames: List<String>): Map<String, Any?> {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: return mapOf("enabled" to false, "reason" to "bluetooth-manager-unavailable")
    val adapter = bluetoothManager.adapter
      ?: return mapOf("enabled" to false, "reason" to "bluetooth-adapter-unavailable")
    val enabled = adapter.isEnabled
    val hasConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
      true
    }
    // Reading bonded devices can throw; a failure gives an empty set.
    val bondedDevices = if (enabled && hasConnectPermission) {
      runCatching { adapter.bondedDevices }.getOrDefault(emptySet())
    } else {
      emptySet()
    }

    // Insertion-ordered and keyed by label. The snapshot keys and the log line below read it back
    // by those labels.
    val profileMap = linkedMapOf<String, List<Map<String, Any>>>()
    val profileTypes = listOf(
      BluetoothProfile.HEADSET to "headset",
      BluetoothProfile.A2DP to "a2dp",
      BluetoothProfile.GATT to "gatt",
      BluetoothProfile.GATT_SERVER to "gattServer",
    )
    for ((profileType, label) in profileTypes) {
      val devices = if (enabled && hasConnectPermission) {
        runCatching { connectedDevices(bluetoothManager, profileType) }.getOrDefault(emptyList())
      } else {
        emptyList()
      }
      profileMap[label] = devices
        .filter { device -> isExpectedTargetDevice(device, expectedNames) }
        .map { device ->
        mapOf(
          "name" to snapshotName(device),
          "address" to (device.address ?: ""),
        )
      }
    }

    val audioManager = ContextCompat.getSystemService(appContext, AudioManager::class.java)
    // availableCommunicationDevices and communicationDevice exist only from Android 12, so older
    // versions report an empty list and no active device.
    val communicationDevices = if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Only devices whose type passes isSupportedAudioDeviceType survive mapAudioDevice.
      // Addresses that AudioDeviceInfo leaves empty are looked up among bonded devices by name.
      audioManager.availableCommunicationDevices
        ?.mapNotNull { device -> mapAudioDevice(bondedDevices, device) }
        ?.filter { device ->
          matchesExpectedAudioDevice(
            deviceName = device["name"].toString(),
            deviceAddress = device["address"].toString(),
            expectedNames = expectedNames,
          )
        }
        .orEmpty()
    } else {
      emptyList()
    }
    val audioOutputDevices = if (audioManager != null) {
      audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        ?.mapNotNull { device -> mapAudioDevice(bondedDevices, device) }
        .orEmpty()
    } else {
      emptyList()
    }
    val activeCommunicationDevice = if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audioManager.communicationDevice
        ?.takeIf { device -> isSupportedAudioDeviceType(device.type) }
        ?.let { device ->
          val deviceName = audioDeviceName(device)
          mapOf(
            "name" to deviceName,
            "address" to audioDeviceAddress(bondedDevices, this, device, deviceName),
            "type" to device.type,
          )
        }
    } else {
      null
    }
    // Ready when any communication device matches; otherwise when the active communication device
    // matches. Example: no communication devices listed, but the active one has a supported-prefix
    // name, gives true, because matchesExpectedAudioDevice accepts such names regardless of
    // expectedNames.
    val communicationReady = if (communicationDevices.isNotEmpty()) {
      true
    } else {
      activeCommunicationDevice?.let { activeDevice ->
        matchesExpectedAudioDevice(
          deviceName = activeDevice["name"].toString(),
          deviceAddress = activeDevice["address"].toString(),
          expectedNames = expectedNames,
        )
      } == true
    }
    val sdpSnapshots = mutableListOf<Map<String, Any?>>()
    if (enabled && hasConnectPermission) {
      // Targets are the matching bonded devices plus every device in profileMap, looked up again
      // by address. BluetoothDevice equality follows the address, so a device that is both bonded
      // and connected gets one SDP entry. An empty address makes getRemoteDevice throw, and that
      // entry is skipped.
      val targetDevices = linkedSetOf<BluetoothDevice>().apply {
        addAll(bondedDevices.filter { device -> isExpectedTargetDevice(device, expectedNames) })
        profileMap.values.flatten().forEach { deviceMap ->
          val address = deviceMap["address"]?.toString()?.trim().orEmpty()
          runCatching { adapter.getRemoteDevice(address) }.getOrNull()?.let(::add)
        }
      }
      targetDevices.forEach { device -> sdpSnapshots += buildSdpSnapshot(device) }
    }

    // waitForClassicAudioReady reads headsetDevices, a2dpDevices and communicationReady from this
    // map, so renaming those keys breaks its polling.
    val snapshot = mapOf(
      "enabled" to enabled,
      "hasConnectPermission" to hasConnectPermission,
      "bondedDevices" to bondedDevices
        .filter { device -> isExpectedTargetDevice(device, expectedNames) }
        .map { device ->
        mapOf(
          "name" to snapshotName(device),
          "address" to (device.address ?: ""),
          "bondState" to device.bondState,
        )
      },
      "headsetDevices" to (profileMap["headset"] ?: emptyList()),
      "a2dpDevices" to (profileMap["a2dp"] ?: emptyList()),
      "gattDevices" to (profileMap["gatt"] ?: emptyList()),
      "gattServerDevices" to (profileMap["gattServer"] ?: emptyList()),
      "headsetState" to if (enabled && hasConnectPermission) adapter.getProfileConnectionState(BluetoothProfile.HEADSET) else BluetoothProfile.STATE_DISCONNECTED,
      "a2dpState" to if (enabled && hasConnectPermission) adapter.getProfileConnectionState(BluetoothProfile.A2DP) else BluetoothProfile.STATE_DISCONNECTED,
      "communicationDevices" to communicationDevices,
      "audioOutputDevices" to audioOutputDevices,
      "activeCommunicationDevice" to activeCommunicationDevice,
      "communicationReady" to communicationReady,
      "sdpSnapshots" to sdpSnapshots,
    )

    // The bonded count repeats the same filter used for the bondedDevices key, so the log and the
    // snapshot agree.
    appendLog(
      "connected.snapshot enabled=${enabled} bonded=${bondedDevices.filter { device -> isExpectedTargetDevice(device, expectedNames) }.size} " +
        "headset=${profileMap["headset"]?.size ?: 0} a2dp=${profileMap["a2dp"]?.size ?: 0} " +
        "gatt=${profileMap["gatt"]?.size ?: 0} communication=${communicationDevices.size} " +
        "output=${audioOutputDevices.joinToString("|") { "${it["name"]}/${it["address"]}#${it["type"]}" }} " +
        "communicationReady=$communicationReady active=${activeCommunicationDevice?.get("name")}/${activeCommunicationDevice?.get("address")} " +
        "sdp=${sdpSnapshots.joinToString(";") { "${it["address"]}:${it["supportsHfpBySdp"]}" }}"
    )
    return snapshot
  }

  /**
   * Uses the trimmed product name when present. Otherwise it builds "AUDIO-" followed by the
   * numeric device type.
   */
  private fun audioDeviceName(device: AudioDeviceInfo): String {
    val productName = device.productName?.toString()?.trim().orEmpty()
    return if (productName.isNotBlank()) productName else "AUDIO-${device.type}"
  }

  /**
   * Prefers the platform address. Otherwise it takes the first bonded device whose readable or
   * snapshot name equals deviceName, ignoring case and surrounding spaces. With no match it
   * returns "". Two bonded devices with the same name resolve to whichever the set yields first.
   */
  private fun audioDeviceAddress(
    bondedDevices: Set<BluetoothDevice>,
    handler: BluetoothChannelHandler,
    device: AudioDeviceInfo,
    deviceName: String,
  ): String {
    val platformAddress = device.address?.trim().orEmpty()
    if (platformAddress.isNotEmpty()) return platformAddress

    val normalizedName = deviceName.trim().uppercase(Locale.US)
    if (normalizedName.isEmpty()) return ""

    return bondedDevices.firstOrNull { bondedDevice ->
      val readableBondedName = handler.readableName(bondedDevice).trim().uppercase(Locale.US)
      val snapshotBondedName = handler.snapshotName(bondedDevice).trim().uppercase(Locale.US)
      readableBondedName == normalizedName || snapshotBondedName == normalizedName
    }?.address?.trim().orEmpty()
  }

  /**
   * Returns null for unsupported types so mapNotNull drops them; name and address follow the same
   * rules as the active device above.
   */
  private fun mapAudioDevice(
    bondedDevices: Set<BluetoothDevice>,
    device: AudioDeviceInfo,
  ): Map<String, Any>? {
    if (!isSupportedAudioDeviceType(device.type)) return null
    val name = audioDeviceName(device)
    return mapOf(
      "name" to name,
      "address" to audioDeviceAddress(bondedDevices, this, device, name),
      "type" to device.type,
    )
  }

  /**
   * Accepts the two named Bluetooth types plus the raw values 26 and 27.
   */
  private fun isSupportedAudioDeviceType(type: Int): Boolean = when (type) {
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    26,
    27 -> true
    else -> false
  }

  /**
   * device.uuids is the cached SDP result and may be null, which gives an empty list. Both sides
   * are uppercased, so the comparison ignores case. supportsHfpBySdp is true if any of the four
   * UUIDs is advertised.
   */
  private fun buildSdpSnapshot(device: BluetoothDevice): Map<String, Any?> {
    val uuids = device.uuids?.mapNotNull { it?.uuid?.toString()?.uppercase(Locale.US) }.orEmpty()
    val hfpIds = listOf(
      HFP_HF_UUID.toString().uppercase(Locale.US),
      HFP_AG_UUID.toString().uppercase(Locale.US),
      HSP_HS_UUID.toString().uppercase(Locale.US),
      HSP_AG_UUID.toString().uppercase(Locale.US),
    )
    return mapOf(
      "name" to snapshotName(device),
      "address" to (device.address ?: ""),
      "supportsHfpBySdp" to uuids.any { it in hfpIds },
      "serviceUuids" to uuids,
    )
  }

  /**
   * Returns true at once if already bonded, and false without error when Bluetooth is off or
   * permission is missing. Throws for a blank or unusable address. Otherwise it suspends until the
   * bond receiver, the 15 s timeout or a refused createBond settles the answer through
   * ensureClassicBondFinish. The address is only trimmed, not uppercased, before getRemoteDevice.
   */
  internal suspend fun ensureClassicBond(classicAddress: String, expectedName: String?): Boolean {
    if (classicAddress.isBlank()) throw IllegalArgumentException("classicAddress is required")
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: throw IllegalStateException("Bluetooth manager unavailable")
    val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth is not supported")
    if (!adapter.isEnabled) {
      appendLog("classic.bond enabled=false address=$classicAddress")
      return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      appendLog("classic.bond permission=false address=$classicAddress")
      return false
    }

    val device = runCatching { adapter.getRemoteDevice(classicAddress) }.getOrNull()
      ?: throw IllegalStateException("Invalid classic bluetooth address: $classicAddress")
    val name = readableName(device)
    // A name mismatch is only logged; bonding continues with the device at classicAddress.
    if (!expectedName.isNullOrBlank() && !isExpectedTargetDevice(device, listOf(expectedName))) {
      appendLog("classic.bond name-mismatch address=$classicAddress expected=$expectedName actual=$name")
    }
    if (device.bondState == BluetoothDevice.BOND_BONDED) {
      appendLog("classic.bond already-bonded address=$classicAddress name=$name")
      return true
    }

    val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    // The block runs on the main thread because scope uses Main, and the receiver and Handler
    // posts run there too, so the shared finished flag is never touched concurrently.
    return suspendCancellableCoroutine { continuation ->
      val finished = Ref.BooleanRef()
      val mainHandler = Handler(Looper.getMainLooper())
      val receiver = Ref.ObjectRef<BroadcastReceiver?>()

      fun finish(result: Boolean, reason: String) {
        ensureClassicBondFinish(finished, this, mainHandler, classicAddress, name, continuation, receiver, result, reason)
      }

      // The receiver gets the same finished flag, Handler, continuation and receiver reference as
      // finish and the timeout, so whichever fires first decides the answer.
      receiver.element = ClassicBondReceiver(classicAddress, this, finished, mainHandler, name, continuation, receiver)

      // Registered before createBond so a fast state change is not missed.
      appContext.registerReceiver(receiver.element, filter)
      // 15 秒内未完成配对则按超时结束
      mainHandler.postDelayed(ClassicBondTimeout(device, finished, this, mainHandler, classicAddress, name, continuation, receiver), 15_000)
      // createBond returning false while the state is already BOND_BONDING means pairing is under
      // way, so the receiver and timeout still decide the result.
      val started = runCatching { device.createBond() }.getOrDefault(false)
      appendLog("classic.bond start=$started address=$classicAddress name=$name state=${device.bondState}")
      // Otherwise the wait ends now, with true only if the device is already bonded.
      if (!started && device.bondState != BluetoothDevice.BOND_BONDING) {
        finish(device.bondState == BluetoothDevice.BOND_BONDED, "createBond-false")
      }
    }
  }

  /**
   * Resolves the device by address or, failing that, by bonded name. Any state other than
   * BOND_BONDED is reported as already unbonded with true. Otherwise it calls removeBond and
   * answers true if that call returned true or the state already reads BOND_NONE.
   */
  internal suspend fun removeClassicBond(classicAddress: String?, expectedName: String?): Boolean {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: throw IllegalStateException("Bluetooth manager unavailable")
    val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth is not supported")
    if (!adapter.isEnabled) {
      appendLog("classic.remove-bond enabled=false address=$classicAddress expected=$expectedName")
      return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      appendLog("classic.remove-bond permission=false address=$classicAddress expected=$expectedName")
      return false
    }

    val device = resolveClassicDevice(adapter, classicAddress, expectedName)
    if (device == null) {
      appendLog("classic.remove-bond target-not-found address=$classicAddress expected=$expectedName")
      return false
    }
    if (device.bondState != BluetoothDevice.BOND_BONDED) {
      appendLog("classic.remove-bond already-unbonded address=${device.address} name=${readableName(device)} state=${device.bondState}")
      return true
    }

    val removed = runCatching {
      // removeBond is not part of the public BluetoothDevice API, so it is looked up by name. Any
      // failure or non-Boolean return counts as false.
      val method = BluetoothDevice::class.java.getMethod("removeBond")
      method.invoke(device) as? Boolean ?: false
    }.getOrDefault(false)
    appendLog("classic.remove-bond result=$removed address=${device.address} name=${readableName(device)} state=${device.bondState}")
    return removed || device.bondState == BluetoothDevice.BOND_NONE
  }

  /**
   * Returns null when Bluetooth is off, the connect permission is missing or reading the address
   * throws; otherwise the trimmed address.
   */
  private fun getLocalBluetoothAddress(): String? {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: return null
    val adapter = bluetoothManager.adapter ?: return null
    if (!adapter.isEnabled) {
      appendLog("classic.local-address enabled=false")
      return null
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      appendLog("classic.local-address permission=false")
      return null
    }
    val rawAddress = runCatching { adapter.address }.getOrNull()?.trim()
    appendLog("classic.local-address value=${rawAddress ?: "-"}")
    return rawAddress
  }

  /**
   * getRemoteDevice returns an object for any well-formed address, even one never seen, so the
   * bonded-name search runs only when the address is blank or malformed. Uppercasing lets
   * lowercase input pass. The name must equal readableName ignoring case; the first bonded match
   * wins, and with no name given the result is null.
   */
  private fun resolveClassicDevice(adapter: BluetoothAdapter, classicAddress: String?, expectedName: String?): BluetoothDevice? {
    val normalizedAddress = classicAddress?.trim()?.uppercase(Locale.US)
    if (!normalizedAddress.isNullOrEmpty()) {
      runCatching { adapter.getRemoteDevice(normalizedAddress) }.getOrNull()?.let { return it }
    }

    val normalizedExpectedName = expectedName?.trim()
    runCatching { adapter.bondedDevices }.getOrDefault(emptySet()).forEach { bondedDevice ->
      val bondedName = readableName(bondedDevice).trim()
      if (!normalizedExpectedName.isNullOrEmpty() && bondedName.equals(normalizedExpectedName, ignoreCase = true)) {
        return bondedDevice
      }
    }

    return null
  }

  /**
   * Polls a full connection snapshot every 500 ms until the deadline. Ready means classicAddress
   * appears, ignoring case, in the headset or A2DP list, or communicationReady is true; that last
   * check does not look at classicAddress. A non-blank expectedName narrows the profile lists, so
   * a device at classicAddress with another name is not counted. Example: timeoutMs 300 is raised
   * to 1000, allowing about two polls.
   */
  internal suspend fun waitForClassicAudioReady(classicAddress: String, expectedName: String?, timeoutMs: Long): Boolean {
    if (classicAddress.isBlank()) throw IllegalArgumentException("classicAddress is required")
    val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(1_000)
    while (System.currentTimeMillis() < deadline) {
      val snapshot = getBluetoothConnectionSnapshot(listOfNotNull(expectedName).filter { it.isNotBlank() })
      val headsetReady = (snapshot["headsetDevices"] as? List<*>)?.any {
        val map = it as? Map<*, *> ?: return@any false
        map["address"]?.toString()?.equals(classicAddress, ignoreCase = true) == true
      } == true
      val a2dpReady = (snapshot["a2dpDevices"] as? List<*>)?.any {
        val map = it as? Map<*, *> ?: return@any false
        map["address"]?.toString()?.equals(classicAddress, ignoreCase = true) == true
      } == true
      val communicationReady = snapshot["communicationReady"] as? Boolean == true
      appendLog("classic.audio-ready poll address=$classicAddress headsetReady=$headsetReady a2dpReady=$a2dpReady communicationReady=$communicationReady")
      if (headsetReady || a2dpReady || communicationReady) {
        return true
      }
      withContext(Dispatchers.IO) {
        delay(500)
      }
    }
    return false
  }

  // 对外发起经典蓝牙的 HEADSET + A2DP 音频 profile 连接。
  // bondState != BOND_BONDED 时跳过并返回 false。
  internal suspend fun reconnectClassicAudioProfiles(
    classicAddress: String,
    expectedName: String?,
  ): Boolean {
    if (classicAddress.isBlank()) throw IllegalArgumentException("classicAddress is required")
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: throw IllegalStateException("Bluetooth manager unavailable")
    val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth is not supported")
    if (!adapter.isEnabled) {
      appendLog("classic.reconnect enabled=false address=$classicAddress")
      return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      appendLog("classic.reconnect permission=false address=$classicAddress")
      return false
    }
    val device = resolveClassicDevice(adapter, classicAddress, expectedName)
    if (device == null) {
      appendLog("classic.reconnect target-not-found address=$classicAddress expected=$expectedName")
      return false
    }
    if (device.bondState != BluetoothDevice.BOND_BONDED) {
      appendLog("classic.reconnect skip-not-bonded address=${device.address} state=${device.bondState}")
      return false
    }
    // 从 profile proxy 取出 HEADSET / A2DP 并反射调用 connect(device)；错误只记录不抛出。
    val headsetResult = connectProfile(bluetoothManager, BluetoothProfile.HEADSET, "HEADSET", device)
    val a2dpResult = connectProfile(bluetoothManager, BluetoothProfile.A2DP, "A2DP", device)
    appendLog("classic.reconnect result address=${device.address} name=${readableName(device)} headset=$headsetResult a2dp=$a2dpResult")
    return headsetResult || a2dpResult
  }

  /**
   * Returns true without connecting if the device is already connected. Otherwise it finds a
   * public connect method on the proxy's runtime class by reflection and uses its Boolean result;
   * any other return value counts as false. Any throw also counts as false, and the proxy is
   * always closed.
   */
  private suspend fun connectProfile(
    bluetoothManager: BluetoothManager,
    profileId: Int,
    tag: String,
    device: BluetoothDevice,
  ): Boolean {
    val proxy = getProfileProxy(bluetoothManager, profileId)
    if (proxy == null) {
      appendLog("classic.reconnect proxy-null profile=$tag address=${device.address}")
      return false
    }
    var result = false
    try {
      val currentlyConnected = runCatching {
        proxy.connectedDevices.any {
          it.address.equals(device.address, ignoreCase = true)
        }
      }.getOrDefault(false)
      if (currentlyConnected) {
        appendLog("classic.reconnect already-connected profile=$tag address=${device.address}")
        result = true
      } else {
        // Picks the first method named connect with one parameter that accepts a BluetoothDevice.
        val connectMethod = proxy.javaClass
          .methods
          .firstOrNull { method ->
            method.name == "connect" &&
              method.parameterTypes.size == 1 &&
              BluetoothDevice::class.java.isAssignableFrom(method.parameterTypes[0])
          }
        if (connectMethod == null) {
          appendLog("classic.reconnect no-connect-method profile=$tag class=${proxy.javaClass.name}")
        } else {
          val invoked = connectMethod.invoke(proxy, device) as? Boolean ?: false
          result = invoked
          appendLog("classic.reconnect invoke profile=$tag address=${device.address} result=$invoked")
        }
      }
    } catch (e: Throwable) {
      appendLog("classic.reconnect error profile=$tag address=${device.address} message=${e.message}")
      result = false
    } finally {
      runCatching { bluetoothManager.adapter?.closeProfileProxy(profileId, proxy) }
    }
    return result
  }

  // 主动断开目标设备的 HEADSET / A2DP profile。
  // 只对当前已连接且地址匹配目标 MAC 的设备调用 disconnect；错误只记录不抛出。
  internal suspend fun disconnectClassicAudioProfiles(
    classicAddress: String,
    expectedName: String?,
  ): Boolean {
    if (classicAddress.isBlank()) throw IllegalArgumentException("classicAddress is required")
    // Unlike reconnect, a missing manager or adapter, Bluetooth being off, or a missing permission
    // returns false without a log line, and the bond state is not checked.
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java) ?: return false
    val adapter = bluetoothManager.adapter ?: return false
    if (!adapter.isEnabled) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val device = resolveClassicDevice(adapter, classicAddress, expectedName)
    if (device == null) {
      appendLog("classic.disconnect target-not-found address=$classicAddress expected=$expectedName")
      return false
    }
    val headsetResult = disconnectProfile(bluetoothManager, BluetoothProfile.HEADSET, "HEADSET", device)
    val a2dpResult = disconnectProfile(bluetoothManager, BluetoothProfile.A2DP, "A2DP", device)
    appendLog("classic.disconnect result address=${device.address} name=${readableName(device)} headset=$headsetResult a2dp=$a2dpResult")
    return headsetResult || a2dpResult
  }

  /**
   * Uses the same lookup as disconnectClassicAudioProfiles, but each profile's disconnect is
   * invoked whether or not the device is listed as connected. true therefore means a disconnect
   * call itself returned true.
   */
  internal suspend fun disconnectClassicAudioProfilesForce(
    classicAddress: String,
    expectedName: String?,
  ): Boolean {
    if (classicAddress.isBlank()) throw IllegalArgumentException("classicAddress is required")
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java) ?: return false
    val adapter = bluetoothManager.adapter ?: return false
    if (!adapter.isEnabled) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val device = resolveClassicDevice(adapter, classicAddress, expectedName)
    if (device == null) {
      appendLog("classic.disconnectForce target-not-found address=$classicAddress expected=$expectedName")
      return false
    }
    val headsetResult = disconnectProfileForce(bluetoothManager, BluetoothProfile.HEADSET, "HEADSET", device)
    val a2dpResult = disconnectProfileForce(bluetoothManager, BluetoothProfile.A2DP, "A2DP", device)
    appendLog("classic.disconnectForce result address=${device.address} name=${readableName(device)} headset=$headsetResult a2dp=$a2dpResult")
    return headsetResult || a2dpResult
  }

  /**
   * No connected-devices check here: the reflected disconnect's Boolean is the result, and the
   * proxy is closed in every case.
   */
  private suspend fun disconnectProfileForce(
    bluetoothManager: BluetoothManager,
    profileId: Int,
    tag: String,
    device: BluetoothDevice,
  ): Boolean {
    val proxy = getProfileProxy(bluetoothManager, profileId)
    if (proxy == null) {
      appendLog("classic.disconnectForce proxy-null profile=$tag address=${device.address}")
      return false
    }
    var result = false
    try {
      val disconnectMethod = proxy.javaClass
        .methods
        .firstOrNull { method ->
          method.name == "disconnect" &&
            method.parameterTypes.size == 1 &&
            BluetoothDevice::class.java.isAssignableFrom(method.parameterTypes[0])
        }
      if (disconnectMethod == null) {
        appendLog("classic.disconnectForce no-disconnect-method profile=$tag class=${proxy.javaClass.name}")
      } else {
        val invoked = disconnectMethod.invoke(proxy, device) as? Boolean ?: false
        result = invoked
        appendLog("classic.disconnectForce invoke profile=$tag address=${device.address} result=$invoked")
      }
    } catch (e: Throwable) {
      appendLog("classic.disconnectForce error profile=$tag address=${device.address} message=${e.message}")
      result = false
    } finally {
      runCatching { bluetoothManager.adapter?.closeProfileProxy(profileId, proxy) }
    }
    return result
  }

  /**
   * A device missing from the proxy's connected list counts as success. A failure to read that
   * list also counts as not connected and therefore as success.
   */
  private suspend fun disconnectProfile(
    bluetoothManager: BluetoothManager,
    profileId: Int,
    tag: String,
    device: BluetoothDevice,
  ): Boolean {
    val proxy = getProfileProxy(bluetoothManager, profileId)
    if (proxy == null) {
      appendLog("classic.disconnect proxy-null profile=$tag address=${device.address}")
      return false
    }
    var result = false
    try {
      val isConnected = runCatching {
        proxy.connectedDevices.any { it.address.equals(device.address, ignoreCase = true) }
      }.getOrDefault(false)
      if (!isConnected) {
        appendLog("classic.disconnect already-disconnected profile=$tag address=${device.address}")
        result = true
      } else {
        // 通过反射查找 disconnect(BluetoothDevice) 方法并调用
        val method = proxy.javaClass.methods.firstOrNull { m ->
          m.name == "disconnect" && m.parameterTypes.size == 1 && BluetoothDevice::class.java.isAssignableFrom(m.parameterTypes[0])
        }
        if (method == null) {
          appendLog("classic.disconnect no-disconnect-method profile=$tag class=${proxy.javaClass.name}")
        } else {
          val ok = method.invoke(proxy, device) as? Boolean ?: false
          result = ok
          appendLog("classic.disconnect invoke profile=$tag address=${device.address} result=$ok")
        }
      }
    } catch (e: Throwable) {
      appendLog("classic.disconnect error profile=$tag address=${device.address} message=${e.message}")
      result = false
    } finally {
      runCatching { bluetoothManager.adapter?.closeProfileProxy(profileId, proxy) }
    }
    return result
  }

  // HEADSET and A2DP are listed by their profile proxy: BluetoothManager lists GATT links only.
  private suspend fun connectedDevices(bluetoothManager: BluetoothManager, profileId: Int): List<BluetoothDevice> {
    // GATT and GATT_SERVER are read straight from BluetoothManager, with no proxy to open or
    // close.
    if (profileId == BluetoothProfile.GATT || profileId == BluetoothProfile.GATT_SERVER) {
      return bluetoothManager.getConnectedDevices(profileId)
    }
    // The proxy is closed even when reading connectedDevices throws. The exception goes to the
    // caller, whose runCatching treats it as an empty list.
    val proxy = getProfileProxy(bluetoothManager, profileId) ?: return emptyList()
    return try {
      proxy.connectedDevices
    } finally {
      runCatching { bluetoothManager.adapter?.closeProfileProxy(profileId, proxy) }
    }
  }

  // adapter 不可用或 getProfileProxy 注册失败时直接 resume(null)，避免一直挂起。
  private suspend fun getProfileProxy(bluetoothManager: BluetoothManager, profileId: Int): BluetoothProfile? =
    suspendCancellableCoroutine { continuation ->
      val adapter = bluetoothManager.adapter
      if (adapter == null) {
        continuation.resume(null)
      } else {
        val listener = object : BluetoothProfile.ServiceListener {
          // Only the first callback resumes. A later onServiceDisconnected is ignored by the
          // isCompleted guard; a proxy delivered after the caller was cancelled is closed.
          override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (continuation.isCancelled) runCatching { adapter.closeProfileProxy(profile, proxy) }
            else if (!continuation.isCompleted) continuation.resume(proxy)
          }
          override fun onServiceDisconnected(profile: Int) { if (!continuation.isCompleted) continuation.resume(null) }
        }
        // A false or throwing getProfileProxy resumes with null here instead of waiting for a
        // callback. A returned proxy belongs to the caller, which must close it with
        // closeProfileProxy.
        val started = runCatching { adapter.getProfileProxy(appContext, listener, profileId) }.getOrDefault(false)
        if (!started && !continuation.isCompleted) {
          continuation.resume(null)
        } else {
          continuation.invokeOnCancellation { }
        }
      }
    }

  /**
   * withContext(Main) keeps receivers, Handler posts and the device map on the main thread
   * whatever dispatcher the caller uses. The prechecks are logged before any of them throws, so
   * the log shows why a scan was refused.
   */
  internal suspend fun scanClassicNearbyDevicesInternal(): List<Map<String, Any?>> = withContext(Dispatchers.Main) {
    val bluetoothManager = ContextCompat.getSystemService(appContext, BluetoothManager::class.java)
      ?: throw IllegalStateException("Bluetooth manager unavailable")
    val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth is not supported")
    appendLog(
      "scan.precheck source=classic enabled=${adapter.isEnabled} discovering=${adapter.isDiscovering} " +
        "hasScanPermission=${hasScanPermission()} requiresLocation=${requiresLocationServiceForClassicScan()} locationEnabled=${isLocationEnabled()}",
    )
    // These messages are meant for the user and reach Dart as the SCAN_FAILED message.
    if (!adapter.isEnabled) throw IllegalStateException("请先开启蓝牙")
    if (!hasScanPermission()) throw IllegalStateException("请授予蓝牙扫描权限")
    if (requiresLocationServiceForClassicScan() && !isLocationEnabled()) throw IllegalStateException("请开启系统定位服务后再扫描")

    // completeScan resumes this continuation with devices sorted by rssi, strongest first; entries
    // without an Int rssi go last.
    suspendCancellableCoroutine<List<Map<String, Any?>>> { continuation ->
      val devices = linkedMapOf<String, Map<String, Any?>>()
      val mainHandler = Handler(Looper.getMainLooper())
      val finished = Ref.BooleanRef()
      val receiver = Ref.ObjectRef<BroadcastReceiver>()

      // The receiver and the timeout share the same finished flag, device map, continuation and
      // receiver reference. The starter gets the timeout action and the receiver reference.
      receiver.element = ClassicScanReceiver(this@BluetoothChannelHandler, devices, finished, mainHandler, scope, continuation, receiver)
      val timeoutAction = ScanTimeoutRunnable(finished, scope, adapter, mainHandler, this@BluetoothChannelHandler, devices, continuation, receiver)

      fun startDiscoveryFlow() {
        ClassicScanStarter(this@BluetoothChannelHandler, adapter, continuation, mainHandler, timeoutAction, receiver).run()
      }

      val filter = IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_FOUND)
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      }
      // The receiver is registered before discovery starts, so no ACTION_FOUND or
      // ACTION_DISCOVERY_FINISHED is missed.
      // A discovery already running is cancelled, and the new one starts 300 ms later. The receiver
      // is registered then, so the cancelled discovery's ACTION_DISCOVERY_FINISHED cannot end this scan.
      if (adapter.isDiscovering) {
        runCatching { adapter.cancelDiscovery() }
        appendLog("scan.cancel-existing-discovery source=classic")
        // Posted on mainHandler, so completeScan's removeCallbacksAndMessages drops it if the scan
        // ends during the 300 ms wait.
        mainHandler.postDelayed({ appContext.registerReceiver(receiver.element, filter); startDiscoveryFlow() }, 300)
      } else {
        appContext.registerReceiver(receiver.element, filter)
        startDiscoveryFlow()
      }
      // Cancellation of the caller is handed to ClassicScanStopper with the same Handler, adapter,
      // scope and receiver reference.
      continuation.invokeOnCancellation(ClassicScanStopper(mainHandler, adapter, scope, this@BluetoothChannelHandler, receiver))
    }
  }

  /**
   * Makes up to three startDiscovery attempts. After each failure it cancels discovery and waits
   * 400 ms, the last attempt included, so three failures return false after about 1.2 s of delays.
   */
  internal suspend fun startClassicDiscoveryWithRetry(adapter: BluetoothAdapter): Boolean {
    repeat(3) { attempt ->
      val started = runCatching { adapter.startDiscovery() }.getOrDefault(false)
      appendLog("scan.startDiscovery attempt=${attempt + 1} started=$started discovering=${adapter.isDiscovering}")
      if (started) return true
      runCatching { adapter.cancelDiscovery() }
      delay(400)
    }
    return false
  }

  /**
   * Keeps bonded devices that have a Bluetooth class whose major class is not MISC and a type
   * accepted by shouldShowDevice; on Android 12+ the connect permission is required. Each entry
   * reports bonded true, a fixed rssi of -127 and the current time as lastSeenAt, sorted by
   * BondedNameComparator.
   */
  internal fun loadSupportedBondedDevices(adapter: BluetoothAdapter): List<Map<String, Any?>> {
    val hasConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
    } else {
      true
    }
    if (!hasConnectPermission) return emptyList()
    val bondedDevices = adapter.bondedDevices ?: return emptyList()
    return bondedDevices.filter { device ->
      val deviceClass = device.bluetoothClass
      deviceClass != null && deviceClass.majorDeviceClass != BluetoothClass.Device.Major.MISC && shouldShowDevice(device)
    }.map { device ->
      mapOf(
        "id" to device.address,
        "name" to snapshotName(device),
        "classicMac" to device.address,
        "rssi" to -127,
        "lastSeenAt" to System.currentTimeMillis(),
        "isRemembered" to false,
        "bonded" to true,
      )
    }.sortedWith(BondedNameComparator())
  }

  /**
   * Android 12+ checks BLUETOOTH_SCAN; older versions accept either fine or coarse location
   * instead.
   */
  private fun hasScanPermission(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Before Android 9 there is no single location switch, so either the GPS or the network provider
   * being on counts.
   */
  private fun isLocationEnabled(): Boolean {
    val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      locationManager.isLocationEnabled
    } else {
      locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
  }

  /**
   * Location services are required for classic discovery only below Android 12.
   */
  private fun requiresLocationServiceForClassicScan(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
  }

  /**
   * device.name can throw without permission; a throw, null or blank name all become null.
   */
  @SuppressLint("MissingPermission")
  private fun bluetoothDisplayName(device: BluetoothDevice): String? = runCatching { device.name }.getOrNull()?.trim()?.ifBlank { null }

  /**
   * Gives the uppercase address with colons removed, or "BT" only when the address is null.
   */
  private fun fallbackBluetoothName(device: BluetoothDevice): String =
    device.address?.replace(":", "")?.uppercase(Locale.US) ?: "BT"

  internal fun readableName(device: BluetoothDevice): String = bluetoothDisplayName(device) ?: fallbackBluetoothName(device)

  // 名称带支持前缀时，要求名称以 MAC 末 4 位结尾才信任该名称。
  private fun shouldTrustClassicDeviceName(device: BluetoothDevice): Boolean {
    // Returns false when there is no name or no address, and trusts names without a supported
    // prefix as they are. Example: a prefixed name ending "9ABC" on a device whose address ends
    // ":9A:BC" is trusted; the same name on an address ending ":00:00" is not.
    val name = bluetoothDisplayName(device) ?: return false
    val normalizedName = name.uppercase(Locale.US)
    val normalizedAddress = device.address?.trim()?.uppercase(Locale.US).orEmpty().ifEmpty { return false }
    if (!isSupportedDeviceName(normalizedName)) return true
    val normalizedCompactAddress = normalizedAddress.replace(":", "")
    return normalizedName.endsWith(normalizedCompactAddress.takeLast(4))
  }

  /**
   * Untrusted names are replaced by the compact address, so lists built with this never show a
   * prefixed name that lacks the last four hex digits of the address.
   */
  private fun snapshotName(device: BluetoothDevice): String =
    if (shouldTrustClassicDeviceName(device)) readableName(device) else fallbackBluetoothName(device)

  /**
   * Collects up to three keys: the colon address, the compact address and the uppercased name. Any
   * of them may be missing.
   */
  private fun normalizedCandidateKeys(device: BluetoothDevice): Set<String> = buildSet {
    val address = device.address?.trim()?.uppercase(Locale.US).orEmpty()
    if (address.isNotEmpty()) {
      add(address)
      add(address.replace(":", ""))
    }
    val name = bluetoothDisplayName(device)?.trim().orEmpty()
    if (name.isNotEmpty()) {
      add(name.uppercase(Locale.US))
    }
  }

  /**
   * An entry containing a colon yields both its colon and compact forms, so an address written
   * either way meets the keys from normalizedCandidateKeys. Names are only trimmed and uppercased.
   */
  private fun normalizedExpectedKeys(expectedNames: List<String>): Set<String> = expectedNames
    .map { it.trim().uppercase(Locale.US) }
    .filter { it.isNotEmpty() }
    .flatMap { raw ->
      if (raw.contains(':')) {
        listOf(raw, raw.replace(":", ""))
      } else {
        listOf(raw)
      }
    }
    .toSet()

  /**
   * An empty key set matches nothing here. The no-filter case is handled earlier, by
   * isExpectedTargetDevice, before this is reached.
   */
  private fun matchesExpectedTargetDevice(device: BluetoothDevice, expectedNames: List<String>): Boolean {
    val targetKeys = normalizedExpectedKeys(expectedNames)
    if (targetKeys.isEmpty()) return false
    return normalizedCandidateKeys(device).any { it in targetKeys }
  }

  private fun shouldIncludeDeviceInSnapshot(device: BluetoothDevice, expectedNames: List<String>): Boolean {
    if (matchesExpectedTargetDevice(device, expectedNames)) return true
    val rawName = bluetoothDisplayName(device) ?: return false
    return isSupportedDeviceName(rawName.uppercase(Locale.US))
  }

  /**
   * Classic, dual-mode and unknown types are shown; LE-only and any other value are hidden.
   */
  internal fun shouldShowDevice(device: BluetoothDevice): Boolean = when (device.type) {
    BluetoothDevice.DEVICE_TYPE_UNKNOWN,
    BluetoothDevice.DEVICE_TYPE_CLASSIC,
    BluetoothDevice.DEVICE_TYPE_DUAL -> true
    BluetoothDevice.DEVICE_TYPE_LE -> false
    else -> false
  }

  /**
   * An empty list accepts every device. Otherwise only exact matches on the name, colon address or
   * compact address count.
   */
  private fun isExpectedTargetDevice(device: BluetoothDevice, expectedNames: List<String>): Boolean {
    if (expectedNames.isEmpty()) return true
    return matchesExpectedTargetDevice(device, expectedNames)
  }

  /**
   * A new formatter is built per call. When the buffer is full, the oldest line is dropped before
   * the new one is added.
   */
  internal fun appendLog(message: String) {
    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date())
    val line = "$timestamp $message"
    if (debugLogs.size >= MAX_DEBUG_LOGS) debugLogs.removeFirst()
    debugLogs.addLast(line)
  }

  /**
   * Trims and uppercases its input itself, so callers may pass raw names.
   */
  private fun isSupportedDeviceName(name: String): Boolean =
    supportedClassicNamePrefixes.any { prefix -> name.trim().uppercase(Locale.US).startsWith(prefix) }

  /**
   * A supported-prefix name always matches, even when expectedNames is empty. Otherwise an
   * expected entry matches by equal name, name prefix or equal colon-form address; for example,
   * expected "head" matches a device named "Headset X" since both are uppercased. The compact
   * address form is not tried.
   */
  private fun matchesExpectedAudioDevice(
    deviceName: String,
    deviceAddress: String,
    expectedNames: List<String>,
  ): Boolean {
    val normalizedDeviceName = deviceName.trim().uppercase(Locale.US)
    val normalizedDeviceAddress = deviceAddress.trim().uppercase(Locale.US)
    if (isSupportedDeviceName(normalizedDeviceName)) return true
    if (expectedNames.isEmpty()) return false
    val normalizedExpected = expectedNames.map { it.trim().uppercase(Locale.US) }
    return normalizedExpected.any { expected ->
      expected.isNotEmpty() && (
        normalizedDeviceName == expected ||
        normalizedDeviceName.startsWith(expected) ||
        normalizedDeviceAddress == expected
      )
    }
  }

  /**
   * A device class found exactly in the list gives HIGH_CONFIDENCE_AUDIO. Any other device in the
   * AUDIO_VIDEO major class gives PROBABLE_AUDIO, and everything else gives NOT_AUDIO.
   */
  internal fun classifyAudioTier(cod: BluetoothClass): AudioTier {
    val highConfidenceMatches = listOf(
      BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
      BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
      BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES,
      BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO,
      BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
      BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER,
      BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO,
    ).any { it == cod.deviceClass }
    if (highConfidenceMatches) return AudioTier.HIGH_CONFIDENCE_AUDIO
    if (cod.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) return AudioTier.PROBABLE_AUDIO
    return AudioTier.NOT_AUDIO
  }

  internal enum class AudioTier { HIGH_CONFIDENCE_AUDIO, PROBABLE_AUDIO, NOT_AUDIO }
}

/**
 * Ends a classic scan once, from ClassicScanReceiver on ACTION_DISCOVERY_FINISHED or from
 * ScanTimeoutRunnable. Runs on the main thread.
 */
internal fun completeScan(
  finished: Ref.BooleanRef,
  mainHandler: Handler,
  scope: CoroutineScope,
  handler: BluetoothChannelHandler,
  scanned: Map<String, Map<String, Any?>>,
  continuation: CancellableContinuation<List<Map<String, Any?>>>,
  receiver: Ref.ObjectRef<BroadcastReceiver>,
) {
  // The receiver and the timeout can both reach here; the flag lets only the first one through.
  if (finished.element) return
  finished.element = true
  // Clears everything still posted to this Handler instance, such as the delayed registration and
  // start after cancelling an earlier discovery. Other Handlers on the main looper are not
  // affected.
  mainHandler.removeCallbacksAndMessages(null)
  // unregisterReceiver throws when the receiver was never registered, for example when the scan
  // ends inside the 300 ms delay; runCatching absorbs that.
  runCatching { handler.appContext.unregisterReceiver(receiver.element) }
  handler.appendLog("scan.finish source=classic uniqueDevices=${scanned.size}")
  // A cancelled caller leaves the continuation inactive, and the list is dropped.
  if (continuation.isActive) {
    continuation.resume(scanned.values.sortedByDescending { (it["rssi"] as? Int) ?: Int.MIN_VALUE })
  }
}

/**
 * Ends a bond wait once, from ClassicBondReceiver, ClassicBondTimeout or the createBond check in
 * ensureClassicBond. All of them run on the main thread.
 */
internal fun ensureClassicBondFinish(
  finished: Ref.BooleanRef,
  channelHandler: BluetoothChannelHandler,
  mainHandler: Handler,
  classicAddress: String,
  name: String,
  continuation: CancellableContinuation<Boolean>,
  receiver: Ref.ObjectRef<BroadcastReceiver?>,
  result: Boolean,
  reason: String,
) {
  if (finished.element) return
  finished.element = true
  // Wrapped because the receiver may already be unregistered or never have been registered.
  runCatching { channelHandler.appContext.unregisterReceiver(receiver.element) }
  // Removes the pending 15 s timeout, posted on this same Handler instance, so it cannot fire
  // after the answer.
  mainHandler.removeCallbacksAndMessages(null)
  channelHandler.appendLog("classic.bond result=$result address=$classicAddress name=$name reason=$reason")
  if (continuation.isActive) continuation.resume(result)
}
