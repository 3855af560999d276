package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PrintModeFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * A missing key means the flag was never saved, so it reads as false.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        value[CollectionRepository.KEY_PRINT_MODE_IMMEDIATE] ?: false
    )
}
