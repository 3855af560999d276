/*
 * Backs the settings screen by mirroring each stored setting from CollectionRepository as a
 * StateFlow for the UI and writing changes back through suspend save calls launched in
 * viewModelScope. Printer and label settings are also pushed into PrinterService. The init block
 * keeps the service in step with the repository for the life of the view model, and the save
 * methods apply values directly so the preview built by refreshLabelPreview shows a change at
 * once. The class also runs a Bluetooth LE printer search on its own looper thread, lists paired
 * printers and drives a test print, exposing each outcome as a state flow.
 */
package com.cynonor.collector.ui.viewmodel

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvovan.sdk.lmprinter.BLESearchOption
import com.obvovan.sdk.lmprinter.Channel
import com.obvovan.sdk.lmprinter.PrinterSearcher
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Settings view model for the app. Every public save method returns at once and does its storage
 * and service work in a coroutine on viewModelScope, so those coroutines are cancelled when the
 * view model is cleared.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val printerService: PrinterService
) : ViewModel() {

    /**
     * Each of these properties uses SharingStarted.Eagerly, so collection of the repository flow
     * begins when the view model is created and lasts until it is cleared. Until the repository's
     * first emission, `.value` returns the default given here, for example 36 for the tape width.
     * refreshLabelPreview and testPrint read `.value` directly, so they also see these defaults
     * until then.
     */
    val collectorName = repository.collectorName
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val tapeWidthMm = repository.tapeWidthMm
        .stateIn(viewModelScope, SharingStarted.Eagerly, 36)
    val printModeImmediate = repository.printModeImmediate
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelLayout = repository.labelLayout
        .stateIn(viewModelScope, SharingStarted.Eagerly, "auto_h")
    val labelLengthMm = repository.labelLengthMm
        .stateIn(viewModelScope, SharingStarted.Eagerly, 70)
    val labelFontScale = repository.labelFontScale
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val labelFontFamily = repository.labelFontFamily
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val labelFontBold = repository.labelFontBold
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelShowQr = repository.labelShowQr
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowDate = repository.labelShowDate
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowLocation = repository.labelShowLocation
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowNotes = repository.labelShowNotes
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val cutMode = repository.cutMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, "half")
    val labelShowCollector = repository.labelShowCollector
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowCoordinates = repository.labelShowCoordinates
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val mapTileSource = repository.mapTileSource.stateIn(viewModelScope, SharingStarted.Eagerly, "MAPNIK")
    val mapPinStyle   = repository.mapPinStyle.stateIn(viewModelScope, SharingStarted.Eagerly, "default")
    val showThumbnails = repository.showThumbnails.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * These settings only round-trip through the repository; nothing here pushes them to the
     * printer service.
     */
    val hfEnabled = repository.hfEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val hfScreenLock = repository.hfScreenLock.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hfVoiceResponse = repository.hfVoiceResponse.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hfWakeWord = repository.hfWakeWord.stateIn(viewModelScope, SharingStarted.Eagerly, "れこちゃん")
    val hfLanguage = repository.hfLanguage.stateIn(viewModelScope, SharingStarted.Eagerly, "ja")
    val hfRequireWakeWord = repository.hfRequireWakeWord.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val elemIdScale = repository.elemIdScale.stateIn(viewModelScope, SharingStarted.Eagerly, 1.2f)
    val elemIdWeight = repository.elemIdWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.5f)
    val elemDateScale = repository.elemDateScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemDateWeight = repository.elemDateWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemLocationScale = repository.elemLocationScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemLocationWeight = repository.elemLocationWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.2f)
    val elemCollectorScale = repository.elemCollectorScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemCollectorWeight = repository.elemCollectorWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemNotesScale = repository.elemNotesScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.8f)
    val elemNotesWeight = repository.elemNotesWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemQrWeight = repository.elemQrWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.5f)

    /**
     * Location ID format settings are stored and exposed only; this class never builds an ID from
     * them.
     */
    val locIdPrefix = repository.locIdPrefix.stateIn(viewModelScope, SharingStarted.Eagerly, "LOC")
    val locIdSeparator = repository.locIdSeparator.stateIn(viewModelScope, SharingStarted.Eagerly, "-")
    val locIdIncludeYear = repository.locIdIncludeYear.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val locIdYearDigits = repository.locIdYearDigits.stateIn(viewModelScope, SharingStarted.Eagerly, "YYYY")
    val locIdCounterDigits = repository.locIdCounterDigits.stateIn(viewModelScope, SharingStarted.Eagerly, 4)
    val locIdCounterResetYearly = repository.locIdCounterResetYearly.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * These two values are also pushed to the printer service by the init block and by
     * savePrinterLocalName and savePrinterModel.
     */
    val printerLocalName = repository.printerLocalName
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val printerModelKey = repository.printerModel
        .stateIn(viewModelScope, SharingStarted.Eagerly, "PT_P910BT")

    /**
     * Goes from Idle to Printing when testPrint starts, then to Success or Error carrying the
     * service's message, and back to Idle through clearTestPrintState.
     */
    private val _testPrintState = MutableStateFlow<TestPrintState>(TestPrintState.Idle)
    val testPrintState = _testPrintState.asStateFlow()

    /**
     * Idle, Scanning, Results or Error. startBleScan refuses to start while the state is Scanning,
     * and stopBleScan and resetBleScan return it to Idle.
     */
    private val _bleScanState = MutableStateFlow<BleScanState>(BleScanState.Idle)
    val bleScanState = _bleScanState.asStateFlow()
    // The running scan, so stopBleScan can end it.
    private var bleScanJob: Job? = null

    // Pre-rendered preview of the label
    private val _labelPreviewBitmap = MutableStateFlow<Bitmap?>(null)
    val labelPreviewBitmap = _labelPreviewBitmap.asStateFlow()

    /**
     * The default of 0f means no tube diameter: refreshLabelPreview leaves the preview record's
     * tube diameter null for any value of zero or below.
     */
    val tubeDiameterDefault = repository.tubeDiameterDefault
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0f)
    val tubePreset1 = repository.tubePreset1
        .stateIn(viewModelScope, SharingStarted.Eagerly, 10f)
    val tubePreset2 = repository.tubePreset2
        .stateIn(viewModelScope, SharingStarted.Eagerly, 16f)
    val tubePreset3 = repository.tubePreset3
        .stateIn(viewModelScope, SharingStarted.Eagerly, 25f)

    // Keep the printer service in step with the stored printer and label settings
    init {
        // Each collector runs in its own coroutine and hands one stored setting to the printer
        // service, so a label printed before any setting is touched already uses the stored ones.
        viewModelScope.launch { repository.printerLocalName.collect { printerService.setPrinterLocalName(it) } }
        // The repository holds the model's enum name; the printer service needs its SDK model.
        viewModelScope.launch { repository.printerModel.collect { printerService.setPrinterLmModel(SupportedPrinterModel.fromKey(it).lmModel) } }
        // These collect the repository flows directly rather than the StateFlows above, so the
        // printer service only receives values emitted by the repository, never the initial values
        // given to stateIn.
        viewModelScope.launch { repository.labelLayout.collect { printerService.setLabelLayout(it) } }
        // Only the push to the service happens here; no preview is rebuilt when these flows emit.
        viewModelScope.launch { repository.labelLengthMm.collect { printerService.setLabelLengthMm(it) } }
        viewModelScope.launch { repository.labelFontScale.collect { printerService.setLabelFontScale(it) } }
        viewModelScope.launch { repository.labelShowQr.collect { printerService.setShowQr(it) } }
        viewModelScope.launch { repository.labelShowDate.collect { printerService.setShowDate(it) } }
        viewModelScope.launch { repository.labelShowLocation.collect { printerService.setShowLocation(it) } }
        viewModelScope.launch { repository.labelShowNotes.collect { printerService.setShowNotes(it) } }
        viewModelScope.launch { repository.labelShowCollector.collect { printerService.setShowCollector(it) } }
        viewModelScope.launch { repository.labelShowCoordinates.collect { printerService.setShowCoordinates(it) } }
        viewModelScope.launch { repository.cutMode.collect { printerService.setCutMode(it) } }
        viewModelScope.launch { repository.labelFontFamily.collect { printerService.setLabelFontFamily(it) } }
        viewModelScope.launch { repository.labelFontBold.collect { printerService.setLabelFontBold(it) } }
        viewModelScope.launch { repository.elemIdScale.collect { printerService.setElemIdScale(it) } }
        viewModelScope.launch { repository.elemIdWeight.collect { printerService.setElemIdWeight(it) } }
        viewModelScope.launch { repository.elemDateScale.collect { printerService.setElemDateScale(it) } }
        viewModelScope.launch { repository.elemDateWeight.collect { printerService.setElemDateWeight(it) } }
        viewModelScope.launch { repository.elemLocationScale.collect { printerService.setElemLocationScale(it) } }
        viewModelScope.launch { repository.elemLocationWeight.collect { printerService.setElemLocationWeight(it) } }
        viewModelScope.launch { repository.elemCollectorScale.collect { printerService.setElemCollectorScale(it) } }
        viewModelScope.launch { repository.elemCollectorWeight.collect { printerService.setElemCollectorWeight(it) } }
        viewModelScope.launch { repository.elemNotesScale.collect { printerService.setElemNotesScale(it) } }
        viewModelScope.launch { repository.elemNotesWeight.collect { printerService.setElemNotesWeight(it) } }
        viewModelScope.launch { repository.elemQrWeight.collect { printerService.setElemQrWeight(it) } }
    }

    /**
     * Starts as an empty list, so addCustomFieldDef called before the first emission numbers a new
     * definition from sort order 0.
     */
    val allCustomFieldDefs = repository.allCustomFieldDefs
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stored only. The preview reads the name from collectorName, so the change shows at the next
     * refreshLabelPreview once the flow has emitted it.
     */
    fun saveCollectorName(name: String) {
        viewModelScope.launch { repository.saveCollectorName(name) }
    }

    /**
     * The tape width is not pushed to the printer service. refreshLabelPreview and testPrint pass
     * tapeWidthMm.value with each call instead.
     */
    fun saveTapeWidth(mm: Int) {
        viewModelScope.launch { repository.saveTapeWidth(mm) }
    }

    /**
     * Saves the Bluetooth name of the label printer and applies it to the
     * printer service for the next print job.
     */
    fun savePrinterLocalName(name: String) {
        // Saving first and then setting the service means that, once this coroutine finishes, the
        // service already has the name without waiting for the init collector to see the stored
        // value. The collector's later push repeats the same name.
        viewModelScope.launch {
            repository.savePrinterLocalName(name)
            printerService.setPrinterLocalName(name)
        }
    }

    /**
     * Saves the selected printer model (by enum name) and applies its `lmModel`
     * to the printer service for the next print job.
     */
    fun savePrinterModel(model: SupportedPrinterModel) {
        viewModelScope.launch {
            // The repository stores the enum name, which is the key the init collector turns back
            // into a model through SupportedPrinterModel.fromKey.
            repository.savePrinterModel(model.name)
            printerService.setPrinterLmModel(model.lmModel)
        }
    }

    /**
     * Stored only; this class does not pass the print mode to the printer service.
     */
    fun savePrintModeImmediate(immediate: Boolean) {
        viewModelScope.launch { repository.savePrintModeImmediate(immediate) }
    }

    /** Saves the label orientation (true = portrait, false = compact). */
    fun saveLabelPortrait(portrait: Boolean) {
        // true maps to "portrait" and false to "compact", legacy layout names that the repository's
        // labelLayout flow reads back as "simple_v" and "simple_h".
        saveLabelLayout(if (portrait) "portrait" else "compact")
    }

    /** Saves the label layout (a key PrinterService draws, e.g. "auto_h"), applies it to the printer service and refreshes the preview. */
    fun saveLabelLayout(layout: String) {
        // This is the pattern the label setters share: save, then set the service directly, then
        // rebuild the preview. The direct set comes before refreshLabelPreview so the preview is
        // built after the service holds the new value, instead of depending on when the repository
        // flow re-emits to the init collector.
        viewModelScope.launch {
            repository.saveLabelLayout(layout)
            printerService.setLabelLayout(layout)
            refreshLabelPreview()
        }
    }

    fun saveLabelLengthMm(mm: Int) {
        viewModelScope.launch {
            repository.saveLabelLengthMm(mm)
            printerService.setLabelLengthMm(mm)
            refreshLabelPreview()
        }
    }

    fun saveLabelFontScale(scale: Float) {
        viewModelScope.launch {
            repository.saveLabelFontScale(scale)
            printerService.setLabelFontScale(scale)
            refreshLabelPreview()
        }
    }

    fun saveLabelFontFamily(family: String) {
        viewModelScope.launch {
            repository.saveLabelFontFamily(family)
            printerService.setLabelFontFamily(family)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowQr(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowQr(show)
            printerService.setShowQr(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowDate(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowDate(show)
            printerService.setShowDate(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowCollector(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowCollector(show)
            printerService.setShowCollector(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowCoordinates(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowCoordinates(show)
            printerService.setShowCoordinates(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowLocation(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowLocation(show)
            printerService.setShowLocation(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowNotes(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowNotes(show)
            printerService.setShowNotes(show)
            refreshLabelPreview()
        }
    }

    /**
     * Unlike the other label setters, a cut mode change does not rebuild the preview.
     */
    fun saveCutMode(mode: String) {
        viewModelScope.launch {
            repository.saveCutMode(mode)
            printerService.setCutMode(mode)
        }
    }

    fun saveLabelFontBold(bold: Boolean) {
        viewModelScope.launch {
            repository.saveLabelFontBold(bold)
            printerService.setLabelFontBold(bold)
            refreshLabelPreview()
        }
    }

    /**
     * Nothing is pushed to the printer service here. The preview reads the diameter from
     * tubeDiameterDefault and passes it in the sample record.
     */
    fun saveTubeDiameterDefault(mm: Float) {
        viewModelScope.launch {
            repository.saveTubeDiameterDefault(mm)
            refreshLabelPreview()
        }
    }

    // Element layout — save then apply immediately so prints use updated values
    fun saveElemIdScale(v: Float)         = saveElemAndRefresh({ repository.saveElemIdScale(v) },          { printerService.setElemIdScale(v) })
    /**
     * Every element setter goes through saveElemAndRefresh, so each follows the same order: save,
     * apply to the service, then rebuild the preview.
     */
    fun saveElemIdWeight(v: Float)        = saveElemAndRefresh({ repository.saveElemIdWeight(v) },         { printerService.setElemIdWeight(v) })
    fun saveElemDateScale(v: Float)       = saveElemAndRefresh({ repository.saveElemDateScale(v) },        { printerService.setElemDateScale(v) })
    fun saveElemDateWeight(v: Float)      = saveElemAndRefresh({ repository.saveElemDateWeight(v) },       { printerService.setElemDateWeight(v) })
    fun saveElemLocationScale(v: Float)   = saveElemAndRefresh({ repository.saveElemLocationScale(v) },    { printerService.setElemLocationScale(v) })
    fun saveElemLocationWeight(v: Float)  = saveElemAndRefresh({ repository.saveElemLocationWeight(v) },   { printerService.setElemLocationWeight(v) })
    fun saveElemCollectorScale(v: Float)  = saveElemAndRefresh({ repository.saveElemCollectorScale(v) },   { printerService.setElemCollectorScale(v) })
    fun saveElemCollectorWeight(v: Float) = saveElemAndRefresh({ repository.saveElemCollectorWeight(v) },  { printerService.setElemCollectorWeight(v) })

    /**
     * The save lambda suspends and runs to completion before apply. A save that throws cancels
     * this coroutine, so the service is not updated and the preview is not rebuilt.
     */
    private fun saveElemAndRefresh(save: suspend () -> Unit, apply: () -> Unit) {
        viewModelScope.launch { save(); apply(); refreshLabelPreview() }
    }

    fun saveElemNotesScale(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemNotesScale(v) },
        apply   = { printerService.setElemNotesScale(v) }
    )

    fun saveElemNotesWeight(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemNotesWeight(v) },
        apply   = { printerService.setElemNotesWeight(v) }
    )

    fun saveElemQrWeight(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemQrWeight(v) },
        apply   = { printerService.setElemQrWeight(v) }
    )

    /** 現在の設定値でプレビュー用ラベルビットマップを生成して StateFlow に流す */
    fun refreshLabelPreview() {
        // Building the bitmap runs on Dispatchers.Default, off the main thread. Calls are not
        // queued, so when several overlap, the bitmap that finishes last is the one the flow
        // holds.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // The width comes from the StateFlow, so it is the default of 36 until the
                // repository has emitted.
                val widthMm = tapeWidthMm.value
                // A zero or negative default leaves the preview record without a tube diameter.
                val tubeDiameterMm = tubeDiameterDefault.value.takeIf { it > 0f }
                // The preview uses a fixed sample record with placeholder texts and coordinates
                // and today's date. Only the collector name and the tube diameter come from
                // settings; a blank name becomes a placeholder.
                val dummyRecord = CollectionRecord(
                    id             = "preview",
                    locationId     = "LOC-2026-0001",
                    specimenNumber = 1,
                    specimenId     = "LOC-2026-0001-01",
                    collectionDate = LocalDate.now(),
                    latitude       = 35.6789,
                    longitude      = 139.7654,
                    altitude       = 123.0,
                    address        = "東京都千代田区",
                    collectorName  = collectorName.value.ifBlank { "採集者名" },
                    notes          = "備考サンプル",
                    createdAt      = LocalDateTime.now(),
                    tubeDiameterMm = tubeDiameterMm
                )
                // The label settings are not passed here, only the record and the width, so the
                // service's current values (set by the save methods and the init collectors)
                // decide how the label looks.
                _labelPreviewBitmap.value = printerService.buildLabelBitmap(dummyRecord, widthMm)
            } catch (e: Throwable) {
                // On any failure the previous bitmap stays in the flow, and the error is only
                // logged.
                Log.e("SettingsViewModel", "refreshLabelPreview failed: ${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }


    /** ブラザープリンターを BLE でスキャンする */
    fun startBleScan() {
        if (_bleScanState.value is BleScanState.Scanning) return
        // Set before the launch, so a second tap that arrives before the coroutine runs is refused.
        _bleScanState.value = BleScanState.Scanning
        // The scan waits on a latch, which blocks its thread, so it runs on Dispatchers.IO. The
        // job is kept so stopBleScan can cancel it.
        bleScanJob = viewModelScope.launch(Dispatchers.IO) {
            // The SDK callback adds to this list on the handler thread while this coroutine reads
            // it, so the list is synchronized.
            val found = Collections.synchronizedList(mutableListOf<BleDiscoveredPrinter>())

            // The search is posted to a dedicated looper thread. That thread is told to quit in
            // the finally block, after startBLESearch returns or throws.
            val thread = HandlerThread("BrotherBLEScan")
            thread.start()
            val latch = CountDownLatch(1)

            Handler(thread.looper).post {
                try {
                    val option = BLESearchOption(10.0)
                    PrinterSearcher.startBLESearch(context, option) { channel ->
                        val localName = channel.channelInfo ?: return@startBLESearch
                        val modelName = channel.extraInfo[Channel.ExtraInfoKey.ModelName] as String? ?: ""
                        val address = channel.extraInfo[Channel.ExtraInfoKey.MacAddress] as String? ?: ""
                        val rssi = channel.extraInfo[Channel.ExtraInfoKey.RSSI] as Int? ?: 0
                        // Duplicates are dropped by local name, so only the first sighting of each
                        // printer is kept, with the RSSI it reported then.
                        if (localName.isNotBlank() && found.none { it.localName == localName }) {
                            found += BleDiscoveredPrinter(localName, modelName, address, rssi)
                        }
                    }
                } catch (_: Exception) {
                    // Any exception from the search empties the list, so the scan ends in the
                    // not-found error rather than showing partial results.
                    found.clear()
                } finally {
                    // Counting down in finally releases the waiting coroutine on both success and
                    // failure. If neither happens within 15 seconds, await returns anyway and
                    // whatever has been found so far is used.
                    latch.countDown()
                    thread.quitSafely()
                }
            }

            // スキャン完了を最大 15 秒待つ
            latch.await(15, TimeUnit.SECONDS)
            // stopBleScan may have ended this scan meanwhile; its outcome is then dropped.
            if (!isActive) return@launch
            // An empty list becomes an Error with a message telling the user to power on the
            // printer and rescan. Otherwise Results gets a snapshot copy, so later callback
            // additions do not change it.
            _bleScanState.value = when {
                found.isEmpty() -> BleScanState.Error(
                    "プリンターが見つかりませんでした\nプリンターの電源を入れて近くに置き、再スキャンしてください"
                )
                else -> BleScanState.Results(found.toList())
            }
        }
    }

    /**
     * Clears Results or Error as well as Scanning. It does not stop a running search; stopBleScan
     * does that.
     */
    fun resetBleScan() {
        _bleScanState.value = BleScanState.Idle
    }

    /** Ends a running search (the scan screen calls it when it is left) and returns to Idle. */
    fun stopBleScan() {
        // The SDK search is cancelled only while a scan is running, but the job cancel and the
        // reset to Idle always happen.
        if (_bleScanState.value is BleScanState.Scanning) PrinterSearcher.cancelBLESearch()
        bleScanJob?.cancel()
        resetBleScan()
    }

    /** Android OS にペアリング済みのブラザー PT- プリンター一覧を返す */
    fun getBondedBrotherPrinters(): List<BondedPrinterInfo> {
        // Runs synchronously on the caller's thread. It returns an empty list when there is no
        // BluetoothManager or adapter, and also on any exception, such as a SecurityException when
        // Bluetooth permission has not been granted.
        return try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return emptyList()
            // Only paired devices whose name starts with "PT-" are kept. A device with a null name
            // fails the check and is dropped.
            adapter.bondedDevices
                .filter { it.name?.startsWith("PT-") == true }
                .map { BondedPrinterInfo(name = it.name ?: "", address = it.address) }
        } catch (_: Exception) { emptyList() }
    }

    fun testPrint() {
        // Printing is set inside the coroutine, so this guard only refuses a new test while an
        // earlier one is still running.
        if (_testPrintState.value is TestPrintState.Printing) return
        viewModelScope.launch {
            _testPrintState.value = TestPrintState.Printing
            // The result's message is passed through unchanged into Success or Error, so the UI
            // shows the service's own text.
            _testPrintState.value = when (val r = printerService.printTest(tapeWidthMm.value)) {
                is PrintResult.Success -> TestPrintState.Success(r.message)
                is PrintResult.Error   -> TestPrintState.Error(r.message)
            }
        }
    }

    fun clearTestPrintState() {
        _testPrintState.value = TestPrintState.Idle
    }

    fun saveLocIdPrefix(v: String) {
        viewModelScope.launch {
            // The prefix is trimmed, and a blank one falls back to the default: "  " is saved as
            // "LOC" and " AB " as "AB".
            repository.saveLocIdPrefix(v.trim().ifBlank { "LOC" })
        }
    }

    /**
     * Unlike the prefix, the separator is saved as given, untrimmed, so an empty or whitespace
     * separator is kept.
     */
    fun saveLocIdSeparator(v: String) {
        viewModelScope.launch {
            repository.saveLocIdSeparator(v)
        }
    }

    fun saveLocIdIncludeYear(v: Boolean) {
        viewModelScope.launch {
            repository.saveLocIdIncludeYear(v)
        }
    }

    fun saveLocIdYearDigits(v: String) {
        viewModelScope.launch {
            repository.saveLocIdYearDigits(v)
        }
    }

    /**
     * The count is saved as given; no range is enforced here.
     */
    fun saveLocIdCounterDigits(v: Int) {
        viewModelScope.launch {
            repository.saveLocIdCounterDigits(v)
        }
    }

    fun saveLocIdCounterResetYearly(v: Boolean) {
        viewModelScope.launch {
            repository.saveLocIdCounterResetYearly(v)
        }
    }

    fun saveMapTileSource(source: String) {
        viewModelScope.launch {
            repository.saveMapTileSource(source)
        }
    }

    fun saveMapPinStyle(style: String) {
        viewModelScope.launch {
            repository.saveMapPinStyle(style)
        }
    }

    fun saveShowThumbnails(show: Boolean) {
        viewModelScope.launch {
            repository.saveShowThumbnails(show)
        }
    }

    /**
     * These settings are stored only; this class reads none of them back for its own work.
     */
    fun saveHfEnabled(v: Boolean) { viewModelScope.launch { repository.saveHfEnabled(v) } }

    fun saveHfScreenLock(v: Boolean)       { viewModelScope.launch { repository.saveHfScreenLock(v) } }
    fun saveHfVoiceResponse(v: Boolean)    { viewModelScope.launch { repository.saveHfVoiceResponse(v) } }
    fun saveHfWakeWord(v: String)          { viewModelScope.launch { repository.saveHfWakeWord(v) } }
    fun saveHfLanguage(v: String)          { viewModelScope.launch { repository.saveHfLanguage(v) } }
    fun saveHfRequireWakeWord(v: Boolean)  { viewModelScope.launch { repository.saveHfRequireWakeWord(v) } }

    fun addCustomFieldDef(label: String, unit: String, valueType: String, appliesTo: String) {
        // New definitions are placed after the current highest sort order.
        val maxOrder = allCustomFieldDefs.value.maxOfOrNull { it.sortOrder } ?: -1
        // A fresh random UUID makes this a new definition. The label and unit are trimmed, while
        // valueType and appliesTo are stored exactly as passed.
        val def = CustomFieldDef(
            id         = UUID.randomUUID().toString(),
            label      = label.trim(),
            unit       = unit.trim(),
            valueType  = valueType,
            appliesTo  = appliesTo,
            sortOrder  = maxOrder + 1
        )
        viewModelScope.launch { repository.saveCustomFieldDef(def) }
    }

    fun deleteCustomFieldDef(def: CustomFieldDef) {
        viewModelScope.launch { repository.deleteCustomFieldDef(def) }
    }

    /**
     * Goes through the same saveCustomFieldDef call as addCustomFieldDef, but keeps the
     * definition's existing id and sort order.
     */
    fun updateCustomFieldDef(def: CustomFieldDef) {
        viewModelScope.launch { repository.saveCustomFieldDef(def) }
    }

    /**
     * The tube presets are stored only. Unlike saveTubeDiameterDefault, they do not rebuild the
     * preview.
     */
    fun saveTubePreset1(mm: Float) { viewModelScope.launch { repository.saveTubePreset1(mm) } }
    fun saveTubePreset2(mm: Float) { viewModelScope.launch { repository.saveTubePreset2(mm) } }
    fun saveTubePreset3(mm: Float) { viewModelScope.launch { repository.saveTubePreset3(mm) } }
}
