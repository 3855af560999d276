package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap41Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val `$this$map` = value as Preferences
    // Unset location weight gives 1.2, not the 1.0 default of collector and notes weights.
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_LOCATION_WEIGHT]) ?: 1.2F
    `$this_unsafeFlow`.emit(`value`)
  }
}
