/*
 * Shows the chat groups entry as a card in a lazy list; tapping it switches the shared section
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.ChatGroupsItem(selectedSection: MutableState<MiscSection>) {
    // The keyless remember keeps the handler, and its first selectedSection, across
    // recompositions.
    MiscCard(
        Icons.Default.Chat,
        "Chat Groups",
        "Manage chat groups",
        remember { ChatGroupsClick(selectedSection) }
    )
}
