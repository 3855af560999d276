package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CollectorNameFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        unsafeTransform.collect(Collector(collector))
    }

    private class Collector(private val unsafeFlow: FlowCollector<String>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing name becomes an empty string, so downstream never receives null. Each
            // snapshot re-emits.
            unsafeFlow.emit(value[CollectionRepository.KEY_COLLECTOR_NAME] ?: "")
        }
    }
}
