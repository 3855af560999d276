package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream element is mapped to exactly one Float, in order.
 */
public class CollectionRepositorySpecialInlinedMap40(
    private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap40Collector(collector))
  }
}
