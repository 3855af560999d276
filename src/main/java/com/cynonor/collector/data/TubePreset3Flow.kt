package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Preferences] snapshot to the third tube label preset (default 25).
 */
internal class TubePreset3Flow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(TubePreset3Flow.Collector(collector))
    }

    /**
     * One float is emitted per Preferences snapshot, so a change to any other key re-emits the
     * same preset.
     */
    private class Collector(private val unsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Falls back to 25 when the preset key was never stored.
            val v = value[CollectionRepository.KEY_TUBE_PRESET_3] ?: 25f
            unsafeFlow.emit(v)
        }
    }
}
