/*
 * Holds the login screen's state for Compose and keeps a signed-in user across launches through
 * the "user_prefs" SharedPreferences. On creation it rebuilds the user from saved keys; login asks
 * FirebaseAuthRepository, saves the user's fields, then registers a messaging token before
 * publishing the user. Both paths share registerFcmToken, which never throws to its caller. Logout
 * wipes the saved keys and resets the state.
 */
package com.alpha.development.ui.viewmodel

import android.content.Context
import android.util.Log

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class LoginViewModel(private val context: Context) : ViewModel() {

    private val authRepository = FirebaseAuthRepository()

    /**
     * The default instance (not loading, no error, null user) stands for logged out, and logout
     * restores it.
     */
    data class LoginUiState(
        val isLoading: Boolean = false,
        val error: String? = null,
        val user: FirebaseAuthRepository.AppUser? = null
    )

    private val _uiState = mutableStateOf(LoginUiState())
    val uiState: State<LoginUiState> = _uiState

    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * The restore runs asynchronously in viewModelScope, so uiState can briefly show no user
     * before a saved session appears.
     */
    init {
        checkExistingAuth()
    }

    private fun checkExistingAuth() {
        viewModelScope.launch {
            val uid = prefs.getString("uid", null)
            val name = prefs.getString("name", null)
            val role = prefs.getString("role", null)
            val email = prefs.getString("email", null)
            val designation = prefs.getString("designation", null)
            val photoUrl = prefs.getString("photoUrl", null)
            
            Log.d("Auth", "SharedPreferences - uid: $uid, name: $name, role: $role")
            
            // A session needs uid, name and role; email, designation and photoUrl default to empty
            // strings, so a session with only those three keys still restores.
            if (uid != null && name != null && role != null) {
                _uiState.value = LoginUiState(
                    user = FirebaseAuthRepository.AppUser(uid, name, role, email ?: "", designation ?: "", photoUrl ?: "")
                )
                // Register FCM token for the restored session
                registerFcmToken(uid, role)
            }
        }
    }

    private suspend fun registerFcmToken(userId: String, role: String) {
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            Log.d("FCM", "Registering FCM token for role: $role, userId: $userId")
            // Matching ignores case, so "employee" takes the employee path while "Manager" or any
            // other role updates the admin token.
            if (role.equals("Employee", ignoreCase = true)) {
                authRepository.updateEmployeeFcmToken(userId, token)
            } else {
                // Any non-employee role
                authRepository.updateAdminFcmToken(userId, token)
            }
            // The token is saved only if fetching and the repository update did not throw; any
            // exception is only logged, so login and restore never fail because of messaging.
            prefs.edit().putString("fcm_token", token).apply()
        } catch (e: Exception) {
            Log.e("FCM", "FCM token registration failed: ${e.message}")
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            // Clearing the old error lets a retry show no stale message while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            when (val result = authRepository.login(username, password)) {
                is FirebaseAuthRepository.AuthResult.Success -> {
                    Log.d("Auth", "Login success - uid: ${result.user.uid}, name: ${result.user.name}, role: ${result.user.role}")
                    // Save login
                    prefs.edit().apply {
                        putString("uid", result.user.uid)
                        putString("name", result.user.name)
                        putString("role", result.user.role)
                        putString("email", result.user.email)
                        putString("designation", result.user.designation)
                        putString("photoUrl", result.user.photoUrl)
                        apply()
                    }

                    // Register FCM token
                    registerFcmToken(result.user.uid, result.user.role)
                    
                    // This runs after registerFcmToken returns, so isLoading stays true until
                    // token registration finishes or fails.
                    _uiState.value = _uiState.value.copy(isLoading = false, user = result.user)
                }
                is FirebaseAuthRepository.AuthResult.Error -> {
                    Log.e("Auth", "Login error: ${result.message}")
                    // copy keeps any earlier user, so a failed login does not clear it.
                    _uiState.value = _uiState.value.copy(isLoading = false, error = result.message)
                }
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
    fun logout() {
        authRepository.logout()
        // Clearing every key, fcm_token included, makes the next checkExistingAuth find no uid and
        // start logged out.
        prefs.edit().clear().apply()
        _uiState.value = LoginUiState()
    }
}
