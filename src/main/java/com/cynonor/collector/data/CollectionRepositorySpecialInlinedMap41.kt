package com.cynonor.collector.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap41(
  private val `$this_map`: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Collecting this starts a fresh collection of `$this_map` for every collector.
    `$this_map`.collect(CollectionRepositorySpecialInlinedMap41Collector(collector))
  }
}
