package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to Boolean HF-enabled value. */
internal class HfEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * HF stays off until explicitly enabled, unlike screen lock and voice response, which default
     * to true.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_HF_ENABLED] ?: false)
    }
}
