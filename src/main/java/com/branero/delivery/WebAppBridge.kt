package com.branero.delivery

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

/**
 * JavaScript bridge exposed to the WebView.
 * Methods annotated with @JavascriptInterface can be called from JavaScript.
 */
class WebAppBridge(private val context: Context) {

    /**
     * Called by the web page to start tracking.
     * Starts the foreground location service.
     *
     * @param token  Tracking token
     * @param client Client identifier
     */
    @JavascriptInterface
    fun startTracking(token: String, client: String) {
        val intent = Intent(context, LocationForegroundService::class.java).apply {
            action = LocationForegroundService.ACTION_START
            putExtra(LocationForegroundService.EXTRA_TOKEN,  token)
            putExtra(LocationForegroundService.EXTRA_CLIENT, client)
        }
        // This start path requires the service to call startForeground soon after, which the
        // ACTION_START branch does.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Called by the web page when tracking should stop.
     */
    @JavascriptInterface
    fun stopTracking() {
        val intent = Intent(context, LocationForegroundService::class.java).apply {
            action = LocationForegroundService.ACTION_STOP
        }
        // If the service is not already running, this creates it only for it to stop itself right
        // away.
        context.startService(intent)
    }

    /**
     * Allows the web page to check whether native tracking is available.
     */
    @JavascriptInterface
    fun isNativeTrackingAvailable(): Boolean = true

    /**
     * Called by the web page when the delivery is completed.
     * Clears stored job URLs.
     */
    @JavascriptInterface
    fun jobCompleted() {
        // Both job keys go in one edit; apply writes to disk asynchronously.
        val prefs = context.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("active_job_url")
            .remove("pending_job_url")
            .apply()
    }

    /**
     * Navigates back to the app home screen.
     */
    @JavascriptInterface
    fun goHome() {
        (context as? MainActivity)?.goHome()
    }

    /**
     * Returns true if a phone number has been registered.
     */
    @JavascriptInterface
    fun isRegistered(): Boolean {
        val prefs = context.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
        return prefs.getString("registered_phone", null) != null
    }

    /**
     * Stops any active GPS tracking and exits the app.
     */
    @JavascriptInterface
    fun closeApp() {
        // Tracking stops first so the foreground service does not keep running after the activity
        // closes.
        stopTracking()
        (context as? MainActivity)?.finishAndCloseApp()
    }

    /**
     * Returns the registered phone number, or an empty string if none.
     */
    @JavascriptInterface
    fun getSavedPhone(): String {
        val prefs = context.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
        // A missing number becomes an empty string, so JavaScript never receives null.
        return prefs.getString("registered_phone", null) ?: ""
    }

    /**
     * Stores the phone number as the registered driver account and registers
     * the FCM token for it.
     */
    @JavascriptInterface
    fun saveLogin(phone: String) {
        val prefs = context.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("registered_phone", phone).apply()
        // The phone is stored before the token is fetched; registration happens only on success,
        // so a failure leaves the phone saved but not registered.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            MyFirebaseMessagingService.registerToken(context, phone, token)
        }
    }

    /**
     * Clears the stored phone number.
     */
    @JavascriptInterface
    fun signOut() {
        // Only the phone is cleared; job URLs and any running tracking stay as they are.
        context.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("registered_phone")
            .apply()
    }
}
