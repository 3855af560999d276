package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.service.PrinterService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Holds every stored setting as a StateFlow so the settings screen can read a current value at
 * once instead of waiting on the repository. Each flow is collected in viewModelScope and stops
 * when the ViewModel is cleared.
 */
class SettingsViewModel(
    private val context: Context,
    private val repository: CollectionRepository,
    private val printerService: PrinterService
) : ViewModel() {

    // ── Settings streams ──────────────────────────────────────────────────────
    val collectorName        = repository.collectorName.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * Eagerly starts collecting as soon as the ViewModel is built, even before any screen
     * subscribes. Until the repository's first emission arrives, readers see the literal given
     * here, so 29 is shown briefly even when another width is stored.
     */
    val tapeWidthMm          = repository.tapeWidthMm.stateIn(viewModelScope, SharingStarted.Eagerly, 29)
    val printModeImmediate   = repository.printModeImmediate.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelLayout          = repository.labelLayout.stateIn(viewModelScope, SharingStarted.Eagerly, "AUTO")
    val labelLengthMm        = repository.labelLengthMm.stateIn(viewModelScope, SharingStarted.Eagerly, 40)
    val labelFontScale       = repository.labelFontScale.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val labelFontFamily      = repository.labelFontFamily.stateIn(viewModelScope, SharingStarted.Eagerly, "SANS_SERIF")
    val labelFontBold        = repository.labelFontBold.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowQr          = repository.labelShowQr.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val labelShowDate        = repository.labelShowDate.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelShowLocation    = repository.labelShowLocation.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelShowNotes       = repository.labelShowNotes.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val cutMode              = repository.cutMode.stateIn(viewModelScope, SharingStarted.Eagerly, "PAUSE")
    val labelShowCollector    = repository.labelShowCollector.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val labelShowCoordinates  = repository.labelShowCoordinates.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val mapTileSource        = repository.mapTileSource.stateIn(viewModelScope, SharingStarted.Eagerly, "OSM")
    val mapPinStyle          = repository.mapPinStyle.stateIn(viewModelScope, SharingStarted.Eagerly, "DOT")
    val showThumbnails       = repository.showThumbnails.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hfEnabled            = repository.hfEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val hfScreenLock         = repository.hfScreenLock.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val hfVoiceResponse      = repository.hfVoiceResponse.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * The initial value is one string with comma-separated phrases, not a list. It only stands
     * until the repository emits.
     */
    val hfWakeWord           = repository.hfWakeWord.stateIn(viewModelScope, SharingStarted.Eagerly, "fieldcollector,field collector,myfieldlabel,my field label")
    val hfLanguage           = repository.hfLanguage.stateIn(viewModelScope, SharingStarted.Eagerly, "en-US")
    val hfRequireWakeWord    = repository.hfRequireWakeWord.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val elemIdScale          = repository.elemIdScale.stateIn(viewModelScope, SharingStarted.Eagerly, 1.5f)
    val elemIdWeight         = repository.elemIdWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 2.0f)
    val elemDateScale        = repository.elemDateScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.9f)
    val elemDateWeight       = repository.elemDateWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemLocationScale    = repository.elemLocationScale.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemLocationWeight   = repository.elemLocationWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemCollectorScale   = repository.elemCollectorScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.9f)
    val elemCollectorWeight  = repository.elemCollectorWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemNotesScale       = repository.elemNotesScale.stateIn(viewModelScope, SharingStarted.Eagerly, 0.85f)
    val elemNotesWeight      = repository.elemNotesWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val elemQrWeight         = repository.elemQrWeight.stateIn(viewModelScope, SharingStarted.Eagerly, 1.8f)
    val locIdPrefix           = repository.locIdPrefix.stateIn(viewModelScope, SharingStarted.Eagerly, "LOC")
    val locIdSeparator        = repository.locIdSeparator.stateIn(viewModelScope, SharingStarted.Eagerly, "-")
    val locIdIncludeYear      = repository.locIdIncludeYear.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * The initial value is the String "2", while locIdCounterDigits starts as the Int 4. The two
     * differ in type, so the repository flows must match them.
     */
    val locIdYearDigits       = repository.locIdYearDigits.stateIn(viewModelScope, SharingStarted.Eagerly, "2")
    val locIdCounterDigits    = repository.locIdCounterDigits.stateIn(viewModelScope, SharingStarted.Eagerly, 4)
    val locIdCounterResetYearly = repository.locIdCounterResetYearly.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val printerLocalName     = repository.printerLocalName.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val printerModelKey      = repository.printerModelKey.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // ── Test print ────────────────────────────────────────────────────────────
    private val _testPrintState = MutableStateFlow<TestPrintState>(TestPrintState.Idle)
    /**
     * Only this class can change the state, because it is exposed under the read-only StateFlow
     * type. It starts as Idle.
     */
    val testPrintState: StateFlow<TestPrintState> = _testPrintState

    // ── BLE printer scan ──────────────────────────────────────────────────────
    private val _bleScanState = MutableStateFlow<BleScanState>(BleScanState.Idle)
    /**
     * Exposed as read-only so scan state changes only from inside this class. It starts as Idle.
     */
    val bleScanState: StateFlow<BleScanState> = _bleScanState

    // ── Label preview ─────────────────────────────────────────────────────────
    private val _labelPreviewBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Null means no preview has been set yet. Readers must handle null before drawing.
     */
    val labelPreviewBitmap: StateFlow<Bitmap?> = _labelPreviewBitmap

    // ── Tube diameters ────────────────────────────────────────────────────────
    val tubeDiameterDefault  = repository.tubeDiameterDefault.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)
    /**
     * 0f is only the value held before the repository emits. It does not come from storage.
     */
    val tubePreset1          = repository.tubePreset1.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)
    val tubePreset2          = repository.tubePreset2.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)
    val tubePreset3          = repository.tubePreset3.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    // ── Custom field definitions ───────────────────────────────────────────────
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.allCustomFieldDefs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

}
