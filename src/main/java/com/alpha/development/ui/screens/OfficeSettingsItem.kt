/*
 * Shows the office settings entry as a card in a lazy list; tapping it switches the shared section
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.OfficeSettingsItem(selectedSection: MutableState<MiscSection>) {
    // The keyless remember builds the handler once, so it keeps writing to the first
    // selectedSection passed in.
    MiscCard(
        Icons.Default.LocationOn,
        "Office Settings",
        "Configure office location and working hours",
        remember { OfficeSettingsClick(selectedSection) }
    )
}
