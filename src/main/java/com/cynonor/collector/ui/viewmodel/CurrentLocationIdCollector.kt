package com.cynonor.collector.ui.viewmodel

/** Forwards the current session's location id, or null when there is no session. */
class CurrentLocationIdCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>
) : kotlinx.coroutines.flow.FlowCollector<CollectionUiState> {
  override suspend fun emit(value: CollectionUiState) {
    // Emits on every state update, even when the id is unchanged.
    downstream.emit(value.currentSession?.locationId)
  }
}
