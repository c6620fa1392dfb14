/*
 * Builds the app's dark palette as top-level colours and applies it by wrapping content in a
 * Material 3 dark colour scheme.
 */
package com.alpha.development.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours. Files name them in two spellings; both point at the same values.
val appBg = Color(0xFF0B1114)
val surface1 = Color(0xFF141C21)
val surface2 = Color(0xFF1D272D)
val border = Color(0xFF2A363D)
val brandPrimary = Color(0xFF5EE6A8)
val BrandPrimaryDk = Color(0xFF2DB37A)
val textPrimary = Color(0xFFEAF2EF)
val textMuted = Color(0xFF8C9A96)
val danger = Color(0xFFFF6B6B)
val info = Color(0xFF5AB4FF)
val warning = Color(0xFFFFC15A)
val AuroraLightPink = Color(0xFFFFB3D1)

@Composable
fun ScifyAttendXTheme(content: @Composable () -> Unit) {
    // Background and surface both map to appBg. In the scheme, surface2 appears only as
    // surfaceVariant. surface1, BrandPrimaryDk, warning and AuroraLightPink are not in the scheme,
    // so screens must name them directly.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = brandPrimary,
            onPrimary = Color(0xFF003322),
            secondary = info,
            background = appBg,
            onBackground = textPrimary,
            surface = appBg,
            onSurface = textPrimary,
            surfaceVariant = surface2,
            onSurfaceVariant = textMuted,
            outline = border,
            error = danger,
        ),
        content = content,
    )
}
