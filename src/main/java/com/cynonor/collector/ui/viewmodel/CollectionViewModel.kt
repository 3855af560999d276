/*
 * Holds the state of a field collection screen and connects it to storage, location, reverse
 * geocoding, label printing, export, import, media capture and a voice-driven hands-free manager.
 * Stored settings arrive as flows. Some become StateFlows, and the init block pushes the label and
 * hands-free settings into PrinterService and HandsFreeManager whenever they change. User actions
 * and hands-free commands lead into the same session methods. These read currentSession from
 * _uiState, run repository or printer work in viewModelScope, write results back into _uiState or
 * a dedicated state flow, and post spoken replies to the main thread. A location session must be
 * started or resumed before specimens, photos, recordings or custom field values can be saved.
 */
package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.hardware.camera2.CameraManager
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.domain.model.CustomFieldValue
import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ConvState
import com.cynonor.collector.service.ExportService
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.service.GeocodingResult
import com.cynonor.collector.service.GeocodingService
import com.cynonor.collector.service.HandsFreeManager
import com.cynonor.collector.service.HfCommand
import com.cynonor.collector.service.ImportResult
import com.cynonor.collector.service.ImportService
import com.cynonor.collector.service.LocationService
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import com.cynonor.collector.service.SyncWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * This class holds collection-screen state and turns hands-free voice commands into session,
 * capture and announcement actions.
 *
 * Kotlin runs property initializers and init blocks in declaration order. The second init block
 * collects allCustomFieldDefs, so it must stay below that property. The print, export and import
 * state flows are declared after it, so nothing run synchronously from that block may read them.
 */
@HiltViewModel
class CollectionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val repository: CollectionRepository,
    private val locationService: LocationService,
    private val geocodingService: GeocodingService,
    private val printerService: PrinterService,
    private val exportService: ExportService,
    private val importService: ImportService,
    private val workManager: WorkManager,
    internal val handsFreeManager: HandsFreeManager,
) : ViewModel() {

    /**
     * _uiState is internal rather than private, so other code in the same module can change it.
     * Every change in this class goes through update with copy, which reapplies the lambda if
     * another writer changed the state in between, so concurrent coroutines do not lose each
     * other's fields.
     */
    internal val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    // ── Persistent data flows ────────────────────────────────────

    val recentRecords: Flow<List<CollectionRecord>> = repository.recentRecords
    /**
     * exportSelectedLocations reads allRecords once with first() and then filters it by the chosen
     * location ids, so every stored record is loaded before that filter runs.
     */
    val allRecords: Flow<List<CollectionRecord>> = repository.allRecords

    // ── Settings ──────────────────────────────────────────────────────────────
    val collectorName: Flow<String> = repository.collectorName
    /**
     * Label builds and prints never cache the width. Each call reads tapeWidthMm.first(), so a
     * changed width applies to the next label.
     */
    val tapeWidthMm: Flow<Int> = repository.tapeWidthMm
    /** Whether labels are printed at once, without a preview. */
    val printModeImmediate: Flow<Boolean> = repository.printModeImmediate

    /**
     * Eagerly starts collecting when the ViewModel is built, so .value holds the stored default
     * even when no screen observes it. Before the first stored value arrives it is 0f, which
     * addSpecimenAndPrint treats as "no diameter".
     */
    val tubeDiameterDefault: StateFlow<Float> = repository.tubeDiameterDefault
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    /**
     * The initial values 10f, 16f and 25f are shown only until the stored presets are read. After
     * that each StateFlow follows its repository value for the ViewModel's lifetime.
     */
    val tubePreset1: StateFlow<Float> = repository.tubePreset1
        .stateIn(viewModelScope, SharingStarted.Eagerly, 10f)

    val tubePreset2: StateFlow<Float> = repository.tubePreset2
        .stateIn(viewModelScope, SharingStarted.Eagerly, 16f)

    val tubePreset3: StateFlow<Float> = repository.tubePreset3
        .stateIn(viewModelScope, SharingStarted.Eagerly, 25f)

    // Mirror of Settings tubeDiameterDefault for synchronous access; 0 = no session override.
    private val _sessionTubeDiameterMm = MutableStateFlow(0f)
    /**
     * addSpecimenAndPrint reads this value synchronously and turns 0f into null. For example, 16f
     * is saved as a 16 mm tube diameter, while 0f saves the specimen with no diameter.
     */
    val sessionTubeDiameterMm: StateFlow<Float> = _sessionTubeDiameterMm.asStateFlow()

    /**
     * Copies each stored default into the session value; setTubeDiameterMm() overrides it for
     * the session.
     */
    init {
        // Every emission of the stored default overwrites _sessionTubeDiameterMm. A value set
        // earlier through setTubeDiameterMm() therefore lasts only until the stored default next
        // changes.
        viewModelScope.launch {
            repository.tubeDiameterDefault.collect { v -> _sessionTubeDiameterMm.value = v }
        }
    }

    /**
     * Changes only the in-memory session value. The stored default in the repository is left as it
     * is, so a new ViewModel starts again from the stored default.
     */
    fun setTubeDiameterMm(diameterMm: Float) { _sessionTubeDiameterMm.value = diameterMm }

    // ── Photos ───────────────────────────────────────────────────

    /** Photos, videos and audio of the current location session. */
    val sessionPhotos: StateFlow<List<SpecimenPhoto>> = CurrentLocationIdFlow(uiState)
        .distinctUntilChanged()
        .transformLatest { id -> PhotoFlowForLocation(this@CollectionViewModel)(this, id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * WhileSubscribed(5_000) keeps the upstream query running for five seconds after the last
     * observer leaves, so a quick screen change does not restart it. Until the first map arrives,
     * observers see an empty map.
     */
    val firstPhotoByLocation: StateFlow<Map<String, SpecimenPhoto>> =
        repository.firstPhotoByLocation
            .stateIn(
                viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyMap()
            )

    // ── Hands-free ───────────────────────────────────────────────

    /** Hands-free mode on/off (from Settings). */
    val hfEnabled: StateFlow<Boolean> = repository.hfEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Unlike most hands-free values, this one starts as true until the stored setting is read.
     */
    val hfScreenLock: StateFlow<Boolean> = repository.hfScreenLock
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** true while hands-free mode is active. */
    internal val _hfActive = MutableStateFlow(false)
    /**
     * startHandsFree() sets this flag and stopHandsFree() clears it. The command collector in init
     * and every spoken reply in the session, print and media methods check it, so this instance
     * speaks only while it owns hands-free mode.
     */
    val hfActive: StateFlow<Boolean> = _hfActive.asStateFlow()

    // ── Conversation state & transcript (from HandsFreeManager) ───────────────
    val hfConvState: StateFlow<ConvState> = handsFreeManager.convState

    /**
     * Both the conversation state and the last transcript come straight from HandsFreeManager, so
     * every ViewModel sharing that manager sees the same values.
     */
    val hfLastText: StateFlow<String> = handsFreeManager.lastText

    // One-shot voice events; each screen or sheet listens to its own flow.
    private val _voiceOpenCamera = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * These SharedFlows have no replay and one extra buffer slot, so tryEmit never suspends. An
     * event emitted while no screen collects is lost rather than delivered later, and a second
     * event emitted while the slot is still full is dropped.
     */
    val voiceOpenCamera: SharedFlow<Unit> = _voiceOpenCamera.asSharedFlow()

    private val _voiceOpenCameraForLocation = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The location and specimen camera variants are separate flows, so only the screen that
     * collects the matching flow opens its camera for that command.
     */
    val voiceOpenCameraForLocation: SharedFlow<Unit> = _voiceOpenCameraForLocation.asSharedFlow()

    private val _voiceOpenCameraForSpecimen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceOpenCameraForSpecimen: SharedFlow<Unit> = _voiceOpenCameraForSpecimen.asSharedFlow()

    private val _voiceStartVideoCapture = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStartVideoCapture: SharedFlow<Unit> = _voiceStartVideoCapture.asSharedFlow()

    private val _voiceStartRouteLog = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * This class keeps no route-log state of its own. The start and stop commands only emit these
     * events, and the spoken confirmation follows whether or not a screen received them.
     */
    val voiceStartRouteLog: SharedFlow<Unit> = _voiceStartRouteLog.asSharedFlow()

    private val _voiceStopRouteLog  = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val voiceStopRouteLog:  SharedFlow<Unit> = _voiceStopRouteLog.asSharedFlow()

    // ── Dictation during the session ──────────────────────────────────────────
    // Accumulated voice notes for the current specimen capture.
    private val _pendingVoiceNotes = MutableStateFlow("")
    /**
     * SetNotes replaces this text and AddSpecimen consumes it. Whatever is here when a specimen is
     * added becomes its notes, and the field is then reset to an empty string.
     */
    val pendingVoiceNotes: StateFlow<String> = _pendingVoiceNotes.asStateFlow()

    // Whether audio recording (dictation) is active.
    private val _isRecordingAudio = MutableStateFlow(false)
    /**
     * startAudioRecording() returns early while this is true, so two recorders never run at once
     * from this class. The finally block in stopAudioRecordingGetPath() and cancelAudioRecording()
     * reset it.
     */
    val isRecordingAudio: StateFlow<Boolean> = _isRecordingAudio.asStateFlow()

    // ── Audio / Video recording ──────────────────────────────────────────────
    private var mediaRecorder: MediaRecorder? = null
    /**
     * audioRecordingFile is assigned before the recorder starts and cleared whenever recording
     * stops, is cancelled or fails to start. Both fields are null when no recording is running.
     */
    private var audioRecordingFile: File? = null

    // ── Custom fields ─────────────────────────────────────────────────────────

    /**
     * The field lookup of voice commands reads this through .value. The init block below keeps
     * it subscribed for the ViewModel's lifetime.
     */
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.allCustomFieldDefs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Custom field values of the active session.
    val sessionCustomFieldValues: StateFlow<List<CustomFieldValue>> = CurrentLocationIdFlowForCustomFields(uiState)
        .distinctUntilChanged()
        .transformLatest { id -> CustomFieldValueFlowForLocation(this@CollectionViewModel)(this, id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Restarts whenever the session's location id changes, and transformLatest cancels the
     * previous query. A null id yields an empty list.
     */
    val sessionSpecimens: StateFlow<List<CollectionRecord>> = CurrentLocationIdFlowForSpecimens(uiState)
        .distinctUntilChanged()
        .transformLatest { id -> SessionSpecimenFlow(this@CollectionViewModel)(this, id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Tracks the torch state this ViewModel last requested, not the hardware state. It flips on
     * each ToggleFlashlight command and picks the spoken reply.
     */
    private var isFlashlightOn = false

    private val _timerEndTimeMs = MutableStateFlow<Long?>(null)
    /**
     * Holds the wall-clock end time in epoch milliseconds while a timer runs. It is null when no
     * timer is set and becomes null once the timer reaches zero, which AnnounceTimerRemaining uses
     * to tell "no timer" apart from a running one.
     */
    val timerEndTimeMs: StateFlow<Long?> = _timerEndTimeMs.asStateFlow()

    private var timerSetMinutes: Int = 0
    /**
     * Holds the running countdown coroutine so that a new timer or cancelTimer() can cancel the
     * previous one.
     */
    private var timerJob: Job? = null

    /** Becomes true the moment the alarm starts, false when stopAlarm() is called. */
    private val _timerAlarmActive = MutableStateFlow(false)
    /** True when the alarm is currently playing (timer expired, user must confirm). */
    val timerAlarmActive: StateFlow<Boolean> = _timerAlarmActive.asStateFlow()

    /** Reference kept so stopAlarm() can call stop() and release() synchronously. */
    @Volatile private var alarmPlayer: MediaPlayer? = null

    init {
        // This runs on every construction of this ViewModel. The schedule itself is handled by
        // SyncWorker and WorkManager.
        SyncWorker.enqueuePeriodicSync(workManager)

        // Sync in-memory tracking state when the paired printer changes.
        viewModelScope.launch {
            // A blank stored name is passed as null, so an empty setting means no paired printer
            // rather than a printer named "".
            repository.printerLocalName.collect { name ->
                printerService.setPairedPrinter(name.ifBlank { null })
            }
        }
        // Stored label settings are pushed into PrinterService, which renders every label from
        // its own fields.
        viewModelScope.launch {
            // These collectors start in the init block and run until the ViewModel is cleared. A
            // setting changed on the settings screen therefore reaches PrinterService before the
            // next label is built.
            repository.labelLayout.collect { printerService.setLabelLayout(it) }
        }
        viewModelScope.launch {
            repository.labelLengthMm.collect { mm ->
                printerService.setLabelLengthMm(mm)
            }
        }
        viewModelScope.launch {
            repository.labelFontScale.collect { v ->
                printerService.setLabelFontScale(v)
            }
        }
        viewModelScope.launch {
            repository.labelShowQr.collect { v ->
                printerService.setShowQr(v)
            }
        }
        viewModelScope.launch {
            repository.labelShowDate.collect { v ->
                printerService.setShowDate(v)
            }
        }
        viewModelScope.launch {
            repository.labelShowLocation.collect { v ->
                printerService.setShowLocation(v)
            }
        }
        viewModelScope.launch {
            repository.labelShowNotes.collect { v ->
                printerService.setShowNotes(v)
            }
        }
        viewModelScope.launch {
            repository.labelShowCollector.collect { v ->
                printerService.setShowCollector(v)
            }
        }
        viewModelScope.launch {
            repository.cutMode.collect { v ->
                printerService.setCutMode(v)
            }
        }
        // Each element's scale and weight are copied separately; a missing line here leaves that
        // field at its PrinterService default.
        viewModelScope.launch { repository.elemIdScale.collect    { v -> printerService.setElemIdScale(v) } }
        viewModelScope.launch { repository.elemIdWeight.collect   { v -> printerService.setElemIdWeight(v) } }
        viewModelScope.launch { repository.elemDateScale.collect  { v -> printerService.setElemDateScale(v) } }
        viewModelScope.launch { repository.elemDateWeight.collect { v -> printerService.setElemDateWeight(v) } }
        viewModelScope.launch { repository.elemLocationScale.collect  { v -> printerService.setElemLocationScale(v) } }
        viewModelScope.launch { repository.elemLocationWeight.collect { v -> printerService.setElemLocationWeight(v) } }
        viewModelScope.launch { repository.elemCollectorScale.collect  { v -> printerService.setElemCollectorScale(v) } }
        viewModelScope.launch { repository.elemCollectorWeight.collect { v -> printerService.setElemCollectorWeight(v) } }
        viewModelScope.launch { repository.elemNotesScale.collect  { v -> printerService.setElemNotesScale(v) } }
        viewModelScope.launch { repository.elemNotesWeight.collect { v -> printerService.setElemNotesWeight(v) } }
        viewModelScope.launch { repository.elemQrWeight.collect { v -> printerService.setElemQrWeight(v) } }
        viewModelScope.launch {
            repository.labelFontFamily.collect { v -> printerService.setLabelFontFamily(v) }
        }
        viewModelScope.launch {
            repository.labelShowCoordinates.collect { v -> printerService.setShowCoordinates(v) }
        }
        viewModelScope.launch { repository.labelFontBold.collect { v -> printerService.setLabelFontBold(v) } }
        // The stored key is mapped through SupportedPrinterModel.fromKey before PrinterService
        // receives it. The raw key is never passed on.
        viewModelScope.launch { repository.printerModel.collect { printerService.setPrinterLmModel(SupportedPrinterModel.fromKey(it).lmModel) } }
        // Hands-free settings go to the manager, which reads its own fields while listening.
        viewModelScope.launch {
            // Each hands-free setting is written into a plain property of the shared manager on
            // every change. The last write wins if several ViewModels collect at once.
            repository.hfWakeWord.collect      { v -> handsFreeManager.wakeWord = v }
        }
        viewModelScope.launch {
            repository.hfLanguage.collect      { v -> handsFreeManager.language = v }
        }
        viewModelScope.launch {
            repository.hfVoiceResponse.collect { v -> handsFreeManager.voiceResponseEnabled = v }
        }
        viewModelScope.launch {
            repository.hfRequireWakeWord.collect { v -> handsFreeManager.requireWakeWord = v }
        }
        viewModelScope.launch {
            // This collector subscribes for the ViewModel's lifetime, so the
            // WhileSubscribed(5_000) upstream of allCustomFieldDefs stays active even when no
            // screen observes it. The labels become the manager's custom field voice commands.
            allCustomFieldDefs.collect { defs ->
                handsFreeManager.customFieldNames = defs.map { it.label }
            }
        }

        // Hands-free command dispatch.
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so handleHfCommand executes on the main
            // thread. The replies inside it are still posted through a main-looper Handler, which
            // runs them on a later turn of the loop.
            handsFreeManager.commands.collect { command: HfCommand ->
                // The manager is shared by every instance of this ViewModel; only the one that
                // started hands-free mode acts on its commands.
                if (_hfActive.value) handleHfCommand(command)
            }
        }
    }

    // ── Session batch printing ────────────────────────────────────────────────
    private val _sessionBatchPrintState = MutableStateFlow<BatchPrintState>(BatchPrintState.Idle)
    /**
     * This is a separate state from uiState.printState. Batch and single prints started from the
     * session screen report here, and uiState.printState is left untouched by them.
     */
    val sessionBatchPrintState: StateFlow<BatchPrintState> = _sessionBatchPrintState.asStateFlow()

    // ── Export-State ──────────────────────────────────────────────────────────
    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    /**
     * Idle, InProgress, Done(file) or Error. clearExportState() returns it to Idle after the UI
     * has handled a result.
     */
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()

    // ── Import-State ──────────────────────────────────────────────────────────
    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    /**
     * Follows the same Idle, InProgress, Done and Error cycle as exportState, reset by
     * clearImportState().
     */
    val importState: StateFlow<ImportUiState> = _importState.asStateFlow()

    // ── Timer ────────────────────────────────────────────────────

    fun startTimerMinutes(minutes: Int) {
        // Cancelling first keeps a single countdown running. Starting a new timer while one counts
        // down replaces it and its warnings.
        timerJob?.cancel()
        timerSetMinutes = minutes
        // The end time is set before the coroutine starts so the UI and AnnounceTimerRemaining see
        // it at once. For 10 minutes it is now + 600,000 ms.
        _timerEndTimeMs.value = System.currentTimeMillis() + minutes * 60_000L
        timerJob = viewModelScope.launch {
            val totalMs     = minutes * 60_000L
            var elapsedMs    = 0L
            // Skip warnings that lie beyond the timer's total length
            var nextWarnMs   = WARNINGS_MS.firstOrNull { it < totalMs } ?: -1L
            while (true) {
                val remainingMs = totalMs - elapsedMs
                // The countdown advances elapsedMs by 1000 after each one-second delay rather than
                // reading the clock. The alarm starts once the accumulated elapsed time reaches
                // the total.
                if (remainingMs <= 0L) {
                    _timerEndTimeMs.value = null
                    // Loop the alarm sound until stopAlarm() is called
                    _timerAlarmActive.value = true
                    // The MediaPlayer loops on the alarm stream until stopAlarm() stops and
                    // releases it. prepare() is the synchronous variant, so it runs on the
                    // coroutine's thread before start().
                    alarmPlayer = MediaPlayer().apply {
                        val afd = context.resources.openRawResourceFd(com.cynonor.collector.R.raw.iphonesilencededit)
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        afd.close()
                        setAudioStreamType(AudioManager.STREAM_ALARM)
                        isLooping = true
                        prepare()
                        start()
                    }
                    // The countdown ends here after starting the alarm. timerJob still refers to
                    // this completed job until another timer starts or cancelTimer() clears it.
                    return@launch
                }
                // The membership test keeps the -1 sentinel from ever firing a warning. With 10
                // minutes, the 300,000 warning fires when remainingMs reaches 300,000, and
                // nextWarnMs then moves to 60,000 and later to 30,000.
                if (remainingMs <= nextWarnMs && nextWarnMs in WARNINGS_MS) {
                    _uiState.update { it.copy(timerWarningMs = nextWarnMs) }
                    // A child coroutine of the timer job clears the warning after 3.5 seconds
                    // while the countdown keeps ticking.
                    launch { delay(3500L); _uiState.update { it.copy(timerWarningMs = null) } }
                    nextWarnMs = WARNINGS_MS.firstOrNull { it < nextWarnMs } ?: -1L
                }
                delay(1000L); elapsedMs += 1000L
            }
        }
    }

    fun stopAlarm() {
        // The flag is cleared before the player is touched, so the UI stops showing the alarm even
        // if stop() or release() throws.
        _timerAlarmActive.value = false
        val player = alarmPlayer
        // The field is read and then set to null before use, so a second call finds no player and
        // does nothing. Errors from stop() and release() are ignored so both are always tried.
        alarmPlayer = null
        try { player?.stop()    } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
    }

    fun cancelTimer() {
        // Clears the job, the end time and any playing alarm together, so cancelling while the
        // alarm sounds also silences it.
        timerJob?.cancel()
        timerJob = null
        _timerEndTimeMs.value = null
        stopAlarm()
    }

    // ── Hands-free commands ──────────────────────────────────────

    // Routes each hands-free voice command to its action and spoken response
    private fun handleHfCommand(cmd: HfCommand) {
        // Runs only while _hfActive is true. Branches that must wait for the repository or
        // location use viewModelScope.launch. Every other branch runs synchronously and posts its
        // spoken reply to the main looper.
        when (cmd) {
            is HfCommand.NewLocation -> viewModelScope.launch {
                // The active session's collector name is used first. Otherwise the stored setting
                // is used, and a blank stored value counts as missing. first() waits for the
                // stored setting's first value.
                val name = _uiState.value.currentSession?.collectorName
                    ?: repository.collectorName.first().takeIf { it.isNotBlank() }
                if (name.isNullOrBlank()) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja")
                                "採集者名が設定されていません。設定画面で採集者名を入力してください。"
                            else
                                "Collector name is not set. Please enter it in Settings."
                        )
                    }
                } else {
                    // startLocationSession does its own hands-free reply, announcing the new
                    // location on success or speaking the failure.
                    startLocationSession(name)
                }
            }
            is HfCommand.AddSpecimen -> {
                // The pending notes are consumed before the session check, so they are cleared in
                // both branches, including when no session exists and nothing is saved.
                val notes = _pendingVoiceNotes.value
                _pendingVoiceNotes.value = ""
                if (_uiState.value.currentSession == null) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja")
                                "地点が開始されていません。「新しい地点」と言って開始してください。"
                            else
                                "No location session. Say 'new location' to start."
                        )
                    }
                } else {
                    // addSpecimenAndPrint reads currentSession again and follows the stored print
                    // mode. Its hands-free branches speak the result.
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
                // The latest specimen number is one below the next number. A session whose next
                // number is 4 reports 3, and no session reports 0 with a null location id.
                val latestNum = (session?.nextSpecimenNumber ?: 1) - 1
                handsFreeManager.notifyStatus(session?.locationId, latestNum)
            }
            is HfCommand.AnnounceSpecimenNumber -> {
                val session = _uiState.value.currentSession
                if (session == null) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                } else {
                    // This reports the number the next added specimen will get, not the last one
                    // saved.
                    val no = session.nextSpecimenNumber
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "次の標本番号は${no}番です。" else "The next specimen number is $no."
                        )
                    }
                }
            }
            is HfCommand.AnnounceDistance -> viewModelScope.launch {
                // The session is read once at the start, so the distance is measured from the
                // collection point that was current when the command arrived.
                val session = _uiState.value.currentSession
                if (session == null) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                    return@launch
                }
                try {
                    val loc = locationService.getCurrentLocation()
                    val results = FloatArray(2)
                    // Location.distanceBetween writes the distance in metres to results[0] and the
                    // initial bearing in degrees to results[1]. toInt() truncates, so 123.9 m is
                    // spoken as 123 metres.
                    Location.distanceBetween(session.latitude, session.longitude,
                        loc.latitude, loc.longitude, results)
                    val dist = results[0].toInt()
                    // The bearing can be negative and is normalized inside bearingToDirection. For
                    // example, -100° becomes 260°, which is spoken as west.
                    val dir = bearingToDirection(results[1], handsFreeManager.language == "ja")
                    val msg = if (handsFreeManager.language == "ja")
                        "採集地点から約${dist}メートル、${dir}の方向にいます。"
                    else
                        "You are about $dist meters to the $dir of the collection point."
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(msg)
                    }
                } catch (e: Exception) {
                    // Any failure from getCurrentLocation or the distance step is turned into the
                    // spoken failure message. Nothing is written to the UI state.
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "現在地の取得に失敗しました。"
                            else "Failed to get current location."
                        )
                    }
                }
            }
            is HfCommand.ToggleFlashlight -> {
                try {
                    val cm = context.getSystemService(CameraManager::class.java)
                    // The first id in the camera list is used. If the device reports no camera,
                    // the flag is not changed and the "not available" reply is spoken.
                    val camId = cm?.cameraIdList?.firstOrNull()
                    if (camId != null) {
                        // The flag flips before setTorchMode is called, and the reply is built
                        // from the flag, not from the hardware.
                        isFlashlightOn = !isFlashlightOn
                        cm?.setTorchMode(camId, isFlashlightOn)
                        Handler(Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja")
                                    if (isFlashlightOn) "ライトをつけました。" else "ライトを消しました。"
                                else
                                    if (isFlashlightOn) "Flashlight on." else "Flashlight off."
                            )
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja") "フラッシュライトが使えません。" else "Flashlight not available."
                            )
                        }
                    }
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "ライトの操作に失敗しました。" else "Failed to toggle flashlight."
                        )
                    }
                }
            }
            is HfCommand.StartTimer -> {
                // Replaces any running timer, then confirms by voice with the requested minutes.
                startTimerMinutes(cmd.minutes)
                Handler(Looper.getMainLooper()).post {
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
                    // The remaining time is measured from the stored end time. At or below zero
                    // this reports a finished timer, although the countdown normally sets the end
                    // time to null at zero first.
                    val remainingMs = endMs - System.currentTimeMillis()
                    if (remainingMs <= 0L) {
                        if (handsFreeManager.language == "ja") "タイマーはすでに終了しています。"
                        else "The timer has already finished."
                    } else {
                        // Integer division splits the remaining time. For example, 125,400 ms
                        // gives 125 s, which is 2 min 5 s, spoken as "2 minutes and 5 seconds
                        // remaining." Under one minute only the seconds are spoken.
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
                Handler(Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(msg)
                }
            }
            is HfCommand.EndSession -> stopHandsFree()
            is HfCommand.Repeat -> { }

            is HfCommand.StartVideoRecording ->
            { handsFreeManager.pauseForCamera(); _voiceStartVideoCapture.tryEmit(Unit) }

            is HfCommand.StartAudioRecording -> {
                // Unlike the other replies, this uses speak with an empty onDone rather than
                // speakAndResume, so listening does not resume while recording runs.
                handsFreeManager.pauseForCamera()
                // pauseForCamera() runs before the recorder starts. If startAudioRecording fails,
                // it only logs, and this branch still speaks the "recording started" reply.
                startAudioRecording()
                Handler(Looper.getMainLooper()).post {
                    handsFreeManager.speak(
                        if (handsFreeManager.language == "ja")
                            "録音を開始しました。停止ボタンで保存してください。"
                        else
                            "Recording started. Tap the Stop button to save."
                    ) { }
                }
            }

            is HfCommand.SetCustomField -> viewModelScope.launch {
                val session = _uiState.value.currentSession
                if (session == null) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "地点が開始されていません。"
                            else "No location session active."
                        )
                    }
                } else {
                    // Labels are compared case-insensitively. If two definitions share a label,
                    // the first one in the list wins. The list comes from allCustomFieldDefs,
                    // which the init block keeps subscribed.
                    val fieldDef = allCustomFieldDefs.value
                        .firstOrNull { it.label.equals(cmd.fieldName, ignoreCase = true) }
                    if (fieldDef == null) {
                        Handler(Looper.getMainLooper()).post {
                            handsFreeManager.speakAndResume(
                                if (handsFreeManager.language == "ja")
                                    "「${cmd.fieldName}」というフィールドが見つかりません。"
                                else
                                    "Field '${cmd.fieldName}' not found."
                            )
                        }
                    } else {
                        // The latest specimen is next minus one, with its id built the way the
                        // repository builds specimen ids (stored separator, at least two digits).
                        // When next is 1 there is no specimen yet, so the id is null.
                        val latestNum = session.nextSpecimenNumber - 1
                        val specimenId = if (latestNum >= 1)
                            // This suspends on the first stored separator, which is why this
                            // branch runs inside viewModelScope.launch. For example, with a next
                            // number of 3 the id is built for specimen 2.
                            repository.buildSpecimenId(session.locationId, latestNum, repository.locIdSeparator.first()) else null

                        // Only the exact value "specimen" targets a specimen. Every other
                        // appliesTo value is saved at location scope.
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

                        Handler(Looper.getMainLooper()).post {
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
                // The event is emitted and confirmed by voice in the same branch, without waiting
                // for a collector.
                _voiceStartRouteLog.tryEmit(Unit)
                Handler(Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(
                        if (handsFreeManager.language == "ja") "経路ログの記録を開始しました。"
                        else "Route logging started."
                    )
                }
            }
            is HfCommand.StopRouteLog -> {
                _voiceStopRouteLog.tryEmit(Unit)
                Handler(Looper.getMainLooper()).post {
                    handsFreeManager.speakAndResume(
                        if (handsFreeManager.language == "ja") "経路ログの記録を停止しました。"
                        else "Route logging stopped."
                    )
                }
            }
        }
    }

    // 方位角（度）を8方位の表記に変換
    private fun bearingToDirection(bearing: Float, japanese: Boolean): String {
        // Adding 360 before the modulo maps negative bearings into 0 to 360. Each direction covers
        // a 45° sector centred on it. For example, 350° is north, exactly 22.5° is northeast and
        // 315° is northwest.
        val normalized = (bearing + 360f) % 360f
        return when {
            normalized < 22.5f || normalized >= 337.5f -> if (japanese) "北" else "north"
            normalized < 67.5f -> if (japanese) "北東" else "northeast"
            normalized < 112.5f -> if (japanese) "東" else "east"
            normalized < 157.5f -> if (japanese) "南東" else "southeast"
            normalized < 202.5f -> if (japanese) "南" else "south"
            normalized < 247.5f -> if (japanese) "南西" else "southwest"
            normalized < 292.5f -> if (japanese) "西" else "west"
            else -> if (japanese) "北西" else "northwest"
        }
    }

    fun startHandsFree() {
        // The flag is set before the manager starts, so commands it emits right away already pass
        // the check in the init collector.
        _hfActive.value = true
        Handler(Looper.getMainLooper()).post { handsFreeManager.start() }
    }

    fun stopHandsFree() {
        // The flag is cleared at once, while the manager's stop runs later on the main looper.
        // Commands that arrive in between are ignored by this instance.
        Handler(Looper.getMainLooper()).post { handsFreeManager.stop() }
        _hfActive.value = false
    }

    fun clearPendingVoiceNotes() { _pendingVoiceNotes.value = "" }

    // 音声メモを pending に保持
    private fun saveVoiceNoteToLocation(text: String) {
        // This replaces any text already pending rather than appending to it.
        _pendingVoiceNotes.value = text
    }

    // ── Session management ────────────────────────────────────────────────────

    // GPS セッション開始
    fun startLocationSession(collectorName: String) {
        viewModelScope.launch {
            // Setting isLoadingLocation first lets the UI show progress while the location fix is
            // awaited. Clearing locationError drops the message of an earlier failed attempt.
            _uiState.update { it.copy(isLoadingLocation = true, locationError = null) }
            try {
                val location = locationService.getCurrentLocation()
                // Altitude is passed only when the fix has one. The address is filled in by
                // reverse geocoding below.
                val session = repository.createLocationSession(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitude = if (location.hasAltitude()) location.altitude else null,
                    address = null,
                    collectorName = collectorName
                )
                // isLoadingLocation is cleared before reverse geocoding, so the UI is not held
                // waiting on the address lookup.
                _uiState.update {
                    // The session becomes current as soon as the record is created, so specimens
                    // can be added while the address is still being looked up.
                    it.copy(currentSession = session, isLoadingLocation = false, isGeocodingAddress = true)
                }

                // 逆ジオコーディングを後処理で実行
                val geoResult = geocodingService.reverseGeocode(location.latitude, location.longitude)
                if (geoResult is GeocodingResult.Success) {
                    // The session object is changed in place, so the address also appears on any
                    // reference to this session that is already held.
                    session.address = geoResult.address
                }
                // A second session may have started while geocoding ran. The session is replaced
                // only if the current one still has this locationId, so a late result never
                // overwrites a newer session. isGeocodingAddress is cleared either way.
                _uiState.update { state ->
                    if (state.currentSession?.locationId == session.locationId) {
                        // A Failure result sets geocodingErrorCode, and a Success result clears it
                        // to null. The session object is re-emitted so observers get the updated
                        // address.
                        state.copy(
                            currentSession = session,
                            isGeocodingAddress = false,
                            geocodingErrorCode = (geoResult as? GeocodingResult.Failure)?.code
                        )
                    } else state.copy(isGeocodingAddress = false)
                }
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.notifyLocationStarted(session.locationId)
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    // Any exception from the location fix, the session creation or geocoding lands
                    // here. The message falls back to a fixed Japanese text when the exception has
                    // none.
                    it.copy(
                        isLoadingLocation = false,
                        locationError = e.message ?: "位置情報の取得に失敗しました",
                        isGeocodingAddress = false
                    )
                }
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "位置情報の取得に失敗しました。もう一度お試しください。"
                            else "Failed to get location. Please try again."
                        )
                    }
                }
            }
        }
    }

    fun clearSession() {
        _uiState.update { it.copy(currentSession = null, lastSavedRecord = null) }
    }

    fun resumeLocationSession(locationId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingLocation = true, locationError = null) }
            try {
                val records = repository.getByLocationId(locationId)
                // An id with no stored records cannot be resumed, because the session's
                // coordinates and metadata are taken from its records.
                if (records.isEmpty()) {
                    _uiState.update { it.copy(isLoadingLocation = false, locationError = "地点 $locationId のレコードが見つかりません") }
                    return@launch
                }
                val first = records.first()
                // For stored specimen numbers 1, 3 and 4, maxSpecimen is 4 and the resumed session
                // continues at 5, so gaps are not refilled.
                val maxSpecimen = records.maxOf { it.specimenNumber }
                // The resumed session continues numbering after the highest stored specimen.
                val session = LocationSession(
                    locationId,
                    first.latitude,
                    first.longitude,
                    first.altitude,
                    first.address,
                    first.collectionDate,
                    first.collectorName,
                    maxSpecimen + 1,
                )
                // Resuming does not geocode again. The address stored with the first record is
                // used as it is.
                _uiState.update { it.copy(isLoadingLocation = false, currentSession = session) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoadingLocation = false, locationError = e.message ?: "地点の読み込みに失敗しました") }
            }
        }
    }

    /**
     * Add a specimen and print (if in immediate mode) or save (deferred mode)
     * to the current session. Updates the last record and, in deferred mode, the preview.
     */
    fun addSpecimenAndPrint(notes: String) {
        // The session is read before the coroutine starts, so the specimen goes to the session
        // that was current at call time.
        val session = _uiState.value.currentSession ?: return

        viewModelScope.launch {
            try {
                val immediate = repository.printModeImmediate.first()
                // A session diameter of 0f is passed as null, so the specimen is stored with no
                // tube diameter.
                val tubeMm    = _sessionTubeDiameterMm.value.takeIf { it != 0f }

                if (immediate) {
                    // Build record, attempt print, finalize only on success.
                    val record = repository.buildSpecimenRecord(session, notes, tubeMm)
                    // lastSavedRecord is shown before printing, so it stays visible even when the
                    // print fails and nothing is saved.
                    _uiState.update { it.copy(lastSavedRecord = record) }

                    when (val result = printRecord(record)) {
                        is PrintResult.Success -> {
                            // The specimen is finalized only after a successful print. A failed
                            // print leaves it unsaved, and the session's next number is whatever
                            // the repository leaves it at.
                            repository.finalizeSpecimen(session, record)
                            // printRecord also schedules a one-time sync when it finishes, so a
                            // successful immediate print reaches this call as well.
                            SyncWorker.enqueueOneTimeSync(workManager)
                            if (_hfActive.value) {
                                Handler(Looper.getMainLooper()).post {
                                    handsFreeManager.notifySpecimenAdded(record.specimenNumber, true)
                                }
                            }
                        }
                        else -> {
                            // Print failed — do not persist.
                            if (_hfActive.value) {
                                Handler(Looper.getMainLooper()).post {
                                    val msg = if (handsFreeManager.language == "ja")
                                        "印刷に失敗しました。もう一度お試しください。"
                                    else
                                        "Print failed. Please try again."
                                    handsFreeManager.speakAndResume(msg)
                                }
                            }
                        }
                    }
                } else {
                    // Deferred mode — save without printing
                    val record = repository.addSpecimenToSession(
                        session   = session,
                        notes     = notes,
                        tubeDiameterMm = tubeMm,
                    )
                    _uiState.update { it.copy(lastSavedRecord = record) }
                    // The preview uses the current tape width, and printState becomes Saved with
                    // the new specimen id so the UI can confirm the save.
                    val bmp = printerService.buildLabelBitmap(record, tapeWidthMm.first())
                    _uiState.update {
                        it.copy(
                            labelBitmap = bmp,
                            printState    = PrintState.Saved("登録完了: ${record.specimenId}"),
                        )
                    }
                    SyncWorker.enqueueOneTimeSync(workManager)
                    if (_hfActive.value) {
                        Handler(Looper.getMainLooper()).post {
                            handsFreeManager.notifySpecimenAdded(record.specimenNumber, false)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors from the settings read, record building, printing or saving all end here
                // as PrintState.Error. In deferred mode the record may already be saved when the
                // preview build fails.
                _uiState.update {
                    it.copy(printState = PrintState.Error(e.message ?: "保存エラー"))
                }
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        val msg = if (handsFreeManager.language == "ja")
                            "標本の保存に失敗しました。"
                        else
                            "Failed to save specimen."
                        handsFreeManager.speakAndResume(msg)
                    }
                }
            }
        }
    }

    /**
     * Manually adjust the session location.
     * Re-runs reverse geocoding for the new coordinates.
     */
    fun adjustSessionLocation(lat: Double, lon: Double) {
        val session = _uiState.value.currentSession ?: return
        // The coordinates are changed in place on the current session object and re-emitted at
        // once. The address is looked up again afterwards.
        session.latitude  = lat
        session.longitude = lon
        _uiState.update { it.copy(currentSession = session, isGeocodingAddress = true) }

        viewModelScope.launch {
            val geResult = geocodingService.reverseGeocode(lat, lon)
            // The address is replaced even when the lookup fails, so a failed lookup leaves the
            // session with a null address rather than the address of the old coordinates.
            session.address = (geResult as? GeocodingResult.Success)?.address
            _uiState.update {
                // Only apply the result if this session is still the current one
                if (it.currentSession?.locationId == session.locationId) {
                    it.copy(
                        isGeocodingAddress = false,
                        currentSession   = session,
                        geocodingErrorCode   = (geResult as? GeocodingResult.Failure)?.code,
                    )
                } else {
                    it.copy(isGeocodingAddress = false)
                }
            }
        }
    }

    // ── Labels and printing ──────────────────────────────────────

    fun buildPreview(record: CollectionRecord) {
        viewModelScope.launch {
            // This builds the bitmap only. Print state and sync are left untouched.
            val widthMm = tapeWidthMm.first()
            val bitmap = printerService.buildLabelBitmap(record, widthMm)
            _uiState.update { it.copy(labelBitmap = bitmap) }
        }
    }

    fun reprintRecord(record: CollectionRecord) {
        viewModelScope.launch {
            // The PrintResult is ignored here. printRecord already writes the outcome into
            // printState.
            printRecord(record)
        }
    }

    private suspend fun printRecord(record: CollectionRecord): PrintResult {
        // Printing is shown before the settings read and the print, so the UI shows progress for
        // the whole call.
        _uiState.update { it.copy(printState = PrintState.Printing) }
        val widthMm = tapeWidthMm.first()
        val result = printerService.printLabel(record, widthMm)
        // The bitmap is rebuilt after the print whatever the result, so the preview matches the
        // record that was sent even when printing failed.
        val bitmap = printerService.buildLabelBitmap(record, widthMm)
        _uiState.update {
            it.copy(
                printState = when (result) {
                    is PrintResult.Success -> PrintState.Done(result.message)
                    is PrintResult.Error -> PrintState.Error(result.message)
                },
                labelBitmap = bitmap,
            )
        }
        // A one-time sync is scheduled after every print attempt, successful or not. The caller
        // gets the raw result to decide what to persist.
        SyncWorker.enqueueOneTimeSync(workManager)
        return result
    }

    /**
     * 指定地点IDで代表レコードを取得して同一ラベルを count 枚連続印刷する。
     */
    fun printLocationBatch(locationId: String, count: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(printState = PrintState.Printing) }
            try {
                // The first record of the location stands in for all labels. With no records the
                // batch stops before any print.
                val representativeRecord = repository.getByLocationId(locationId).firstOrNull()
                if (representativeRecord == null) {
                    _uiState.update { it.copy(printState = PrintState.Error("対象レコードが見つかりません")) }
                    return@launch
                }
                val widthMm = tapeWidthMm.first()
                // The same record is repeated count times. For example, count 3 prints three
                // identical location labels in one batch call. count is passed on without being
                // checked here.
                val records = List(count) { representativeRecord }
                val result = printerService.printLocationLabelsAsBatch(records, widthMm)
                _uiState.update {
                    it.copy(
                        printState = when (result) {
                            is PrintResult.Success -> PrintState.Done(
                                "地点ラベル ${count}枚 連続印刷完了\n地点ID: $locationId"
                            )
                            is PrintResult.Error -> PrintState.Error(result.message)
                        }
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(printState = PrintState.Error(e.message ?: "印刷エラー")) }
            }
        }
    }

    /**
     * 同一地点IDの全標本を「標本IDラベル」として連続印刷し、その後同期を予約する。
     */
    fun printAllSpecimensInLocation(locationId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(printState = PrintState.Printing) }
            try {
                val targets = repository.getByLocationId(locationId)
                if (targets.isEmpty()) {
                    _uiState.update { it.copy(printState = PrintState.Error("印刷対象の標本が見つかりません")) }
                    return@launch
                }
                val widthMm = tapeWidthMm.first()
                val result = printerService.printLabelsAsBatch(targets, widthMm)
                _uiState.update {
                    it.copy(
                        printState = when (result) {
                            is PrintResult.Success -> PrintState.Done(
                                "標本ラベル ${targets.size}枚 連続印刷完了\n地点ID: $locationId"
                            )
                            is PrintResult.Error -> PrintState.Error(result.message)
                        }
                    )
                }
                // Sync is scheduled only when the batch call returns without throwing, whether its
                // result is Success or Error.
                SyncWorker.enqueueOneTimeSync(workManager)
            } catch (e: Exception) {
                _uiState.update { it.copy(printState = PrintState.Error(e.message ?: "印刷エラー")) }
            }
        }
    }

    fun setPrinterLocalName(name: String) = printerService.setPrinterLocalName(name)

    fun clearPrintState() {
        _uiState.update { it.copy(printState = PrintState.Idle) }
    }

    /** Session (運用画面) から地点ラベルを指定枚数だけ連続印刷。
     *
     * 指定地点の先頭レコードを代表として count 枚分並べ、
     * printLocationLabelsAsBatch でまとめて印刷する。
     * 対象レコードが無い場合はエラー状態にする。
     */
    fun printSessionLocationBatch(locationId: String, count: Int) {
        // Calls are ignored while a session batch is already printing. This guard is shared by all
        // three session print methods, so only one of them runs at a time.
        if (_sessionBatchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _sessionBatchPrintState.value = BatchPrintState.Printing
            try {
                val records = repository.getByLocationId(locationId)
                val rep = records.firstOrNull()
                    ?: run {
                        _sessionBatchPrintState.value = BatchPrintState.Error("対象レコードが見つかりません")
                        return@launch
                    }
                val width = tapeWidthMm.first()
                // 同一レコードを count 枚連続プリント
                val result = printerService.printLocationLabelsAsBatch(List(count) { rep }, width)
                _sessionBatchPrintState.value = when (result) {
                    is PrintResult.Success -> BatchPrintState.Done("地点ラベル ${count}枚 連続印刷完了")
                    is PrintResult.Error -> BatchPrintState.Error(result.message)
                }
            } catch (e: Exception) {
                _sessionBatchPrintState.value = BatchPrintState.Error(e.message ?: "印刷エラー")
            }
        }
    }

    /** Session (運用画面) から既存標本を全件印刷: 指定地点の標本全件連続印刷 */
    fun printSessionAllSpecimens(locationId: String) {
        if (_sessionBatchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _sessionBatchPrintState.value = BatchPrintState.Printing
            try {
                val records = repository.getByLocationId(locationId)
                if (records.isEmpty()) {
                    _sessionBatchPrintState.value = BatchPrintState.Error("印刷対象の標本が見つかりません")
                    return@launch
                }
                val width = tapeWidthMm.first()
                // All records of the location are printed in the order the repository returns
                // them. The Done message counts the records sent.
                val result = printerService.printLabelsAsBatch(records, width)
                _sessionBatchPrintState.value = when (result) {
                    is PrintResult.Success -> BatchPrintState.Done("標本ラベル ${records.size}枚 連続印刷完了")
                    is PrintResult.Error -> BatchPrintState.Error(result.message)
                }
            } catch (e: Exception) {
                _sessionBatchPrintState.value = BatchPrintState.Error(e.message ?: "印刷エラー")
            }
        }
    }

    /** Session (運用画面) から既存標本を個別印刷 */
    fun reprintSingleSpecimen(record: CollectionRecord) {
        if (_sessionBatchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _sessionBatchPrintState.value = BatchPrintState.Printing
            try {
                val width = tapeWidthMm.first()
                // Unlike printRecord, this single reprint leaves uiState.printState and the label
                // preview unchanged and schedules no sync.
                val result = printerService.printLabel(record, width)
                _sessionBatchPrintState.value = when (result) {
                    is PrintResult.Success -> BatchPrintState.Done("${record.specimenId} を印刷しました")
                    is PrintResult.Error -> BatchPrintState.Error(result.message)
                }
            } catch (e: Exception) {
                _sessionBatchPrintState.value = BatchPrintState.Error(e.message ?: "印刷エラー")
            }
        }
    }

    fun clearSessionBatchPrintState() { _sessionBatchPrintState.value = BatchPrintState.Idle }

    // ── Records ──────────────────────────────────────────────────

    fun deleteRecord(record: CollectionRecord) {
        // The result is not reported to the UI. Observers see the change through recentRecords and
        // allRecords once the repository updates.
        viewModelScope.launch { repository.deleteRecord(record) }
    }

    fun updateRecord(record: CollectionRecord) {
        viewModelScope.launch { repository.updateRecord(record) }
    }

    fun deleteLocationGroup(locationId: String) {
        viewModelScope.launch {
            // Delete photo files from disk before removing DB records
            repository.getPhotosByLocationId(locationId).forEach { photo ->
                File(photo.filePath).delete()
            }
            repository.deleteByLocationId(locationId)
        }
    }

    fun updateLocationCollector(locationId: String, collectorName: String) {
        viewModelScope.launch {
            repository.updateLocationCollector(locationId, collectorName)
        }
    }

    // ── Photos, video and audio ──────────────────────────────────

    /** Creates a new, uniquely named .jpg file in the app's photos directory. */
    fun createPhotoFile(): File {
        // mkdirs() creates the photos directory on first use. The File returned is only a path; no
        // file exists until the camera writes to it.
        val dir = File(context.filesDir, "photos").also { it.mkdirs() }
        return File(dir, UUID.randomUUID().toString() + ".jpg")
    }

    /** Stores the captured photo path pending tag resolution. */
    fun onPhotoCaptured(filePath: String) {
        // The path waits in pendingTagPhotoPath until one of the save methods or cancelPhoto()
        // handles it.
        _uiState.update { it.copy(pendingTagPhotoPath = filePath) }
    }

    /** Saves the photo tagged to the given specimen. */
    fun savePhotoWithTag(filePath: String, specimenId: String?) {
        val session = _uiState.value.currentSession ?: return
        // The session read now is passed to the action, so a session change before the coroutine
        // runs does not redirect the save.
        viewModelScope.launch { SavePhotoWithTagAction(filePath, session, specimenId, this@CollectionViewModel).invoke() }
    }

    /** Saves the photo for the current location with no tag. */
    fun savePhotoForLocation(filePath: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch { SavePhotoForLocationAction(filePath, session, this@CollectionViewModel).invoke() }
    }

    /** Saves the photo tagged to the latest specimen of the current session. */
    fun savePhotoForLatestSpecimen(filePath: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch { SavePhotoForLatestSpecimenAction(session, filePath, this@CollectionViewModel).invoke() }
    }

    /** Deletes the pending photo file and clears the pending path. */
    fun cancelPhoto() {
        // Returns if no photo is pending. Otherwise the file is deleted from disk before the
        // pending path is cleared.
        val path = _uiState.value.pendingTagPhotoPath ?: return
        File(path).delete()
        _uiState.update { it.copy(pendingTagPhotoPath = null) }
        if (_hfActive.value) {
            Handler(Looper.getMainLooper()).post {
                // clearCameraFlag() comes before the reply in both branches, undoing the pause set
                // by pauseForCamera() so listening can resume.
                handsFreeManager.clearCameraFlag()
                handsFreeManager.speakAndResume(
                    if (handsFreeManager.language == "ja") "写真をキャンセルしました。" else "Photo cancelled.",
                )
            }
        }
    }

    /** Handles cancelling the camera. */
    fun onCameraCancel() {
        if (_hfActive.value) {
            Handler(Looper.getMainLooper()).post {
                handsFreeManager.clearCameraFlag()
                handsFreeManager.speakAndResume(
                    if (handsFreeManager.language == "ja") "撮影をキャンセルしました。" else "Camera cancelled.",
                )
            }
        } else {
            // Without hands-free mode the flag is cleared directly on the calling thread and
            // nothing is spoken.
            handsFreeManager.clearCameraFlag()
        }
    }

    fun deletePhoto(photo: SpecimenPhoto) {
        viewModelScope.launch { repository.deletePhoto(photo) }
    }

    /** Retags a photo to a different specimen. */
    fun updatePhotoTag(photoId: String, specimenId: String?) {
        viewModelScope.launch { repository.updatePhotoTag(photoId, specimenId) }
    }

    /** Creates a new, uniquely named .mp4 file in the app's videos directory. */
    fun createVideoFile(): File {
        // The videos directory sits beside photos and audio under filesDir and is created on first
        // use.
        val dir = File(context.filesDir, "videos").also { it.mkdirs() }
        return File(dir, UUID.randomUUID().toString() + ".mp4")
    }

    fun saveVideo(filePath: String, specimenId: String?) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            // Videos use the same SpecimenPhoto record as photos, told apart by mediaType "video".
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                filePath      = filePath,
                locationId    = session.locationId,
                specimenId    = specimenId,
                mediaType     = "video"
            )
            repository.savePhoto(photo)
        }
        // The reply is posted without waiting for the save coroutine, so "Video saved" can be
        // spoken before the row is written.
        if (_hfActive.value) {
            Handler(Looper.getMainLooper()).post {
                handsFreeManager.clearCameraFlag()
                val jp = handsFreeManager.language == "ja"
                handsFreeManager.speakAndResume(if (jp) "動画を保存しました。" else "Video saved.")
            }
        }
    }

    fun startAudioRecording() {
        if (_isRecordingAudio.value) return
        val dir = File(context.filesDir, "audio").also { it.mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.m4a")
        audioRecordingFile = file
        try {
            // From API 31 (Android S) the recorder is built with the context. Older versions use
            // the deprecated no-argument constructor.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            recorder.apply {
                // The recorder's setup calls must come in this order: source, format, encoder and
                // its settings, output file, then prepare() and start(). Here the encoder is AAC
                // at 44.1 kHz and 128 kbps in an MPEG-4 container.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The recorder and the flag are stored only after start() succeeds. A failure in setup
            // leaves both unset and forgets the target file.
            mediaRecorder = recorder
            _isRecordingAudio.value = true
        } catch (e: Exception) {
            Log.e("CollectionViewModel", "startAudioRecording failed", e)
            audioRecordingFile = null
        }
    }

    fun stopAudioRecordingGetPath(): String? {
        val recorder = mediaRecorder ?: return null
        val file     = audioRecordingFile ?: return null
        try {
            // MediaRecorder.stop() throws when no valid data was recorded. The finally block
            // resets the fields even then, so the next recording can start.
            recorder.apply { stop(); release() }
        } catch (e: Exception) {
            Log.e("CollectionViewModel", "stopAudioRecording failed", e)
        } finally {
            mediaRecorder      = null
            audioRecordingFile = null
            _isRecordingAudio.value = false
        }
        // Only a non-empty file that exists yields a path. An empty or missing file returns null,
        // and stopAudioRecording() then saves nothing.
        return file.takeIf { it.exists() && it.length() > 0 }?.absolutePath
    }

    fun saveAudioRecording(filePath: String, specimenId: String?) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            // Audio is stored as a SpecimenPhoto with mediaType "audio", attached to the given
            // specimen id or to the location when the id is null.
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                filePath      = filePath,
                locationId    = session.locationId,
                specimenId    = specimenId,
                mediaType     = "audio"
            )
            repository.savePhoto(photo)
        }
    }

    fun stopAudioRecording(specimenId: String?) {
        // The stop result decides whether anything is saved. A null path from an empty or failed
        // recording ends here.
        val path = stopAudioRecordingGetPath() ?: return
        saveAudioRecording(path, specimenId)
    }

    fun saveAudioRecordingForHF(filePath: String) {
        val latestSession = _uiState.value.currentSession
        if (latestSession == null) {
            // With no session the recording cannot be attached to anything, so its file is deleted
            // and the camera pause is undone without a spoken reply.
            File(filePath).delete()
            Handler(Looper.getMainLooper()).post { handsFreeManager.clearCameraFlag() }
            return
        }
        // The most recently numbered specimen is nextSpecimenNumber - 1, with its id built the
        // way the repository builds specimen ids; at 1, no specimen exists yet, so the recording
        // attaches to the location only.
        val latestNum = latestSession.nextSpecimenNumber - 1
        viewModelScope.launch {
            val latestSpecimenId = if (latestNum >= 1)
                // For example, with a next number of 4 the recording is tagged to specimen 3. With
                // a next number of 1 it is stored for the location only.
                repository.buildSpecimenId(latestSession.locationId, latestNum, repository.locIdSeparator.first()) else null
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                filePath      = filePath,
                locationId    = latestSession.locationId,
                specimenId    = latestSpecimenId,
                mediaType     = "audio"
            )
            repository.savePhoto(photo)
        }
        Handler(Looper.getMainLooper()).post {
            handsFreeManager.clearCameraFlag()
            val jp = handsFreeManager.language == "ja"
            handsFreeManager.speakAndResume(if (jp) "録音を保存しました。" else "Audio recording saved.")
        }
    }

    fun cancelAudioRecording() {
        // Errors from stop() are ignored because the recording is being thrown away. The partial
        // file is deleted and every recording field is reset.
        try { mediaRecorder?.apply { stop(); release() } } catch (_: Exception) {}
        mediaRecorder      = null
        audioRecordingFile?.delete()
        audioRecordingFile = null
        _isRecordingAudio.value = false
    }

    override fun onCleared() {
        // Any recording still running when the ViewModel is cleared is discarded along with its
        // file.
        super.onCleared()
        cancelAudioRecording()
        // ViewModel 破棄時に HandsFree を終了する（このインスタンスが開始した場合のみ）
        if (_hfActive.value) handsFreeManager.destroy()
    }

    // ── Custom fields ────────────────────────────────────────────

    fun saveSpecimenFieldValue(fieldDefId: String, specimenId: String, value: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            // The session read at call time is passed to the action. With no current session the
            // value is not saved.
            SaveSpecimenFieldValueAction(fieldDefId, session, specimenId, value, this@CollectionViewModel).invoke()
        }
    }

    fun saveLocationFieldValue(fieldDefId: String, value: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            SaveLocationFieldValueAction(fieldDefId, session, value, this@CollectionViewModel).invoke()
        }
    }

    // ── Export ────────────────────────────────────────────────────────────

    fun exportSelectedLocations(locationIds: Set<String>, includePhotos: Boolean) {
        // Only an export already in progress blocks a new one. Done and Error do not block it.
        // InProgress is set before the coroutine starts, so a second tap finds it.
        if (_exportState.value is ExportState.InProgress) return
        // The state is read on the calling thread and written on Dispatchers.IO. Records come from
        // a single read of allRecords, and photos, definitions and values are gathered per
        // selected location.
        _exportState.value = ExportState.InProgress
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val records = allRecords.first()
                    .filter { it.locationId in locationIds }
                val photos = locationIds.flatMap { repository.getPhotosByLocationId(it) }
                val customFieldDefs = repository.getAllCustomFieldDefsOnce()
                val customFieldValues = locationIds.flatMap { repository.getCustomFieldValuesForLocation(it) }
                val file = if (includePhotos) {
                    exportService.buildZip(records, photos, customFieldDefs, customFieldValues)
                } else {
                    // The spreadsheet-only export receives an empty photo list. Photos gathered
                    // above are used only when includePhotos selects the ZIP.
                    exportService.buildXlsx(records, emptyList(), customFieldDefs, customFieldValues)
                }
                _exportState.value = ExportState.Done(file)
            } catch (e: Throwable) {
                Log.e(
                    "CollectionViewModel",
                    "exportSelectedLocations failed: ${e.javaClass.simpleName}: ${e.message}",
                    e
                )
                // Throwable is caught, not only Exception, so errors during the export also end as
                // an Error state instead of leaving InProgress set.
                _exportState.value = ExportState.Error(e.message ?: "エクスポートに失敗しました")
            }
        }
    }

    fun clearExportState() {
        _exportState.value = ExportState.Idle
    }

    // ── Import ────────────────────────────────────────────────────────────

    fun importData(uri: Uri) {
        if (_importState.value is ImportUiState.InProgress) return
        viewModelScope.launch(Dispatchers.IO) {
            // InProgress is set inside the IO coroutine, after the guard has already been checked
            // on the calling thread.
            _importState.value = ImportUiState.InProgress
            try {
                val result = importService.importFromUri(uri)
                _importState.value = ImportUiState.Done(result)
            } catch (e: Throwable) {
                Log.e(
                    "CollectionViewModel",
                    "importData failed: ${e.javaClass.simpleName}: ${e.message}",
                    e
                )
                _importState.value = ImportUiState.Error(e.message ?: "インポートに失敗しました")
            }
        }
    }

    fun clearImportState() {
        _importState.value = ImportUiState.Idle
    }

    /**
     * Idle, InProgress, Done with the ImportResult, or Error with a message. The UI clears a
     * finished state through clearImportState().
     */
    sealed class ImportUiState {
        object Idle : ImportUiState()
        object InProgress : ImportUiState()
        data class Done(val result: ImportResult) : ImportUiState()
        data class Error(val message: String) : ImportUiState()
    }

    private companion object {
        /**
         * Warning thresholds in milliseconds: 5 minutes, 1 minute and 30 seconds. They must stay
         * in descending order, because startTimerMinutes picks the next warning with firstOrNull {
         * it < current }.
         */
        val WARNINGS_MS   = listOf(300_000L, 60_000L, 30_000L)
    }

}
