/*
 * Runs a foreground service that registers one listener with both the GPS and network providers
 * and relays each fix to RELAY_URL as a GET request on a single background thread. ACTION_START
 * stores the token and client extras in fields, posts the ongoing notification and requests
 * updates. sendLocation reads those fields each time a fix arrives, so a later ACTION_START
 * changes the values sent from then on. ACTION_STOP removes the listener, drops the notification
 * and stops the service, and onDestroy removes updates again before shutting the executor down.
 */
package com.branero.delivery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Foreground service that streams native GPS coordinates to the dashboard
 * relay endpoint while tracking is active.
 *
 * Sends a GET request to RELAY_URL with parameters: client, token, lat, lng
 */
class LocationForegroundService : Service() {

    /**
     * Only the ACTION and EXTRA constants are public, because callers need them to build start and
     * stop intents.
     */
    companion object {
        const val ACTION_START = "com.branero.delivery.START"
        const val ACTION_STOP  = "com.branero.delivery.STOP"

        const val EXTRA_TOKEN  = "token"
        const val EXTRA_CLIENT = "client"

        private const val NOTIF_ID      = 1001
        private const val CHANNEL_ID    = "delivery_tracking"

        /** Update interval in milliseconds. */
        private const val UPDATE_INTERVAL_MS = 4_000L

        /** Minimum distance in metres between location updates. */
        private const val MIN_DISTANCE_M = 0f   // send on every update

        private const val RELAY_URL = "https://dashboard.delivery.example/native-update.php"
    }

    private var locationManager: LocationManager? = null
    private var token  = ""
    private var client = ""
    /**
     * Location callbacks arrive on the main thread, so network requests go through this executor;
     * having one thread means they run one at a time, in order of arrival.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Both providers share this listener, so every fix from either provider is sent, with no
     * filtering by accuracy or source.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            sendLocation(location.latitude, location.longitude)
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action matches neither branch, and the service keeps its
        // current state.
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras become empty strings, and these are still encoded and sent with
                // each fix.
                token  = intent.getStringExtra(EXTRA_TOKEN)  ?: ""
                client = intent.getStringExtra(EXTRA_CLIENT) ?: ""
                startForegroundWithNotification()
                startLocationUpdates()
            }
            ACTION_STOP -> {
                stopLocationUpdates()
                // STOP_FOREGROUND_REMOVE also takes the ongoing notification off screen.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startForegroundWithNotification() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Delivery location sharing",
            NotificationManager.IMPORTANCE_LOW
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Courier Tracker")
            .setContentText("Sharing your live location while on delivery")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

        startForeground(NOTIF_ID, notification)
    }

    private fun startLocationUpdates() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // GPS provider first – highest accuracy
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_MS,
                MIN_DISTANCE_M,
                listener
            )
            // Network provider as well
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                UPDATE_INTERVAL_MS,
                MIN_DISTANCE_M,
                listener
            )
        } catch (e: SecurityException) {
            // Location permission not granted
        }
    }

    /**
     * One removeUpdates call unregisters the listener from both providers.
     */
    private fun stopLocationUpdates() {
        locationManager?.removeUpdates(listener)
    }

    private fun sendLocation(lat: Double, lng: Double) {
        // The fields are copied before queueing, so the task sends the values that were current
        // when the fix arrived, even if a later ACTION_START changes them first.
        val currentToken  = token
        val currentClient = client
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // Encoding keeps reserved characters from splitting the query; for example "a b&c"
                // becomes "a+b%26c".
                val encodedToken  = java.net.URLEncoder.encode(currentToken,  "UTF-8")
                val encodedClient = java.net.URLEncoder.encode(currentClient, "UTF-8")
                // The coordinates use Double's default text form, so 51.5 appears as "51.5", and
                // very small values can appear in exponent form such as "1.0E-4".
                val urlString = "$RELAY_URL?client=$encodedClient&token=$encodedToken" +
                                "&lat=$lat&lng=$lng"

                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10_000
                conn.readTimeout    = 10_000
                // Reading the input stream is what sends the request, and an error status makes it
                // throw; the response body is discarded.
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // Silently ignore network errors
            } finally {
                // An error status or timeout also disconnects, so no connection is left open.
                conn?.disconnect()
            }
        }
    }

    override fun onDestroy() {
        stopLocationUpdates()
        // Updates are removed first so the listener cannot queue work after shutdown, which lets
        // tasks already queued finish.
        executor.shutdown()
        super.onDestroy()
    }
}
