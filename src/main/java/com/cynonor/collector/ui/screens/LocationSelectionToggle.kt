/*
 * Adds the captured group's location id to a shared selected-id set held in Compose state, or
 * removes it if already present.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.runtime.MutableState

internal class LocationSelectionToggle(
    private val group: LocationGroup,
    private val selectedLocationIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set, not mutating one, lets Compose see the change.
        selectedLocationIds.value =
            if (selectedLocationIds.value.contains(group.locationId)) {
                selectedLocationIds.value - group.locationId
            } else {
                selectedLocationIds.value + group.locationId
            }
    }
}
