package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanguageCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "ja" is used until the language key is first written.
        collector.emit(value[CollectionRepository.KEY_HF_LANGUAGE] ?: "ja")
    }
}
