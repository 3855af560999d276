/*
 * Maps a single recorded location sample of a route log between the domain RoutePoint and the
 * route_points table.
 */
package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.RoutePoint

/**
 * Each point must reference an existing route log, and deleting that log deletes its points; the
 * routeLogId index keeps per-log lookups and the cascade from scanning the whole table.
 */
@Entity(
    tableName = "route_points",
    foreignKeys = [ForeignKey(
        entity = RouteLogEntity::class,
        parentColumns = ["id"],
        childColumns = ["routeLogId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("routeLogId")]
)
data class RoutePointEntity(
    @PrimaryKey val id: String,
    val routeLogId: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val timestamp: Long,
    val accuracy: Float
) {
    fun toDomain() = RoutePoint(id, routeLogId, latitude, longitude, altitude, timestamp, accuracy)

    companion object {
        fun fromDomain(p: RoutePoint) = RoutePointEntity(
            p.id, p.routeLogId, p.latitude, p.longitude, p.altitude, p.timestamp, p.accuracy
        )
    }
}
