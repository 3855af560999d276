package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class ResetYearlyFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Yearly reset is on unless the key has been explicitly stored as false.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_LOC_COUNTER_RESET_YEARLY] ?: true) }
    }
}
