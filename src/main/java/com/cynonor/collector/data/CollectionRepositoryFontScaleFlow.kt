package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FontScaleMapFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    /**
     * Each collect re-collects source and emits one Float per Preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(FontScaleMapCollector(collector))
    }
}
