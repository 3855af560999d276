/*
 * Compares two collection records by their specimen numbers alone and ignores every other field.
 */
package com.cynonor.collector.ui.viewmodel

/** Orders records by ascending specimen number. */
class SessionSpecimensComparator : Comparator<com.cynonor.collector.domain.model.CollectionRecord> {
  /**
   * Specimen numbers 3 and 7 give a negative result, so 3 sorts first.
   */
  override fun compare(a: com.cynonor.collector.domain.model.CollectionRecord, b: com.cynonor.collector.domain.model.CollectionRecord): Int =
      compareValues(a.specimenNumber, b.specimenNumber)
}
