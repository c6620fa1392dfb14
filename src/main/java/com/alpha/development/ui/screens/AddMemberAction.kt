/*
 * Adds one user to a chat group through the repository, then shows a short toast that reports
 * success or failure.
 */
package com.alpha.development.ui.screens

class AddMemberAction(
    private val chatRepository: com.alpha.development.data.repository.ChatRepository,
    private val group: com.alpha.development.data.model.ChatGroup,
    private val userId: String,
    private val context: android.content.Context,
    private val displayName: String
) {
    suspend operator fun invoke() {
        val res = chatRepository.addMemberToGroup(group.groupId, userId)
        // Only isSuccess of the result is checked, so every failure shows the same generic text
        // with no error detail.
        android.widget.Toast.makeText(
            context,
            if (res.isSuccess) "$displayName added" else "Failed to add member",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
