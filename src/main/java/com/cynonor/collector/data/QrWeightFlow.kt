package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QrWeightFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    /**
     * Each collect subscribes to source anew; one Float goes out per Preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(QrWeightCollector(collector))
    }
}
