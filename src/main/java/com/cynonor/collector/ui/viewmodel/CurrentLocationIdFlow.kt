/*
 * Turns a stream of UI states into a stream of current-session location ids, with null when there
 * is no session.
 */
package com.cynonor.collector.ui.viewmodel

class CurrentLocationIdFlow(
    private val source: kotlinx.coroutines.flow.Flow<CollectionUiState>
) : kotlinx.coroutines.flow.Flow<String?> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
    source.collect(CurrentLocationIdCollector(collector))
  }
}
