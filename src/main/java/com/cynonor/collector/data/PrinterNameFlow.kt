package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class PrinterNameFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The local name wins, then the MAC, then an empty string, so a printer saved without a
        // name still shows its address.
        flow.collect { prefs ->
            collector.emit(
                prefs[CollectionRepository.KEY_PRINTER_LOCAL_NAME]
                    ?: prefs[CollectionRepository.KEY_PRINTER_MAC]
                    ?: ""
            )
        }
    }
}
