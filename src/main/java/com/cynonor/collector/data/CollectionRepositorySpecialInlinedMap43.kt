package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap43(
  private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  /**
   * Failures from `$this_map` or the collector propagate unchanged to the caller.
   */
  public override suspend fun collect(collector: FlowCollector<Float>) {
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap43Collector(collector))
  }
}
