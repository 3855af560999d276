package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CustomFieldDef
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Each action runs in the view model's scope and forwards to the repository.
 */
class SettingsViewModel(
    private val repository: CollectionRepository,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is built, so addCustomFieldDef reads an
     * up-to-date list; until the first emission the value is an empty list.
     */
    val allCustomFieldDefs: StateFlow<List<CustomFieldDef>> =
        repository.getAllCustomFieldDefs()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun saveHfScreenLock(v: Boolean)       { viewModelScope.launch { repository.saveHfScreenLock(v) } }
    fun saveHfVoiceResponse(v: Boolean)    { viewModelScope.launch { repository.saveHfVoiceResponse(v) } }
    fun saveHfWakeWord(v: String)          { viewModelScope.launch { repository.saveHfWakeWord(v) } }
    fun saveHfLanguage(v: String)          { viewModelScope.launch { repository.saveHfLanguage(v) } }
    fun saveHfRequireWakeWord(v: Boolean)  { viewModelScope.launch { repository.saveHfRequireWakeWord(v) } }

    fun addCustomFieldDef(label: String, unit: String, valueType: String, appliesTo: String) {
        // New definitions are placed after the current highest sort order.
        val maxOrder = allCustomFieldDefs.value.maxOfOrNull { it.sortOrder } ?: -1
        // With no definitions, maxOrder is -1, so the first gets sortOrder 0. Label and unit are
        // trimmed; valueType and appliesTo are stored as given.
        val def = CustomFieldDef(
            id         = UUID.randomUUID().toString(),
            label      = label.trim(),
            unit       = unit.trim(),
            valueType  = valueType,
            appliesTo  = appliesTo,
            sortOrder  = maxOrder + 1
        )
        viewModelScope.launch { repository.saveCustomFieldDef(def) }
    }

    fun deleteCustomFieldDef(def: CustomFieldDef) {
        viewModelScope.launch { repository.deleteCustomFieldDef(def) }
    }

    /**
     * Uses the same save as adding; the definition keeps its id and sortOrder.
     */
    fun updateCustomFieldDef(def: CustomFieldDef) {
        viewModelScope.launch { repository.saveCustomFieldDef(def) }
    }
}
