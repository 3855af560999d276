package com.cynonor.collector.data

import androidx.datastore.preferences.core.MutablePreferences

internal class NextLocationIdEdit(
    private val currentYearStr: String,
    private val counter: Int
) : suspend (MutablePreferences) -> Unit {
    /**
     * Year and counter are written in one call, so one edit stores them together.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.set(CollectionRepository.KEY_LOC_YEAR, currentYearStr)
        preferences.set(CollectionRepository.KEY_LOC_COUNTER, counter)
    }
}
