package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocSeparatorCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to "-" when the key was never written, keeping the emitted value non-null.
        val separator = value[CollectionRepository.KEY_LOC_SEPARATOR] ?: "-"
        collector.emit(separator)
    }
}
