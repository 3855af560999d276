package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCoordinatesFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as true, so coordinates show until explicitly turned off.
        val boolean = value[CollectionRepository.KEY_LABEL_SHOW_COORDINATES] ?: true
        collector.emit(boolean)
    }
}
