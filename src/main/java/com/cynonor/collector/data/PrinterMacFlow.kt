package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class PrinterMacFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An unset printer address emits an empty string, so collectors never see null.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_PRINTER_MAC] ?: "") }
    }
}
