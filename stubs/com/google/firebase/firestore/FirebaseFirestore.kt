// Stand-in for Firebase Cloud Firestore (com.google.firebase:firebase-firestore), which no registry
// here serves. Only the members the app calls, plus DocumentReference.get to read a document back.
// Documents are kept as JSON files on this machine, one file per document path, under the folder
// that the system property "collector.firestore.dir" names (default: <java.io.tmpdir>/collector-firestore).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.json.JSONObject

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** The folder is read on every access, so a test may point the store elsewhere between runs. */
    internal fun storeDir(): File = File(
        System.getProperty(STORE_DIR_PROPERTY)
            ?: File(System.getProperty("java.io.tmpdir"), "collector-firestore").path
    )

    private fun fileOf(path: String) = File(File(storeDir(), "documents"), "$path.json")

    /** Writes one document; with merge the stored fields not in [data] stay (top-level merge). */
    @Synchronized
    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean) {
        val file = fileOf(path)
        val json = if (merge && file.exists()) JSONObject(file.readText()) else JSONObject()
        // Only top-level keys merge: a nested map replaces the stored one whole, while Firestore's
        // merge keeps nested fields the new map leaves out.
        data.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? {
        val file = fileOf(path)
        if (!file.exists()) return null
        val json = JSONObject(file.readText())
        // Nested values come back as JSONObject or JSONArray and small whole numbers as Int, while
        // Firestore gives Map, List and Long.
        return json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
    }

    companion object {
        const val STORE_DIR_PROPERTY = "collector.firestore.dir"

        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(
    private val db: FirebaseFirestore,
    private val path: String,
) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = completed {
        db.write(path, data, options.merge)
        null
    }

    fun get(): Task<DocumentSnapshot> = completed { DocumentSnapshot(id, db.read(path)) }
}

class DocumentSnapshot internal constructor(
    val id: String,
    /** The document's fields, or null when no document exists at the path. */
    val data: Map<String, Any?>?,
) {
    fun exists(): Boolean = data != null
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/** Writes are held until commit, which stores them all in order. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Triple<DocumentReference, Map<String, Any?>, SetOptions>>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch {
        writes.add(Triple(documentRef, data, options))
        return this
    }

    fun commit(): Task<Void> = completed {
        // A failure partway leaves the earlier writes stored, whereas a Firestore batch commits
        // all its writes or none.
        synchronized(db) { writes.forEach { (ref, data, options) -> db.write(ref.path, data, options.merge) } }
        null
    }
}

/** The local store answers at once, so each call gives an already completed Task (or a failed one). */
private fun <T> completed(block: () -> T?): Task<T> = try {
    Tasks.forResult(block())
} catch (e: Exception) {
    Tasks.forException(e)
}
