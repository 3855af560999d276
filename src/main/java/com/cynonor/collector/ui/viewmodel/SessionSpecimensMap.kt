package com.cynonor.collector.ui.viewmodel

/** Passes each list of all records through [SessionSpecimensCollector] for the given location. */
class SessionSpecimensMap(
  private val source: kotlinx.coroutines.flow.Flow<List<com.cynonor.collector.domain.model.CollectionRecord>>,
  private val locationId: String
) : kotlinx.coroutines.flow.Flow<List<com.cynonor.collector.domain.model.CollectionRecord>> {
  /**
   * Each collect call collects source again, so no upstream subscription is shared between
   * collectors.
   */
  override suspend fun collect(
    collector: kotlinx.coroutines.flow.FlowCollector<List<com.cynonor.collector.domain.model.CollectionRecord>>
  ) {
    // Every collection gets its own SessionSpecimensCollector.
    source.collect(SessionSpecimensCollector(locationId, collector))
  }
}
