package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import com.cynonor.collector.service.SyncWorker
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class CollectionViewModel(
    internal val repository: CollectionRepository,
    internal val printerService: PrinterService,
    private val workManager: WorkManager
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CollectionUiState())

    val tapeWidthMm: Flow<Int> = printerService.observeTapeWidthMm()

    val sessionBatchPrintState: StateFlow<BatchPrintState> = printerService.batchPrintState

    /**
     * 指定地点IDで代表レコードを取得して同一ラベルを count 枚連続印刷する。
     */
    fun printLocationBatch(locationId: String, count: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(printState = PrintState.Printing) }
            try {
                // Only the first record for the location is printed, so every label in the batch
                // shows that one record.
                val repraRecord = repository.getByLocationId(locationId).firstOrNull()
                if (repraRecord == null) {
                    _uiState.update { it.copy(printState = PrintState.Error("対象レコードが見つかりません")) }
                    return@launch
                }
                // Suspends until the tape width flow emits its first value, then uses that width
                // for the whole batch.
                val widthMm = tapeWidthMm.first()
                // Repeats the same record reference, e.g. count 3 gives three identical labels. A
                // count of 0 gives an empty list, and a negative count throws, which the catch
                // below reports as an error.
                val records = List(count) { repraRecord }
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
                // Exceptions with no message still produce an error state, using the fallback
                // text.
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
                // Prints one label per specimen, so the count shown is targets.size.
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
                // The sync is queued after a Success or an Error result, but not when no records
                // are found or an exception is thrown.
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
}
