/*
 * Stores route logs and their points through two DAOs and maps stored entities to domain models
 * for callers. startNewLog creates a log row and returns a random UUID string. Points are inserted
 * one at a time. finishLog then reads the log's points back and writes the end time, summed
 * distance and point count onto the log row. The Flow members map each list the DAO flows emit,
 * while the Once methods read a single snapshot.
 */
package com.cynonor.collector.data

import android.location.Location
import com.cynonor.collector.data.local.RouteLogDao
import com.cynonor.collector.data.local.RouteLogEntity
import com.cynonor.collector.data.local.RoutePointDao
import com.cynonor.collector.data.local.RoutePointEntity
import com.cynonor.collector.domain.model.RouteLog
import com.cynonor.collector.domain.model.RoutePoint
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class RouteLogRepository @Inject constructor(
    private val routeLogDao: RouteLogDao,
    private val routePointDao: RoutePointDao
) {
    /**
     * Each emitted list is mapped element by element, so collectors receive RouteLog models, never
     * entities.
     */
    val allRouteLogs: Flow<List<RouteLog>> = routeLogDao.getAllFlow().map { list ->
        list.map { it.toDomain() }
    }

    suspend fun startNewLog(name: String): String {
        val id = UUID.randomUUID().toString()
        // Distance and count start at zero, and endTime stays null until finishLog fills them
        // in.
        val entity = RouteLogEntity(
            id = id,
            name = name,
            startTime = System.currentTimeMillis(),
            endTime = null,
            totalDistanceMeters = 0.0,
            pointCount = 0
        )
        routeLogDao.insert(entity)
        return id
    }

    suspend fun addPoint(routeLogId: String, point: RoutePoint) {
        routePointDao.insert(RoutePointEntity.fromDomain(point))
    }

    suspend fun finishLog(routeLogId: String) {
        // Distance and count reflect only the points stored when this runs.
        val points = routePointDao.getByRouteLogId(routeLogId)
        val totalDistance = calculateTotalDistance(points)
        routeLogDao.finishLog(
            id = routeLogId,
            endTime = System.currentTimeMillis(),
            distance = totalDistance,
            count = points.size
        )
    }

    suspend fun getPoints(routeLogId: String): List<RoutePoint> {
        return routePointDao.getByRouteLogId(routeLogId).map { it.toDomain() }
    }

    fun getPointsFlow(routeLogId: String): Flow<List<RoutePoint>> {
        return routePointDao.getByRouteLogIdFlow(routeLogId).map { list ->
            list.map { it.toDomain() }
        }
    }

    suspend fun deleteLog(routeLogId: String) {
        // Points for the log are deleted before the log row itself.
        routePointDao.deleteByRouteLogId(routeLogId)
        routeLogDao.deleteById(routeLogId)
    }

    suspend fun importLog(log: RouteLog, points: List<RoutePoint>) {
        // The log keeps the id it was given, unlike startNewLog, which generates one; points
        // follow with one insert call each.
        routeLogDao.insert(RouteLogEntity.fromDomain(log))
        points.forEach { point ->
            routePointDao.insert(RoutePointEntity.fromDomain(point))
        }
    }

    suspend fun getAllLogsOnce(): List<RouteLog> {
        return routeLogDao.getAllOnce().map { it.toDomain() }
    }

    suspend fun getAllPointsOnce(): List<RoutePoint> {
        return routePointDao.getAllOnce().map { it.toDomain() }
    }

    // Sums the distances in metres between consecutive points.
    private fun calculateTotalDistance(points: List<RoutePointEntity>): Double {
        // With zero or one point there is no segment to measure.
        if (points.size < 2) return 0.0
        var total = 0.0
        // One array is reused, and each distanceBetween call overwrites index 0 with the segment
        // length.
        val results = FloatArray(1)
        // For example, three points A, B and C give two calls, A to B and B to C, taken in the
        // order the DAO returned the points.
        for (i in 1 until points.size) {
            Location.distanceBetween(
                points[i - 1].latitude, points[i - 1].longitude,
                points[i].latitude, points[i].longitude,
                results
            )
            total += results[0]
        }
        return total
    }
}
