package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ElemIdScaleFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(ElemIdScaleFlow.Collector(collector))
    }

    private class Collector(private val unsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key yields 1.2; a stored value passes through with no range check. Every
            // snapshot emits.
            val v = value[CollectionRepository.KEY_ELEM_ID_SCALE] ?: 1.2f
            unsafeFlow.emit(v)
        }
    }
}
