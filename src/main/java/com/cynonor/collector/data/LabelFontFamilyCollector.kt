package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LabelFontFamilyCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent key yields an empty string, so downstream never receives null.
        val family = value[CollectionRepository.KEY_LABEL_FONT_FAMILY] ?: ""
        collector.emit(family)
    }
}
