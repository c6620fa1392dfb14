/*
 * Lets the signed-in account edit its name, email, phone, address and profile photo.
 * EditProfileScreen keeps each field in its own remembered MutableState, fills them from the admin
 * or employee profile for employeeId, and passes the states themselves to saveEmployeeProfile on
 * save. A picked photo goes through uploadProfilePhoto, which decodes, compresses and uploads the
 * image, then records the returned URL on the admin or employee record. Both the upload and the
 * save set isSaving first, and isSaving disables both buttons while it is true.
 */
package com.alpha.development.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alpha.development.data.repository.ChatRepository
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.theme.BrandPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plain pass-throughs over a MutableState's value. The setters write the state directly, so any
 * composable reading that state recomposes.
 */
fun getEditProfileFullName(s: MutableState<String>): String = s.value
fun getEditProfileEmail(s: MutableState<String>): String = s.value
fun getEditProfilePhone(s: MutableState<String>): String = s.value
fun getEditProfileAddress(s: MutableState<String>): String = s.value
fun setEditProfileIsSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setEditProfileSuccessMessage(s: MutableState<String>, v: String) { s.value = v }
fun setEditProfileErrorMessage(s: MutableState<String>, v: String) { s.value = v }

/** Edits the signed-in account's name, email, phone and address on its own node, and uploads a new profile photo. */
@Composable
fun EditProfileScreen(onBack: () -> Unit, employeeId: String, isAdmin: Boolean = false) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one repository reference instead of calling getInstance
    // again.
    val repo = remember { FirebaseAuthRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val fullName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photoUrl = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // Keyed on employeeId only: a new id refetches and overwrites any typed edits, while a change
    // of isAdmin alone does not refetch. A null profile leaves the fields as they are, which at
    // first is empty.
    LaunchedEffect(employeeId) {
        (if (isAdmin) repo.fetchAdminProfile(employeeId) else repo.fetchEmployee(employeeId))?.let {
            fullName.value = it.fullName
            email.value = it.email
            phone.value = it.phone
            address.value = it.address
            photoUrl.value = it.profileImage
        }
    }

    // GetContent hands back null when the picker is cancelled. In that case nothing changes and
    // isSaving is never set.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Messages are cleared before the upload starts so that an earlier result is not shown
        // beside the new one.
        isSaving.value = true
        successMessage.value = ""
        errorMessage.value = ""
        scope.launch {
            uploadProfilePhoto(context, repo, employeeId, isAdmin, uri)
                .onSuccess { photoUrl.value = it; successMessage.value = "Profile photo updated" }
                .onFailure { errorMessage.value = "Photo upload failed: ${it.message}" }
            // Runs after whichever of onSuccess or onFailure applied, which re-enables both
            // buttons.
            isSaving.value = false
        }
    }

    SettingsOverlay("Edit Profile", onBack) {
        Avatar(fullName.value, 96, photoUrl = photoUrl.value)
        // Disabled while saving, so a photo upload and a profile save cannot overlap through this
        // screen.
        TextButton(onClick = { photoPicker.launch("image/*") }, enabled = !isSaving.value) {
            Text("Change Photo", color = BrandPrimary)
        }
        SettingsField("Full Name", fullName.value, { fullName.value = it })
        SettingsField("Email", email.value, { email.value = it })
        SettingsField("Phone", phone.value, { phone.value = it })
        SettingsField("Address", address.value, { address.value = it })
        SettingsButton(if (isSaving.value) "Saving..." else "Save Profile", enabled = !isSaving.value) {
            // The state is set here, before launching, so the button is disabled from the very
            // next frame rather than only once the coroutine starts.
            isSaving.value = true
            successMessage.value = ""
            errorMessage.value = ""
            scope.launch {
                // The MutableStates are passed rather than their values, so saveEmployeeProfile
                // reads the current text and can write back the saving flag and the messages.
                saveEmployeeProfile(repo, employeeId, fullName, email, phone, address, isSaving,
                    successMessage, errorMessage, isAdmin)
            }
        }
        SettingsStatus(successMessage.value, errorMessage.value)
    }
}

/** Reads the picked image, sends it as JPEG to the backend's upload-media and saves the served URL. */
private suspend fun uploadProfilePhoto(
    context: Context,
    repo: FirebaseAuthRepository,
    employeeId: String,
    isAdmin: Boolean,
    uri: Uri,
): Result<String> {
    // The read and the upload run on the IO dispatcher inside runCatching. A missing stream, an
    // undecodable image or a failed upload all become a failure, and getOrElse returns that
    // failure at once.
    val url = withContext(Dispatchers.IO) {
        runCatching {
            // The result is null if the stream cannot be opened or if BitmapFactory cannot decode
            // its bytes. Either case hits error() and turns into "Cannot read the image".
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: error("Cannot read the image")
            // The object name is derived from the id, for example "E42" gives "profile_E42.jpg".
            // getOrThrow turns an upload failure into an exception that runCatching captures.
            ChatRepository.getInstance()
                .uploadMedia("profile_$employeeId.jpg", compressBitmap(bitmap), "image/jpeg")
                .getOrThrow()
        }
    }.getOrElse { return Result.failure(it) }
    // This runs back on the caller's dispatcher. Only an EmployeeResult.Error counts as a failure
    // here; any other result returns the uploaded URL as success.
    val saved = if (isAdmin) repo.updateAdminPhoto(employeeId, url) else repo.updateEmployeePhoto(employeeId, url)
    return if (saved is FirebaseAuthRepository.EmployeeResult.Error) Result.failure(Exception(saved.message))
    else Result.success(url)
}
