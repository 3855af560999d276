// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves. Only anonymous sign-in and the current user's uid, as the app calls them. The signed-in
// user is kept on this machine beside the Firestore stand-in's documents (file "auth_uid" in the
// folder that the system property "collector.firestore.dir" names), so it lasts across restarts
// as the real anonymous user does.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID

class FirebaseAuth private constructor() {

    private fun uidFile() = File(FirebaseFirestore.getInstance().storeDir(), "auth_uid")

    /** Null until signInAnonymously has run. */
    val currentUser: FirebaseUser?
        @Synchronized get() = uidFile().takeIf { it.exists() }?.readText()?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { FirebaseUser(it) }

    /** Keeps a user already signed in; otherwise creates a new anonymous uid. */
    @Synchronized
    fun signInAnonymously(): Task<AuthResult> = try {
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "")).also {
            uidFile().parentFile?.mkdirs()
            uidFile().writeText(it.uid)
        }
        // The task is already complete when returned; Firebase's sign-in completes only after its
        // server answers.
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)
