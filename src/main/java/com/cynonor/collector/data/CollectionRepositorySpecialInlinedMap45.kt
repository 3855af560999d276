package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap45(
  private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Downstream runs inline, so a slow collector holds back `$this_map`.
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap45Collector(collector))
  }
}
