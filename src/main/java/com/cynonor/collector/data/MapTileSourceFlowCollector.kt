package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MapTileSourceFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to "MAPNIK"; any stored string is emitted as is.
        val string = value[CollectionRepository.KEY_MAP_TILE_SOURCE] ?: "MAPNIK"
        collector.emit(string)
    }
}
