/*
 * Adapts a collector of location ids into a collector of UI states, forwarding each state's
 * current session location id downstream one state at a time.
 */
package com.cynonor.collector.ui.viewmodel

class CurrentLocationIdCollectorForCustomFields(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>
) : kotlinx.coroutines.flow.FlowCollector<CollectionUiState> {
  override suspend fun emit(value: CollectionUiState) {
    // Null without a session; emits again even if the id repeats.
    downstream.emit(value.currentSession?.locationId)
  }
}
