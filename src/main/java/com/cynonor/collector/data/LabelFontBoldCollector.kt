package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LabelFontBoldCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent key means not bold; unlike the show flags, default is false.
        val bold = value[CollectionRepository.KEY_LABEL_FONT_BOLD] ?: false
        collector.emit(bold)
    }
}
