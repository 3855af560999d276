package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocPrefixFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    /**
     * Unchanged snapshots still emit, because nothing here filters repeated values.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocPrefixCollector(collector))
    }
}
