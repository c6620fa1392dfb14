/*
 * Holds the app's Compose UI behind four gates in a fixed order: notification permission, fine
 * location permission, an enabled GPS provider, and a splash sync, before showing the main app.
 * Each gate is an observable Compose state flag. Permission launchers, the settings round-trip and
 * lifecycle checks update these flags, and the composition then moves to the next gate on its own.
 * Notification taps, whether they start the activity or arrive while it is running, become
 * navigation or incoming-call requests. Notification channels are registered on every onCreate.
 */
package com.alpha.development

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alpha.development.ui.AttendXApp
import com.alpha.development.ui.screens.SplashScreen
import com.alpha.development.ui.theme.ScifyAttendXTheme

class MainActivity : FragmentActivity() {
    /**
     * All four flags start false and live only in this instance. Reading .value inside setContent
     * makes the UI recompose whenever a check or launcher callback assigns a new value. A
     * recreated activity starts with fresh flags, so it re-checks the permissions and shows the
     * splash again.
     */
    private var notificationGranted = mutableStateOf(false)
    private var locationGranted = mutableStateOf(false)
    private var gpsEnabled = mutableStateOf(false)
    private var splashDone = mutableStateOf(false)

    /**
     * Launchers are registered as property initializers so they exist before the activity is
     * started, as registerForActivityResult requires. A denial only writes false, so the same
     * screen stays up and the button can be tapped again.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notificationGranted.value = isGranted
    }

    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        locationGranted.value = isGranted
    }

    /**
     * The settings screen returns no useful result code, so the callback ignores it and reads the
     * GPS provider state again.
     */
    private val enableGpsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        checkGpsStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Create notification channels
        createNotificationChannels()

        // Handle notification intent once; a recreated activity has already acted on it.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        // Check permissions on startup
        checkPermissions()

        // Branches are checked top-down, so only the first unmet gate shows. For example, if
        // notifications are granted but location is denied, the location screen appears. Once that
        // permission is granted, the GPS check decides what comes next.
        setContent {
            ScifyAttendXTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Show permission screens first
                    if (!notificationGranted.value) {
                        PermissionRequiredScreen(
                            title = "Notification Permission Required",
                            message = "This app needs notification permission to send you updates.",
                            buttonText = "Grant Permission",
                            onRequestPermission = {
                                requestNotificationPermission()
                            }
                        )
                    } else if (!locationGranted.value) {
                        PermissionRequiredScreen(
                            title = "Location Permission Required",
                            message = "This app needs location access to verify your attendance location.",
                            buttonText = "Grant Permission",
                            onRequestPermission = {
                                requestLocationPermission()
                            }
                        )
                    } else if (!gpsEnabled.value) {
                        PermissionRequiredScreen(
                            title = "GPS Required",
                            message = "Please enable GPS/Location services to use this app.",
                            buttonText = "Open Settings",
                            onRequestPermission = {
                                openGpsSettings()
                            }
                        )
                    } else if (!splashDone.value) {
                        // Once the splash reports its sync is complete, the flag flips and the
                        // next recomposition shows AttendXApp.
                        SplashScreen(onSyncComplete = { splashDone.value = true })
                    } else {
                        // All permissions granted - show the main app
                        AttendXApp()
                    }
                }
            }
        }
    }

    /**
     * setIntent replaces the stored intent so later getIntent calls see this notification rather
     * than the launch one. The new intent is then handled right away, because onCreate does not
     * run again.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Branch order sets precedence. A call needs a callId; without one the method returns and
     * ignores any chat or work extras. Any non-null groupId wins over work. For example, notifType
     * "work_assigned" with groupId "g1" opens chat with "g1". A null notifType fails the
     * startsWith test through the == true comparison.
     */
    private fun handleNotificationIntent(intent: android.content.Intent?) {
        intent ?: return
        val workId = intent.getStringExtra("workId")
        val groupId = intent.getStringExtra("groupId")
        val notifType = intent.getStringExtra("notifType")
        when {
            notifType == "incoming_call" -> {
                val callId = intent.getStringExtra("callId") ?: return
                // Missing caller details fall back to empty strings, or "Unknown" for the name, so
                // only callId is required.
                val callerId = intent.getStringExtra("callerId") ?: ""
                val callerName = intent.getStringExtra("callerName") ?: "Unknown"
                val callerPhoto = intent.getStringExtra("callerPhoto") ?: ""
                val calleeId = intent.getStringExtra("calleeId") ?: ""
                com.alpha.development.util.NavigationEvents.requestIncomingCall(
                    callId, callerId, callerName, callerPhoto, calleeId
                )
            }
            notifType == "chat" || intent.getBooleanExtra("openChat", false) || groupId != null ->
                com.alpha.development.util.NavigationEvents.request("chat", groupId)
            notifType?.startsWith("work") == true || workId != null ->
                com.alpha.development.util.NavigationEvents.request("work", workId)
        }
    }

    private fun createNotificationChannels() {
        // Channels exist only from API 26. Creating a channel whose ID already exists does not
        // change the importance, lights or vibration that users already have, so edits to those
        // settings reach new installs only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)

            // Chat messages channel - with high importance
            val chatChannel = NotificationChannel(
                "attendx_chat",
                "Chat Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for chat messages with reply support"
                enableLights(true)
                enableVibration(true)
            }

            // General notifications channel
            val generalChannel = NotificationChannel(
                "attendx_general",
                "General Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for attendance and work assignments"
            }

            // Custom tones channel for Ghost Admin
            val customTonesChannel = NotificationChannel(
                "attendx_custom_tones",
                "Ghost Admin Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Important alerts from Ghost Admin with custom sounds"
                enableLights(true)
                enableVibration(true)
            }

            // Incoming call channel
            val callChannel = NotificationChannel(
                "attendx_calls",
                "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming voice calls"
                enableLights(true)
                enableVibration(true)
                setBypassDnd(true)
            }

            notificationManager.createNotificationChannel(chatChannel)
            notificationManager.createNotificationChannel(generalChannel)
            notificationManager.createNotificationChannel(customTonesChannel)
            notificationManager.createNotificationChannel(callChannel)
        }
    }

    /**
     * Below API 33 this check can report not granted. In that case the notification screen
     * appears, and its button marks the permission granted without a prompt.
     */
    private fun checkPermissions() {
        notificationGranted.value = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        locationGranted.value = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // onResume also runs this check at startup, so it runs twice; both runs only read state.
        checkGpsStatus()
    }

    /**
     * Only the GPS provider counts, so a device with network-only location still sees the GPS
     * screen.
     */
    private fun checkGpsStatus() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        gpsEnabled.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Before API 33 there is no runtime notification prompt to show, so the flag is set directly.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            notificationGranted.value = true
        }
    }

    private fun requestLocationPermission() {
        requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun openGpsSettings() {
        enableGpsLauncher.launch(android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * This catches GPS being switched on or off from outside the app, such as quick settings,
     * while the activity was paused.
     */
    override fun onResume() {
        super.onResume()
        // Re-check GPS status when returning to app
        checkGpsStatus()
    }
}
