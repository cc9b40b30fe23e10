// Stand-in for Firebase Cloud Messaging, whose tokens and pushes come from Google's servers
// through Google Play services, which this machine has not: only the members the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

/** Hands out the push token, made at random once per process. */
class FirebaseMessaging private constructor() {

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * A random UUID, already complete and fixed for the process, serves as the token. Firebase
     * fetches the real token from its servers, and it can change.
     */
    val token = Task(UUID.randomUUID().toString())
}

/** Base of the service that receives new tokens and pushes. */
abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

/** A push, with its data. */
class RemoteMessage(val data: Map<String, String>)
