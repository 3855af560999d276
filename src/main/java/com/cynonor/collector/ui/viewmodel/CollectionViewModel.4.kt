package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.hardware.camera2.CameraManager
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.service.HandsFreeManager
import com.cynonor.collector.service.HfCommand
import com.cynonor.collector.service.LocationService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * This class holds collection-screen state and turns hands-free voice commands into session,
 * capture and announcement actions.
 */
@HiltViewModel
class CollectionViewModel @Inject constructor(
    private val repository: CollectionRepository,
    private val locationService: LocationService,
    @ApplicationContext private val context: Context,
    private val handsFreeManager: HandsFreeManager,
) : ViewModel() {

    private var isFlashlightOn = false

    private val _uiState = MutableStateFlow(CollectionUiState())

    private val collectorName: Flow<String> = repository.collectorName

    /**
     * One slot of extra buffer lets tryEmit succeed while a collector is busy. With replay 0, an
     * event emitted while no collector is subscribed is dropped.
     */
    private val _voiceOpenCamera = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _voiceOpenCameraForLocation = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _voiceOpenCameraForSpecimen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _voiceStartVideoCapture = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _voiceStartRouteLog = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _voiceStopRouteLog = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _pendingVoiceNotes = MutableStateFlow("")

    /**
     * The field lookup reads this through .value. Until a subscriber starts the upstream it holds
     * emptyList, so a lookup then finds no field. It stays subscribed for 5 seconds after the last
     * collector leaves.
     */
    private val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.customFields
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no timer is set. Otherwise it holds the end time in epoch milliseconds.
     */
    private val _timerEndTimeMs = MutableStateFlow<Long?>(null)

    // Routes each hands-free voice command to its action and spoken response
    private fun handleHfCommand(cmd: HfCommand) {
        when (cmd) {
            is HfCommand.NewLocation -> viewModelScope.launch {
                // The active session's collector name wins. The stored setting is used only when
                // it is not blank, so a blank setting counts as missing.
                val name = _uiState.value.currentSession?.collectorName
                    ?: repository.collectorName.first().takeIf { it.isNotBlank() }
                if (name.isNullOrBlank()) {
                    // Every spoken reply is posted to the main looper. It therefore runs on the
                    // main thread after this handler or coroutine step returns.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja")
                                "採集者名が設定されていません。設定画面で採集者名を入力してください。"
                            else
                                "Collector name is not set. Please enter it in Settings."
                        )
                    }
                } else {
                    startLocationSession(name)
                }
            }
            is HfCommand.AddSpecimen -> {
                // Pending notes are taken and cleared before the session check, so a failed add
                // still discards them.
                val notes = _pendingVoiceNotes.value
                _pendingVoiceNotes.value = ""
                if (_uiState.value.currentSession == null) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja")
                                "地点が開始されていません。「新しい地点」と言って開始してください。"
                            else
                                "No location session. Say 'new location' to start."
                        )
                    }
                } else {
                    addSpecimenAndPrint(notes)
                }
            }
            is HfCommand.OpenCamera ->
                { handsFreeManager.pauseForCamera(); _voiceOpenCamera.tryEmit(Unit) }
            is HfCommand.OpenCameraForLocation ->
                { handsFreeManager.pauseForCamera(); _voiceOpenCameraForLocation.tryEmit(Unit) }
            is HfCommand.OpenCameraForSpecimen ->
                { handsFreeManager.pauseForCamera(); _voiceOpenCameraForSpecimen.tryEmit(Unit) }
            is HfCommand.SetNotes ->
                _pendingVoiceNotes.value = cmd.text
            is HfCommand.AnnounceStatus -> {
                val session = _uiState.value.currentSession
                // With no session this passes a null locationId and 0. Otherwise next 5 reports 4
                // as the latest specimen.
                val latestNum = (session?.nextSpecimenNumber ?: 1) - 1
                handsFreeManager.notifyStatus(session?.locationId, latestNum)
            }
            is HfCommand.AnnounceSpecimenNumber -> {
                val session = _uiState.value.currentSession
                if (session == null) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                } else {
                    // This announces the number the next specimen will get, not the latest one.
                    val no = session.nextSpecimenNumber
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "次の標本番号は${no}番です。" else "The next specimen number is $no."
                        )
                    }
                }
            }
            is HfCommand.AnnounceDistance -> viewModelScope.launch {
                val session = _uiState.value.currentSession
                if (session == null) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                    // This exits only this coroutine. The flow stays on the main viewModelScope
                    // job.
                    return@launch
                }
                try {
                    val loc = locationService.getCurrentLocation()
                    // distanceBetween writes the distance in metres to index 0 and the initial
                    // bearing in degrees to index 1. The array needs length 2 for the bearing.
                    // toInt truncates, so 12.9 m is spoken as 12.
                    val results = FloatArray(2)
                    Location.distanceBetween(session.latitude, session.longitude,
                        loc.latitude, loc.longitude, results)
                    val dist = results[0].toInt()
                    val dir = bearingToDirection(results[1], handsFreeManager.language == "ja")
                    val msg = if (handsFreeManager.language == "ja")
                        "採集地点から約${dist}メートル、${dir}の方向にいます。"
                    else
                        "You are about $dist meters to the $dir of the collection point."
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(msg)
                    }
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "現在地の取得に失敗しました。"
                            else "Failed to get current location."
                        )
                    }
                }
            }
            is HfCommand.ToggleFlashlight -> {
                try {
                    // The torch is driven on the first camera id in the list. An empty list gives
                    // the "not available" reply.
                    val cm = context.getSystemService(CameraManager::class.java)
                    val camId = cm?.cameraIdList?.firstOrNull()
                    if (camId != null) {
                        // The state is kept only in memory and flips on each toggle made here.
                        // Torch changes made elsewhere are not reflected in it.
                        isFlashlightOn = !isFlashlightOn
                        cm?.setTorchMode(camId, isFlashlightOn)
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja")
                                    if (isFlashlightOn) "ライトをつけました。" else "ライトを消しました。"
                                else
                                    if (isFlashlightOn) "Flashlight on." else "Flashlight off."
                            )
                        }
                    } else {
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja") "フラッシュライトが使えません。" else "Flashlight not available."
                            )
                        }
                    }
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "ライトの操作に失敗しました。" else "Failed to toggle flashlight."
                        )
                    }
                }
            }
            is HfCommand.StartTimer -> {
                startTimerMinutes(cmd.minutes)
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(
                        if (handsFreeManager.language == "ja")
                            "${cmd.minutes}分のタイマーをセットしました。"
                        else
                            "Timer set for ${cmd.minutes} minutes."
                    )
                }
            }
            is HfCommand.AnnounceTimerRemaining -> {
                val endMs = _timerEndTimeMs.value
                val msg = if (endMs == null) {
                    if (handsFreeManager.language == "ja") "タイマーはセットされていません。"
                    else "No timer is set."
                } else {
                    // The remaining time is measured against the wall clock. A zero or negative
                    // remainder means the timer has finished.
                    val remainingMs = endMs - System.currentTimeMillis()
                    if (remainingMs <= 0L) {
                        if (handsFreeManager.language == "ja") "タイマーはすでに終了しています。"
                        else "The timer has already finished."
                    } else {
                        // Integer division truncates. For example, 125,400 ms becomes 125 s, which
                        // is 2 min 5 s. Under one minute, only seconds are spoken.
                        val totalSec = (remainingMs / 1000).toInt()
                        val min = totalSec / 60
                        val sec = totalSec % 60
                        if (handsFreeManager.language == "ja") {
                            buildString {
                                append("残り")
                                if (min > 0) append("${min}分")
                                append("${sec}秒です。")
                            }
                        } else {
                            buildString {
                                if (min > 0) append("$min minutes and $sec seconds remaining.")
                                else append("$sec seconds remaining.")
                            }
                        }
                    }
                }
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(msg)
                }
            }
            is HfCommand.EndSession -> stopHandsFree()
            is HfCommand.Repeat -> { }

            is HfCommand.StartVideoRecording ->
            { handsFreeManager.pauseForCamera(); _voiceStartVideoCapture.tryEmit(Unit) }

            is HfCommand.StartAudioRecording -> {
                // Unlike the other replies, this uses speak rather than speakAndResume, so no
                // resume is requested while recording runs.
                handsFreeManager.pauseForCamera()
                startAudioRecording()
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    handsFreeManager.speak(
                        if (handsFreeManager.language == "ja")
                            "録音を開始しました。停止ボタンで保存してください。"
                        else
                            "Recording started. Tap the Stop button to save."
                    )
                }
            }

            is HfCommand.SetCustomField -> {
                val session = _uiState.value.currentSession
                if (session == null) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                } else {
                    val fieldDef = allCustomFieldDefs.value
                        .firstOrNull { it.label.equals(cmd.fieldName, ignoreCase = true) }
                    if (fieldDef == null) {
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja")
                                    "「${cmd.fieldName}」というフィールドが見つかりません。"
                                else
                                    "Field '${cmd.fieldName}' not found."
                            )
                        }
                    } else {
                        // The latest specimen is next minus one, formatted as "locationId-NN" with
                        // at least two digits. For example, locationId "A12" with next 8 gives
                        // "A12-07", and next 101 gives "A12-100". When next is 1 there is no
                        // specimen yet, so the id is null.
                        val latestNum = session.nextSpecimenNumber - 1
                        val specimenId = if (latestNum >= 1)
                            String.format("${session.locationId}-%02d", latestNum) else null

                        // Any appliesTo value other than "specimen" is stored at location scope.
                        if (fieldDef.appliesTo == "specimen") {
                            if (specimenId != null) {
                                saveSpecimenFieldValue(fieldDef.id, specimenId, cmd.value)
                            } else {
                                // No specimen yet → fall back to location scope
                                saveLocationFieldValue(fieldDef.id, cmd.value)
                            }
                        } else {
                            saveLocationFieldValue(fieldDef.id, cmd.value)
                        }

                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja")
                                    "${fieldDef.label}に「${cmd.value}」を設定しました。"
                                else
                                    "Set ${fieldDef.label} to '${cmd.value}'."
                            )
                        }
                    }
                }
            }

            is HfCommand.StartRouteLog -> {
                // The confirmation is spoken whether or not a collector received the event.
                _voiceStartRouteLog.tryEmit(Unit)
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(
                        if (handsFreeManager.language == "ja") "経路ログの記録を開始しました。"
                        else "Route logging started."
                    )
                }
            }
            is HfCommand.StopRouteLog -> {
                _voiceStopRouteLog.tryEmit(Unit)
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(
                        if (handsFreeManager.language == "ja") "経路ログの記録を停止しました。"
                        else "Route logging stopped."
                    )
                }
            }
        }
    }

}
