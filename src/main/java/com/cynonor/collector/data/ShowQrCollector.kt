package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowQrCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // QR is shown unless the key has been explicitly stored as false.
        val showQr = value[CollectionRepository.KEY_LABEL_SHOW_QR] ?: true
        collector.emit(showQr)
    }
}
