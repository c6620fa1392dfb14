/*
 * Builds a handler that sets the shared section state to user management.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

fun UserManagementClick(selectedSection: MutableState<MiscSection>): () -> Unit = {
    selectedSection.value = MiscSection.USER_MANAGEMENT
}
