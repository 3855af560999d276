package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RequireWakeWordCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key means the wake word is required, not optional.
        collector.emit(value[CollectionRepository.KEY_HF_REQUIRE_WAKE_WORD] ?: true)
    }
}
