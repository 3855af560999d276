package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocYearDigitsFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    /**
     * Emits once per upstream snapshot, in the order the source produces them.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocYearDigitsCollector(collector))
    }
}
