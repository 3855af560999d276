/*
 * Streams the photos recorded for a location into the given collector, or sends a single empty
 * list when the location id is null.
 */
package com.cynonor.collector.ui.viewmodel

import kotlinx.coroutines.flow.emitAll

class PhotoFlowForLocation(private val viewModel: CollectionViewModel) {
  suspend operator fun invoke(
    collector: kotlinx.coroutines.flow.FlowCollector<List<com.cynonor.collector.domain.model.SpecimenPhoto>>,
    locationId: String?
  ) {
    // No session location means no photos.
    val photosFlow = if (locationId == null) {
      kotlinx.coroutines.flow.flowOf(emptyList())
    } else {
      viewModel.repository.getPhotosForLocationFlow(locationId)
    }
    // This call suspends, forwarding each photo list, and returns only once the chosen flow
    // completes.
    collector.emitAll(photosFlow)
  }
}
