package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TapeWidthCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives 36; stored ints reach collectors without bounds adjustment.
        val width = value[CollectionRepository.KEY_TAPE_WIDTH] ?: 36
        collector.emit(width)
    }
}
