package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TubeDiameterDefaultCollector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields 0f, so zero stands for "no default chosen".
        collector.emit(value[CollectionRepository.KEY_TUBE_DIAMETER_DEFAULT] ?: 0f)
    }
}
