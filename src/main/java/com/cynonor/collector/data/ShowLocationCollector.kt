package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowLocationCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent key defaults to true, matching the QR and date flags' defaults.
        val showLocation = value[CollectionRepository.KEY_LABEL_SHOW_LOCATION] ?: true
        collector.emit(showLocation)
    }
}
