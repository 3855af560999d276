package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to pin style string. */
internal class PinStyleCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * An unset key yields "default"; every upstream snapshot is forwarded, even when the style is
     * unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_MAP_PIN_STYLE] ?: "default")
    }
}
