package com.alpha.development.ui.screens

internal class GroupCollector(
    private val liveGroup: androidx.compose.runtime.MutableState<com.alpha.development.data.model.ChatGroup?>
) : kotlinx.coroutines.flow.FlowCollector<com.alpha.development.data.model.ChatGroup?> {
    override suspend fun emit(updatedGroup: com.alpha.development.data.model.ChatGroup?) {
        // Null emissions are ignored, so the last known group stays shown.
        updatedGroup?.let { liveGroup.value = it }
    }
}
