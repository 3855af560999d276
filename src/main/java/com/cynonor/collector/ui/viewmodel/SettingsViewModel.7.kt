package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import kotlinx.coroutines.launch

// Functions that save individual settings values through the repository,
// each one launched on the view model's scope.
class SettingsViewModel(private val repository: CollectionRepository) : ViewModel() {


    fun saveLocIdPrefix(v: String) {
        // Each save runs in its own viewModelScope coroutine, so a write still pending when the
        // view model is cleared is cancelled.
        viewModelScope.launch {
            // The prefix is trimmed, and a blank entry falls back to "LOC", so "  AB " is stored
            // as "AB" and "   " as "LOC".
            repository.saveLocIdPrefix(v.trim().ifBlank { "LOC" })
        }
    }

    fun saveLocIdSeparator(v: String) {
        viewModelScope.launch {
            // Unlike the prefix, the separator is stored exactly as typed, so an empty or
            // space-only separator is kept.
            repository.saveLocIdSeparator(v)
        }
    }

    fun saveLocIdIncludeYear(v: Boolean) {
        viewModelScope.launch {
            repository.saveLocIdIncludeYear(v)
        }
    }

    fun saveLocIdYearDigits(v: String) {
        viewModelScope.launch {
            repository.saveLocIdYearDigits(v)
        }
    }

    fun saveLocIdCounterDigits(v: Int) {
        viewModelScope.launch {
            repository.saveLocIdCounterDigits(v)
        }
    }

    fun saveLocIdCounterResetYearly(v: Boolean) {
        viewModelScope.launch {
            repository.saveLocIdCounterResetYearly(v)
        }
    }

    fun saveMapTileSource(source: String) {
        viewModelScope.launch {
            repository.saveMapTileSource(source)
        }
    }

    fun saveMapPinStyle(style: String) {
        viewModelScope.launch {
            repository.saveMapPinStyle(style)
        }
    }

    fun saveShowThumbnails(show: Boolean) {
        viewModelScope.launch {
            repository.saveShowThumbnails(show)
        }
    }

    fun saveHfEnabled(v: Boolean) { viewModelScope.launch { repository.saveHfEnabled(v) } }
}
