/*
 * Writes each group that a flow emits into a Compose state holder.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.ChatGroup
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCollector(
    private val liveGroup: MutableState<ChatGroup?>
) : FlowCollector<ChatGroup?> {
    override suspend fun emit(updatedGroup: ChatGroup?) {
        // Null emissions are skipped, so the state keeps the last non-null group.
        updatedGroup?.let { liveGroup.value = it }
    }
}
