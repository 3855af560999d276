package com.cynonor.collector.ui.viewmodel

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.repository.CollectionRepository
import com.cynonor.collector.data.repository.CustomFieldRepository
import com.cynonor.collector.data.repository.SettingsRepository
import com.cynonor.collector.data.repository.SpecimenPhotoRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.domain.model.CustomFieldValue
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ConvState
import com.cynonor.collector.service.HfConverseController
import com.cynonor.collector.service.HfNfcDispatcher
import com.cynonor.collector.service.VoiceAssistantController
import com.cynonor.collector.service.VoiceAssistantHandler
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.Unit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CollectionViewModel @Inject constructor(
    private val dataRepository: CollectionRepository,
    private val settingsRepository: SettingsRepository,
    private val customFieldRepository: CustomFieldRepository,
    private val specimenPhotoRepository: SpecimenPhotoRepository,
    private val hfNfcDispatcher: HfNfcDispatcher,
    private val hfConverseController: HfConverseController,
    private val voiceCommandHandler: VoiceAssistantHandler,
    private val voiceAssistantController: VoiceAssistantController,
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: android.content.Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    val recentRecords: Flow<List<CollectionRecord>> = dataRepository.getRecentRecords(10)

    val allRecords: Flow<List<CollectionRecord>> = dataRepository.getAllRecords()

    val collectorName       = settingsRepository.collectorName
    val tapeWidthMm         = settingsRepository.tapeWidthMm
    val printModeImmediate      = settingsRepository.printModeImmediate

    /** Default tube diameter (mm). */
    val tubeDiameterDefault = settingsRepository.tubeDiameterDefault
        .stateIn(viewModelScope, SharingStarted.Eagerly, 35.5f)

    /** Tube preset 1 in mm. */
    val tubePreset1         = settingsRepository.tubePreset1
        .stateIn(viewModelScope, SharingStarted.Eagerly, 5f)

    /** Tube preset 2 in mm. */
    val tubePreset2         = settingsRepository.tubePreset2
        .stateIn(viewModelScope, SharingStarted.Eagerly, 40f)

    /** Tube preset 3 in mm. */
    val tubePreset3         = settingsRepository.tubePreset3
        .stateIn(viewModelScope, SharingStarted.Eagerly, 15f)

    /** Tube diameter (mm) for the current session; changed through setTubeDiameterMm(). */
    private val _sessionTubeDiameterMm = MutableStateFlow(35.5f)
    /**
     * Starts at 35.5 regardless of the stored tubeDiameterDefault. Only setTubeDiameterMm()
     * changes it.
     */
    val sessionTubeDiameterMm: StateFlow<Float> = _sessionTubeDiameterMm.asStateFlow()

    fun setTubeDiameterMm(diameterMm: Float) { _sessionTubeDiameterMm.value = diameterMm }

    // ── Specimen photos ───────────────────────────────────────────────────────

    /** All photos taken in the current session. */
    val sessionPhotos: StateFlow<List<SpecimenPhoto>> =
        specimenPhotoRepository.getAllSessionPhotos()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** First photo per location string. */
    val firstPhotoByLocation: StateFlow<Map<String, SpecimenPhoto>> =
        specimenPhotoRepository.getAllSessionPhotos()
            .map { photos -> photos.groupBy { it.location }.mapValues { (_, v) -> v.first() } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** True if the HF NFC reader is enabled. */
    val hfEnabled: StateFlow<Boolean> = settingsRepository.hfNfcEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** HF screen-lock setting. */
    val hfScreenLock: StateFlow<Boolean> = settingsRepository.hfScreenLock
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /** True while the HF NFC dispatcher is active. */
    val hfActive: StateFlow<Boolean> = hfNfcDispatcher.isActive
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Current conversation state. */
    val hfConvState: StateFlow<ConvState> = hfConverseController.convState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConvState.IDLE)

    /** Last recognised text. */
    val hfLastText: StateFlow<String> = hfConverseController.lastText
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /** Emits when a voice command asks to open the camera. */
    val voiceOpenCamera: SharedFlow<Unit> = hfNfcDispatcher.voiceOpenCamera

    /** Emits when a voice command asks to open the camera for a location. */
    val voiceOpenCameraForLocation: SharedFlow<Unit> = hfNfcDispatcher.voiceOpenCameraForLocation

    /** Emits when a voice command asks to open the camera for a specimen. */
    val voiceOpenCameraForSpecimen: SharedFlow<Unit> = hfNfcDispatcher.voiceOpenCameraForSpecimen

    /** Emits when a voice command asks to start video capture. */
    val voiceStartVideoCapture: SharedFlow<Unit> = hfNfcDispatcher.voiceStartVideoCapture

    /** Emit when a voice command asks to start or stop the route log. */
    val voiceStartRouteLog: SharedFlow<Unit> = hfNfcDispatcher.voiceStartRouteLog
    val voiceStopRouteLog: SharedFlow<Unit> = hfNfcDispatcher.voiceStopRouteLog

    /** Pending voice-note text, or null. */
    val pendingVoiceNotes: StateFlow<String?> = hfNfcDispatcher.pendingVoiceNotes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** True while audio is being recorded. */
    val isRecordingAudio: StateFlow<Boolean> = hfNfcDispatcher.isRecordingAudio
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** All custom field definitions. */
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> =
        customFieldRepository.getAllDefs()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** All custom field values for the current session's specimen records. */
    val sessionCustomFieldValues: StateFlow<List<CustomFieldValue>> =
        customFieldRepository.getForSession()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** All specimen records of the selected session, sorted by number. */
    val sessionSpecimens: StateFlow<List<CollectionRecord>> =
        dataRepository.getSelectedSessionRecordsSortedByNumber()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Timer state ───────────────────────────────────────────────────────────
    /** Null when no timer is running. */
    private val _timerEndTimeMs   = MutableStateFlow<Long?>(null)
    val timerEndTimeMs: StateFlow<Long?> = _timerEndTimeMs.asStateFlow()

    private var timerSetMinutes: Int = 0
    private var timerJob: Job? = null

    /** Becomes true the moment the alarm starts, false when stopAlarm() is called. */
    private val _timerAlarmActive = MutableStateFlow(false)
    /**
     * stopAlarm() resets this flag but leaves uiState.showTimerAlarm unchanged.
     */
    val timerAlarmActive: StateFlow<Boolean> = _timerAlarmActive.asStateFlow()

    /** Reference kept so stopAlarm() can call stop() and release() synchronously. */
    @Volatile private var alarmPlayer: MediaPlayer? = null

    /**
     * Starts a countdown of whole minutes, replacing any running one. It fires warnings at 5 min,
     * 1 min and 30 s remaining, then loops the alarm sound until stopAlarm() or cancelTimer() is
     * called.
     */
    fun startTimerMinutes(minutes: Int) {
        // Only one countdown may update the timer state. This does not stop an alarm that is
        // already ringing.
        timerJob?.cancel()
        timerSetMinutes = minutes
        // The Long literal keeps the multiplication in Long. For example, 10 minutes gives an end
        // time 600_000 ms from now.
        _timerEndTimeMs.value = System.currentTimeMillis() + minutes * 60_000L
        timerJob = viewModelScope.launch {
            val totalMs     = minutes * 60_000L
            var elapsedMs    = 0L
            // Skip warnings that lie beyond the timer's total length
            var nextWarnMs   = WARNINGS_MS.firstOrNull { it < totalMs } ?: -1L
            while (true) {
                val remainingMs = totalMs - elapsedMs
                if (remainingMs <= 0L) {
                    _timerEndTimeMs.value = null
                    _uiState.update { it.copy(showTimerAlarm = true) }
                    // Loop the alarm sound until stopAlarm() is called
                    _timerAlarmActive.value = true
                    // Stored in a field so stopAlarm() can stop and release it from outside this
                    // coroutine.
                    alarmPlayer = MediaPlayer().apply {
                        val afd = context.resources.openRawResourceFd(com.cynonor.collector.R.raw.iphonesilencededit)
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        // The player has already taken the descriptor in setDataSource, so the
                        // asset descriptor can be closed here.
                        afd.close()
                        // Plays on the alarm stream, so its volume follows the device alarm
                        // volume.
                        setAudioStreamType(android.media.AudioManager.STREAM_ALARM)
                        isLooping = true
                        prepare()
                        start()
                    }
                    // Ends the job after the alarm starts, so the loop never restarts the sound.
                    return@launch
                }
                if (remainingMs <= nextWarnMs && nextWarnMs in WARNINGS_MS) {
                    _uiState.update { it.copy(timerWarningMs = nextWarnMs) }
                    // Runs as a child job so the 3.5 s display does not hold up the 1 s loop. It
                    // is cancelled along with timerJob.
                    launch { delay(3500L); _uiState.update { it.copy(timerWarningMs = null) } }
                    // Steps to the next smaller threshold. After 30_000 it becomes -1, which is
                    // not in WARNINGS_MS, so no further warning fires.
                    nextWarnMs = WARNINGS_MS.firstOrNull { it < nextWarnMs } ?: -1L
                }
                // Elapsed time is counted in delay ticks rather than read from the clock, so each
                // check happens on a whole second.
                delay(1000L); elapsedMs += 1000L
            }
        }
    }

    fun stopAlarm() {
        _timerAlarmActive.value = false
        val player = alarmPlayer
        // The field is cleared before stop() so a second call finds null and does nothing.
        alarmPlayer = null
        // stop() or release() can throw if the player is in the wrong state. The failure is
        // ignored so the flag and field stay cleared.
        try { player?.stop()    } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
    }

    /**
     * Covers both a running countdown and a ringing alarm.
     */
    fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
        _timerEndTimeMs.value = null
        stopAlarm()
    }

    private companion object {
        /**
         * Must stay in descending order, because firstOrNull { it < x } relies on it to pick the
         * next lower threshold.
         */
        val WARNINGS_MS   = listOf(300_000L, 60_000L, 30_000L)
    }

}
