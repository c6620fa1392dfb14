/*
 * Shows the user management entry as a card in a lazy list; tapping it switches the shared section
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.UserManagementItem(selectedSection: MutableState<MiscSection>) {
    // The keyless remember builds the handler once, so later recompositions reuse it and its first
    // selectedSection.
    MiscCard(
        Icons.Default.PersonAdd,
        "User Management",
        "Create, ban, suspend users",
        remember { UserManagementClick(selectedSection) }
    )
}
