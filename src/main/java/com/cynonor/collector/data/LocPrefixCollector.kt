package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocPrefixCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key gives "LOC"; any stored string is passed through as read.
        val prefix = value[CollectionRepository.KEY_LOC_PREFIX] ?: "LOC"
        collector.emit(prefix)
    }
}
