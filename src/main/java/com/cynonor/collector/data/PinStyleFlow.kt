package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of map pin style preferences. */
internal class PinStyleFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collection wraps the downstream collector in a fresh mapper, so collectors share no
     * state.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PinStyleCollector(collector))
    }
}
