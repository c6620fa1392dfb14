/*
 * Username and password sign-in form; authentication, the loading flag and the error all belong to
 * the caller. The typed values live in rememberSaveable state, and the button hands the trimmed
 * username and the raw password to onLogin.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.textMuted

/**
 * Username and password form. Typing in either field clears a shown error; the button is disabled
 * while a login runs or a field is blank.
 */
@Composable
fun LoginScreen(
    onLogin: (String, String) -> Unit,
    isLoading: Boolean,
    error: String?,
    onClearError: () -> Unit,
) {
    // rememberSaveable keeps both values across configuration changes and saved-state restoration.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(appBg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("AttendX", color = brandPrimary, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Text("Sign in to continue", color = textMuted, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; if (error != null) onClearError() },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; if (error != null) onClearError() },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Any non-null error is shown, even an empty string, which then leaves only the extra
        // space.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = danger, fontSize = 13.sp)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { onLogin(username.trim(), password) },
            enabled = !isLoading && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandPrimary, contentColor = Color(0xFF003322)),
        ) {
            // The spinner replaces the label while loading and uses the same dark color as the
            // button content.
            if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFF003322), strokeWidth = 2.dp)
            else Text("Login", fontWeight = FontWeight.SemiBold)
        }
    }
}
