/*
 * Stores the group passed in as the selected chat group, replacing any earlier one; it never
 * resets it to null.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.ChatGroup

private class SelectChatGroupAction(private val selectedChatGroup: MutableState<ChatGroup?>) : (ChatGroup) -> Unit {
    override fun invoke(group: ChatGroup) {
        selectedChatGroup.value = group
    }
}
