/*
 * Builds a handler that sets the shared section state to chat groups.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

fun ChatGroupsClick(selectedSection: MutableState<MiscSection>): () -> Unit = {
    selectedSection.value = MiscSection.CHAT_GROUPS
}
