/*
 * Backs a detail screen for one location, identified by the "locationId" entry in saved state. It
 * publishes that location's specimens and photos as state flows and passes edits and deletions on
 * to the repository. It also runs export and batch label printing in the background, reporting
 * progress through two state flows. Export and printing both read the current flow snapshots
 * rather than querying again. Each job ignores a second start while one is running, and the
 * matching clear call returns its state to Idle.
 */
package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ExportService
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class LocationDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val exportService: ExportService,
    private val printerService: PrinterService
) : ViewModel() {

    /**
     * checkNotNull throws IllegalStateException when the key is missing, so the view model cannot
     * be built without a location id.
     */
    val locationId: String = checkNotNull(savedStateHandle["locationId"])

    /**
     * Filters the repository's full record stream in memory. Upstream collection continues for 5
     * seconds after the last subscriber leaves, so a quick configuration change does not restart
     * it.
     */
    val specimens: StateFlow<List<CollectionRecord>> =
        repository.allRecords
            .map { list -> list.filter { it.locationId == locationId } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val photos: StateFlow<List<SpecimenPhoto>> =
        repository.getPhotosForLocationFlow(locationId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()

    private val _batchPrintState = MutableStateFlow<BatchPrintState>(BatchPrintState.Idle)
    val batchPrintState: StateFlow<BatchPrintState> = _batchPrintState.asStateFlow()

    fun deleteRecord(record: CollectionRecord) {
        viewModelScope.launch {
            repository.deleteRecord(record)
        }
    }

    fun updateRecord(record: CollectionRecord) {
        viewModelScope.launch {
            repository.updateRecord(record)
        }
    }

    fun deletePhoto(photo: SpecimenPhoto) {
        viewModelScope.launch {
            // The database row is removed before the image file at its stored path is deleted.
            repository.deletePhoto(photo)
            val file = File(photo.filePath)
            file.delete()
        }
    }

    fun exportLocation(includePhotos: Boolean) {
        // The check and the switch to InProgress both happen before launching, so a repeated tap
        // while an export runs returns at once.
        if (_exportState.value is ExportState.InProgress) return
        _exportState.value = ExportState.InProgress
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // These are the latest cached values, which stay as the empty initial lists until
                // the flows have been collected.
                val specimenList = specimens.value
                val photoList = photos.value
                val fieldDefs = repository.allCustomFieldDefs.first()
                val fieldValues = repository.getCustomFieldValuesForLocation(locationId)
                // With photos the result is a zip. Without photos it is a spreadsheet built from
                // an empty photo list, while specimens and custom fields are still included.
                val file = if (includePhotos) {
                    exportService.buildZip(
                        specimens        = specimenList,
                        photos           = photoList,
                        availableFields  = fieldDefs,
                        locationFieldValues = fieldValues
                    )
                } else {
                    exportService.buildXlsx(
                        specimens         = specimenList,
                        photos            = emptyList(),
                        availableFields   = fieldDefs,
                        locationFieldValues = fieldValues
                    )
                }
                _exportState.value = ExportState.Done(file)
            } catch (e: Throwable) {
                Log.e("LocationDetailViewModel", "exportLocation failed: ${e.javaClass.simpleName}: ${e.message}", e)
                _exportState.value = ExportState.Error(e.message ?: "エクスポートに失敗しました")
            }
        }
    }

    fun clearExportState() {
        _exportState.value = ExportState.Idle
    }

    fun printAllSpecimens() {
        // Printing is set inside the coroutine. viewModelScope dispatches on Main.immediate, so a
        // call from the main thread sets it before returning, and a second call sees it.
        if (_batchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _batchPrintState.value = BatchPrintState.Printing
            try {
                val specimenList = specimens.value
                // With no specimens the job ends in Error and the printer service is never called.
                if (specimenList.isEmpty()) {
                    _batchPrintState.value = BatchPrintState.Error("印刷対象の標本がありません")
                    return@launch
                }
                // first() reads the stored tape width once for this batch.
                val tapeWidth = repository.tapeWidthMm.first()
                val result = printerService.printLabelsAsBatch(specimenList, tapeWidth)
                _batchPrintState.value = when (result) {
                    is PrintResult.Success -> BatchPrintState.Done(
                        "標本ラベル ${specimenList.size}枚 連続印刷完了"
                    )
                    is PrintResult.Error   -> BatchPrintState.Error(result.message)
                }
            } catch (e: Throwable) {
                Log.e("LocationDetailViewModel", "printAllSpecimens failed: ${e.javaClass.simpleName}: ${e.message}", e)
                _batchPrintState.value = BatchPrintState.Error(e.message ?: "印刷エラー")
            }
        }
    }

    /**
     * Lets the UI dismiss a Done or Error result so the next batch starts from Idle.
     */
    fun clearBatchPrintState() {
        _batchPrintState.value = BatchPrintState.Idle
    }
}
