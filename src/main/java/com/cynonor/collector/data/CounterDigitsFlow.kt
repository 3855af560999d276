package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class CounterDigitsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Re-emits on every preferences change, even for unrelated keys; an unset digit count
        // yields 4.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_LOC_COUNTER_DIGITS] ?: 4) }
    }
}
