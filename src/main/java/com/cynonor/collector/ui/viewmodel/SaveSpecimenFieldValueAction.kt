/*
 * Upserts one specimen field value through the repository, keyed by field definition, the
 * session's location and the given specimenId, and skips blank values without writing.
 */
package com.cynonor.collector.ui.viewmodel

import com.cynonor.collector.domain.model.LocationSession

class SaveSpecimenFieldValueAction(
    val fieldDefId: String,
    val session: LocationSession,
    val specimenId: String,
    val value: String,
    val viewModel: CollectionViewModel
) {
    suspend fun invoke() {
        if (value.isNotBlank()) {
            viewModel.repository.upsertSpecimenFieldValue(fieldDefId, session.locationId, specimenId, value)
        }
    }
}
