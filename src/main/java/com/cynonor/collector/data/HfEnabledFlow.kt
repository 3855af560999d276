package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of the HF enabled preference. */
internal class HfEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each call starts its own upstream collection and maps values one-for-one, never batching
     * them.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfEnabledCollector(collector))
    }
}
