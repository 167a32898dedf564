package com.norneren.chat.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.norneren.chat.Session

/**
 * Registers the FCM token with the backend when Firebase is configured.
 * Safe no-op until it is.
 */
object PushRegistrar {
    fun register(session: Session) {
        // Signed-out sessions skip registration, because the token is registered through the
        // session's API.
        if (!session.signedIn()) return
        // getInstance throws when Firebase is not initialised. runCatching turns that into a log
        // line, and notConfigured is true when it threw.
        val notConfigured = runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    val msg = task.exception?.message
                    Log.i("NorneRenPush", "FCM skipped until launch keys: $msg")
                    return@addOnCompleteListener
                }
                val token = runCatching { task.result }.getOrNull()
                if (token.isNullOrBlank()) return@addOnCompleteListener
                // The network call runs on its own thread because the completion listener runs on
                // the main thread. A failure is only logged, with no retry.
                Thread {
                    runCatching { session.api.registerFcm(token) }
                        .onFailure { Log.w("NorneRenPush", "FCM register failed: ${it.message}") }
                }.start()
            }
        }.isFailure
        if (notConfigured) Log.i("NorneRenPush", "Firebase not configured yet")
    }
}
