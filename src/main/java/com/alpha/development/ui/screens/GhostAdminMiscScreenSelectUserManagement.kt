/*
 * A click handler that, each time it is invoked, passes the held section state and
 * MiscSection.USER_MANAGEMENT to setGhostAdminMiscSection.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

class GhostAdminMiscScreenSelectUserManagement(
    private val selectedSection: MutableState<MiscSection>
) : () -> Unit {
    override fun invoke() {
        setGhostAdminMiscSection(selectedSection, MiscSection.USER_MANAGEMENT)
    }
}
