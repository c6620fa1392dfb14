package com.alpha.development.ui.components

import androidx.compose.runtime.Composable
import com.alpha.development.ui.theme.danger

/** A small "Offline" badge, drawn only while [isOffline]. */
@Composable
fun OfflineIndicator(isOffline: Boolean) {
    if (!isOffline) return
    Chip("Offline", danger)
}
