package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap44(
  private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  /**
   * Emits once per upstream element, so equal values repeat; nothing deduplicates them.
   */
  public override suspend fun collect(collector: FlowCollector<Float>) {
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap44Collector(collector))
  }
}
