/*
 * Stores and looks up geocoded addresses by key in a Room table, replacing any row with the same
 * key and pruning entries by age.
 */
package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeocodeCacheDao {
    @Query("SELECT * FROM geocode_cache WHERE `key` = :key")
    suspend fun get(key: String): GeocodeCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: GeocodeCacheEntity)

    /**
     * Removes rows cached strictly before threshold, which must use the same time unit as
     * cachedAt.
     */
    @Query("DELETE FROM geocode_cache WHERE cachedAt < :threshold")
    suspend fun evictOld(threshold: Long)
}
