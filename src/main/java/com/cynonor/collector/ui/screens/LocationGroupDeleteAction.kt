/*
 * Asks the view model to delete the captured group's location, identified by its location id, when
 * invoked.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.ui.viewmodel.CollectionViewModel

internal class LocationGroupDeleteAction(
    private val viewModel: CollectionViewModel,
    private val group: LocationGroup
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteLocationGroup(group.locationId)
    }
}
