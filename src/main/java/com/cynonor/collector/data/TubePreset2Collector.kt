package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TubePreset2Collector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to 16f, unlike preset 1's 10f.
        collector.emit(value[CollectionRepository.KEY_TUBE_PRESET_2] ?: 16f)
    }
}
