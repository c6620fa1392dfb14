/*
 * Collects a subject and a message in a SettingsOverlay form. Sending launches
 * submitSupportTicketFromScreen in a coroutine and hands it the user details together with the
 * MutableState holders themselves, not their current values, so any change it makes to them shows
 * on screen. The button text and its enabled state follow isSubmitting, and SettingsStatus shows
 * whatever success or error text is held at the time.
 */
package com.alpha.development.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.sp
import com.alpha.development.data.repository.GhostAdminRepository
import com.alpha.development.ui.theme.TextMuted
import kotlinx.coroutines.launch

/** Sends a support message (subject and text) from the signed-in user. */
@Composable
fun SupportScreen(currentUserId: String, currentUserName: String, currentUserEmail: String, onBack: () -> Unit) {
    // Remembered so that one repository instance lives across recompositions.
    val repository = remember { GhostAdminRepository() }
    val scope = rememberCoroutineScope()
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }

    SettingsOverlay("Support & Help", onBack) {
        Text("Tell us what went wrong or what you need.", color = TextMuted, fontSize = 13.sp)
        SettingsField("Subject", subject.value, { subject.value = it })
        SettingsField("Message", message.value, { message.value = it }, singleLine = false)
        // The button is enabled only when no send is running and both fields hold more than
        // whitespace.
        SettingsButton(
            text = if (isSubmitting.value) "Sending..." else "Send Message",
            enabled = !isSubmitting.value && subject.value.isNotBlank() && message.value.isNotBlank(),
        ) {
            // rememberCoroutineScope is cancelled when this screen leaves composition, so a send
            // still in progress is cancelled with it.
            scope.launch {
                submitSupportTicketFromScreen(repository, currentUserId, currentUserName, currentUserEmail,
                    isSubmitting, errorMessage, successMessage, subject, message)
            }
        }
        SettingsStatus(successMessage.value, errorMessage.value)
    }
}
