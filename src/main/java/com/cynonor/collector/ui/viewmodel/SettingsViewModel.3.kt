package com.cynonor.collector.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.PrinterService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: CollectionRepository,
    private val printerService: PrinterService
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow running for 5 s after the last collector
     * leaves, so a brief gap in observers does not restart it. Until the first emission, readers
     * see the initial value given here rather than the stored one.
     */
    val collectorName: StateFlow<String> = repository.getCollectorName()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /** Active tape width in mm. */
    val tapeWidthMm: StateFlow<Int> = repository.getTapeWidth()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 24)

    val printModeImmediate: StateFlow<Boolean> = repository.getPrintModeImmediate()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /** Label layout: "portrait" or "compact". */
    val labelLayout: StateFlow<String> = repository.getLabelLayout()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "portrait")

    val labelLengthMm: StateFlow<Int> = repository.getLabelLengthMm()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 100)

    val labelFontScale: StateFlow<Float> = repository.getLabelFontScale()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1.0f)
    val labelFontFamily: StateFlow<String> = repository.getLabelFontFamily()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val labelFontBold: StateFlow<Boolean> = repository.getLabelFontBold()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val labelShowQr: StateFlow<Boolean> = repository.getLabelShowQr()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val labelShowDate: StateFlow<Boolean> = repository.getLabelShowDate()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val labelShowLocation: StateFlow<Boolean> = repository.getLabelShowLocation()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val labelShowNotes: StateFlow<Boolean> = repository.getLabelShowNotes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val cutMode: StateFlow<String> = repository.getCutMode()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val labelShowCollector: StateFlow<Boolean> = repository.getLabelShowCollector()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val labelShowCoordinates: StateFlow<Boolean> = repository.getLabelShowCoordinates()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val mapTileSource: StateFlow<String> = repository.getMapTileSource()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val mapPinStyle: StateFlow<String> = repository.getMapPinStyle()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val showThumbnails: StateFlow<Boolean> = repository.getShowThumbnails()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** HF (voice command) settings. */
    val hfEnabled: StateFlow<Boolean> = repository.getHfEnabled()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val hfScreenLock: StateFlow<Boolean> = repository.getHfScreenLock()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val hfVoiceResponse: StateFlow<Boolean> = repository.getHfVoiceResponse()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val hfWakeWord: StateFlow<String> = repository.getHfWakeWord()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val hfLanguage: StateFlow<String> = repository.getHfLanguage()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val hfRequireWakeWord: StateFlow<Boolean> = repository.getHfRequireWakeWord()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Unlike the WhileSubscribed flows above, the element flows start collecting as soon as the
     * ViewModel is built and keep collecting until viewModelScope is cancelled. Their value
     * therefore tracks the stored setting even when no screen is observing. The literal is only
     * what is shown before the repository's first emission.
     */
    val elemIdScale: StateFlow<Float> = repository.getElemIdScale().stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemIdWeight: StateFlow<Float> = repository.getElemIdWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemDateScale: StateFlow<Float> = repository.getElemDateScale().stateIn(viewModelScope, SharingStarted.Eagerly, 0.7f)
    val elemDateWeight: StateFlow<Float> = repository.getElemDateWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 0.7f)
    val elemLocationScale: StateFlow<Float> = repository.getElemLocationScale().stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemLocationWeight: StateFlow<Float> = repository.getElemLocationWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 0.2f)
    val elemCollectorScale: StateFlow<Float> = repository.getElemCollectorScale().stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemCollectorWeight: StateFlow<Float> = repository.getElemCollectorWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 0.2f)
    val elemNotesScale: StateFlow<Float> = repository.getElemNotesScale().stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemNotesWeight: StateFlow<Float> = repository.getElemNotesWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemQrWeight: StateFlow<Float> = repository.getElemQrWeight().stateIn(viewModelScope, SharingStarted.Eagerly, 0.4f)

    // --- Location ID settings ---
    val locIdPrefix: StateFlow<String> = repository.getLocIdPrefix().stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val locIdSeparator: StateFlow<String> = repository.getLocIdSeparator().stateIn(viewModelScope, SharingStarted.Eagerly, "-")
    val locIdIncludeYear: StateFlow<Boolean> = repository.getLocIdIncludeYear().stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * The year-digit setting is held as a String, with "4" as the default.
     */
    val locIdYearDigits: StateFlow<String> = repository.getLocIdYearDigits().stateIn(viewModelScope, SharingStarted.Eagerly, "4")
    val locIdCounterDigits: StateFlow<Int> = repository.getLocIdCounterDigits().stateIn(viewModelScope, SharingStarted.Eagerly, 3)
    val locIdCounterResetYearly: StateFlow<Boolean> = repository.getLocIdCounterResetYearly().stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Reads "" until the stored printer name is emitted.
     */
    val printerLocalName: StateFlow<String> = repository.getPrinterLocalName()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /** Saved printer model (enum name). Default: [SupportedPrinterModel.DEFAULT]. */
    val printerModelKey: StateFlow<String> = repository.getPrinterModelKey()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SupportedPrinterModel.DEFAULT.name)

    /** State of the Bluetooth test-print action (for UI feedback). */
    private val _testPrintState = MutableStateFlow<TestPrintState>(TestPrintState.Idle)
    /**
     * Exposed as a read-only StateFlow, so only this class can change the test-print state. It
     * starts at Idle.
     */
    val testPrintState: StateFlow<TestPrintState> = _testPrintState

    /** Scan state for Bluetooth devices. */
    private val _bleScanState = MutableStateFlow<BleScanState>(BleScanState.Idle)
    /**
     * Read-only view of the scan state, which starts at Idle and is written only inside this
     * class.
     */
    val bleScanState: StateFlow<BleScanState> = _bleScanState

    /** Preview of the label, shown live on the Settings screen. */
    private val _labelPreviewBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Stays null until a preview bitmap has been set, so observers must handle the null case.
     */
    val labelPreviewBitmap: StateFlow<Bitmap?> = _labelPreviewBitmap

    /**
     * All tube values read 0f until the repository emits the stored value.
     */
    val tubeDiameterDefault: StateFlow<Float> = repository.getTubeDiameterDefault()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    val tubePreset1: StateFlow<Float> = repository.getTubePreset1()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    val tubePreset2: StateFlow<Float> = repository.getTubePreset2()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    val tubePreset3: StateFlow<Float> = repository.getTubePreset3()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)

    fun saveCollectorName(name: String) {
        viewModelScope.launch { repository.saveCollectorName(name) }
    }

    fun saveTapeWidth(mm: Int) {
        viewModelScope.launch { repository.saveTapeWidth(mm) }
    }

    /**
     * Saves the Bluetooth name of the label printer and applies it to the
     * printer service for the next print job.
     */
    fun savePrinterLocalName(name: String) {
        // Both steps run in sequence in one coroutine, so the printer service is updated only
        // after the repository save returns. If the save throws, the service keeps its previous
        // name. The function itself returns before either step finishes.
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
        // Only the enum name is persisted, while the service receives lmModel. The save completes
        // before the service is updated, and an exception in the save skips the update.
        viewModelScope.launch {
            repository.savePrinterModel(model.name)
            printerService.setPrinterLmModel(model.lmModel)
        }
    }

    fun savePrintModeImmediate(immediate: Boolean) {
        viewModelScope.launch { repository.savePrintModeImmediate(immediate) }
    }

    /** Saves the label orientation (true = portrait, false = compact). */
    fun saveLabelPortrait(portrait: Boolean) {
        // true maps to "portrait" and false to "compact", the two layout values that labelLayout
        // documents.
        saveLabelLayout(if (portrait) "portrait" else "compact")
    }

    /** Saves the label layout ("portrait" or "compact"), applies it to the printer service and refreshes the preview. */
    fun saveLabelLayout(layout: String) {
        // The preview refresh runs only after the layout has been stored and passed to the printer
        // service, all in this one coroutine.
        viewModelScope.launch {
            repository.saveLabelLayout(layout)
            printerService.setLabelLayout(layout)
            refreshLabelPreview()
        }
    }

}
