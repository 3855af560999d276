package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomFieldDefDao {
    @Query("SELECT * FROM custom_field_defs ORDER BY sortOrder ASC")
    suspend fun getAll(): List<CustomFieldDefEntity>

    @Query("SELECT * FROM custom_field_defs ORDER BY sortOrder ASC")
    fun getAllFlow(): Flow<List<CustomFieldDefEntity>>

    /**
     * Rows whose appliesTo is 'both' match whatever targets holds.
     */
    @Query("SELECT * FROM custom_field_defs WHERE appliesTo IN (:targets) OR appliesTo = 'both' ORDER BY sortOrder ASC")
    fun getByAppliesToFlow(targets: List<String>): Flow<List<CustomFieldDefEntity>>

    /**
     * An existing id is overwritten, so this also serves as update. An upsert updates the row in
     * place; REPLACE would delete it first and the cascade would take the field's values with it.
     */
    @Upsert
    suspend fun insert(entity: CustomFieldDefEntity)

    /**
     * Needs only the id, unlike delete, which takes the whole entity but still matches by primary
     * key.
     */
    @Query("DELETE FROM custom_field_defs WHERE id = :id")
    suspend fun deleteById(id: String)

    @Delete
    suspend fun delete(entity: CustomFieldDefEntity)
}
