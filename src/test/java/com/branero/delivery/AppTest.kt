/*
 * Runs the app end to end under Robolectric. Each test starts MainActivity and reaches the
 * WebAppBridge through the Android interface that the shadow WebView holds. It then checks what
 * the app loads, stores in shared preferences, starts as a service and sends over the network.
 * Requests swaps in a process-wide https handler that records URLs instead of connecting. Tests
 * read those URLs in order with a timeout, because registration runs on a background thread. Each
 * test first clears the record and grants fine location.
 */
package com.branero.delivery

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Records each https request the app makes, so that none leaves the machine. */
object Requests {
    /**
     * A blocking queue, so a test can wait for a request made on another thread.
     */
    val urls = LinkedBlockingQueue<String>()

    init {
        // The JVM lets this factory be set only once per process, so it lives in an object whose
        // init runs once. Returning null leaves protocols other than https on their default
        // handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = object : HttpURLConnection(u) {
                    override fun connect() {}
                    override fun disconnect() {}
                    override fun usingProxy() = false
                    // The URL is recorded when the body is read, which is the point where the
                    // app's code sends the request, and an empty body comes back.
                    override fun getInputStream() = ByteArrayInputStream(ByteArray(0)).also { urls.add(url.toString()) }
                }
            }
        }
    }

    /**
     * Waits up to five seconds and gives null if nothing arrived, so a missing request fails the
     * assert instead of hanging.
     */
    fun next(): String? = urls.poll(5, TimeUnit.SECONDS)
}

/**
 * Must equal MainActivity.HOME_URL for the home-page asserts to hold.
 */
private const val DASH = "https://dashboard.delivery.example/"

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("branero_delivery_prefs", Context.MODE_PRIVATE)
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        // The queue is shared by every test in the process, so leftovers from an earlier test are
        // dropped.
        Requests.urls.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun start() = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * The WebView is the only child of the content view, because onCreate passes it to
     * setContentView.
     */
    private fun webView(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * The shadow keeps the object given to addJavascriptInterface, so this is the same bridge the
     * page would call.
     */
    private fun bridge(activity: MainActivity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebAppBridge

    /** Runs the service from the intent that the bridge started last. */
    private fun runService(activity: MainActivity) =
        Robolectric.buildService(LocationForegroundService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)

    /**
     * Fixed coordinates, which appear as lat=44.4268 and lng=26.1025 in the expected URL.
     */
    private fun fix(provider: String) = Location(provider).apply { latitude = 44.4268; longitude = 26.1025 }

    @Test
    fun startOpensHomePageWithBridge() {
        val activity = start()
        assertEquals(DASH, shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(webView(activity).settings.javaScriptEnabled)
        assertTrue(bridge(activity).isNativeTrackingAvailable())
    }

    @Test
    fun trackingSendsEachFixAndStops() {
        val activity = start()
        // A space, & and = check encoding: "a b&c" is sent as a+b%26c and "shop=1" as shop%3D1.
        bridge(activity).startTracking("a b&c", "shop=1")
        val controller = runService(activity)
        val service = controller.get()
        assertEquals("Courier Tracker", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(provider).size)
        }

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER))
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER))
        // Running the main looper delivers both fixes. Each one sends a request, hence two
        // identical URLs.
        shadowOf(Looper.getMainLooper()).idle()
        val sent = "${DASH}native-update.php?client=shop%3D1&token=a+b%26c&lat=44.4268&lng=26.1025"
        assertEquals(sent, Requests.next())
        assertEquals(sent, Requests.next())

        bridge(activity).stopTracking()
        // The stop intent reaches the same service instance as its second start command, with
        // start id 2.
        controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopTrackingWithNothingRunningStopsTheServiceItCreates() {
        val activity = start()
        bridge(activity).stopTracking()
        // A stop with nothing tracking still creates the service, and it must stop itself rather
        // than linger.
        assertTrue(shadowOf(runService(activity).get()).isStoppedBySelf)
    }

    @Test
    fun loginIsKeptRegisteredAndCleared() {
        val bridge = bridge(start())
        assertFalse(bridge.isRegistered())
        bridge.saveLogin("+40 712&345")
        assertTrue(bridge.isRegistered())
        assertEquals("+40 712&345", bridge.getSavedPhone())
        var token = ""
        // The stub Task calls the listener at once, so token already holds this process's token at
        // the assert.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        assertEquals("${DASH}register-token.php?phone=%2B40+712%26345&token=$token", Requests.next())

        bridge.signOut()
        assertFalse(bridge.isRegistered())
        // After signOut the saved phone reads as an empty string, not null.
        assertEquals("", bridge.getSavedPhone())
    }

    @Test
    fun jobCompletedGoHomeAndCloseApp() {
        prefs.edit().putString("active_job_url", "${DASH}job/7").commit()
        val activity = start()
        assertEquals("${DASH}job/7", shadowOf(webView(activity)).lastLoadedUrl)
        // The pending job is set after start, so jobCompleted has to clear both keys.
        prefs.edit().putString("pending_job_url", "${DASH}job/8").commit()

        bridge(activity).jobCompleted()
        assertNull(prefs.getString("active_job_url", null))
        assertNull(prefs.getString("pending_job_url", null))
        bridge(activity).goHome()
        assertEquals(DASH, shadowOf(webView(activity)).lastLoadedUrl)

        bridge(activity).closeApp()
        // closeApp also sends the stop action to the tracking service before the activity
        // finishes.
        assertEquals(LocationForegroundService.ACTION_STOP, shadowOf(activity).nextStartedService.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun jobPushOpensAtNextStart() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "no job")))
        assertNull(prefs.getString("pending_job_url", null))

        service.onMessageReceived(RemoteMessage(mapOf("url" to "${DASH}job/9")))
        assertEquals("${DASH}job/9", shadowOf(webView(start())).lastLoadedUrl)
        assertEquals("${DASH}job/9", prefs.getString("active_job_url", null))
        assertNull(prefs.getString("pending_job_url", null))
    }

    @Test
    fun newTokenIsRegisteredOnlyForSavedPhone() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("ignored")
        prefs.edit().putString("registered_phone", "0712").commit()
        // "t&1" is sent as t%261. The first call, made with no phone, sends nothing.
        service.onNewToken("t&1")
        // Requests go out in order, so the first one shows that the token without a phone was not sent.
        assertEquals("${DASH}register-token.php?phone=0712&token=t%261", Requests.next())
    }
}
