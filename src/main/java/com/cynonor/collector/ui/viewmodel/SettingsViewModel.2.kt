package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.PrinterService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the stored settings as StateFlows for the settings screen, and pushes printer and label
 * settings into PrinterService for as long as this ViewModel lives.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val printerService: PrinterService
) : ViewModel() {

    /**
     * Eagerly starts collecting as soon as the ViewModel is created, so .value follows storage
     * even before any screen observes it. The second argument is only what readers see until the
     * repository emits, and collection ends when viewModelScope is cancelled.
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

    val locIdPrefix = repository.locIdPrefix.stateIn(viewModelScope, SharingStarted.Eagerly, "LOC")
    val locIdSeparator = repository.locIdSeparator.stateIn(viewModelScope, SharingStarted.Eagerly, "-")
    val locIdIncludeYear = repository.locIdIncludeYear.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val locIdYearDigits = repository.locIdYearDigits.stateIn(viewModelScope, SharingStarted.Eagerly, "YYYY")
    val locIdCounterDigits = repository.locIdCounterDigits.stateIn(viewModelScope, SharingStarted.Eagerly, 4)
    val locIdCounterResetYearly = repository.locIdCounterResetYearly.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val printerLocalName = repository.printerLocalName
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * Exposed as printerModelKey but fed from repository.printerModel, the same flow the init
     * block pushes into the printer service.
     */
    val printerModelKey = repository.printerModel
        .stateIn(viewModelScope, SharingStarted.Eagerly, "PT_P910BT")

    /**
     * The mutable flows stay private, and screens get read-only views through asStateFlow.
     */
    private val _testPrintState = MutableStateFlow<TestPrintState>(TestPrintState.Idle)
    val testPrintState = _testPrintState.asStateFlow()

    private val _bleScanState = MutableStateFlow<BleScanState>(BleScanState.Idle)
    val bleScanState = _bleScanState.asStateFlow()

    // Pre-rendered preview of the label
    private val _labelPreviewBitmap = MutableStateFlow<Bitmap?>(null)
    val labelPreviewBitmap = _labelPreviewBitmap.asStateFlow()

    /**
     * 0f is only what is shown before the repository emits the stored default.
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
        // Each collector runs in its own coroutine, so name and model updates can arrive in any
        // order. The name collector keeps the model already in printerService.currentConfig and
        // the model collector keeps the name, so neither update overwrites the other.
        viewModelScope.launch { repository.printerLocalName.collect { printerService.updatePrinterSettings(it, printerService.currentConfig.printerModel) } }
        viewModelScope.launch { repository.printerModel.collect { printerService.updatePrinterSettings(printerService.currentConfig.printerLocalName, it) } }
        // These collect the repository flows directly rather than the StateFlows above, so the
        // printer service only receives values emitted by the repository, never the initial values
        // given to stateIn. Each call passes a single named field.
        viewModelScope.launch { repository.labelLayout.collect { printerService.updateLabelStyle(labelLayout = it) } }
        viewModelScope.launch { repository.labelLengthMm.collect { printerService.updateLabelStyle(labelLengthMm = it) } }
        viewModelScope.launch { repository.labelFontScale.collect { printerService.updateLabelStyle(labelFontScale = it) } }
        viewModelScope.launch { repository.labelShowQr.collect { printerService.updateLabelStyle(showQr = it) } }
        viewModelScope.launch { repository.labelShowDate.collect { printerService.updateLabelStyle(showDate = it) } }
        viewModelScope.launch { repository.labelShowLocation.collect { printerService.updateLabelStyle(showLocation = it) } }
        viewModelScope.launch { repository.labelShowNotes.collect { printerService.updateLabelStyle(showNotes = it) } }
        viewModelScope.launch { repository.labelShowCollector.collect { printerService.updateLabelStyle(showCollector = it) } }
        viewModelScope.launch { repository.labelShowCoordinates.collect { printerService.updateLabelStyle(showCoordinates = it) } }
        viewModelScope.launch { repository.cutMode.collect { printerService.updateLabelStyle(cutMode = it) } }
        viewModelScope.launch { repository.labelFontFamily.collect { printerService.updateLabelStyle(fontFamily = it) } }
        viewModelScope.launch { repository.labelFontBold.collect { printerService.updateLabelStyle(fontBold = it) } }
        viewModelScope.launch { repository.elemIdScale.collect { printerService.updateLabelStyle(idScale = it) } }
        viewModelScope.launch { repository.elemIdWeight.collect { printerService.updateLabelStyle(idWeight = it) } }
        viewModelScope.launch { repository.elemDateScale.collect { printerService.updateLabelStyle(dateScale = it) } }
        viewModelScope.launch { repository.elemDateWeight.collect { printerService.updateLabelStyle(dateWeight = it) } }
        viewModelScope.launch { repository.elemLocationScale.collect { printerService.updateLabelStyle(locationScale = it) } }
        viewModelScope.launch { repository.elemLocationWeight.collect { printerService.updateLabelStyle(locationWeight = it) } }
        viewModelScope.launch { repository.elemCollectorScale.collect { printerService.updateLabelStyle(collectorScale = it) } }
        viewModelScope.launch { repository.elemCollectorWeight.collect { printerService.updateLabelStyle(collectorWeight = it) } }
        viewModelScope.launch { repository.elemNotesScale.collect { printerService.updateLabelStyle(notesScale = it) } }
        viewModelScope.launch { repository.elemNotesWeight.collect { printerService.updateLabelStyle(notesWeight = it) } }
        viewModelScope.launch { repository.elemQrWeight.collect { printerService.updateLabelStyle(qrWeight = it) } }
    }

    /**
     * Declared after init, so this property is initialized only after the collectors above have
     * been launched. It stays an empty list until the repository emits the definitions.
     */
    val allCustomFieldDefs = repository.allCustomFieldDefs
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

}
