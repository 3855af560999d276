package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocIncludeYearCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key means true, so the year stays included until false is stored.
        val includeYear = value[CollectionRepository.KEY_LOC_INCLUDE_YEAR] ?: true
        collector.emit(includeYear)
    }
}
