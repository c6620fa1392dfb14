/*
 * Shows the admin management entry as a card in a lazy list; tapping it switches the shared
 * section state.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.AdminManagementItem(selectedSection: MutableState<MiscSection>) {
    // The keyless remember builds the handler once, so it keeps writing to the first
    // selectedSection passed in.
    MiscCard(
        Icons.Default.AdminPanelSettings,
        "Admin Management",
        "Create, edit, delete, suspend admins",
        remember { AdminManagementClick(selectedSection) }
    )
}
