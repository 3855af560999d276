package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold Flow of the show-thumbnails preference. */
internal class ShowThumbnailsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Upstream is collected anew for each caller; each emission suspends until the downstream
     * collector returns.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowThumbnailsCollector(collector))
    }
}
