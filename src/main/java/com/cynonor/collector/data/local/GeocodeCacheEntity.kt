/*
 * Holds one cached address per key; cachedAt defaults to creation time in epoch milliseconds.
 */
package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "geocode_cache")
data class GeocodeCacheEntity(
    @PrimaryKey val key: String,
    val address: String,
    val cachedAt: Long = System.currentTimeMillis()
)
