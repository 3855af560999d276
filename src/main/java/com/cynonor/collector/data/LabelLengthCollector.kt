package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LabelLengthCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent key yields 70; stored values pass through without any range check.
        val len = value[CollectionRepository.KEY_LABEL_LENGTH_MM] ?: 70
        collector.emit(len)
    }
}
