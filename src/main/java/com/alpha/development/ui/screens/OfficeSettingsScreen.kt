/*
 * Shows a scrolling form for editing one office record: its name, address, coordinates, geofence
 * radius and the check-in, check-out, lunch and tea times. Every field lives in local Compose
 * state that starts with defaults, and a one-time effect then asks the repository for a stored
 * office and, if one comes back, overwrites those defaults with it. The location button fills the
 * two coordinate fields through the location helper's callback. The save button turns the text
 * fields into an Office and hands it to the repository inside a coroutine. Error and success
 * notices appear as text above the save button, and two private composables draw the section
 * titles and the labelled text fields.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.Office
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.components.LocationHelper
import com.alpha.development.ui.theme.AppBg
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.Surface2
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import kotlinx.coroutines.launch

@Composable
fun OfficeSettingsScreen(
    onBack: () -> Unit = {},
) {
    // The context is read here only to build the location helper below.
    val context = LocalContext.current
    // remember keeps one helper and one repository while this screen stays in composition. Without
    // it, every recomposition, such as the one after each keystroke, would construct new
    // instances.
    val locationHelper = remember { LocationHelper(context) }
    val repository = remember { FirebaseAuthRepository() }
    // The scope is tied to this screen's composition, so a save still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    
    // Every field, numeric ones included, is held as a String, so the user can type partial values
    // such as "-" or "12." without them being rejected. Conversion to numbers happens only when
    // saving.
    var officeName by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // These defaults stay on screen until the load below finishes, and they remain if no office is
    // stored.
    var latitude by remember { mutableStateOf("0.0") }
    var longitude by remember { mutableStateOf("0.0") }
    var geofenceRadius by remember { mutableStateOf("100") }
    // While this is true, the location button is disabled and shows a spinner instead of its icon
    // and label.
    var isFetchingLocation by remember { mutableStateOf(false) }
    var checkInTime by remember { mutableStateOf("09:00") }
    var checkOutTime by remember { mutableStateOf("18:00") }
    var lunchTimeStart by remember { mutableStateOf("13:00") }
    var lunchTimeEnd by remember { mutableStateOf("14:00") }
    var teaTimeStart by remember { mutableStateOf("16:00") }
    var teaTimeEnd by remember { mutableStateOf("16:15") }
    // Disables the save button while a save is in flight, so a second tap cannot launch a parallel
    // save.
    var isSaving by remember { mutableStateOf(false) }
    // errorMessage is written by both the location fetch and the save. successMessage is written
    // only by the save. A null value hides the matching text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }

    // Load existing office data
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this block once when the screen enters composition. When the
        // result is null the defaults are kept. Anything typed before the fetch returns is
        // replaced by the stored values.
        val office = repository.fetchOffice()
        if (office != null) {
            officeName = office.officeName
            address = office.address
            // Doubles are turned back into text for editing. For example, 12.0 shows as
            // "12.0" and a radius of 150 shows as "150.0".
            latitude = office.latitude.toString()
            longitude = office.longitude.toString()
            geofenceRadius = office.geofenceRadius.toString()
            checkInTime = office.checkInTime
            checkOutTime = office.checkOutTime
            lunchTimeStart = office.lunchTimeStart
            lunchTimeEnd = office.lunchTimeEnd
            teaTimeStart = office.teaTimeStart
            teaTimeEnd = office.teaTimeEnd
        }
    }

    // The Box paints the app background behind the whole screen, and the Column inside it does the
    // scrolling.
    Box(modifier = Modifier.fillMaxSize().background(AppBg)) {
        // Padding comes after verticalScroll, so the 56dp top gap and the 100dp bottom gap scroll
        // with the content instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 56.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back arrow is a plain text glyph. onBack defaults to an empty lambda, so
                // tapping it does nothing unless the caller passes a handler.
                IconButton(onClick = onBack) {
                    Text("←", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(8.dp))
                Text("Office Settings", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(16.dp))
            Text("Configure office details and working hours", color = TextMuted, fontSize = 13.sp)

            Spacer(Modifier.height(24.dp))
            SectionHeader("Office Details")

            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Office Name",
                value = officeName,
                onValueChange = { officeName = it }
            )

            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Address",
                value = address,
                onValueChange = { address = it }
            )

            Spacer(Modifier.height(12.dp))
            // Latitude and longitude sit side by side, and weight(1f) on each column splits the
            // row width equally after the 8dp gap. They are built inline because InputField takes
            // no modifier through which a weight could be passed.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Latitude", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = latitude,
                        onValueChange = { latitude = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Longitude", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = longitude,
                        onValueChange = { longitude = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // The flag is set before the request so the button disables at once. The callback
            // clears it first, so the button comes back on both success and failure.
            Button(
                onClick = {
                    isFetchingLocation = true
                    locationHelper.getCurrentLocation { result ->
                        isFetchingLocation = false
                        // On success the result is destructured into two numbers and written as
                        // text. For example, 51.5 becomes "51.5". On failure the exception's
                        // localizedMessage is shown, and if that message is null the error line
                        // disappears.
                        result.onSuccess { (lat, lng) ->
                            latitude = lat.toString()
                            longitude = lng.toString()
                            // Only a stale error is cleared here. A success message from an
                            // earlier save stays visible.
                            errorMessage = null
                        }.onFailure { error ->
                            errorMessage = error.localizedMessage
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = !isFetchingLocation,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Surface2,
                    contentColor = TextPrimary
                )
            ) {
                if (isFetchingLocation) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = TextPrimary
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Fetch Current Location", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(12.dp))
            // The radius is typed as free text and becomes a number only at save time.
            InputField(
                label = "Geofence Radius (meters)",
                value = geofenceRadius,
                onValueChange = { geofenceRadius = it }
            )

            Spacer(Modifier.height(24.dp))
            SectionHeader("Working Hours")

            Spacer(Modifier.height(12.dp))
            // Smaller 16sp subheadings divide the section into working hours and break times.
            Text("Working Hours", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            InputField(
                label = "Check-in Time",
                value = checkInTime,
                onValueChange = { checkInTime = it }
            )
            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Check-out Time",
                value = checkOutTime,
                onValueChange = { checkOutTime = it }
            )

            Spacer(Modifier.height(16.dp))
            Text("Break Times", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            InputField(
                label = "Lunch Start",
                value = lunchTimeStart,
                onValueChange = { lunchTimeStart = it }
            )
            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Lunch End",
                value = lunchTimeEnd,
                onValueChange = { lunchTimeEnd = it }
            )
            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Tea Start",
                value = teaTimeStart,
                onValueChange = { teaTimeStart = it }
            )
            Spacer(Modifier.height(12.dp))
            InputField(
                label = "Tea End",
                value = teaTimeEnd,
                onValueChange = { teaTimeEnd = it }
            )

            // Each message brings its own spacer, so no empty gap is left when a message is null.
            errorMessage?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Danger, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            successMessage?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = BrandPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(24.dp))
            // Setting isSaving and clearing both messages happen synchronously in the click
            // handler. The button is therefore disabled, and stale text from an earlier attempt or
            // a location error is gone, before the coroutine starts.
            Button(
                onClick = {
                    isSaving = true
                    errorMessage = null
                    successMessage = null
                    scope.launch {
                        try {
                            // Blank or non-numeric coordinates are saved as 0.0, and a radius that
                            // is not a number falls back to 100. For example, "abc" becomes
                            // 0.0 and "12.5" stays 12.5. Time strings are saved exactly as typed,
                            // with no format check.
                            val office = Office(
                                officeName = officeName,
                                address = address,
                                latitude = latitude.toDoubleOrNull() ?: 0.0,
                                longitude = longitude.toDoubleOrNull() ?: 0.0,
                                geofenceRadius = geofenceRadius.toDoubleOrNull() ?: 100.0,
                                checkInTime = checkInTime,
                                checkOutTime = checkOutTime,
                                lunchTimeStart = lunchTimeStart,
                                lunchTimeEnd = lunchTimeEnd,
                                teaTimeStart = teaTimeStart,
                                teaTimeEnd = teaTimeEnd
                            )
                            // The repository call runs inside the launched coroutine, so the click
                            // handler returns immediately and the spinner is shown while it works.
                            val result = repository.saveOffice(office)
                            // saveOffice reports failure through its EmployeeResult. The catch below
                            // handles exceptions thrown instead. Both paths fall back to fixed
                            // text when the exception carries no message.
                            if (result is FirebaseAuthRepository.EmployeeResult.Success) {
                                successMessage = "Office settings saved successfully"
                            } else {
                                // The safe cast gives null for any result that is neither Success
                                // nor Error, and that case also ends on the fixed text.
                                errorMessage = (result as? FirebaseAuthRepository.EmployeeResult.Error)?.message ?: "Failed to save settings"
                            }
                        } catch (e: Exception) {
                            errorMessage = e.localizedMessage ?: "Unknown error"
                        } finally {
                            // Runs on every path, whether a Success result, an Error result or a
                            // thrown exception, so the save button is always re-enabled once the
                            // attempt ends.
                            isSaving = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !isSaving,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandPrimary,
                    contentColor = Color(0xFF003322)
                )
            ) {
                // While saving, the spinner replaces the icon and label, and the button keeps its
                // fixed 50dp height.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(0xFF003322)
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Save,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Save Settings", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws a section title at 18sp bold, larger than the 16sp subheadings and the 12sp field labels
 * used in the form.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Pairs a muted 12sp label with a single-line outlined text field that fills the available width.
 * The field holds no state of its own, so typed characters appear only if the caller's
 * onValueChange writes back into the remembered state that is passed in as value.
 */
@Composable
private fun InputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // singleLine keeps the field on one row, so the Enter key cannot insert a line break into
        // names, addresses or times.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
