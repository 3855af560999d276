package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class PrinterModelFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // When no model is stored, the hard-coded default model string is emitted instead.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_PRINTER_MODEL] ?: "PT_P910BT") }
    }
}
