/*
 * Reads, creates, completes and deletes recorded route logs in Room, with the newest start time
 * first.
 */
package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteLogDao {
    @Query("SELECT * FROM route_logs ORDER BY startTime DESC")
    fun getAllFlow(): Flow<List<RouteLogEntity>>

    @Query("SELECT * FROM route_logs ORDER BY startTime DESC")
    suspend fun getAllOnce(): List<RouteLogEntity>

    @Query("SELECT * FROM route_logs WHERE id = :id")
    suspend fun getById(id: String): RouteLogEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: RouteLogEntity)

    /**
     * Closes a log by setting its end time and totals in place; an unknown id updates no rows.
     */
    @Query("UPDATE route_logs SET endTime = :endTime, totalDistanceMeters = :distance, pointCount = :count WHERE id = :id")
    suspend fun finishLog(id: String, endTime: Long, distance: Double, count: Int)

    /**
     * route_points references route_logs with a cascading foreign key, so this also removes the
     * log's points.
     */
    @Query("DELETE FROM route_logs WHERE id = :id")
    suspend fun deleteById(id: String)
}
