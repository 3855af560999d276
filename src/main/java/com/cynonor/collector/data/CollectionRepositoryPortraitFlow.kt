package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PortraitMapFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Emits one Boolean per Preferences snapshot, even when the value hasn't changed.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PortraitMapCollector(collector))
    }
}
