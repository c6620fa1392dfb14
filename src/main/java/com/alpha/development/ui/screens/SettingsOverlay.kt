/*
 * Shared building blocks for settings screens. SettingsOverlay lays out a full-screen scrolling
 * column that starts with SettingsTitle and then runs the caller's content. SettingsField,
 * SettingsButton and SettingsStatus give fields, the action button and result text a common look.
 * Screens such as NotificationsScreen and SupportScreen place these pieces inside the content
 * lambda, where the column's 12 dp spacing separates them. None of the pieces holds state; every
 * value and callback comes from the caller.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.theme.AppBg
import com.alpha.development.ui.theme.Border
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.TextPrimary

/** Full-screen settings overlay: a back arrow, a title and a scrolling column of content. */
@Composable
internal fun SettingsOverlay(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before the padding modifiers, so the padding belongs to the scrolled
    // content and moves with it; the background is applied first, so it fills the whole viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 56.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title is the column's first child, so it scrolls away with the content instead of
        // staying pinned.
        SettingsTitle(title, onBack)
        content()
    }
}

/**
 * Back arrow and a large bold title in one row; the auto-mirrored arrow flips direction in
 * right-to-left layouts.
 */
@Composable
internal fun SettingsTitle(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
        }
        Text(title, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Full-width outlined field. With password set, PasswordVisualTransformation masks only what is
 * drawn, while value and onValueChange still carry the plain text. singleLine defaults to true, so
 * multi-line input must be asked for, as the support message does.
 */
@Composable
internal fun SettingsField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    password: Boolean = false,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = BrandPrimary,
            unfocusedBorderColor = Border,
        ),
    )
}

/**
 * Full-width 48 dp brand-coloured button; with enabled false it is drawn disabled and onClick is
 * not called, which is how callers block empty or repeated submits.
 */
@Composable
internal fun SettingsButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary, contentColor = Color(0xFF003322)),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Shows the success text in the brand colour, else the error text in red; nothing when both are empty. */
@Composable
internal fun SettingsStatus(success: String?, error: String?) {
    // The error is checked first, so when both strings are set only the error shows; null and ""
    // are treated the same.
    if (!error.isNullOrEmpty()) Text(error, color = Danger, fontSize = 13.sp)
    else if (!success.isNullOrEmpty()) Text(success, color = BrandPrimary, fontSize = 13.sp)
}
