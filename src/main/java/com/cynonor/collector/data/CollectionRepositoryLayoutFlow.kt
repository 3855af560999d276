package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LayoutMapFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    /**
     * Each collect re-collects source and emits one translated name per Preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LayoutMapCollector(collector))
    }
}
