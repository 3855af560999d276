package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.service.PrinterService
import kotlinx.coroutines.launch

/**
 * Each setter persists the value through the repository, then applies it to printerService, so
 * saved settings and the live printer stay in step.
 */
class SettingsViewModel(
    private val repository: CollectionRepository,
    val printerService: PrinterService
) : ViewModel() {

    fun saveLabelLengthMm(mm: Int) {
        // Runs in viewModelScope, so the work is cancelled once this ViewModel is cleared, and the
        // caller gets no result or error back. The value is passed on unchecked.
        viewModelScope.launch {
            repository.saveLabelLengthMm(mm)
            printerService.setLabelLengthMm(mm)
            // Refresh comes last, so the preview is drawn after the new setting has been applied.
            refreshLabelPreview()
        }
    }

    fun saveLabelFontScale(scale: Float) {
        viewModelScope.launch {
            repository.saveLabelFontScale(scale)
            printerService.setLabelFontScale(scale)
            refreshLabelPreview()
        }
    }

    fun saveLabelFontFamily(family: String) {
        viewModelScope.launch {
            repository.saveLabelFontFamily(family)
            printerService.setLabelFontFamily(family)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowQr(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowQr(show)
            printerService.setShowQr(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowDate(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowDate(show)
            printerService.setShowDate(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowCollector(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowCollector(show)
            printerService.setShowCollector(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowCoordinates(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowCoordinates(show)
            printerService.setShowCoordinates(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowLocation(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowLocation(show)
            printerService.setShowLocation(show)
            refreshLabelPreview()
        }
    }

    fun saveLabelShowNotes(show: Boolean) {
        viewModelScope.launch {
            repository.saveLabelShowNotes(show)
            printerService.setShowNotes(show)
            refreshLabelPreview()
        }
    }

    /**
     * Unlike the label settings, this does not refresh the label preview.
     */
    fun saveCutMode(mode: String) {
        viewModelScope.launch {
            repository.saveCutMode(mode)
            printerService.setCutMode(mode)
        }
    }
}
