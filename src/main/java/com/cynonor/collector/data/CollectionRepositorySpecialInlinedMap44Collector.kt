package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class CollectionRepositorySpecialInlinedMap44Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val `$this$map` = value as Preferences
    // Notes default to 0.8, smaller than the 0.85 used for location and collector scales.
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_NOTES_SCALE]) ?: 0.8F
    `$this_unsafeFlow`.emit(`value`)
  }
}
