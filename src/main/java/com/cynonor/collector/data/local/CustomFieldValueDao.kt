package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomFieldValueDao {
    /**
     * Does not filter on specimenId, so specimen-level values at this location are returned too.
     */
    @Query("SELECT * FROM custom_field_values WHERE locationId = :locationId")
    fun getByLocationIdFlow(locationId: String): Flow<List<CustomFieldValueEntity>>

    @Query("SELECT * FROM custom_field_values WHERE specimenId = :specimenId")
    fun getBySpecimenIdFlow(specimenId: String): Flow<List<CustomFieldValueEntity>>

    @Query("SELECT * FROM custom_field_values WHERE locationId = :locationId")
    suspend fun getByLocationId(locationId: String): List<CustomFieldValueEntity>

    @Query("SELECT * FROM custom_field_values")
    suspend fun getAll(): List<CustomFieldValueEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CustomFieldValueEntity)

    /**
     * Reuses the id of an existing location-level row for the same field and location, so REPLACE
     * overwrites it; newId is used only when there is none. specimenId IS NULL is needed because
     * specimenId = NULL is never true. Writing NULL for specimenId makes this a location-level
     * value.
     */
    @Query("""
        INSERT OR REPLACE INTO custom_field_values (id, fieldDefId, locationId, specimenId, value)
        VALUES (
            COALESCE((SELECT id FROM custom_field_values WHERE fieldDefId = :fieldDefId AND specimenId IS NULL AND locationId = :locationId), :newId),
            :fieldDefId, :locationId, NULL, :value
        )
    """)
    suspend fun upsertLocationValue(newId: String, fieldDefId: String, locationId: String, value: String)

    /**
     * Same id-reusing rule as upsertLocationValue, but tied to a specimen.
     */
    @Query("""
        INSERT OR REPLACE INTO custom_field_values (id, fieldDefId, locationId, specimenId, value)
        VALUES (
            COALESCE((SELECT id FROM custom_field_values WHERE fieldDefId = :fieldDefId AND specimenId = :specimenId AND locationId = :locationId), :newId),
            :fieldDefId, :locationId, :specimenId, :value
        )
    """)
    suspend fun upsertSpecimenValue(newId: String, fieldDefId: String, locationId: String, specimenId: String, value: String)

    /**
     * Removes specimen-level rows for the location as well as location-level ones.
     */
    @Query("DELETE FROM custom_field_values WHERE locationId = :locationId")
    suspend fun deleteByLocationId(locationId: String)

    /**
     * Deleting the definition itself does the same through the foreign key cascade.
     */
    @Query("DELETE FROM custom_field_values WHERE fieldDefId = :fieldDefId")
    suspend fun deleteByFieldDefId(fieldDefId: String)

    @Delete
    suspend fun delete(entity: CustomFieldValueEntity)
}
