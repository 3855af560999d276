package com.cynonor.collector.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a DataStore edit block that overwrites KEY_TUBE_PRESET_2 with value.
 */
internal fun saveTubePreset2Edit(value: Float): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[CollectionRepository.KEY_TUBE_PRESET_2] = value
    }
