/*
 * Streams the records for a location by passing each list of all repository records through
 * SessionSpecimensMap, or emits one empty list when the id is null.
 */
package com.cynonor.collector.ui.viewmodel

import kotlinx.coroutines.flow.emitAll

class SessionSpecimenFlow(private val viewModel: CollectionViewModel) {
  suspend operator fun invoke(
    collector: kotlinx.coroutines.flow.FlowCollector<List<com.cynonor.collector.domain.model.CollectionRecord>>,
    locationId: String?
  ) {
    // A null id never touches the repository.
    val specimensFlow = if (locationId == null) {
      kotlinx.coroutines.flow.flowOf(emptyList())
    } else {
      SessionSpecimensMap(viewModel.repository.allRecords, locationId)
    }
    collector.emitAll(specimensFlow)
  }
}
