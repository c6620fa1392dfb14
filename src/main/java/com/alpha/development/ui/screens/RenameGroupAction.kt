/*
 * Renames a group through the repository. Its return value is ignored, so the user sees nothing on
 * success or failure.
 */
package com.alpha.development.ui.screens

class RenameGroupAction(
    private val chatRepository: com.alpha.development.data.repository.ChatRepository,
    private val group: com.alpha.development.data.model.ChatGroup,
    private val newName: String
) {
    suspend operator fun invoke() {
        chatRepository.renameGroup(group.groupId, newName)
    }
}
