package com.cynonor.collector.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCollectorNameEdit(private val name: String) : suspend (MutablePreferences) -> Unit {
    /**
     * Overwrites any earlier name; the value is stored unchanged, empty included.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.set(CollectionRepository.KEY_COLLECTOR_NAME, name)
    }
}
