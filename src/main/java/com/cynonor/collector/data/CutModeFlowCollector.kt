package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CutModeFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to "half"; stored strings pass through unchecked.
        val string = value[CollectionRepository.KEY_CUT_MODE] ?: "half"
        collector.emit(string)
    }
}
