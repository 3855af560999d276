package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw DataStore preferences to the tube-diameter default preference. */
class TubeDiameterDefaultFlow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    /**
     * Every preferences snapshot yields one diameter, repeating unchanged values when other keys
     * change.
     */
    override suspend fun collect(collector: FlowCollector<Float>) =
        source.collect(TubeDiameterDefaultCollector(collector))
}
