/*
 * Sends a new collector name for the captured group's location id to the view model.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.ui.viewmodel.CollectionViewModel

internal class LocationCollectorRenameAction(
    private val viewModel: CollectionViewModel,
    private val group: LocationGroup
) : (String) -> Unit {
    override fun invoke(newName: String) {
        viewModel.updateLocationCollector(group.locationId, newName)
    }
}
