/*
 * Forwards a location id and count, unchanged, to the view model's batch-print request.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.ui.viewmodel.CollectionViewModel

internal class LocationBatchPrintAction(
    private val viewModel: CollectionViewModel
) : (String, Int) -> Unit {
    override fun invoke(locationId: String, count: Int) {
        viewModel.printLocationBatch(locationId, count)
    }
}
