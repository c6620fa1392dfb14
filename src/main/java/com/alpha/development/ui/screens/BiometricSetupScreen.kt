/*
 * Lets an employee switch face and fingerprint check-in on or off and require biometrics at every
 * check-in, then save the three flags. The saved values are loaded into local state on entry, and
 * nothing is written until Save is pressed. enrollBiometric sets the face or fingerprint flag only
 * after the system biometric prompt succeeds. isEnrolling is shared by the prompt and the screen,
 * and it disables both biometric rows and Save while a prompt is open. enrollmentMessage carries
 * the prompt outcomes and the save result.
 */
package com.alpha.development.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.theme.AppBg
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/**
 * The employee's biometric choices (face, fingerprint, "biometric required"), loaded from and saved
 * to the employee's node. Reached from the check-in tab.
 */
@Composable
fun BiometricSetupScreen(user: AppUser, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val repository = remember { FirebaseAuthRepository() }
    val scope = rememberCoroutineScope()
    val faceEnabled = remember { mutableStateOf(false) }
    val fingerprintEnabled = remember { mutableStateOf(false) }
    val biometricRequired = remember { mutableStateOf(false) }
    val isEnrolling = remember { mutableStateOf(false) }
    val enrollmentMessage = remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }

    // System back calls onBack, the same as the arrow in the header.
    BackHandler(onBack = onBack)

    // Keyed on the uid, so the settings reload if a different user is shown. The result is taken
    // apart in order as face, fingerprint and required, and until it arrives all three switches
    // show off.
    LaunchedEffect(user.uid) {
        val (face, fingerprint, required) = repository.getBiometricSettings(user.uid)
        faceEnabled.value = face
        fingerprintEnabled.value = fingerprint
        biometricRequired.value = required
    }

    Box(modifier = Modifier.fillMaxSize().background(AppBg)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 56.dp, bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = TextPrimary)
                }
                Spacer(Modifier.width(8.dp))
                Text("Biometric setup", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text("Confirm face or fingerprint on this device, then save.", color = TextMuted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))

            Card(Modifier.fillMaxWidth()) {
                // The toggle handlers are remembered with no key, so each is built once and keeps
                // the same state holders. Those holders are remembered too, so they stay the same
                // objects.
                BiometricToggleRow(
                    "Face", "Unlock check-in with your face", faceEnabled.value, !isEnrolling.value,
                    remember { FaceToggle(context, isEnrolling, enrollmentMessage, fingerprintEnabled, faceEnabled) }
                )
                BiometricToggleRow(
                    "Fingerprint", "Unlock check-in with your fingerprint", fingerprintEnabled.value, !isEnrolling.value,
                    remember { FingerprintToggle(context, isEnrolling, enrollmentMessage, fingerprintEnabled, faceEnabled) }
                )
                // Unlike the other two rows, this one stays enabled while a prompt is open.
                BiometricToggleRow(
                    "Biometric required", "Ask for biometrics at every check-in", biometricRequired.value, true,
                    remember { BiometricRequiredToggle(biometricRequired) }
                )
            }

            if (enrollmentMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(enrollmentMessage.value, color = TextMuted, fontSize = 13.sp)
            }

            Spacer(Modifier.height(24.dp))
            // isSaving is set before the coroutine starts, so the button disables on the same tap.
            // The success and error messages both go to the same text line, and isSaving is
            // cleared after either.
            Button(
                onClick = {
                    isSaving = true
                    scope.launch {
                        val result = repository.updateBiometricSettings(
                            user.uid, faceEnabled.value, fingerprintEnabled.value, biometricRequired.value
                        )
                        enrollmentMessage.value = when (result) {
                            is FirebaseAuthRepository.EmployeeResult.Success -> result.message
                            is FirebaseAuthRepository.EmployeeResult.Error -> result.message
                        }
                        isSaving = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !isSaving && !isEnrolling.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary, contentColor = Color(0xFF003322))
            ) {
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF003322))
                } else {
                    Text("Save", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun BiometricToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The whole row handles the tap and carries the switch role, while the Switch gets a null
    // handler so it only shows the state. This gives one touch target and one accessibility node
    // instead of two.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = TextMuted, fontSize = 12.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF003322), checkedTrackColor = BrandPrimary)
        )
    }
}

/**
 * Turns face or fingerprint (type "Face" / "Fingerprint") on once the user passes a biometric
 * prompt on this device. Without usable biometrics the flag stays off and the message says why.
 */
fun enrollBiometric(
    context: Context,
    isEnrolling: MutableState<Boolean>,
    enrollmentMessage: MutableState<String>,
    fingerprintEnabled: MutableState<Boolean>,
    faceEnabled: MutableState<Boolean>,
    type: String
) {
    // Only strong biometrics are accepted here, and the prompt below is set to the same class, so
    // the check and the prompt agree.
    val status = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    if (status != BiometricManager.BIOMETRIC_SUCCESS) {
        // Having no biometric enrolled gets its own message pointing to the device settings. Every
        // other non-success status gets the hardware message.
        enrollmentMessage.value = if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            "No $type is enrolled on this device. Add one in the device settings first."
        } else {
            "This device has no usable biometric hardware for $type."
        }
        return
    }
    // BiometricPrompt needs a FragmentActivity. If none is found from the context, the flag stays
    // off and the user is asked to try again.
    val activity = findActivity(context) as? FragmentActivity
    if (activity == null) {
        enrollmentMessage.value = "$type setup needs the app window. Please try again."
        return
    }
    // isEnrolling is raised before the prompt, and each of the three callbacks lowers it again, so
    // the rows and Save come back however the prompt ends.
    isEnrolling.value = true
    enrollmentMessage.value = "Confirm your $type to enable it."
    // Success turns on only the flag for this type: "Face" sets faceEnabled and any other type
    // sets fingerprintEnabled. It never turns a flag off, and the change stays local until Save.
    val callback = BiometricAuthenticationCallback(
        onSuccess = {
            isEnrolling.value = false
            if (type == "Face") faceEnabled.value = true else fingerprintEnabled.value = true
            enrollmentMessage.value = "$type enabled. Save to keep it."
        },
        onError = { err ->
            isEnrolling.value = false
            enrollmentMessage.value = "$type not enabled: $err"
        },
        onCancel = {
            isEnrolling.value = false
            enrollmentMessage.value = "$type setup cancelled."
        }
    )
    // A negative button text is required when device credentials are not allowed, and build()
    // throws without it.
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Enable $type")
        .setSubtitle("Confirm it's you to use $type for check-in")
        .setNegativeButtonText("Cancel")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build()
    // The callbacks run on the main executor, so their state writes happen on the UI thread.
    BiometricPrompt(activity, ContextCompat.getMainExecutor(context), callback).authenticate(promptInfo)
}
