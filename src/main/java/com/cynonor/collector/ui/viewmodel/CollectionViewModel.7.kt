package com.cynonor.collector.ui.viewmodel

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import com.cynonor.collector.service.SyncWorker
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollectionViewModel @Inject constructor(
    private val repository: CollectionRepository,
    private val printerService: PrinterService,
    private val workManager: WorkManager,
    dataStore: DataStore<Preferences>,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    /**
     * Falls back to 24 mm when no width has been stored.
     */
    val tapeWidthMm: Flow<Int> = dataStore.data.map { prefs ->
        prefs[PrefKeys.TAPE_WIDTH_MM] ?: 24
    }

    fun clearSession() {
        // Preview bitmap and print state are left as they were.
        _uiState.update { it.copy(session = null, record = null) }
    }

    fun resumeLocationSession(locationId: String) {
        viewModelScope.launch {
            // Any earlier error is cleared so it does not linger over a new load.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val records = repository.getByLocationId(locationId)
                if (records.isEmpty()) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "地点 $locationId のレコードが見つかりません") }
                    return@launch
                }
                // Location fields come from the first returned record only; the other records are
                // not compared.
                val first = records.first()
                // This cannot throw because the empty case returned above. Stored specimens 1, 2
                // and 5 give a next number of 6.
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
                _uiState.update { it.copy(isLoading = false, session = session) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "地点の読み込みに失敗しました") }
            }
        }
    }

    fun buildPreview(record: CollectionRecord) {
        viewModelScope.launch {
            // Reads the current width once rather than following later changes.
            val widthMm = tapeWidthMm.first()
            val bitmap = printerService.buildLabelBitmap(record, widthMm)
            _uiState.update { it.copy(previewBitmap = bitmap) }
        }
    }

    fun reprintRecord(record: CollectionRecord) {
        viewModelScope.launch {
            printRecord(record)
        }
    }

    private suspend fun printRecord(record: CollectionRecord): PrintResult {
        _uiState.update { it.copy(printState = PrintState.Printing) }
        // Width is read once so the printed label and the rebuilt preview use the same tape width.
        val widthMm = tapeWidthMm.first()
        val result = printerService.printLabel(record, widthMm)
        // The preview is rebuilt after printing even when the print failed.
        val bitmap = printerService.buildLabelBitmap(record, widthMm)
        _uiState.update {
            it.copy(
                printState = when (result) {
                    is PrintResult.Success -> PrintState.Done(result.message)
                    is PrintResult.Error -> PrintState.Error(result.message)
                },
                previewBitmap = bitmap,
            )
        }
        // A sync is queued after every print attempt, whether it succeeded or returned an error.
        SyncWorker.enqueueOneTimeSync(workManager)
        return result
    }

}
