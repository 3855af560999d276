/*
 * Emits the custom field values stored for a location into the given collector, or one empty list
 * when the location id is null.
 */
package com.cynonor.collector.ui.viewmodel

import kotlinx.coroutines.flow.emitAll

class CustomFieldValueFlowForLocation(private val viewModel: CollectionViewModel) {
  suspend operator fun invoke(
    collector: kotlinx.coroutines.flow.FlowCollector<List<com.cynonor.collector.domain.model.CustomFieldValue>>,
    locationId: String?
  ) {
    val valuesFlow = if (locationId == null) {
      kotlinx.coroutines.flow.flowOf(emptyList())
    } else {
      viewModel.repository.getCustomFieldValuesForLocationFlow(locationId)
    }
    // emitAll forwards every value of the chosen flow and returns only when that flow completes.
    collector.emitAll(valuesFlow)
  }
}
