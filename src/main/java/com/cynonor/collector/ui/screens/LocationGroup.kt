/*
 * Bundles the records that share one location ID; the name and collector come from the first
 * specimen, and the date comes from all of them.
 */
package com.cynonor.collector.ui.screens

import com.cynonor.collector.domain.model.CollectionRecord

/** 同一地点の標本をグループ化するデータクラス */
internal data class LocationGroup(
    val locationId: String,
    val specimens: List<CollectionRecord>
) {
    /** 代表レコード（最初の標本を使用） */
    val representativeRecord: CollectionRecord
        get() = specimens.first()

    /** 採集日の範囲表示（複数ある場合は「〜」で連結） */
    val date: String
        get() {
            // Duplicates collapse before sorting, so dates B, A, B with A the earlier yield "A〜B".
            val dates = specimens.map { it.collectionDate }.distinct().sorted()
            return if (dates.size > 1) {
                "${dates.first()}〜${dates.last()}"
            } else {
                // An empty specimens list makes first() throw.
                dates.first().toString()
            }
        }

    /** 表示用の地点名 */
    val address: String
        get() = representativeRecord.displayLocation

    /** 採集者名 */
    val collectorName: String
        get() = representativeRecord.collectorName
}
