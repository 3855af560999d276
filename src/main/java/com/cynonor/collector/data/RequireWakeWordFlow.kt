package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw DataStore preferences to the wake-word requirement flag. */
class RequireWakeWordFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Every preferences snapshot yields one flag, repeating unchanged values when other keys
     * change.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(RequireWakeWordCollector(collector))
}
