/*
 * Submits a support ticket from the subject and message states and reports progress in the other
 * states. It clears old messages and raises the submitting flag first. It then shows success and
 * empties the form, or shows an error for a failed result or a thrown exception. The finally block
 * always lowers the flag.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.GhostAdminRepository

suspend fun submitSupportTicketFromScreen(
    repository: GhostAdminRepository,
    userId: String,
    userName: String,
    userEmail: String,
    isSubmittingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    subjectState: MutableState<String>,
    messageState: MutableState<String>,
) {
    isSubmittingState.value = true
    errorMessageState.value = null
    successMessageState.value = null

    try {
        val result = repository.submitSupportTicket(
            userId = userId,
            userName = userName,
            userEmail = userEmail,
            subject = subjectState.value,
            message = messageState.value,
        )
        if (result.isSuccess) {
            successMessageState.value = "Message sent successfully! We'll get back to you soon."
            subjectState.value = ""
            messageState.value = ""
        }
        result.onFailure {
            // A throwable without a message is shown as the text "null".
            errorMessageState.value = "Failed to send message: ${it.message}"
        }
    } catch (e: Exception) {
        errorMessageState.value = "Failed to send message: ${e.message}"
    } finally {
        isSubmittingState.value = false
    }
}
