/*
 * Presents a flow of UI states as a flow of location ids.
 */
package com.cynonor.collector.ui.viewmodel

/**
 * Maps UI state to location id; each collect re-collects source.
 */
class CurrentLocationIdFlowForSpecimens(
    private val source: kotlinx.coroutines.flow.Flow<CollectionUiState>
) : kotlinx.coroutines.flow.Flow<String?> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
    // Wraps the caller's collector and collects source through it, so a cold source runs its
    // producer again for every collector.
    source.collect(CurrentLocationIdCollectorForSpecimens(collector))
  }
}
