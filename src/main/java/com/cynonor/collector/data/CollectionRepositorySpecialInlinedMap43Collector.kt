package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap43Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val `$this$map` = value as Preferences
    // A missing key yields 1.0; a stored value, including zero or negative, passes through.
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_COLLECTOR_WEIGHT]) ?: 1.0F
    `$this_unsafeFlow`.emit(`value`)
  }
}
