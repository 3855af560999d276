package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.CustomFieldValue

/**
 * Deleting a field definition removes its values. locationId and specimenId have no foreign key,
 * so deleting a location's records or a specimen leaves its values in place.
 */
@Entity(
    tableName = "custom_field_values",
    foreignKeys = [
        ForeignKey(
            entity = CustomFieldDefEntity::class,
            parentColumns = ["id"],
            childColumns = ["fieldDefId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["fieldDefId"]),
        Index(value = ["locationId"]),
        Index(value = ["specimenId"])
    ]
)
/**
 * A null specimenId means the value belongs to the location itself rather than to a specimen.
 */
data class CustomFieldValueEntity(
    @PrimaryKey val id: String,
    val fieldDefId: String,
    val locationId: String,
    val specimenId: String?,
    val value: String
) {
    fun toDomain() = CustomFieldValue(id, fieldDefId, locationId, specimenId, value)

    companion object {
        fun fromDomain(v: CustomFieldValue) = CustomFieldValueEntity(
            v.id, v.fieldDefId, v.locationId, v.specimenId, v.value
        )
    }
}
