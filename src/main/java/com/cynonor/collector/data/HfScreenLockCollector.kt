package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to the HF screen-lock Boolean. */
internal class HfScreenLockCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Screen lock is on when the key is unset; only a stored false disables it.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_HF_SCREEN_LOCK] ?: true)
    }
}
