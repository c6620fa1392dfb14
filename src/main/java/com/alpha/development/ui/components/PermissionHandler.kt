/*
 * Asks for a list of runtime permissions once, when first composed, and reports one all-or-nothing
 * outcome. PermissionHandler keeps only the permissions not yet granted and calls onAllGranted at
 * once if none remain; otherwise it launches the system request, and the result map picks between
 * onAllGranted and onDenied. The camera and location variants only fix the list.
 */
package com.alpha.development.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun PermissionHandler(
    permissions: List<String>,
    onAllGranted: () -> Unit,
    onDenied: () -> Unit = {}
) {
    val context = LocalContext.current
    // Seeded from the first permissions value only, since remember has no key, so later changes to
    // the parameter are ignored.
    var permissionsToRequest by remember { mutableStateOf(permissions) }
    
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissionsMap ->
            if (permissionsMap.values.all { it }) {
                onAllGranted()
            } else {
                onDenied()
            }
        }
    )
    
    LaunchedEffect(permissionsToRequest) {
        val notGranted = permissionsToRequest.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        
        if (notGranted.isEmpty()) {
            onAllGranted()
        } else {
            launcher.launch(notGranted.toTypedArray())
        }
    }
}

@Composable
fun CameraPermissionHandler(
    onGranted: () -> Unit,
    onDenied: () -> Unit = {}
) {
    PermissionHandler(
        permissions = listOf(Manifest.permission.CAMERA),
        onAllGranted = onGranted,
        onDenied = onDenied
    )
}

@Composable
fun LocationPermissionHandler(
    onGranted: () -> Unit,
    onDenied: () -> Unit = {}
) {
    // Both must be granted; granting only coarse location leads to onDenied.
    PermissionHandler(
        permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ),
        onAllGranted = onGranted,
        onDenied = onDenied
    )
}
