package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to String HF-wake-word value. */
internal class HfWakeWordCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * An unset wake word falls back to the fixed escaped literal; any stored string is emitted
     * unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_HF_WAKE_WORD] ?: "\u732b")
    }
}
