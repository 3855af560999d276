package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw DataStore preferences to the first tube-diameter preset (default 10.0). */
class TubePreset1Flow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    /**
     * Every preferences snapshot yields one preset value, repeating it when other keys change.
     */
    override suspend fun collect(collector: FlowCollector<Float>) =
        source.collect(TubePreset1Collector(collector))
}
