package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to Boolean show-thumbnails value. */
internal class ShowThumbnailsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Thumbnails show when the key has never been written; only a stored false hides them.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_SHOW_THUMBNAILS] ?: true)
    }
}
