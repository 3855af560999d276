package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PortraitMapCollector(
    private val unsafeFlow: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing KEY_LABEL_PORTRAIT reads as false, so every snapshot still emits a value.
        unsafeFlow.emit(value[CollectionRepository.KEY_LABEL_PORTRAIT] ?: false)
    }
}
