package com.alpha.development.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The checks run in a fixed order, and the first one that fails sets its message and returns
    // without changing any check-in state.
    if (!officeLoaded.isOfficeLoaded()) {
        errorMessage.setErrorMessage("Office settings not loaded yet. Please check your internet connection and try again.")
        return
    }
    if (!inGeofence.isInGeofence()) {
        errorMessage.setErrorMessage("You are outside the office location. Please move closer to the office to check in.")
        return
    }
    
    // Check if check-in is too early (more than early check-in window hours before check-in time)
    val isTooEarly = checkInTimeOffice.isBeforeCheckInWindow(earlyCheckInWindowHours)
    if (isTooEarly) {
        val checkInTimeMinutes = timeToMinutes(checkInTimeOffice.getCheckInTimeOffice())
        // Clamps at midnight rather than wrapping to the previous day. For example, 09:30 with a
        // 3-hour window gives 570 - 180 = 390 minutes, shown as 06:30, while 02:00 gives a
        // negative value that becomes 00:00.
        val earliestCheckInMinutes = (checkInTimeMinutes - (earlyCheckInWindowHours * 60)).coerceAtLeast(0)
        val earliestCheckInHour = earliestCheckInMinutes / 60
        val earliestCheckInMin = earliestCheckInMinutes % 60
        val earliestCheckInTime = String.format(Locale.getDefault(), "%02d:%02d", earliestCheckInHour, earliestCheckInMin)
        errorMessage.setErrorMessage("Check-in opens at $earliestCheckInTime (3 hours before check-in time). Please try again later.")
        return
    }
    
    // Check if check-in time is over (after check-in time)
    if (checkInTimeOffice.isCheckInOver()) {
        errorMessage.setErrorMessage("You are late. Check-in time is over, you cannot check in. Please meet HR.")
        return
    }
    
    // If biometric is required, check if available and show prompt
    if (biometricRequired.isBiometricRequired()) {
        // Only strong biometrics count, so any other status, such as none enrolled or no hardware,
        // is treated as needing setup.
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // This only raises the flag that shows the prompt, so the check-in is not recorded
                // on this path.
                showBiometricPrompt.setShowBiometricPrompt(true)
            }
            else -> {
                biometricSetupRequired.setBiometricSetupRequired(true)
                errorMessage.setErrorMessage("Biometric authentication is required but not set up. Please set up biometric authentication first.")
            }
        }
    } else {
        // Proceed with normal check-in
        checkedIn.setCheckedIn(true)
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        checkInTime.setCheckInTime(time)
        // Clears any message left by an earlier rejected attempt.
        errorMessage.setErrorMessage("")
        // The check-in is saved locally before the remote call starts, and the local record does
        // not depend on the call's result.
        persistAttendance(
            attendancePrefs = attendancePrefs,
            today = today,
            checkedIn = checkedIn,
            checkedOut = checkedOut,
            checkInTime = checkInTime,
            checkOutTime = checkOutTime,
            isLate = isLate
        )
        val loc = currentLocation.getCurrentLocation()
        // An empty string is sent when no location fix is available.
        val locStr = if (loc != null) "${loc.latitude},${loc.longitude}" else ""
        // The call is not awaited, so this function returns before the remote check-in finishes.
        scope.launch {
            repository.checkIn(
                employeeId = user.uid,
                employeeName = user.name,
                date = today,
                checkInTime = checkInTime.getCheckInTime(),
                isLate = isLate.isLateCheckIn(),
                location = locStr
            )
        }
    }
}

private fun State<Float>.pulseValue() = value

@Composable
fun BiometricAuthenticationPrompt(
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    
    // Keyed on Unit, so the prompt is shown once each time this composable enters the composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        val activity = findActivity(context)
        // BiometricPrompt needs a FragmentActivity as its host.
        if (activity is FragmentActivity) {
            // The main executor makes the callbacks run on the main thread.
            val executor = ContextCompat.getMainExecutor(context)
            // The builder requires negative button text when device credentials are not allowed.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Authentication")
                .setSubtitle("Authenticate to check in")
                .setNegativeButtonText("Cancel")
                .build()
            
            val biometricPrompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        onSuccess()
                    }
                    
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Only ERROR_USER_CANCELED goes to onCancel, and every other error code
                        // passes its message to onError.
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            onError(errString.toString())
                        } else {
                            onCancel()
                        }
                    }
                    
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        // Don't show error on every failed attempt, just let user retry
                        // Error will be shown only if authentication fails completely
                    }
                }
            )
            
            biometricPrompt.authenticate(promptInfo)
        } else {
            onError("Activity not available")
        }
    }
}

/**
 * Unwraps nested ContextWrapper layers and returns null if no Activity is found.
 */
private fun findActivity(context: Context): Activity? {
    when (context) {
        is Activity -> return context
        is ContextWrapper -> return findActivity(context.baseContext)
        else -> return null
    }
}
