/*
 * Shows the attendance tab, where a user checks in and out of the office for the current day.
 * Check-in is allowed only near the office, within the office time window and, when strong
 * biometrics are available, after a biometric or device-credential prompt. Day state lives in
 * MutableState holders created in AttendanceScreen. The delegated vars and the helper functions
 * (handleCheckIn, persistAttendance and the small getters and setters) read and write the same
 * holders, so a change made in a helper recomposes the screen. On start, state is restored from
 * shared preferences for today's date and then replaced by the server record if one exists, while
 * office location, radius and hours load from the repository over built-in defaults. Each check-in
 * or check-out is applied locally and saved to preferences first, then sent to the server; an
 * error result rolls it back and shows the message.
 */
package com.alpha.development.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.location.Location
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.components.LocationPermissionHandler
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.BrandPrimaryDk
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.Info
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AttendanceScreen(user: AppUser) {
    // The Context read here is used for preferences, the location client and the biometric
    // manager, and is captured by the effects below.
    val context = androidx.compose.ui.platform.LocalContext.current
    // This scope is tied to the composable, so coroutines launched on it, including the server
    // calls after check-in or check-out, are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps a single repository instance across recompositions instead of building a new
    // one each time the function reruns.
    val repository = remember { FirebaseAuthRepository() }
    // The ...State holders are handed to the helpers (handleCheckIn, attendanceCheckIn, ...) that
    // read and write them; the delegated vars read the same holders.
    val checkedInState = remember { mutableStateOf(false) }
    // Writing checkedIn writes checkedInState's value, because the delegate reads and writes that
    // holder; helpers given the holder see the same value.
    var checkedIn   by checkedInState
    val checkedOutState = remember { mutableStateOf(false) }
    var checkedOut  by checkedOutState
    val inGeofenceState = remember { mutableStateOf(false) }
    var inGeofence  by inGeofenceState
    val isLateState = remember { mutableStateOf(false) }
    var isLate      by isLateState
    // showCheckoutWarning is only written inside this function, so it needs no separate holder.
    var showCheckoutWarning by remember { mutableStateOf(false) }
    val checkInTimeState = remember { mutableStateOf("") }
    var checkInTime by checkInTimeState
    val checkOutTimeState = remember { mutableStateOf("") }
    var checkOutTime by checkOutTimeState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    var isLoading by remember { mutableStateOf(false) }
    val currentLocationState = remember { mutableStateOf<LatLng?>(null) }
    var currentLocation by currentLocationState
    val showBiometricPromptState = remember { mutableStateOf(false) }
    var showBiometricPrompt by showBiometricPromptState
    val biometricRequiredState = remember { mutableStateOf(false) }
    var biometricRequired by biometricRequiredState
    val biometricSetupRequiredState = remember { mutableStateOf(false) }
    var biometricSetupRequired by biometricSetupRequiredState
    // When true, the biometric setup screen replaces the whole tab through the early return
    // further down.
    var showBiometricSetup by remember { mutableStateOf(false) }

    // Today's attendance is cached locally in shared preferences.
    val attendancePrefs = remember {
        // MODE_PRIVATE keeps the file readable only by this app. The keys read below are date,
        // checkedIn, checkedOut, checkInTime, checkOutTime and isLate.
        context.getSharedPreferences("attendance_prefs", Context.MODE_PRIVATE)
    }
    val today = remember {
        // Computed once when the screen enters composition and remembered, so today keeps that
        // date for as long as the screen stays composed. Locale.US keeps the digits ASCII.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        // With no saved date the default cannot match today, so a first launch goes to the else
        // branch and clears the file.
        val savedDate = attendancePrefs.getString("date", "")
        if (savedDate == today) {
            // Restoring first lets the screen show the last known state right away, before the
            // server answers.
            checkedIn = attendancePrefs.getBoolean("checkedIn", false)
            checkedOut = attendancePrefs.getBoolean("checkedOut", false)
            checkInTime = attendancePrefs.getString("checkInTime", "") ?: ""
            checkOutTime = attendancePrefs.getString("checkOutTime", "") ?: ""
            isLate = attendancePrefs.getBoolean("isLate", false)
        } else {
            // New day — clear any stale attendance state
            attendancePrefs.edit().clear().apply()
        }
        // Then sync against the server for today's record.
        scope.launch {
            // A null result means the server has no record for today; the locally restored state
            // is then left as it is.
            val existing = repository.fetchAttendanceForDate(user.uid, today)
            if (existing != null) {
                // A server record always sets checkedIn and overwrites the check-in time and
                // lateness restored from preferences.
                checkedIn = true
                checkInTime = existing.checkInTime
                isLate = existing.isLate
                // An empty checkOutTime means the user is still checked in. checkedOut is then left
                // as restored locally.
                if (existing.checkOutTime.isNotEmpty()) {
                    checkedOut = true
                    checkOutTime = existing.checkOutTime
                }
                // Saves the merged state so the next launch today restores it without waiting for
                // the server.
                persistAttendance(
                    attendancePrefs, today, checkedInState, checkedOutState,
                    checkInTimeState, checkOutTimeState, isLateState
                )
            }
        }
    }
    
    // Office config loaded from Firebase with fallback defaults
    var officeLocation by remember { mutableStateOf(LatLng(8.8153904, 76.6640753)) }
    // Radius in metres, compared directly with Location.distanceBetween results.
    var geofenceRadius by remember { mutableStateOf(100.0) }
    // Office times are HH:mm strings. The lateness effect below compares them as text, so the
    // zero-padded form matters.
    val checkInTimeOfficeState = remember { mutableStateOf("09:00") }
    var checkInTimeOffice by checkInTimeOfficeState
    val checkOutTimeOfficeState = remember { mutableStateOf("18:00") }
    var checkOutTimeOffice by checkOutTimeOfficeState
    val officeLoadedState = remember { mutableStateOf(false) }
    // Set when the load attempt ends, whether it succeeded or not.
    var officeLoaded by officeLoadedState
    // Set when fetchOffice returns null; the default office values then stay in use.
    var officeLoadFailed by remember { mutableStateOf(false) }
    // remember keeps one client, so the callback registered in the effect below is removed from
    // the same client in onDispose.
    val fusedLocationClient: FusedLocationProviderClient = remember {
        LocationServices.getFusedLocationProviderClient(context)
    }
    // Used in the location effect to decide biometricRequired and passed to handleCheckIn for the
    // tap-time check.
    val biometricManager = remember { BiometricManager.from(context) }

    // Request location permission
    LocationPermissionHandler(
        onGranted = {},
        onDenied = {}
    )

    // Load office settings from Firebase on mount (with defaults as fallback)
    LaunchedEffect(Unit) {
        // Both this scope and the effect's scope end when the composable leaves, so the load stops
        // with the screen.
        scope.launch {
            // A null from fetchOffice becomes a failed Result, so both outcomes run through the
            // same onSuccess and onFailure chain.
            val result = repository.fetchOffice()?.let { Result.success(it) } ?: Result.failure(Exception("No office settings"))
            result.onSuccess { settings ->
                officeLocation = LatLng(settings.latitude, settings.longitude)
                geofenceRadius = settings.geofenceRadius
                checkInTimeOffice = settings.checkInTime
                checkOutTimeOffice = settings.checkOutTime
            }.onFailure {
                // If Firebase fails, keep defaults (don't throw error)
                officeLoadFailed = true
            }
            // officeLoaded becomes true on failure too, so handleCheckIn's first gate passes and
            // check-in is judged against the default office.
            officeLoaded = true
        }
    }

    // Get current location and check geofence from server-loaded office config
    DisposableEffect(officeLocation, geofenceRadius) {
        // Kept outside the if so onDispose can reach it; it stays null when permission is missing
        // and nothing was registered.
        var locationCallback: LocationCallback? = null

        // Either fine or coarse permission is enough. Permission is read only when this effect
        // starts or restarts: on first composition and when the office values change.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            // High accuracy with frequent updates (every 3s, at most every 1.5s).
            val locationRequest = com.google.android.gms.location.LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
                3000L
            ).setMinUpdateIntervalMillis(1500L).build()

            // Receives each batch of fixes and uses only the newest one.
            val callback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // A batch without a last location is ignored and the previous state is kept.
                    val location = locationResult.lastLocation ?: return
                    currentLocation = LatLng(location.latitude, location.longitude)

                    // distanceBetween writes the distance in metres into the first element of the
                    // array.
                    val distance = FloatArray(1)
                    Location.distanceBetween(
                        location.latitude, location.longitude,
                        officeLocation.latitude, officeLocation.longitude,
                        distance
                    )
                    // Example: with the default radius of 100.0, a fix 87.4 m away sets inGeofence
                    // true, and one 112 m away sets it false.
                    inGeofence = distance[0] <= geofenceRadius
                }
            }
            // Stored so onDispose can unregister this exact callback.
            locationCallback = callback

            try {
                // Instant first fix from the cache (no need to wait on GPS), then
                // keep refreshing live.
                fusedLocationClient.lastLocation.addOnSuccessListener { lastLoc ->
                    if (lastLoc != null) {
                        // The cached fix may be old; the next live callback overwrites both
                        // values.
                        currentLocation = LatLng(lastLoc.latitude, lastLoc.longitude)

                        val distance = FloatArray(1)
                        Location.distanceBetween(
                            lastLoc.latitude, lastLoc.longitude,
                            officeLocation.latitude, officeLocation.longitude,
                            distance
                        )
                        inGeofence = distance[0] <= geofenceRadius
                    }
                }
                // Updates are delivered on the main looper, so the state writes in the callback
                // happen on the main thread.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest, callback, Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // Location permission missing; no updates.
            }
        }

        // Biometrics are used only when strong biometric authentication is available
        val biometricCheck = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        // Re-evaluated each time the effect starts. When strong biometrics are not available,
        // biometricRequired is false and handleCheckIn records the check-in without a prompt.
        biometricRequired = biometricCheck == BiometricManager.BIOMETRIC_SUCCESS

        onDispose {
            // Unregisters the callback on leaving composition and before each restart, so only one
            // callback is registered at a time.
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        }
    }

    // Check if user is late (only when not checked in yet)
    LaunchedEffect(checkInTimeOffice, checkedIn) {
        // Only before check-in, so a lateness flag restored from preferences or the server is not
        // recomputed.
        if (!checkedIn) {
            // Locale.US keeps the digits ASCII so the text comparison below orders times
            // correctly.
            val currentTime = SimpleDateFormat("HH:mm", Locale.US).format(Date())
            // Zero-padded HH:mm strings sort in time order. At 09:05 with office time 09:00,
            // "09:05" > "09:00" is true and isLate becomes true; at 08:59 it is false. The effect
            // reruns only when checkInTimeOffice or checkedIn changes, not as the clock moves on.
            isLate = currentTime > checkInTimeOffice
        }
    }

    // Hours before the office check-in time from which check-in opens.
    val earlyCheckInWindowHours = 3

    // Biometric prompt for check-in
    if (showBiometricPrompt) {
        // The prompt composable starts authentication once when it enters composition. Every
        // callback here clears showBiometricPrompt, which removes it, so a later tap can show it
        // again.
        BiometricAuthenticationPrompt(
            onSuccess = {
                showBiometricPrompt = false
                checkedIn = true
                checkInTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                // The prompt may have been open across the office time, so lateness is taken now.
                isLate = isCheckInOver(checkInTimeOfficeState)
                errorMessage = ""
                persistAttendance(attendancePrefs, today, checkedInState, checkedOutState, checkInTimeState, checkOutTimeState, isLateState)

                val loc = currentLocation
                val locString = if (loc != null) "${loc.latitude},${loc.longitude}" else ""
                scope.launch {
                    // The record is keyed by the user's uid. The location is "lat,lng"
                    // from the latest fix, or empty when none has arrived yet.
                    val result = attendanceCheckIn(repository, user, today, locString, checkInTimeState, isLateState)
                    // A check-in the server did not store is undone, so the user sees why and can retry.
                    if (result is FirebaseAuthRepository.EmployeeResult.Error) {
                        // Clearing checkedIn reruns the lateness effect above, which recomputes
                        // isLate for the next attempt.
                        checkedIn = false; checkInTime = ""; errorMessage = result.message
                        // Saving again keeps preferences in line with the rolled-back state, so a
                        // restart does not show a check-in the server never stored.
                        persistAttendance(attendancePrefs, today, checkedInState, checkedOutState, checkInTimeState, checkOutTimeState, isLateState)
                    }
                }
            },
            onCancel = {
                showBiometricPrompt = false
                errorMessage = "Biometric authentication cancelled."
            },
            onError = { err ->
                showBiometricPrompt = false
                errorMessage = "Biometric authentication failed: $err"
            }
        )
    }

    // Raised by handleCheckIn when biometrics are required but canAuthenticate no longer reports
    // success at tap time.
    if (biometricSetupRequired) {
        // "Set up" hides this dialog and opens the biometric setup screen. Dismissing outside the
        // dialog only hides it.
        AlertDialog(
            onDismissRequest = { biometricSetupRequired = false },
            confirmButton = {
                TextButton(onClick = { biometricSetupRequired = false; showBiometricSetup = true }) {
                    Text("Set up")
                }
            },
            dismissButton = {
                TextButton(onClick = remember { DismissBiometricSetup(biometricSetupRequiredState) }) {
                    Text("OK")
                }
            },
            title = {
                Text("Biometric setup required")
            },
            text = {
                Text("Biometric authentication is required for check-in. Please enable biometrics or device credentials in settings.")
            }
        )
    }

    // Soft pulsing halo so the check-in button feels alive. The halo is only
    // drawn while the user is able to check in; otherwise the transition runs
    // without a visual effect on the static circle.
    val pulseTransition = rememberInfiniteTransition(label = "pulse")
    // pulse goes from 1 to 1.18 over 1400 ms and back, repeating forever; only the halo rings
    // below read it.
    val pulse by pulseTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // While open, the setup screen takes the tab's place; the effects above (location updates
    // included) stay alive.
    if (showBiometricSetup) {
        // Returning here skips the rest of the composition, so neither the check-in UI nor the
        // check-out dialog is shown until onBack clears the flag.
        BiometricSetupScreen(user, onBack = { showBiometricSetup = false })
        return
    }

    // verticalScroll comes before the padding modifiers, so the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 56.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Check in",
            color = TextPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Start)
        )
        // checkedOut comes first because checkedIn stays true after check-out; the order decides
        // which message wins.
        Text(
            text = when {
                checkedOut -> "You've completed today's attendance"
                checkedIn -> "You're checked in. Tap to check out after $checkOutTimeOffice"
                inGeofence -> "Tap when you're at the office"
                else -> "Move into the office area to check in"
            },
            color = TextMuted,
            fontSize = 13.sp,
            modifier = Modifier.align(Alignment.Start)
        )

        // Shows whatever message the last failed step set. A successful check-in clears it with an
        // empty string.
        if (errorMessage.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Surface(
                color = Danger.copy(alpha = 0.10f),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(12.dp)
                ) {
                    Icon(Icons.Outlined.Warning, null, tint = Danger, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(errorMessage, color = Danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(40.dp))

        // Circular check-in button with pulsing halo and location pin
        Box(
            modifier = Modifier.size(240.dp),
            contentAlignment = Alignment.Center
        ) {
            // Halo behind (only while ready to check in and not yet acted)
            val halo = inGeofence && !checkedIn && !checkedOut
            // The outer ring draws from 220 dp up to about 259.6 dp. The inner ring goes from 180
            // × 0.95 = 171 dp to about 201.8 dp. Scale affects only drawing, so the 240 dp box
            // keeps its layout size.
            if (halo) {
                Box(
                    modifier = Modifier
                        .size(220.dp)
                        .scale(pulse)
                        .clip(CircleShape)
                        .background(BrandPrimary.copy(alpha = 0.08f))
                )
                Box(
                    modifier = Modifier
                        .size(180.dp)
                        .scale(pulse * 0.95f)
                        .clip(CircleShape)
                        .background(BrandPrimary.copy(alpha = 0.14f))
                )
            }
            // Grey once checked out, blue while checked in, brand colours inside the zone, and
            // grey again outside it.
            Box(
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .background(
                        brush = when {
                            checkedOut -> Brush.linearGradient(listOf(Color(0xFF555555), Color(0xFF333333)))
                            checkedIn -> Brush.linearGradient(listOf(Info, Color(0xFF2E8FCC)))
                            inGeofence -> Brush.linearGradient(listOf(BrandPrimary, BrandPrimaryDk))
                            else -> Brush.linearGradient(listOf(Color(0xFF555555), Color(0xFF333333)))
                        }
                    )
                    .clickable(
                        enabled = !checkedOut,
                        onClick = {
                            if (checkedIn) {
                                // The check-out time gate runs on each tap, before the
                                // confirmation dialog can open.
                                if (!canCheckOut(checkOutTimeOfficeState)) {
                                    errorMessage = "Check-out is not allowed before $checkOutTimeOffice. Please wait until the official check-out time."
                                } else {
                                    showCheckoutWarning = true
                                }
                            } else {
                                // The holders are passed rather than values, so handleCheckIn can
                                // update screen state from its click handler and from its
                                // coroutine. Arguments are positional and follow its parameter
                                // order.
                                handleCheckIn(
                                    earlyCheckInWindowHours, biometricManager, scope,
                                    officeLoadedState, errorMessageState, inGeofenceState, checkInTimeOfficeState,
                                    biometricRequiredState, showBiometricPromptState, biometricSetupRequiredState,
                                    checkedInState, checkInTimeState, attendancePrefs, today, checkedOutState,
                                    checkOutTimeState, isLateState, currentLocationState, repository, user
                                )
                            }
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The spinner shows while the office load is pending. After a failure,
                    // officeLoaded and officeLoadFailed are both true, so the pin icon returns.
                    if (isLoading || (!officeLoaded && !officeLoadFailed)) {
                        CircularProgressIndicator(modifier = Modifier.size(38.dp), color = Color(0xFF003322))
                    } else {
                        Icon(
                            imageVector = Icons.Filled.LocationOn,
                            contentDescription = null,
                            tint = Color(0xFF003322),
                            modifier = Modifier.size(38.dp)
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Office load status outranks attendance state, so after a failed load the
                    // label reads "No connection" even when the user is checked in.
                    Text(
                        text = when {
                            isLoading -> "Checking..."
                            !officeLoaded && !officeLoadFailed -> "Loading…"
                            officeLoadFailed -> "No connection"
                            checkedOut -> "Done for today"
                            checkedIn -> "Tap to check out"
                            inGeofence -> "Tap to check in"
                            else -> "Out of zone"
                        },
                        color = Color(0xFF003322),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.height(40.dp))

        // Office location and distance to it
        Card(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(BrandPrimary.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.MyLocation, null, tint = BrandPrimary)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Office location", color = TextPrimary, fontWeight = FontWeight.SemiBold)
                    val location = currentLocation
                    // Recomputed on every recomposition from the latest fix. Double.MAX_VALUE
                    // marks that no fix has arrived yet.
                    val distance = if (location != null) {
                        val results = FloatArray(1)
                        Location.distanceBetween(
                            location.latitude, location.longitude,
                            officeLocation.latitude, officeLocation.longitude,
                            results
                        )
                        results[0].toDouble()
                    } else {
                        Double.MAX_VALUE
                    }
                    // While waiting for a fix, MAX_VALUE exceeds any radius, so the waiting text
                    // is drawn in the Danger colour.
                    Text(
                        text = when {
                            distance == Double.MAX_VALUE -> "Getting location..."
                            // "%.0f" rounds to whole metres, so 87.4 m shows as 87m.
                            distance <= geofenceRadius -> "Within office area (${String.format("%.0f", distance)}m)"
                            else -> "Outside office area (${String.format("%.0f", distance)}m)"
                        },
                        color = if (distance <= geofenceRadius) BrandPrimary else Danger,
                        fontSize = 12.sp
                    )
                }
                // The icon follows inGeofence from the location callback, while the text above
                // uses the distance computed here; both use the same office values.
                Icon(
                    imageVector = if (inGeofence) Icons.Outlined.CheckCircle else Icons.Outlined.LocationOff,
                    contentDescription = null,
                    tint = if (inGeofence) BrandPrimary else Danger,
                    modifier = Modifier.size(24.dp)
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // Today's check-in time and office hours
        Card(Modifier.fillMaxWidth()) {
            Column {
                Text("Today", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (checkInTime.isNotEmpty()) checkInTime else "--:--",
                        color = TextPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The lateness chip appears only once a check-in time exists.
                    if (checkInTime.isNotEmpty()) {
                        Chip(
                            if (isLate) "Late" else "On time",
                            if (isLate) Danger else BrandPrimary
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Shows the loaded office hours, or the defaults when loading failed.
                Text(
                    "Office hours: $checkInTimeOffice - $checkOutTimeOffice",
                    color = TextMuted,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // Opens the same setup screen as the dialog's "Set up" button.
        TextButton(onClick = { showBiometricSetup = true }) {
            Text("Biometric setup", color = BrandPrimary, fontWeight = FontWeight.SemiBold)
        }
    }

    // Confirming records check-out locally and in preferences first, then sends the check-out time
    // to the server.
    if (showCheckoutWarning) {
        // Confirming sets checkedOut before the server call and leaves checkedIn true; the status
        // branches above rely on that pair.
        AlertDialog(
            onDismissRequest = { showCheckoutWarning = false },
            confirmButton = {
                TextButton(onClick = {
                    showCheckoutWarning = false
                    checkedOut = true
                    checkOutTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    persistAttendance(attendancePrefs, today, checkedInState, checkedOutState, checkInTimeState, checkOutTimeState, isLateState)
                    scope.launch {
                        // A check-out the server did not store is undone, so it can be retried.
                        val result = checkOutAttendance(repository, user, today, checkOutTimeState)
                        if (result is FirebaseAuthRepository.EmployeeResult.Error) {
                            // Clearing checkedOut re-enables the button and brings back the
                            // check-out label and colour.
                            checkedOut = false; checkOutTime = ""; errorMessage = result.message
                            // Saves the rolled-back state so a restart today does not show a
                            // check-out the server never stored.
                            persistAttendance(attendancePrefs, today, checkedInState, checkedOutState, checkInTimeState, checkOutTimeState, isLateState)
                        }
                    }
                }) {
                    Text("Check out")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCheckoutWarning = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Check out")
            },
            text = {
                Text("Are you sure you want to check out for today?")
            }
        )
    }
}

/**
 * Draws nothing itself. It starts a system BiometricPrompt once, when it enters composition, and
 * reports results through onSuccess, onCancel or onError, all called on the main thread.
 */
@Composable

private fun BiometricAuthenticationPrompt(
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit
) {
    // BiometricPrompt needs a FragmentActivity. With any other context this returns here: nothing
    // is shown and no callback runs.
    val activity = androidx.compose.ui.platform.LocalContext.current as? FragmentActivity ?: return
    
    LaunchedEffect(Unit) {
        val biometricManager = BiometricManager.from(activity)
        
        // Device credentials count here too, unlike the BIOMETRIC_STRONG-only check in
        // AttendanceScreen. Statuses not listed fall through, and authentication is still
        // attempted.
        when (biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // Authentication available
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                onError("No biometric hardware available. Attendance will not be recorded.")
                return@LaunchedEffect
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                onError("Biometric hardware unavailable")
                return@LaunchedEffect
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                onError("No biometric or device credentials enrolled.\nPlease set up device security in settings.\nAttendance will not be recorded until authentication is available.")
                return@LaunchedEffect
            }
        }

        // The main executor delivers callbacks on the main thread, so the caller's lambdas may
        // write Compose state directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                // Called for an attempt the sensor rejected. It is routed to onError, which in
                // AttendanceScreen clears the prompt flag and shows the message.
                override fun onAuthenticationFailed() {
                    onError("Authentication failed. Please try again.")
                }

                override fun onAuthenticationError(errorCode: Int, errorString: CharSequence) {
                    when (errorCode) {
                        // A user cancel goes to onCancel. ERROR_NO_SPACE gets a fixed message, and
                        // any other code passes the system's text through.
                        BiometricPrompt.ERROR_USER_CANCELED -> onCancel()
                        BiometricPrompt.ERROR_NO_SPACE -> onError("Not enough storage")
                        else -> onError(errorString.toString())
                    }
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authenticate to check in")
            .setDescription("Biometric authentication required")
            .setDeviceCredentialAllowed(true)
            .build()

        // Inside LaunchedEffect(Unit), this is called once each time the composable enters
        // composition.
        biometricPrompt.authenticate(promptInfo)
    }
}

/**
 * Validates a check-in attempt and either shows the biometric prompt or records the check-in
 */
private fun handleCheckIn(
    earlyCheckInWindowHours: Int,
    biometricManager: BiometricManager,
    scope: CoroutineScope,
    officeLoaded: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    inGeofence: MutableState<Boolean>,
    checkInTimeOffice: MutableState<String>,
    biometricRequired: MutableState<Boolean>,
    showBiometricPrompt: MutableState<Boolean>,
    biometricSetupRequired: MutableState<Boolean>,
    checkedIn: MutableState<Boolean>,
    checkInTime: MutableState<String>,
    attendancePrefs: SharedPreferences,
    today: String,
    checkedOut: MutableState<Boolean>,
    checkOutTime: MutableState<String>,
    isLate: MutableState<Boolean>,
    currentLocation: MutableState<LatLng?>,
    repository: FirebaseAuthRepository,
    user: AppUser
) {
    // The checks run in a fixed order, and the first failing one sets a message and stops: office
    // loaded, inside the geofence, not too early, not past check-in time, then biometrics.
    if (!getOfficeLoaded(officeLoaded)) {
        setErrorMessage(errorMessage, "Office settings not loaded yet. Please check your internet connection and try again.")
        return
    }
    if (!getInGeofence(inGeofence)) {
        setErrorMessage(errorMessage, "You are outside the office location. Please move closer to the office to check in.")
        return
    }
    
    // Check if check-in is too early (more than early check-in window hours before check-in time)
    val isTooEarly = isBeforeCheckInWindow(earlyCheckInWindowHours, checkInTimeOffice)
    // Only this branch needs the earliest allowed time, so it is worked out here just to build the
    // message.
    if (isTooEarly) {
        val checkInTimeMinutes = timeToMinutes(getCheckInTimeOffice(checkInTimeOffice))
        // Example: office time 09:00 is 540 minutes, and 540 − 3 × 60 = 360 gives 06:00. For
        // 02:00, 120 − 180 = −60 is clamped to 0, giving 00:00.
        val earliestCheckInMinutes = (checkInTimeMinutes - (earlyCheckInWindowHours * 60)).coerceAtLeast(0)
        val earliestCheckInHour = earliestCheckInMinutes / 60
        val earliestCheckInMin = earliestCheckInMinutes % 60
        // %02d pads to two digits, so 6 hours and 0 minutes prints as 06:00.
        val earliestCheckInTime = String.format(Locale.getDefault(), "%02d:%02d", earliestCheckInHour, earliestCheckInMin)
        setErrorMessage(errorMessage, "Check-in opens at $earliestCheckInTime (3 hours before check-in time). Please try again later.")
        return
    }
    
    // Check if check-in time is over (after check-in time)
    if (isCheckInOver(checkInTimeOffice)) {
        // Here a time past the office check-in time blocks check-in outright instead of only
        // marking it late.
        setErrorMessage(errorMessage, "You are late. Check-in time is over, you cannot check in. Please meet HR.")
        return
    }
    
    // If biometric is required, check if available and show prompt
    if (getBiometricRequired(biometricRequired)) {
        // Rechecked at tap time, since availability may have changed after the location effect set
        // biometricRequired.
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                setShowBiometricPrompt(showBiometricPrompt, true)
            }
            else -> {
                // Opens the setup dialog in AttendanceScreen together with the error banner.
                setBiometricSetupRequired(biometricSetupRequired, true)
                setErrorMessage(errorMessage, "Biometric authentication is required but not set up. Please set up biometric authentication first.")
            }
        }
    } else {
        // Proceed with normal check-in
        setCheckedIn(checkedIn, true)
        // The check-in time is taken at the tap, because this path has no prompt in between.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        setCheckInTime(checkInTime, time)
        setErrorMessage(errorMessage, "")
        // The check-in is saved locally before the remote call starts; a failed call undoes it.
        persistAttendance(
            attendancePrefs = attendancePrefs,
            today = today,
            checkedIn = checkedIn,
            checkedOut = checkedOut,
            checkInTime = checkInTime,
            checkOutTime = checkOutTime,
            isLate = isLate
        )
        // The latest fix as "lat,lng", or an empty string when no fix has arrived.
        val loc = getCurrentLocation(currentLocation)
        val locStr = if (loc != null) "${loc.latitude},${loc.longitude}" else ""
        scope.launch {
            // isLate is sent as the lateness effect last computed it; this path does not recompute
            // it, unlike the biometric path in AttendanceScreen.
            val result = repository.checkIn(
                employeeId = user.uid,
                employeeName = user.name,
                date = today,
                checkInTime = getCheckInTime(checkInTime),
                isLate = getIsLate(isLate),
                location = locStr
            )
            // Rollback: clears the check-in and its time, shows the server's message and saves the
            // cleared state, so the next tap starts over.
            if (result is FirebaseAuthRepository.EmployeeResult.Error) {
                setCheckedIn(checkedIn, false); setCheckInTime(checkInTime, ""); setErrorMessage(errorMessage, result.message)
                persistAttendance(attendancePrefs, today, checkedIn, checkedOut, checkInTime, checkOutTime, isLate)
            }
        }
    }
}

private fun State<Float>.pulseValue() = value

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. A wrapper
 * around a wrapper around an Activity returns that Activity after two steps; a context that is
 * neither kind returns null.
 */
internal fun findActivity(context: Context): Activity? {
    when (context) {
        is Activity -> return context
        is ContextWrapper -> return findActivity(context.baseContext)
        else -> return null
    }
}
