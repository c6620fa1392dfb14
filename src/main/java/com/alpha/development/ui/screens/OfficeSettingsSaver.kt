/*
 * Builds an Office from the form's text states, saves it through the repository, and writes the
 * outcome back into state. Input that fails to parse is stored with a fallback value rather than
 * rejected. Every branch clears the saving flag, but this function never sets it to true itself.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.model.Office
import com.alpha.development.data.repository.FirebaseAuthRepository

suspend fun saveOfficeSettings(
    repository: FirebaseAuthRepository,
    officeNameState: MutableState<String>,
    addressState: MutableState<String>,
    latitudeState: MutableState<String>,
    longitudeState: MutableState<String>,
    geofenceRadiusState: MutableState<String>,
    checkInTimeState: MutableState<String>,
    checkOutTimeState: MutableState<String>,
    lunchTimeStartState: MutableState<String>,
    lunchTimeEndState: MutableState<String>,
    teaTimeStartState: MutableState<String>,
    teaTimeEndState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
    successMessageState: MutableState<String>,
    errorMessageState: MutableState<String>,
) {
    // Every save uses the same fixed officeId of "1".
    val requestedOffice = Office(
        officeId = "1",
        officeName = officeNameState.value,
        address = addressState.value,
        latitude = latitudeState.value.toDoubleOrNull() ?: 0.0,
        longitude = longitudeState.value.toDoubleOrNull() ?: 0.0,
        // Unparsable radius input falls back to 100
        geofenceRadius = geofenceRadiusState.value.toDoubleOrNull() ?: 100.0,
        checkInTime = checkInTimeState.value,
        checkOutTime = checkOutTimeState.value,
        lunchTimeStart = lunchTimeStartState.value,
        lunchTimeEnd = lunchTimeEndState.value,
        teaTimeStart = teaTimeStartState.value,
        teaTimeEnd = teaTimeEndState.value
    )

    // Suspends until the repository returns a result, so the states below change only after the
    // save finishes.
    val result = repository.saveOffice(requestedOffice)

    // Success and Error each carry a message for the user. Any other result only clears the saving
    // flag.
    if (result is FirebaseAuthRepository.EmployeeResult.Success) {
        isSavingState.value = false
        successMessageState.value = result.message
    } else if (result is FirebaseAuthRepository.EmployeeResult.Error) {
        isSavingState.value = false
        errorMessageState.value = result.message
    } else {
        isSavingState.value = false
    }
}
