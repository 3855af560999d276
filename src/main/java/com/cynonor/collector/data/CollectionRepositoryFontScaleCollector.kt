package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FontScaleMapCollector(
    private val unsafeFlow: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing KEY_LABEL_FONT_SCALE reads as 0.6f, and stored values pass through unclamped.
        unsafeFlow.emit(value[CollectionRepository.KEY_LABEL_FONT_SCALE] ?: 0.6f)
    }
}
