/*
 * Upserts one location field value through the view model's repository, keyed by field definition
 * and the session's location.
 */
package com.cynonor.collector.ui.viewmodel

import com.cynonor.collector.domain.model.LocationSession

class SaveLocationFieldValueAction(
    val fieldDefId: String,
    val session: LocationSession,
    val value: String,
    val viewModel: CollectionViewModel
) {
    suspend fun invoke() {
        // Blank or whitespace-only values are ignored, so nothing is written or cleared.
        if (value.isNotBlank()) {
            viewModel.repository.upsertLocationFieldValue(fieldDefId, session.locationId, value)
        }
    }
}
