/*
 * Maps route log records between the domain RouteLog and the route_logs table, one field per
 * column.
 */
package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.RouteLog

/**
 * endTime is nullable; RouteLogDao.finishLog fills it in together with the distance and point
 * totals.
 */
@Entity(tableName = "route_logs")
data class RouteLogEntity(
    @PrimaryKey val id: String,
    val name: String,
    val startTime: Long,
    val endTime: Long?,
    val totalDistanceMeters: Double,
    val pointCount: Int
) {
    fun toDomain() = RouteLog(id, name, startTime, endTime, totalDistanceMeters, pointCount)

    companion object {
        fun fromDomain(r: RouteLog) = RouteLogEntity(
            r.id, r.name, r.startTime, r.endTime, r.totalDistanceMeters, r.pointCount
        )
    }
}
