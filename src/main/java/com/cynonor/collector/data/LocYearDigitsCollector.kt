package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocYearDigitsCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields the literal "YYYY"; stored strings are forwarded as read.
        val digits = value[CollectionRepository.KEY_LOC_YEAR_DIGITS] ?: "YYYY"
        collector.emit(digits)
    }
}
