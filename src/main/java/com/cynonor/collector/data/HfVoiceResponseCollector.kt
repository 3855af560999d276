package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps Preferences to Boolean HF-voice-response value. */
internal class HfVoiceResponseCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Voice response defaults on when the key is absent, matching the screen-lock default.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CollectionRepository.KEY_HF_VOICE_RESPONSE] ?: true)
    }
}
