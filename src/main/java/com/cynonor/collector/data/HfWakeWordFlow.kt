package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of the HF wake word preference. */
internal class HfWakeWordFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * This returns only when upstream completes, since it just delegates to upstream.collect.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(HfWakeWordCollector(collector))
    }
}
