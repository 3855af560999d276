package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Preferences] snapshot to a float setting.
 */
internal class PreferenceFloatFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    /**
     * Each collect call re-collects the upstream and wraps the downstream collector in
     * PreferenceFloatCollector.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(PreferenceFloatCollector(collector))
    }
}
