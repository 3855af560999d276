package com.cynonor.collector.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Editor element size: font scale of the location block.
 * The default applies when unset.
 */
public class CollectionRepositorySpecialInlinedMap40Collector<T>(
  public val `$this_unsafeFlow`: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val `$this$map` = value as Preferences
    // Only an absent key falls back to 0.85; a stored value, whatever it is, passes through
    // unchanged.
    val `value`: Float = (`$this$map`[CollectionRepository.KEY_ELEM_LOCATION_SCALE]) ?: 0.85F
    `$this_unsafeFlow`.emit(`value`)
  }
}
