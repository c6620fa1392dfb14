/*
 * Builds a handler that sets the shared section state to admin management.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

fun AdminManagementClick(selectedSection: MutableState<MiscSection>): () -> Unit = {
    selectedSection.value = MiscSection.ADMIN_MANAGEMENT
}
