/*
 * Forwards a record to the view model for deletion when invoked, adding no checks of its own.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.ui.viewmodel.CollectionViewModel

internal class RecordDeleteAction(
    private val viewModel: CollectionViewModel
) : (CollectionRecord) -> Unit {
    override fun invoke(it: CollectionRecord) {
        viewModel.deleteRecord(it)
    }
}
