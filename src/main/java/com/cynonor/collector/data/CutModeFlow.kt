package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CutModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Emits on every preferences change, even when the cut mode itself is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        val cutModeFlow = CutModeFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = cutModeFlow,
        )
    }
}
