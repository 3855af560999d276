package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the preferences stream into the notes-visibility flag, one value per preferences emission.
 */
class ShowNotesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val showNotesFlow = ShowNotesFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = showNotesFlow,
        )
    }
}
