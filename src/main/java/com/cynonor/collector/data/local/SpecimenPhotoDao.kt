/*
 * Room DAO for the specimen_photos table. List reads come as Flows that re-emit when the table
 * changes, or as one-shot suspend calls, and every list is sorted newest first by the text in
 * takenAt. Writes insert or replace by primary key, delete one row or every row for a location,
 * and set or clear one row's specimen tag.
 */
package com.cynonor.collector.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SpecimenPhotoDao {
    @Query("SELECT * FROM specimen_photos WHERE locationId = :locationId ORDER BY takenAt DESC")
    fun getByLocationIdFlow(locationId: String): Flow<List<SpecimenPhotoEntity>>

    @Query("SELECT * FROM specimen_photos WHERE locationId = :locationId ORDER BY takenAt DESC")
    suspend fun getByLocationId(locationId: String): List<SpecimenPhotoEntity>

    @Query("SELECT * FROM specimen_photos WHERE locationId = :locationId AND mediaType = :mediaType ORDER BY takenAt DESC")
    fun getByLocationIdAndTypeFlow(locationId: String, mediaType: String): Flow<List<SpecimenPhotoEntity>>

    @Query("SELECT * FROM specimen_photos ORDER BY takenAt DESC")
    fun getAllPhotosFlow(): Flow<List<SpecimenPhotoEntity>>

    /**
     * The literal 'photo' is the entity's default mediaType, so rows saved without a type show up
     * here.
     */
    @Query("SELECT * FROM specimen_photos WHERE mediaType = 'photo' ORDER BY takenAt DESC")
    fun getAllPhotosOnlyFlow(): Flow<List<SpecimenPhotoEntity>>

    /**
     * Inserting an entity whose id already exists overwrites the whole row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: SpecimenPhotoEntity)

    @Delete
    suspend fun delete(entity: SpecimenPhotoEntity)

    @Query("DELETE FROM specimen_photos WHERE locationId = :locationId")
    suspend fun deleteByLocationId(locationId: String)

    /**
     * Passing null clears the tag; an id with no matching row changes nothing.
     */
    @Query("UPDATE specimen_photos SET specimenId = :specimenId WHERE id = :photoId")
    suspend fun updateTag(photoId: String, specimenId: String?)
}
