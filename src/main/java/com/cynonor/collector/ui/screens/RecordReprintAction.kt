/*
 * Forwards a record to the view model to reprint it when invoked, adding no checks of its own.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.ui.viewmodel.CollectionViewModel

internal class RecordReprintAction(
    private val viewModel: CollectionViewModel
) : (CollectionRecord) -> Unit {
    override fun invoke(it: CollectionRecord) {
        viewModel.reprintRecord(it)
    }
}
