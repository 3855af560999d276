package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps `$this_map` so each element yields the KEY_ELEM_COLLECTOR_SCALE value or its default.
 */
public class CollectionRepositorySpecialInlinedMap42(
  private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap42Collector(collector))
  }
}
