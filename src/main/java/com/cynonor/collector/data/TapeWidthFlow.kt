package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TapeWidthFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    /**
     * An exception from source or downstream propagates out of this collect unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TapeWidthCollector(collector))
    }
}
