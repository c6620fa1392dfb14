/*
 * Thin get and set functions wrap Compose MutableState holders owned by the attendance screen, so
 * each read or write goes through one place and a write to value notifies any composable reading
 * that holder. persistAttendance reads five of those holders and stores them with the current date
 * in SharedPreferences. The time checks format the device clock as HH:mm, turn it and the office
 * times into minutes since midnight with timeToMinutes, and compare them. The office time holders
 * must contain a colon-separated hour and minute before any time check runs, or parsing throws.
 */
package com.alpha.development.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Top-level helpers for the attendance screen. They cover reading and writing the
// screen's state holders, saving attendance to preferences, and comparing clock
// times against office check-in and check-out windows.
private fun getCheckedIn(checkedIn: MutableState<Boolean>): Boolean {
    // Private getters like this one can only be called in this file, where persistAttendance uses
    // them to read state it is given.
    return checkedIn.value
} fun setCheckedIn(checkedIn: MutableState<Boolean>, value: Boolean) {
    checkedIn.value = value
} private fun getCheckedOut(checkedOut: MutableState<Boolean>): Boolean {
    return checkedOut.value
} fun setCheckedOut(checkedOut: MutableState<Boolean>, value: Boolean) {
    checkedOut.value = value
} internal fun getInGeofence(inGeofence: MutableState<Boolean>): Boolean {
    return inGeofence.value
} fun setInGeofence(inGeofence: MutableState<Boolean>, value: Boolean) {
    inGeofence.value = value
} fun getIsLate(isLate: MutableState<Boolean>): Boolean {
    return isLate.value
} fun setIsLate(isLate: MutableState<Boolean>, value: Boolean) {
    isLate.value = value
} private fun getShowCheckoutWarning(showCheckoutWarning: MutableState<Boolean>): Boolean {
    return showCheckoutWarning.value
} fun setShowCheckoutWarning(showCheckoutWarning: MutableState<Boolean>, value: Boolean) {
    showCheckoutWarning.value = value
} fun getCheckInTime(checkInTime: MutableState<String>): String {
    return checkInTime.value
} fun setCheckInTime(checkInTime: MutableState<String>, value: String) {
    checkInTime.value = value
} fun getCheckOutTime(checkOutTime: MutableState<String>): String {
    return checkOutTime.value
} fun setCheckOutTime(checkOutTime: MutableState<String>, value: String) {
    checkOutTime.value = value
} private fun getErrorMessage(errorMessage: MutableState<String>): String {
    return errorMessage.value
} internal fun setErrorMessage(errorMessage: MutableState<String>, value: String) {
    errorMessage.value = value
} private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean {
    return isLoading.value
} private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
} internal fun getCurrentLocation(currentLocation: MutableState<LatLng?>): LatLng? {
    return currentLocation.value
} fun setCurrentLocation(currentLocation: MutableState<LatLng?>, value: LatLng?) {
    currentLocation.value = value
} private fun getShowBiometricPrompt(showBiometricPrompt: MutableState<Boolean>): Boolean {
    return showBiometricPrompt.value
} internal fun setShowBiometricPrompt(showBiometricPrompt: MutableState<Boolean>, value: Boolean) {
    showBiometricPrompt.value = value
} internal fun getBiometricRequired(biometricRequired: MutableState<Boolean>): Boolean {
    return biometricRequired.value
} private fun setBiometricRequired(biometricRequired: MutableState<Boolean>, value: Boolean) {
    biometricRequired.value = value
} private fun getBiometricSetupRequired(biometricSetupRequired: MutableState<Boolean>): Boolean {
    return biometricSetupRequired.value
} fun setBiometricSetupRequired(biometricSetupRequired: MutableState<Boolean>, value: Boolean) {
    biometricSetupRequired.value = value
} fun persistAttendance(attendancePrefs: SharedPreferences, today: String, checkedIn: MutableState<Boolean>, checkedOut: MutableState<Boolean>, checkInTime: MutableState<String>, checkOutTime: MutableState<String>, isLate: MutableState<Boolean>) {
    // The date is written next to the flags so stored state can be matched to a day; apply()
    // updates the in-memory preferences at once and writes to disk in the background without
    // reporting failure.
    attendancePrefs.edit()
        .putString("date", today)
        .putBoolean("checkedIn", getCheckedIn(checkedIn))
        .putBoolean("checkedOut", getCheckedOut(checkedOut))
        .putString("checkInTime", getCheckInTime(checkInTime))
        .putString("checkOutTime", getCheckOutTime(checkOutTime))
        .putBoolean("isLate", getIsLate(isLate))
        .apply()
} fun getOfficeLocation(officeLocation: MutableState<LatLng?>): LatLng? {
    // Returns null until setOfficeLocation stores a position, so callers must handle a missing
    // office.
    return officeLocation.value
} fun setOfficeLocation(officeLocation: MutableState<LatLng?>, value: LatLng?) {
    officeLocation.value = value
} fun getGeofenceRadius(geofenceRadius: MutableState<Double>): Double {
    return geofenceRadius.value
} fun setGeofenceRadius(geofenceRadius: MutableState<Double>, value: Double) {
    geofenceRadius.value = value
} internal fun getCheckInTimeOffice(checkInTimeOffice: MutableState<String>): String {
    return checkInTimeOffice.value
} fun setCheckInTimeOffice(checkInTimeOffice: MutableState<String>, value: String) {
    checkInTimeOffice.value = value
} private fun getCheckOutTimeOffice(checkOutTimeOffice: MutableState<String>): String {
    return checkOutTimeOffice.value
} fun setCheckOutTimeOffice(checkOutTimeOffice: MutableState<String>, value: String) {
    checkOutTimeOffice.value = value
} internal fun getOfficeLoaded(officeLoaded: MutableState<Boolean>): Boolean {
    return officeLoaded.value
} fun setOfficeLoaded(officeLoaded: MutableState<Boolean>, value: Boolean) {
    officeLoaded.value = value
} private fun getOfficeLoadFailed(officeLoadFailed: MutableState<Boolean>): Boolean {
    return officeLoadFailed.value
} fun setOfficeLoadFailed(officeLoadFailed: MutableState<Boolean>, value: Boolean) {
    officeLoadFailed.value = value
} internal fun timeToMinutes(time: String): Int {
    // No checks are made: "08:30" gives 8 * 60 + 30 = 510, a value without a colon throws
    // IndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and any third part
    // such as seconds is ignored.
    val parts = time.split(":")
    return parts[0].toInt() * 60 + parts[1].toInt()
} internal fun isCheckInOver(checkInTimeOffice: MutableState<String>): Boolean {
    // A new formatter is built on each call rather than shared, since SimpleDateFormat keeps
    // mutable state.
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    val currentTime = sdf.format(Date())
    // The comparison is strict: with office check-in at 09:00 (540), the clock at 09:00 is not
    // over and 09:01 (541) is; there is no wrap past midnight.
    return timeToMinutes(currentTime) > timeToMinutes(getCheckInTimeOffice(checkInTimeOffice))
} internal fun isBeforeCheckInWindow(earlyCheckInWindowHours: Int, checkInTimeOffice: MutableState<String>): Boolean {
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    val currentTime = sdf.format(Date())
    val checkInMinutes = timeToMinutes(getCheckInTimeOffice(checkInTimeOffice))
    // With check-in at 09:00 (540) and a 2-hour window, the window opens at 420 (07:00), so 06:59
    // (419) is too early. A window longer than the check-in minutes gives a negative start, and
    // then this is never true.
    val windowStartMinutes = checkInMinutes - (earlyCheckInWindowHours * 60)
    return timeToMinutes(currentTime) < windowStartMinutes
} internal fun canCheckOut(checkOutTimeOffice: MutableState<String>): Boolean {
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    val currentTime = sdf.format(Date())
    // Uses >=, so with office check-out at 17:00 (1020) checking out is allowed from 17:00
    // exactly; times after midnight compare as early and return false.
    return timeToMinutes(currentTime) >= timeToMinutes(getCheckOutTimeOffice(checkOutTimeOffice))
}
