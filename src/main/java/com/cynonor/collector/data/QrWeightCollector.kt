package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class QrWeightCollector(
    private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to 1.5f, so downstream never sees null.
        val weight = value[CollectionRepository.KEY_ELEM_QR_WEIGHT] ?: 1.5f
        collector.emit(weight)
    }
}
