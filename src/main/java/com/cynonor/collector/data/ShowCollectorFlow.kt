package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowCollectorFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Emits on every preferences change, even when this flag is unchanged; nothing deduplicates
     * here.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val showCollectorFlow = ShowCollectorFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = showCollectorFlow,
        )
    }
}
