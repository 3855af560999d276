package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapTileSourceFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Emits on every preferences change, even when the tile source is unchanged; nothing
     * deduplicates.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        val mapTileSourceFlow = MapTileSourceFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = mapTileSourceFlow,
        )
    }
}
