/*
 * Map-side twin of LocationGroup that also exposes the first specimen's altitude; every getter
 * calls first(), so an empty specimens list throws.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.domain.model.CollectionRecord

/** 地図表示用の地点グループ */
internal data class MapLocationGroup(
    val locationId: String,
    val specimens: List<CollectionRecord>
) {
    val representativeRecord: CollectionRecord get() = specimens.first()
    val address: String get() = representativeRecord.displayLocation
    /**
     * This is null when the first record has no altitude, even if later records have one.
     */
    val altitude: Double? get() = representativeRecord.altitude
    val date: String get() {
        val dates = specimens.map { it.collectionDate }.distinct().sorted()
        return if (dates.size > 1) "${dates.first()}〜${dates.last()}"
               else dates.first().toString()
    }
}
