package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCollectorFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as true, so the collector shows until explicitly turned off.
        val boolean = value[CollectionRepository.KEY_LABEL_SHOW_COLLECTOR] ?: true
        collector.emit(boolean)
    }
}
