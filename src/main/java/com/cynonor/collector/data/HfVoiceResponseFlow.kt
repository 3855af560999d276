package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of the HF voice response preference. */
internal class HfVoiceResponseFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Repeated snapshots with an unchanged voice-response value are still emitted, one per
     * upstream emission.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfVoiceResponseCollector(collector))
    }
}
