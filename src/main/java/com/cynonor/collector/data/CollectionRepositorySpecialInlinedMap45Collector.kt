package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap45Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val `$this$map` = value as Preferences
    // Reads KEY_ELEM_NOTES_WEIGHT, falling back to 1.0 when absent, and forwards one Float per
    // element.
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_NOTES_WEIGHT]) ?: 1.0F
    `$this_unsafeFlow`.emit(`value`)
  }
}
