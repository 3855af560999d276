package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.data.UserPreferencesRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CollectionViewModel(
    private val repository: CollectionRepository,
    private val printerService: PrinterService,
    preferencesRepository: UserPreferencesRepository
) : ViewModel() {

    /** テープ幅設定を Flow として保持 */
    val tapeWidthMm: Flow<Int> = preferencesRepository.tapeWidthMm

    private val _sessionBatchPrintState = MutableStateFlow<BatchPrintState>(BatchPrintState.Idle)

    /** Session (運用画面) から地点ラベルを指定枚数だけ連続印刷。
     *
     * 指定地点の先頭レコードを代表として count 枚分並べ、
     * printLocationLabelsAsBatch でまとめて印刷する。
     * 対象レコードが無い場合はエラー状態にする。
     */
    fun printSessionLocationBatch(locationId: String, count: Int) {
        // Shared by all three print actions, so only one job runs at a time. When called on the
        // main thread, viewModelScope starts the coroutine at once and sets Printing before this
        // call returns, so a quick second tap is ignored.
        if (_sessionBatchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _sessionBatchPrintState.value = BatchPrintState.Printing
            try {
                val records = repository.getByLocationId(locationId)
                // Only the first record returned for the location is printed, repeated count
                // times.
                val rep = records.firstOrNull()
                    ?: run {
                        _sessionBatchPrintState.value = BatchPrintState.Error("対象レコードが見つかりません")
                        // Ends the coroutine after the error is set, so the printer is never
                        // called.
                        return@launch
                    }
                // Reads the tape width once, so changing the setting mid-print does not affect
                // this job.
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

    /** Session (運用画面) から既存標本を全件印刷 (A): 指定地点の標本全件連続印刷 */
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

    /** Session (運用画面) から既存標本を個別印刷 (B) */
    fun reprintSingleSpecimen(record: CollectionRecord) {
        if (_sessionBatchPrintState.value is BatchPrintState.Printing) return
        viewModelScope.launch {
            _sessionBatchPrintState.value = BatchPrintState.Printing
            try {
                val width = tapeWidthMm.first()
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

    /**
     * Calling this while a job is still Printing lifts the guard, so another print could start
     * alongside it.
     */
    fun clearSessionBatchPrintState() { _sessionBatchPrintState.value = BatchPrintState.Idle }
}
