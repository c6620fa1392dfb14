/*
 * Deletes one announcement by its id and then refreshes the Compose-held announcement list.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.model.Announcement
import com.alpha.development.data.repository.FirebaseAuthRepository

internal suspend fun deleteAnnouncementAction(repo: FirebaseAuthRepository, announcement: Announcement,
    announcements: MutableState<List<Announcement>>) {
    val result = repo.deleteAnnouncement(announcement.announcementId)
    // Any non-success result leaves the list as it was and reports nothing.
    if (result is FirebaseAuthRepository.EmployeeResult.Success) {
        announcements.value = repo.fetchAnnouncements()
    }
}
