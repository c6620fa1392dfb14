/*
 * Shows a splash screen that, on first composition, pushes the device's current messaging token to
 * the backend for the stored user, then calls onSyncComplete. The token is synced only when a
 * network reports internet capability. The user id comes from the repository and the role from
 * "user_prefs". The role picks either the employee or the admin token update. The callback runs
 * after a 500 ms pause whether the sync succeeds, is skipped or throws, so the caller is never
 * left waiting.
 */
package com.alpha.development.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.textPrimary
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun SplashScreen(
    onSyncComplete: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time.
    val repository = remember { FirebaseAuthRepository() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    
    // Keyed on Unit, so the sync runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                // When offline the whole sync is skipped, but the delay and callback below still
                // run.
                if (isNetworkAvailable(context)) {
                    // await suspends until the token task finishes; a failed task throws and lands
                    // in the catch below.
                    val currentToken = com.google.firebase.messaging.FirebaseMessaging.getInstance().token.await()
                    val uid = repository.getStoredUserId(context)
                    val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                    val role = prefs.getString("role", null)
                    
                    // Both the id and the role are required; if either is missing, nothing is
                    // written and the screen just proceeds.
                    if (uid != null && role != null) {
                        // Sync to appropriate node
                        if (role.equals("Employee", ignoreCase = true)) {
                            repository.updateEmployeeFcmToken(uid, currentToken)
                        } else {
                            repository.updateAdminFcmToken(uid, currentToken)
                        }
                    }
                }
                kotlinx.coroutines.delay(500)
                onSyncComplete()
            } catch (e: Exception) {
                kotlinx.coroutines.delay(500)
                onSyncComplete()
            }
        }
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "AttendX",
                color = brandPrimary,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Attendance Management",
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(32.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = brandPrimary
            )
        }
    }
}

/**
 * Reads only the INTERNET capability the active network reports, not actual reachability; no
 * active network or null capabilities yields false.
 */
private fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(network)
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
