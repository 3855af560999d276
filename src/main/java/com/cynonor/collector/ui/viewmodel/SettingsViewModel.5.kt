package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.PrinterService
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: CollectionRepository,
    val printerService: PrinterService
) : ViewModel() {

    fun saveLabelFontBold(bold: Boolean) {
        viewModelScope.launch {
            repository.saveLabelFontBold(bold)
            // The printer gets the value only after the repository save returns, in the same order
            // as saveElemAndRefresh.
            printerService.setLabelFontBold(bold)
            refreshLabelPreview()
        }
    }

    fun saveTubeDiameterDefault(mm: Float) {
        viewModelScope.launch {
            repository.saveTubeDiameterDefault(mm)
            refreshLabelPreview()
        }
    }

    // Element layout — save then apply immediately so prints use updated values
    fun saveElemIdScale(v: Float)         = saveElemAndRefresh({ repository.saveElemIdScale(v) },          { printerService.setElemIdScale(v) })
    fun saveElemIdWeight(v: Float)        = saveElemAndRefresh({ repository.saveElemIdWeight(v) },         { printerService.setElemIdWeight(v) })
    fun saveElemDateScale(v: Float)       = saveElemAndRefresh({ repository.saveElemDateScale(v) },        { printerService.setElemDateScale(v) })
    fun saveElemDateWeight(v: Float)      = saveElemAndRefresh({ repository.saveElemDateWeight(v) },       { printerService.setElemDateWeight(v) })
    fun saveElemLocationScale(v: Float)   = saveElemAndRefresh({ repository.saveElemLocationScale(v) },    { printerService.setElemLocationScale(v) })
    fun saveElemLocationWeight(v: Float)  = saveElemAndRefresh({ repository.saveElemLocationWeight(v) },   { printerService.setElemLocationWeight(v) })
    fun saveElemCollectorScale(v: Float)  = saveElemAndRefresh({ repository.saveElemCollectorScale(v) },   { printerService.setElemCollectorScale(v) })
    fun saveElemCollectorWeight(v: Float) = saveElemAndRefresh({ repository.saveElemCollectorWeight(v) },  { printerService.setElemCollectorWeight(v) })

    /**
     * Runs save, apply and the preview refresh in that order in one coroutine. If save throws,
     * apply and the refresh are skipped, so the printer is never given a value that failed to
     * persist. Work stops if the ViewModel is cleared while save is suspended.
     */
    private fun saveElemAndRefresh(save: suspend () -> Unit, apply: () -> Unit) {
        viewModelScope.launch { save(); apply(); refreshLabelPreview() }
    }

}
