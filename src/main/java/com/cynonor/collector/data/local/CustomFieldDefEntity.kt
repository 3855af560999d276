/*
 * Maps custom field definitions between the domain model and a Room table, copying all six fields
 * by position in both directions.
 */
package com.cynonor.collector.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cynonor.collector.domain.model.CustomFieldDef

@Entity(tableName = "custom_field_defs")
data class CustomFieldDefEntity(
    @PrimaryKey val id: String,
    val label: String,
    val unit: String,
    val valueType: String,
    val appliesTo: String,
    val sortOrder: Int
) {
    /**
     * The argument order must match CustomFieldDef's constructor, because the values are passed by
     * position.
     */
    fun toDomain() = CustomFieldDef(id, label, unit, valueType, appliesTo, sortOrder)

    companion object {
        fun fromDomain(d: CustomFieldDef) = CustomFieldDefEntity(
            d.id, d.label, d.unit, d.valueType, d.appliesTo, d.sortOrder
        )
    }
}
