package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of the screen lock preference. */
internal class HfScreenLockFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Upstream exceptions reach the caller unchanged, because this wrapper adds no catch or retry.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfScreenLockCollector(collector))
    }
}
