package com.cynonor.collector.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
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
import com.cynonor.collector.service.HfCommand
import com.cynonor.collector.service.ImportService
import com.cynonor.collector.service.LocationService
import com.cynonor.collector.service.PrinterService
import com.cynonor.collector.service.SyncWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Kotlin runs property initializers and init blocks in declaration order. The second init block
 * collects allCustomFieldDefs, so it must stay below that property. The print, export and import
 * state flows are declared after it, so nothing run synchronously from that block may read them.
 */
@HiltViewModel
class CollectionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val locationService: LocationService,
    private val geocodingService: GeocodingService,
    private val printerService: PrinterService,
    private val exportService: ExportService,
    private val importService: ImportService,
    private val workManager: WorkManager,
    private val handsFreeManager: HandsFreeManager,
) : ViewModel() {

    /**
     * Every writer reads value and stores a copy without suspending in between. viewModelScope
     * runs on the main dispatcher, so the collectors below cannot interleave in the middle of an
     * update.
     */
    private val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    // ── Persistent data flows ────────────────────────────────────

    val recentRecords: Flow<List<CollectionRecord>> = repository.getRecentRecords()
    val allRecords: Flow<List<CollectionRecord>> = repository.getAllRecords()
    val collectorName: Flow<String> = repository.collectorName
    val tapeWidthMm: Flow<Int> = repository.tapeWidthMm
    val printModeImmediate: Flow<Boolean> = repository.printModeImmediate

    /**
     * 0 here means no session override until the stored value arrives.
     */
    val tubeDiameterDefault: StateFlow<Float> = repository.tubeDiameterDefault
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    /**
     * 10, 16 and 25 are shown only until the stored presets load.
     */
    val tubePreset1: StateFlow<Float> = repository.tubePreset1
        .stateIn(viewModelScope, SharingStarted.Eagerly, 10f)

    val tubePreset2: StateFlow<Float> = repository.tubePreset2
        .stateIn(viewModelScope, SharingStarted.Eagerly, 16f)

    val tubePreset3: StateFlow<Float> = repository.tubePreset3
        .stateIn(viewModelScope, SharingStarted.Eagerly, 25f)

    // Mirror of Settings tubeDiameterDefault for synchronous access; 0 = no session override.
    private val _sessionTubeDiameterMm = MutableStateFlow(0f)
    val sessionTubeDiameterMm: StateFlow<Float> = _sessionTubeDiameterMm.asStateFlow()

    /**
     * Copies each stored default into the session value. The labelLayout collector can later
     * overwrite it with 0.
     */
    init {
        viewModelScope.launch {
            repository.tubeDiameterDefault.collect { v -> _sessionTubeDiameterMm.value = v }
        }
    }

    // ── Photos ───────────────────────────────────────────────────

    val sessionPhotos: StateFlow<List<SpecimenPhoto>> = uiState
        .map { it.activeSessionId }
        .distinctUntilChanged()
        .transformLatest { id ->
            if (id != null) emitAll(repository.getPhotosForSession(id))
            else emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Not tied to the active session; it covers every location.
     */
    val firstPhotoByLocation: StateFlow<Map<String, SpecimenPhoto>> =
        repository.getFirstPhotoByLocation()
            .stateIn(
                viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyMap()
            )

    // ── Hands-free ───────────────────────────────────────────────

    val hfEnabled: StateFlow<Boolean> = repository.hfEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Treated as on until the stored setting loads.
     */
    val hfScreenLock: StateFlow<Boolean> = repository.hfScreenLock
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _hfActive = MutableStateFlow(false)
    val hfActive: StateFlow<Boolean> = _hfActive.asStateFlow()

    /**
     * Exposed directly, so it keeps the manager's lifetime rather than this ViewModel's.
     */
    val hfConvState: StateFlow<ConvState> = handsFreeManager.convState

    val hfLastText: StateFlow<String> = handsFreeManager.lastText

    // One-shot voice events; each screen or sheet listens to its own flow.
    private val _voiceOpenCamera = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * A SharedFlow without replay drops events emitted while nobody collects. The single buffer
     * slot lets one tryEmit succeed while a collector is still busy.
     */
    val voiceOpenCamera: SharedFlow<Unit> = _voiceOpenCamera.asSharedFlow()

    private val _voiceOpenCameraForLocation = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceOpenCameraForLocation: SharedFlow<Unit> = _voiceOpenCameraForLocation.asSharedFlow()

    private val _voiceOpenCameraForSpecimen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceOpenCameraForSpecimen: SharedFlow<Unit> = _voiceOpenCameraForSpecimen.asSharedFlow()

    private val _voiceStartVideoCapture = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStartVideoCapture: SharedFlow<Unit> = _voiceStartVideoCapture.asSharedFlow()

    private val _voiceStartRouteLog = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStartRouteLog: SharedFlow<Unit> = _voiceStartRouteLog.asSharedFlow()

    private val _voiceStopRouteLog  = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStopRouteLog:  SharedFlow<Unit> = _voiceStopRouteLog.asSharedFlow()

    // Accumulated voice notes for the current specimen capture.
    private val _pendingVoiceNotes = MutableStateFlow("")
    val pendingVoiceNotes: StateFlow<String> = _pendingVoiceNotes.asStateFlow()

    // Whether audio recording (dictation) is active.
    private val _isRecordingAudio = MutableStateFlow(false)
    val isRecordingAudio: StateFlow<Boolean> = _isRecordingAudio.asStateFlow()

    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.getAllCustomFieldDefs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Custom field values of the active session.
    val sessionCustomFieldValues: StateFlow<List<CustomFieldValue>> = uiState
        .map { it.activeSessionId }
        .distinctUntilChanged()
        .transformLatest { id ->
            if (id != null) emitAll(repository.getCustomFieldValuesForSession(id))
            else emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Restarts whenever the session id or the filter set changes, and transformLatest cancels the
     * previous query. An empty filter set uses the unfiltered query. For example, (7, {}) loads
     * all records of session 7, and (7, {3}) loads only those matching value 3. A null id yields
     * an empty list.
     */
    val sessionSpecimens: StateFlow<List<CollectionRecord>> = uiState
        .map { it.activeSessionId to it.recordFilterValueIds }
        .distinctUntilChanged()
        .transformLatest { (id, filterIds) ->
            if (id != null) emitAll(
                if (filterIds.isEmpty()) repository.getRecordsForSession(id)
                else repository.getRecordsForSessionFilteredByValues(id, filterIds)
            ) else emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * null means no timer is running.
     */
    private val _timerEndTimeMs = MutableStateFlow<Long?>(null)
    val timerEndTimeMs: StateFlow<Long?> = _timerEndTimeMs.asStateFlow()

    private val _timerAlarmActive = MutableStateFlow(false)
    val timerAlarmActive: StateFlow<Boolean> = _timerAlarmActive.asStateFlow()

    init {
        // Called on every construction of this ViewModel.
        SyncWorker.enqueuePeriodicSync(workManager)

        // Sync in-memory tracking state when the paired printer changes.
        viewModelScope.launch {
            // A blank stored name clears the paired printer by passing null.
            repository.printerLocalName.collect { name ->
                printerService.setPairedPrinter(name.ifBlank { null })
            }
        }
        // Reset active-species state when the label layout changes.
        viewModelScope.launch {
            // Every emission, including the first one delivered at startup, clears the active
            // species and counter. It also writes 0 to the session tube diameter, replacing the
            // mirrored default until tubeDiameterDefault emits again.
            repository.labelLayout.collect {
                _uiState.value = _uiState.value.copy(
                    activeSpeciesId = null,
                    activeIndividualCounter = 0,
                )
                _sessionTubeDiameterMm.value = 0f
            }
        }
        // Keep labelLengthMm in UI state in sync with the stored setting.
        viewModelScope.launch {
            // Stored label settings are mirrored into uiState so the UI reads a single state
            // object.
            repository.labelLengthMm.collect { mm ->
                _uiState.value = _uiState.value.copy(labelLengthMm = mm)
            }
        }
        viewModelScope.launch {
            repository.labelFontScale.collect { v ->
                _uiState.value = _uiState.value.copy(labelFontScale = v)
            }
        }
        viewModelScope.launch {
            repository.labelShowQr.collect { v ->
                _uiState.value = _uiState.value.copy(labelShowQr = v)
            }
        }
        viewModelScope.launch {
            repository.labelShowDate.collect { v ->
                _uiState.value = _uiState.value.copy(labelShowDate = v)
            }
        }
        viewModelScope.launch {
            repository.labelShowLocation.collect { v ->
                _uiState.value = _uiState.value.copy(labelShowLocation = v)
            }
        }
        viewModelScope.launch {
            repository.labelShowNotes.collect { v ->
                _uiState.value = _uiState.value.copy(labelShowNotes = v)
            }
        }
        viewModelScope.launch {
            repository.labelShowCollector.collect { v ->
                _uiState.value = _uiState.value.copy(labelShowCollector = v)
            }
        }
        viewModelScope.launch {
            repository.cutMode.collect { v ->
                _uiState.value = _uiState.value.copy(cutMode = v)
            }
        }
        // Each element's scale and weight are copied separately; a missing line here leaves that
        // field at its CollectionUiState default.
        viewModelScope.launch { repository.elemIdScale.collect    { v -> _uiState.value = _uiState.value.copy(elemIdScale = v) } }
        viewModelScope.launch { repository.elemIdWeight.collect   { v -> _uiState.value = _uiState.value.copy(elemIdWeight = v) } }
        viewModelScope.launch { repository.elemDateScale.collect  { v -> _uiState.value = _uiState.value.copy(elemDateScale = v) } }
        viewModelScope.launch { repository.elemDateWeight.collect { v -> _uiState.value = _uiState.value.copy(elemDateWeight = v) } }
        viewModelScope.launch { repository.elemLocationScale.collect  { v -> _uiState.value = _uiState.value.copy(elemLocationScale = v) } }
        viewModelScope.launch { repository.elemLocationWeight.collect { v -> _uiState.value = _uiState.value.copy(elemLocationWeight = v) } }
        viewModelScope.launch { repository.elemCollectorScale.collect  { v -> _uiState.value = _uiState.value.copy(elemCollectorScale = v) } }
        viewModelScope.launch { repository.elemCollectorWeight.collect { v -> _uiState.value = _uiState.value.copy(elemCollectorWeight = v) } }
        viewModelScope.launch { repository.elemNotesScale.collect  { v -> _uiState.value = _uiState.value.copy(elemNotesScale = v) } }
        viewModelScope.launch { repository.elemNotesWeight.collect { v -> _uiState.value = _uiState.value.copy(elemNotesWeight = v) } }
        viewModelScope.launch { repository.elemQrWeight.collect { v -> _uiState.value = _uiState.value.copy(elemQrWeight = v) } }
        viewModelScope.launch {
            repository.labelFontFamily.collect { v -> _uiState.value = _uiState.value.copy(labelFontFamily = v) }
        }
        viewModelScope.launch {
            repository.labelShowCoordinates.collect { v -> _uiState.value = _uiState.value.copy(labelShowCoordinates = v) }
        }
        viewModelScope.launch {
            repository.hfWakeWord.collect      { v -> _uiState.value = _uiState.value.copy(hfWakeWord = v) }
        }
        viewModelScope.launch {
            repository.hfLanguage.collect      { v -> _uiState.value = _uiState.value.copy(hfLanguage = v) }
        }
        viewModelScope.launch {
            repository.hfVoiceResponse.collect { v -> _uiState.value = _uiState.value.copy(hfVoiceResponse = v) }
        }
        viewModelScope.launch {
            repository.hfRequireWakeWord.collect { v -> _uiState.value = _uiState.value.copy(hfRequireWakeWord = v) }
        }
        viewModelScope.launch {
            // This collector subscribes for the ViewModel's lifetime, so the
            // WhileSubscribed(5_000) upstream of allCustomFieldDefs stays active even when no
            // screen observes it.
            allCustomFieldDefs.collect { defs ->
                _uiState.value = _uiState.value.copy(customFieldDefs = defs)
            }
        }

        // Hands-free command dispatch.
        viewModelScope.launch {
            handsFreeManager.commands.collect { command: HfCommand ->
                val s = _uiState.value
                when {
                    // A command that needs a session is discarded while activeSessionId is null,
                    // not queued for later. Neither reduce nor the action runs.
                    command.requiresActiveSession && s.activeSessionId == null -> {
                        // Drop capture commands when no session is active.
                    }
                    else -> {
                        // The reducer runs first so the action sees the updated state.
                        _uiState.value = command.reduce(s)
                        // Commands whose svmAction returns null only change state.
                        command.svmAction()?.invoke(this@CollectionViewModel)
                    }
                }
            }
        }
    }

    /**
     * Declared after the init blocks, so they are initialized only once those blocks have run.
     */
    private val _sessionBatchPrintState = MutableStateFlow<BatchPrintState>(BatchPrintState.Idle)
    val sessionBatchPrintState: StateFlow<BatchPrintState> = _sessionBatchPrintState.asStateFlow()

    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()

    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val importState: StateFlow<ImportUiState> = _importState.asStateFlow()

}
