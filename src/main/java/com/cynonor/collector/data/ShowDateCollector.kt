package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowDateCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true, so the date appears until it is stored false.
        val showDate = value[CollectionRepository.KEY_LABEL_SHOW_DATE] ?: true
        collector.emit(showDate)
    }
}
