package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocIncludeYearFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Wraps source on each collect call, so two collectors read source independently.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LocIncludeYearCollector(collector))
    }
}
