package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw DataStore preferences to the model-language setting. */
class LanguageFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    /**
     * Every preferences snapshot yields one language value, even when only other keys changed.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(LanguageCollector(collector))
}
