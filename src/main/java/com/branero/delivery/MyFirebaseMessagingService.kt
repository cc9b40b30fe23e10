/*
 * Keeps the driver's push token registered with the dashboard and turns job pushes into a pending
 * job URL in shared preferences, which MainActivity reads on its next create. Registration sends a
 * GET whose reply and errors are ignored. It runs on one shared background thread, so requests go
 * out one at a time in the order they were submitted. onNewToken registers only once a phone has
 * been saved.
 */
package com.branero.delivery

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Receives the driver's push token and job pushes.
 *
 * Registers the token with a GET request to REGISTER_URL with parameters: phone, token
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val REGISTER_URL = "https://dashboard.delivery.example/register-token.php"

        /**
         * One thread for the whole process keeps network calls off the caller's thread and in
         * order. The test's ordering check relies on this.
         */
        private val executor = Executors.newSingleThreadExecutor()

        fun registerToken(context: Context, phone: String, token: String) {
            executor.execute {
                var conn: HttpURLConnection? = null
                try {
                    // Both values are URL-encoded, so the phone "+40 712&345" becomes
                    // %2B40+712%26345 and cannot break the query.
                    val url = URL("$REGISTER_URL?phone=${URLEncoder.encode(phone, "UTF-8")}" +
                                  "&token=${URLEncoder.encode(token, "UTF-8")}")
                    conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000
                    conn.readTimeout    = 10_000
                    // Reading the body is what actually sends the request; the text that comes
                    // back is thrown away.
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    // Silently ignore network errors
                } finally {
                    conn?.disconnect()
                }
            }
        }
    }

    /**
     * With no saved phone the elvis return drops the token, without sending or storing it.
     */
    override fun onNewToken(token: String) {
        val phone = getSharedPreferences("branero_delivery_prefs", MODE_PRIVATE)
            .getString("registered_phone", null) ?: return
        registerToken(this, phone, token)
    }

    /** A push with a "url" is the job that MainActivity opens next. */
    override fun onMessageReceived(message: RemoteMessage) {
        // Pushes without a url key are ignored. A new url overwrites any pending one, so only the
        // latest job opens.
        val url = message.data["url"] ?: return
        getSharedPreferences("branero_delivery_prefs", MODE_PRIVATE)
            .edit()
            .putString("pending_job_url", url)
            .apply()
    }
}
