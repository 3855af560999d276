/*
 * Maps one collection_records row to and from the domain CollectionRecord. The two date fields are
 * stored as ISO-8601 text and parsed back on read.
 */
package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.CollectionRecord
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * synced defaults to false, so new records appear in getUnsynced. tubeDiameterMm defaults to null,
 * matching the nullable column added in migration 4→5.
 */
@Entity(tableName = "collection_records")
data class CollectionRecordEntity(
    @PrimaryKey val id: String,
    val locationId: String,
    val specimenNumber: Int,
    val specimenId: String,
    val collectionDate: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val address: String?,
    val collectorName: String,
    val notes: String,
    val synced: Boolean = false,
    val createdAt: String,
    val tubeDiameterMm: Float? = null
) {
    /**
     * LocalDate.parse and LocalDateTime.parse throw DateTimeParseException if a stored date is not
     * in the ISO form that fromDomain writes.
     */
    fun toDomain() = CollectionRecord(
        id = id,
        locationId = locationId,
        specimenNumber = specimenNumber,
        specimenId = specimenId,
        collectionDate = LocalDate.parse(collectionDate),
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        address = address,
        collectorName = collectorName,
        notes = notes,
        synced = synced,
        createdAt = LocalDateTime.parse(createdAt),
        tubeDiameterMm = tubeDiameterMm
    )

    companion object {
        fun fromDomain(r: CollectionRecord) = CollectionRecordEntity(
            id = r.id,
            locationId = r.locationId,
            specimenNumber = r.specimenNumber,
            specimenId = r.specimenId,
            collectionDate = r.collectionDate.toString(),
            latitude = r.latitude,
            longitude = r.longitude,
            altitude = r.altitude,
            address = r.address,
            collectorName = r.collectorName,
            notes = r.notes,
            synced = r.synced,
            createdAt = r.createdAt.toString(),
            tubeDiameterMm = r.tubeDiameterMm
        )
    }
}
