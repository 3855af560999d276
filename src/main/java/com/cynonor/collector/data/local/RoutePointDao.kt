/*
 * Records location samples for route logs and reads them back in timestamp order, either for one
 * log or across all logs.
 */
package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutePointDao {
    /**
     * The Flow emits the full ordered list again whenever route_points changes, so observers see
     * points as they are inserted.
     */
    @Query("SELECT * FROM route_points WHERE routeLogId = :routeLogId ORDER BY timestamp ASC")
    fun getByRouteLogIdFlow(routeLogId: String): Flow<List<RoutePointEntity>>

    @Query("SELECT * FROM route_points WHERE routeLogId = :routeLogId ORDER BY timestamp ASC")
    suspend fun getByRouteLogId(routeLogId: String): List<RoutePointEntity>

    @Query("SELECT * FROM route_points ORDER BY timestamp ASC")
    suspend fun getAllOnce(): List<RoutePointEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: RoutePointEntity)

    /**
     * Deleting the parent log through RouteLogDao removes the same rows by cascade.
     */
    @Query("DELETE FROM route_points WHERE routeLogId = :routeLogId")
    suspend fun deleteByRouteLogId(routeLogId: String)
}
