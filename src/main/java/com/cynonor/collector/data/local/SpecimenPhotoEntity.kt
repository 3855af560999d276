package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.SpecimenPhoto
import java.time.LocalDateTime

/**
 * locationId is a plain string with no parent table; the locationId index serves the per-location
 * queries.
 */
@Entity(
    tableName = "specimen_photos",
    indices = [
        Index("locationId"),
        Index("specimenId")
    ]
)
/**
 * mediaType defaults to "photo", the value that getAllPhotosOnlyFlow filters on.
 */
data class SpecimenPhotoEntity(
    @PrimaryKey val id: String,
    val filePath: String,
    val locationId: String,
    val specimenId: String?,
    val takenAt: String,
    val mediaType: String = "photo"
) {
    /**
     * Throws DateTimeParseException if takenAt holds text that is not an ISO local date-time.
     */
    fun toDomain(): SpecimenPhoto = SpecimenPhoto(
        id = id,
        filePath = filePath,
        locationId = locationId,
        specimenId = specimenId,
        takenAt = LocalDateTime.parse(takenAt),
        mediaType = mediaType
    )

    companion object {
        fun fromDomain(p: SpecimenPhoto): SpecimenPhotoEntity = SpecimenPhotoEntity(
            id = p.id,
            filePath = p.filePath,
            locationId = p.locationId,
            specimenId = p.specimenId,
            takenAt = p.takenAt.toString(),
            mediaType = p.mediaType
        )
    }
}
