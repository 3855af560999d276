package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.GeocodingResult
import com.cynonor.collector.service.GeocodingService
import com.cynonor.collector.service.HandsFreeManager
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import com.cynonor.collector.service.SyncWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CollectionViewModel @Inject constructor(
    private val repository: CollectionRepository,
    private val geocodingService: GeocodingService,
    private val printerService: PrinterService,
    private val workManager: WorkManager,
    private val handsFreeManager: HandsFreeManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CollectionUiState())

    val tapeWidthMm: Flow<Int> = repository.tapeWidthMm
    val printModeImmediate: Flow<Boolean> = repository.printModeImmediate

    // Tube diameter for the current session; 0 means "not set"
    private val _sessionTubeDiameterMm = MutableStateFlow(0f)

    // Whether hands-free mode is active
    private val _hfActive = MutableStateFlow(false)

    // ── Session management ────────────────────────────────────────────────────

    /**
     * Add a specimen and print (if in immediate mode) or save (deferred mode)
     * to the current session. Updates the last record and, in deferred mode, the preview.
     */
    fun addSpecimenAndPrint(notes: String) {
        val session = _uiState.value.currentSession ?: return

        viewModelScope.launch {
            try {
                val immediate = repository.printModeImmediate.first()
                // A stored diameter of 0f is passed on as null, so records carry no tube diameter
                // until one is set for the session.
                val tubeMm    = _sessionTubeDiameterMm.value.takeIf { it != 0f }

                if (immediate) {
                    // Build record, attempt print, finalize only on success.
                    val record = repository.buildSpecimenRecord(session, notes, tubeMm)
                    // lastRecord is shown before printing, so it stays visible even when the print
                    // fails and nothing is saved.
                    _uiState.update { it.copy(lastRecord = record) }

                    // Any result other than Success leaves the record unsaved and enqueues no
                    // sync.
                    when (val result = printRecord(record)) {
                        is PrintResult.Success -> {
                            repository.finalizeSpecimen(session, record)
                            SyncWorker.enqueueOneTimeSync(workManager)
                            if (_hfActive.value) {
                                // Hands-free calls are posted to the main looper rather than made
                                // inline from the coroutine.
                                android.os.Handler(android.os.Looper.getMainLooper()).post {
                                    handsFreeManager.notifySpecimenAdded(record.specimenNumber, true)
                                }
                            }
                        }
                        else -> {
                            // Print failed — do not persist.
                            if (_hfActive.value) {
                                android.os.Handler(android.os.Looper.getMainLooper()).post {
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
                        tubeDiameterMmInjection = tubeMm,
                    )
                    _uiState.update { it.copy(lastRecord = record) }
                    // Only deferred mode builds a preview, sized to the tape width current at save
                    // time.
                    val bmp = printerService.buildLabelBitmap(record, tapeWidthMm.first())
                    _uiState.update {
                        it.copy(
                            previewBitmap = bmp,
                            printState    = PrintState.Saved("登録完了: ${record.specimenId}"),
                        )
                    }
                    // Sync is enqueued only after the record has been saved.
                    SyncWorker.enqueueOneTimeSync(workManager)
                    if (_hfActive.value) {
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            handsFreeManager.notifySpecimenAdded(record.specimenNumber, false)
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures in building, printing, finalizing or saving in either mode all end up
                // here as an error state.
                _uiState.update {
                    it.copy(printState = PrintState.Error(e.message ?: "保存エラー"))
                }
                if (_hfActive.value) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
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
        // The session object is changed in place, so every holder of this reference sees the new
        // coordinates at once.
        session.latitude  = lat
        session.longitude = lon
        _uiState.update { it.copy(currentSession = session, geocodingLoading = true) }

        viewModelScope.launch {
            val geResult = geocodingService.reverseGeocode(lat, lon)
            // Any result other than Success sets the address to null, clearing the previous one.
            session.address = (geResult as? GeocodingResult.Success)?.address
            _uiState.update {
                // Only apply the result if this session is still the current one
                if (it.currentSession?.locationId == session.locationId) {
                    it.copy(
                        geocodingLoading = false,
                        currentSession   = session,
                        geocodingError   = (geResult as? GeocodingResult.Failure)?.code,
                    )
                } else {
                    // The session changed while geocoding ran; only the loading flag is cleared,
                    // and the error is not applied.
                    it.copy(geocodingLoading = false)
                }
            }
        }
    }

}
