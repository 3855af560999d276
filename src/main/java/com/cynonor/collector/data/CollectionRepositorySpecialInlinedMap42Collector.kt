package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap42Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Upstream must emit Preferences; any other element throws ClassCastException and ends the
    // collection.
    val `$this$map` = value as Preferences
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_COLLECTOR_SCALE]) ?: 0.85F
    `$this_unsafeFlow`.emit(`value`)
  }
}
