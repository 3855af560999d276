package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TubePreset1Collector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 10f matches the default stated on TubePreset1Flow.
        collector.emit(value[CollectionRepository.KEY_TUBE_PRESET_1] ?: 10f)
    }
}
