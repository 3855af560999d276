/*
 * Declares the Room reads and writes on the collection_records table: by id, location, sync state
 * or recency, plus location-wide updates and deletes. maxLocationSeqForYear casts everything from
 * the ninth character of specimenId onward to an integer, over ids starting with the year, and
 * returns null when none match.
 */
package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CollectionRecordDao {

    // ── 查詢 ──────────────────────────────────────────────────────────────────
    @Query("SELECT * FROM collection_records ORDER BY createdAt DESC")
    fun getAllFlow(): Flow<List<CollectionRecordEntity>>

    /**
     * This one-shot read uses the same newest-first order as the Flow variant above. Because
     * createdAt is ISO text, the ordering is a string comparison.
     */
    @Query("SELECT * FROM collection_records ORDER BY createdAt DESC")
    suspend fun getAll(): List<CollectionRecordEntity>

    /**
     * Room stores Boolean as INTEGER 0/1, so synced = 0 selects the records that markSynced has
     * not yet flagged.
     */
    @Query("SELECT * FROM collection_records WHERE synced = 0")
    suspend fun getUnsynced(): List<CollectionRecordEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM collection_records WHERE id = :id")
    suspend fun getById(id: String): CollectionRecordEntity?

    @Query("SELECT COUNT(*) FROM collection_records WHERE locationId = :locationId")
    suspend fun countByLocation(locationId: String): Int

    /**
     * Sorting by specimenNumber ascending lists a location's specimens in their numbered order.
     */
    @Query("SELECT * FROM collection_records WHERE locationId = :locationId ORDER BY specimenNumber ASC")
    suspend fun getByLocationId(locationId: String): List<CollectionRecordEntity>

    /** 取最近 N 筆（依建立時間降冪） */
    @Query("SELECT * FROM collection_records ORDER BY createdAt DESC LIMIT :limit")
    fun getRecentFlow(limit: Int): Flow<List<CollectionRecordEntity>>

    /** 取指定年份中最大的流水號 */
    @Query("SELECT MAX(CAST(SUBSTR(specimenId, 9) AS INTEGER)) FROM collection_records WHERE specimenId LIKE :year || '%'")
    suspend fun maxLocationSeqForYear(year: String): Int?

    // ── 寫入 ──────────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CollectionRecordEntity)

    /**
     * Update and Delete match the row by primary key id, and an id with no row changes nothing.
     * Insert differs: on a clashing id, it replaces the whole row.
     */
    @Update
    suspend fun update(entity: CollectionRecordEntity)

    @Delete
    suspend fun delete(entity: CollectionRecordEntity)

    /** 標記同步完成，僅更新 synced = 1 */
    @Query("UPDATE collection_records SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: String)

    /** 同一採集地所有標本採集者一次更新 */
    @Query("UPDATE collection_records SET collectorName = :collectorName WHERE locationId = :locationId")
    suspend fun updateCollectorByLocationId(locationId: String, collectorName: String)

    /** 刪除同一採集地所有標本 */
    @Query("DELETE FROM collection_records WHERE locationId = :locationId")
    suspend fun deleteByLocationId(locationId: String)
}
