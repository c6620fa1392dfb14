/*
 * Builds a handler that sets the shared section state to office settings.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

fun OfficeSettingsClick(selectedSection: MutableState<MiscSection>): () -> Unit = {
    selectedSection.value = MiscSection.OFFICE_SETTINGS
}
