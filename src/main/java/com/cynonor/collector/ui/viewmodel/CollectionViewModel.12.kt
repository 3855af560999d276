package com.cynonor.collector.ui.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.service.ExportService
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.service.ImportResult
import com.cynonor.collector.service.ImportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CollectionViewModel(
    internal val repository: CollectionRepository,
    private val exportService: ExportService,
    private val importService: ImportService
) : ViewModel() {

    /** 全採取記録のリアクティブ Flow */
    val allRecords: Flow<List<CollectionRecord>> = repository.getAllRecords()

    /** カスタムフィールド定義のリアクティブ Flow */
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> = repository.getAllCustomFieldDefs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Export ────────────────────────────────────────────────────────────
    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)

    fun exportSelectedLocations(locationIds: Set<String>, includePhotos: Boolean) {
        // Only an export already in progress blocks a new one. Done and Error do not block it.
        // InProgress is set inside the coroutine.
        if (_exportState.value is ExportState.InProgress) return
        viewModelScope.launch(Dispatchers.IO) {
            _exportState.value = ExportState.InProgress
            try {
                // Takes one snapshot of the current records. An empty locationIds set gives empty
                // lists throughout.
                val records = allRecords.first()
                    .filter { it.locationId in locationIds }
                val photos = locationIds.flatMap { repository.getPhotosByLocationId(it) }
                // Defaults are read straight from the repository because allCustomFieldDefs starts
                // as an empty list until its first emission.
                val customFieldDefs = repository.getAllCustomFieldDefs().first()
                val customFieldValues = locationIds.flatMap { repository.getCustomFieldValuesForLocation(it) }
                val file = if (includePhotos) {
                    exportService.buildZip(records, photos, customFieldDefs, customFieldValues)
                } else {
                    // Without photos, the spreadsheet gets an empty photo list even though photos
                    // were fetched above.
                    exportService.buildXlsx(records, emptyList(), customFieldDefs, customFieldValues)
                }
                _exportState.value = ExportState.Done(file)
            } catch (e: Throwable) {
                Log.e(
                    "CollectionViewModel",
                    "exportSelectedLocations failed: ${e.javaClass.simpleName}: ${e.message}",
                    e
                )
                // Exceptions with no message fall back to a fixed text.
                _exportState.value = ExportState.Error(e.message ?: "エクスポートに失敗しました")
            }
        }
    }

    fun clearExportState() {
        _exportState.value = ExportState.Idle
    }

    // ── Import ────────────────────────────────────────────────────────────
    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val importState: StateFlow<ImportUiState> = _importState

    fun importData(uri: Uri) {
        // Same guard as export: only InProgress blocks a second import.
        if (_importState.value is ImportUiState.InProgress) return
        viewModelScope.launch(Dispatchers.IO) {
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
     * UI states for import. Done carries the service result, and Error carries a display message.
     */
    sealed class ImportUiState {
        object Idle : ImportUiState()
        object InProgress : ImportUiState()
        data class Done(val result: ImportResult) : ImportUiState()
        data class Error(val message: String) : ImportUiState()
    }

}
