/*
 * Navigates to the detail view of the captured group's location id when invoked.
 */
package com.cynonor.collector.ui.screens

internal class LocationDetailNavigation(
    private val onNavigateToDetail: (String) -> Unit,
    private val group: LocationGroup
) : () -> Unit {
    override fun invoke() {
        onNavigateToDetail(group.locationId)
    }
}
