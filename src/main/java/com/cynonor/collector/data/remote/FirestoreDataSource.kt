/*
 * Writes collection records to Firestore at collections/{uid}/records, using the record id as the
 * document id, either one at a time or in batches. Both paths send the same field map with merge,
 * so fields not in the map survive on existing documents. The uid comes from the current
 * FirebaseAuth user. With no user signed in, writes go under "anonymous", so ensureSignedIn must
 * run first if records should land under a real uid.
 */
package com.cynonor.collector.data.remote

import com.cynonor.collector.domain.model.CollectionRecord
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

@Singleton
class FirestoreDataSource @Inject constructor(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    /**
     * Falls back to the literal "anonymous" path segment when nobody is signed in.
     */
    private fun getUserId(): String = auth.currentUser?.uid ?: "anonymous"

    /**
     * Rebuilt on every call, so a sign-in between writes changes where later writes go.
     */
    private fun recordsCollection(): CollectionReference = db.collection("collections").document(getUserId()).collection("records")

    suspend fun upsert(record: CollectionRecord) {
        // A merge set creates a missing document and overwrites only the listed keys. Dates are
        // stored as toString text, and syncedAt is the device clock in epoch millis at call time.
        recordsCollection()
            .document(record.id)
            .set(
                mapOf(
                    "locationId" to record.locationId,
                    "specimenNumber" to record.specimenNumber,
                    "specimenId" to record.specimenId,
                    "collectionDate" to record.collectionDate.toString(),
                    "latitude" to record.latitude,
                    "longitude" to record.longitude,
                    "altitude" to record.altitude,
                    "address" to record.address,
                    "collectorName" to record.collectorName,
                    "notes" to record.notes,
                    "createdAt" to record.createdAt.toString(),
                    "syncedAt" to System.currentTimeMillis()
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Individual batch commits (not a single transaction), one per chunk of 400 records.
     */
    suspend fun batchUpsert(records: List<CollectionRecord>) {
        // Returns before any batch is created, so an empty list costs no commit.
        if (records.isEmpty()) return
        // For example, 1000 records give chunks of 400, 400 and 200, so three commits.
        records.chunked(400).forEach { chunk ->
            val batch = db.batch()
            // recordsCollection() is resolved per record, so it reads the current user each time.
            chunk.forEach { record ->
                val ref = recordsCollection().document(record.id)
                batch.set(
                    ref,
                    mapOf(
                        "locationId" to record.locationId,
                        "specimenNumber" to record.specimenNumber,
                        "specimenId" to record.specimenId,
                        "collectionDate" to record.collectionDate.toString(),
                        "latitude" to record.latitude,
                        "longitude" to record.longitude,
                        "altitude" to record.altitude,
                        "address" to record.address,
                        "collectorName" to record.collectorName,
                        "notes" to record.notes,
                        "createdAt" to record.createdAt.toString(),
                        "syncedAt" to System.currentTimeMillis()
                    ),
                    SetOptions.merge()
                )
            }
            // Commits run one after another. If one throws, later chunks are skipped and earlier
            // commits stay written.
            batch.commit().await()
        }
    }

    /**
     * Does nothing when a user exists. Otherwise a failed anonymous sign-in throws out of await.
     */
    suspend fun ensureSignedIn() {
        if (auth.currentUser == null) {
            auth.signInAnonymously().await()
        }
    }
}
