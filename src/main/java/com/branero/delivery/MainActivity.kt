/*
 * Hosts the delivery dashboard in a WebView with JavaScript on and gives its page a WebAppBridge
 * named Android, through which the page can later call goHome and finishAndCloseApp. On each
 * create it asks for location and notification permissions. It then chooses the page to load from
 * shared preferences: a job left pending by a push comes first and becomes the active job, then
 * the active job, then the home page.
 */
package com.branero.delivery

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's start: a WebView showing the delivery dashboard, with [WebAppBridge]
 * exposed to its page as `Android`.
 */
class MainActivity : Activity() {

    companion object {
        const val HOME_URL = "https://dashboard.delivery.example/"
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebAppBridge(this), "Android")
        setContentView(webView)
        // The service only catches the SecurityException, so the permissions are asked for here.
        requestPermissions(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        ), 1)

        // A job that a push left pending becomes the active job.
        val prefs = getSharedPreferences("branero_delivery_prefs", MODE_PRIVATE)
        val pending = prefs.getString("pending_job_url", null)
        if (pending != null) {
            prefs.edit()
                .putString("active_job_url", pending)
                .remove("pending_job_url")
                .apply()
        }
        // pending is read before the edit, so it is loaded directly. Example: with job/8 pending
        // and job/7 active, job/8 loads and becomes active; with nothing pending, job/7 loads.
        webView.loadUrl(pending ?: prefs.getString("active_job_url", null) ?: HOME_URL)
    }

    // The bridge is called on a background thread, so both run on the UI thread.
    fun goHome() = runOnUiThread { webView.loadUrl(HOME_URL) }

    fun finishAndCloseApp() = runOnUiThread { finishAndRemoveTask() }
}
