/*
 * Sends a new announcement built from Compose state holders through the repository and writes the
 * outcome back into those holders, so the screen recomposes with the status or error text.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.model.Announcement
import com.alpha.development.data.repository.FirebaseAuthRepository

internal suspend fun createAnnouncementAction(repo: FirebaseAuthRepository, createdBy: String,
    title: MutableState<String>,
    message: MutableState<String>,
    priority: MutableState<String>,
    isSending: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    announcements: MutableState<List<Announcement>>) {
    val result = repo.createAnnouncement(
        title.value,
        message.value,
        createdBy,
        priority.value
    )
    // Reset before the result branch, so sending ends on both success and error.
    isSending.value = false
    when (result) {
        is FirebaseAuthRepository.EmployeeResult.Success -> {
            statusMessage.value = result.message
            title.value = ""
            message.value = ""
            // Reloaded from the repository only after a successful create.
            announcements.value = repo.fetchAnnouncements()
        }
        is FirebaseAuthRepository.EmployeeResult.Error -> {
            errorMessage.value = result.message
        }
    }
}
