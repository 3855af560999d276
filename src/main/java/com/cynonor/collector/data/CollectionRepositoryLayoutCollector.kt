package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LayoutMapCollector(
    private val unsafeFlow: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset layout becomes "auto_h", which the mapping below passes through.
        val raw = value[CollectionRepository.KEY_LABEL_LAYOUT] ?: "auto_h"
        // Translates a few stored layout names; other values pass through unchanged.
        val mapped = when (raw) {
            "portrait"  -> "simple_v"
            "column"    -> "column_h"
            "qr_right"  -> "simple_h"
            "compact"   -> "simple_h"
            else        -> raw
        }
        // Collectors never see the four translated names, only their replacements.
        unsafeFlow.emit(mapped)
    }
}
