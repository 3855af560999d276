package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocSeparatorFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    /**
     * Runs in the caller's coroutine, and cancelling the collector stops reading source.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocSeparatorCollector(collector))
    }
}
