package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager

import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.domain.model.CustomFieldValue
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ConvState
import com.cynonor.collector.service.ExportService
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.service.GeocodingService
import com.cynonor.collector.service.HandsFreeManager
import com.cynonor.collector.service.ImportService
import com.cynonor.collector.service.LocationService
import com.cynonor.collector.service.PrinterService

import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CollectionViewModel(
    private val context: Context,
    private val repository: CollectionRepository,
    private val locationService: LocationService,
    private val geocodingService: GeocodingService,
    private val printerService: PrinterService,
    private val exportService: ExportService,
    private val importService: ImportService,
    private val workManager: WorkManager,
    private val handsFreeManager: HandsFreeManager
) : ViewModel() {

    /**
     * Single mutable source for screen state. The session flows below map it to chosenRollId,
     * sessionRecordNumber or sessionId and apply distinctUntilChanged, so only a change to that
     * one field restarts their repository query. Other state updates leave them alone.
     */
    private val _uiState = MutableStateFlow(CollectionUiState())
    /**
     * Exposed as the read-only StateFlow type so callers cannot assign the value. Every change
     * goes through _uiState.
     */
    val uiState: StateFlow<CollectionUiState> = _uiState

    // ── Betrieblicher Modus ───────────────────────────────────────────────────
    val recentRecords = repository.observeRecent().asFlow()
    val allRecords = repository.getAll()

    // ── Einstellungen ─────────────────────────────────────────────────────────
    val collectorName = repository.collectorName
    val tapeWidthMm   = repository.tapeWidthMm
    /** Ob Beschriftungen ohne Vorschau direkt gedruckt werden. */
    val printModeImmediate: Flow<Boolean> = repository.printModeImmediate

    // ── Spezimenbehälter – Standarddurchmesser ────────────────────────────────
    /** Standarddurchmesser aus den Einstellungen. */
    val tubeDiameterDefault: StateFlow<Float> = repository.tubeDiameterDefaultMm
        .stateIn(viewModelScope, SharingStarted.Eagerly, com.cynonor.collector.domain.model.TubeDiameter.DEFAULT_MM)

    /** Spezimenbehälter-Presets aus den Einstellungen. */
    val tubePreset1: StateFlow<Float> = repository.tubePreset1Mm
        .stateIn(viewModelScope, SharingStarted.Eagerly, com.cynonor.collector.domain.model.TubeDiameter.PRESET_1_MM)
    /**
     * Eagerly started flows stay collected for the whole ViewModel lifetime and hold the
     * TubeDiameter constant until the repository emits. The UI can briefly show that default.
     * WhileSubscribed(5_000) flows instead stop 5 seconds after the last collector leaves, so a
     * quick screen rotation does not restart the query.
     */
    val tubePreset2: StateFlow<Float> = repository.tubePreset2Mm
        .stateIn(viewModelScope, SharingStarted.Eagerly, com.cynonor.collector.domain.model.TubeDiameter.PRESET_2_MM)
    /**
     * The same initial-value rule applies: PRESET_3_MM is shown until the stored preset arrives.
     */
    val tubePreset3: StateFlow<Float> = repository.tubePreset3Mm
        .stateIn(viewModelScope, SharingStarted.Eagerly, com.cynonor.collector.domain.model.TubeDiameter.PRESET_3_MM)

    /**
     * Durchmesser in mm für die aktuelle Session; wird verwendet, solange keine
     * Etikettenrolle gewählt ist (chosenRollId == null).
     */
    private val _sessionTubeDiameterMm = MutableStateFlow(com.cynonor.collector.domain.model.TubeDiameter.DEFAULT_MM)

    /**
     * Live-Rollendurchmesser: direkt aus der ausgewählten Rolle, damit Änderungen bei der
     * Rollenverwaltung sofort wirksam werden (keine Verzögerung durch Neuauswahl).
     * Fallback auf _sessionTubeDiameterMm wenn keine Rolle gewählt (Etiketten ohne Rolle).
     */
    val sessionTubeDiameterMm: StateFlow<Float> = _uiState
        .map { it.chosenRollId }
        .distinctUntilChanged()
        .flatMapLatest { rollId ->
            if (rollId != null) repository.observePrintRollById(rollId).map { roll ->
                if (roll != null) roll.effectiveDiameterMm.toFloat() else _sessionTubeDiameterMm.value
            }
            else _sessionTubeDiameterMm
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _sessionTubeDiameterMm.value)

    // ── Fotos ─────────────────────────────────────────────────────────────────
    /** Aktuelle Session-Fotos – direkt aus dem Repository (assoziiert mit sessionRecordNumber). */
    val sessionPhotos: StateFlow<List<SpecimenPhoto>> = _uiState
        .map { it.sessionRecordNumber }
        .distinctUntilChanged()
        .flatMapLatest { num ->
            if (num != null) repository.observePhotosBySpecimenNumber(num)
            else flowOf(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Dynamische 'erstes Foto je Fundort'-Map direkt aus dem Repository.
     * Wird sofort aktualisiert, sobald ein Foto mit einem Fundort verknüpft wird.
     */
    val firstPhotoByLocation: StateFlow<Map<String, SpecimenPhoto>> =
        repository.observePhotosWithLocations()
            .map { it.groupBy { p -> p.locationRecordNumber!! }.mapValues { (_, photos) -> photos.first() } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // ── Hands-free Mode ───────────────────────────────────────────────────────
    /** Freihand-Modus ein/aus (aus Einstellungen). */
    val hfEnabled: StateFlow<Boolean> = repository.hfEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /** Screen-lock während der Freihand-Modus aktiv ist. */
    val hfScreenLock: StateFlow<Boolean> = repository.hfScreenLock
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** true solange der Freihand-Modus aktiv ist. */
    private val _hfActive = MutableStateFlow(false)
    /**
     * Runtime flag, separate from the hfEnabled setting. It starts false on every new ViewModel,
     * so the mode is never resumed automatically.
     */
    val hfActive: StateFlow<Boolean> = _hfActive

    // ── Konversationszustand & Transkript (vom HandsFreeManager) ──────────────
    val hfConvState: StateFlow<ConvState> = handsFreeManager.convState
    /**
     * Passed straight through from handsFreeManager without stateIn. Its current value comes from
     * the manager, not from viewModelScope.
     */
    val hfLastText:  StateFlow<String>    = handsFreeManager.lastText

    // ── Sprachbefehle ─────────────────────────────────────────────────────────
    private val _voiceOpenCamera              = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * One-shot voice command events with no replay. A collector that subscribes after an emit
     * never sees it, and an emit with no subscriber is dropped. The buffer of one lets tryEmit
     * hand over a single event without suspending while the collector is still busy. A second
     * event before that slot drains is refused.
     */
    val voiceOpenCamera:              SharedFlow<Unit> = _voiceOpenCamera
    private val _voiceOpenCameraForLocation   = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceOpenCameraForLocation:   SharedFlow<Unit> = _voiceOpenCameraForLocation
    private val _voiceOpenCameraForSpecimen   = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceOpenCameraForSpecimen:   SharedFlow<Unit> = _voiceOpenCameraForSpecimen
    private val _voiceStartVideoCapture       = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStartVideoCapture:       SharedFlow<Unit> = _voiceStartVideoCapture
    private val _voiceStartRouteLog           = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStartRouteLog:           SharedFlow<Unit> = _voiceStartRouteLog
    private val _voiceStopRouteLog            = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStopRouteLog:            SharedFlow<Unit> = _voiceStopRouteLog

    // ── Diktieren während der Session ─────────────────────────────────────────
    /** Pending notes text from voice dictation, consumed by the active form when it opens. */
    private val _pendingVoiceNotes = MutableStateFlow<String?>(null)
    /**
     * Null means no dictated text is waiting to be consumed.
     */
    val pendingVoiceNotes: StateFlow<String?> = _pendingVoiceNotes

    private val _isRecordingAudio = MutableStateFlow(false)
    val isRecordingAudio: StateFlow<Boolean> = _isRecordingAudio

    private var mediaRecorder: MediaRecorder? = null
    private var audioRecordingFile: File? = null

    // ── Custom Fields (Zusatzinfos) ───────────────────────────────────────────

    /** Alle konfigurierten Zusatzinfos-Felder. */
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.getAllCustomFieldDefs()
        .asFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Zusatzinfos-Werte der aktuellen Session (alle Einträge der session). */
    val sessionCustomFieldValues: StateFlow<List<CustomFieldValue>> =
        _uiState.map { it.sessionId }
            .distinctUntilChanged()
            .flatMapLatest { sid ->
                if (sid != null) repository.getCustomFieldValuesForSession(sid).asFlow()
                else flowOf(emptyList())
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Specimens dieser Session (für die „Zuordnen"-Auswahlliste im Untersuchungs-Modus). */
    val sessionSpecimens: StateFlow<List<CollectionRecord>> =
        _uiState.map { it.sessionId }
            .distinctUntilChanged()
            .flatMapLatest { sid ->
                if (sid != null) repository.getRecordsBySession(sid)
                    .map { list -> list.filter { it.isSpecimen } }
                else flowOf(emptyList())
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A plain field, not a flow, so UI collectors cannot observe a change to it.
     */
    private var isFlashlightOn: Boolean = false

    @Volatile
    private var alarmPlayer: MediaPlayer? = null
    private var timerJob: Job? = null
    private var timerSetMinutes: Int = 0

    /** End timestamp in millis. */
    private val _timerEndTimeMs = MutableStateFlow(0L)
    /** When > 0, the countdown timer is running and ends at this time (epoch millis). */
    val timerEndTimeMs: StateFlow<Long> = _timerEndTimeMs

    /**
     * Kept apart from timerEndTimeMs. The alarm can still be active after the countdown has ended,
     * until the user confirms it.
     */
    private val _timerAlarmActive = MutableStateFlow(false)
    /** True when the alarm is currently playing (timer expired, user must confirm). */
    val timerAlarmActive: StateFlow<Boolean> = _timerAlarmActive

    // ── Session-Sammeldruck ───────────────────────────────────────────────────
    private val _sessionBatchPrintState = MutableStateFlow<BatchPrintState>(BatchPrintState.Idle)
    /**
     * Starts Idle, so a new ViewModel never shows a batch print left over from an earlier
     * instance.
     */
    val sessionBatchPrintState: StateFlow<BatchPrintState> = _sessionBatchPrintState

    // ── Export-State ──────────────────────────────────────────────────────────
    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    /**
     * Starts Idle each time this ViewModel is created.
     */
    val exportState: StateFlow<ExportState> = _exportState

    // ── Import-State ──────────────────────────────────────────────────────────
    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    /**
     * Starts Idle, so no earlier import result is shown after recreation.
     */
    val importState: StateFlow<ImportUiState> = _importState

}
