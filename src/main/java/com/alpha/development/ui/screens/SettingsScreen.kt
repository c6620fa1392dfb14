/*
 * Draws the settings screen: a profile card, groups of tappable setting rows, a sign-out button
 * and a version label, plus a separate About dialog. SettingsScreen takes the signed-in AppUser
 * and one callback per row, and the private SettingRow only forwards taps to the callback it is
 * given, so what a row opens is decided by the caller. The only local state is the avatar photo
 * URL: it starts as the account photo and may be replaced after a one-off fetch of the employee
 * record for the current uid. The user's role decides both the label on the profile chip and
 * whether the admin section appears. AboutDialog shares only the theme colours with the screen and
 * reports every way of closing through its single onDismiss callback.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Domain
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.components.SectionHeader
import com.alpha.development.ui.theme.border
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.info
import com.alpha.development.ui.theme.surface1
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary

/**
 * Every callback except onLogout defaults to an empty lambda, so a row whose action is not
 * supplied still renders and shows the tap ripple but does nothing.
 */
@Composable
fun SettingsScreen(
    user: AppUser,
    onLogout: () -> Unit,
    onEditProfile: () -> Unit = {},
    onChangePassword: () -> Unit = {},
    onNotifications: () -> Unit = {},
    onOfficeSettings: () -> Unit = {},
    onAnnouncements: () -> Unit = {},
    onAttendanceRecords: () -> Unit = {},
    onSupport: () -> Unit = {},
    onAbout: () -> Unit = {},
) {
    // Wrapping the repository in remember keeps one instance across recompositions instead of
    // building a new one each time the screen redraws.
    val repo = remember { FirebaseAuthRepository() }
    // The remember has no key, so user.photoUrl is read only on first composition; after that the
    // value changes only when the effect below assigns it.
    var myPhoto by remember { mutableStateOf(user.photoUrl) }
    // Employees may have a profile image on their employee record that replaces the account photo.
    LaunchedEffect(user.uid) {
        // The role is lowercased before comparing, so "Employee" and "EMPLOYEE" both match;
        // because the effect is keyed on uid, a new uid cancels any running fetch and starts
        // another.
        if (user.role.lowercase() == "employee") {
            // A null employee record or a blank profileImage leaves the account photo in place;
            // assigning myPhoto updates state, which makes the Avatar redraw with the new URL.
            repo.fetchEmployee(user.uid)?.let { e -> if (e.profileImage.isNotBlank()) myPhoto = e.profileImage }
        }
    }
    // verticalScroll is applied before the paddings, so the 56dp top and 24dp bottom space scroll
    // together with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 56.dp, bottom = 24.dp),
    ) {
        Text("Settings", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))

        // The full package name is needed because material3's Card is also imported; this call
        // uses the app's own Card component.
        com.alpha.development.ui.components.Card(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(name = user.name, size = 56, gradient = true, photoUrl = myPhoto)
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the name and email all the width left over, which pushes the
                // role chip to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(user.name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // ifBlank also treats a whitespace-only email as missing and shows the
                    // placeholder.
                    Text(user.email.ifBlank { "No email" }, color = textMuted, fontSize = 12.sp)
                }
                val adminRole = user.role.lowercase() == "admin" || user.role.lowercase() == "ghost_admin"
                // Examples: role "Ghost_Admin" shows "Ghost_Admin" in its original case; role
                // "employee" with designation "developer" shows "Developer"; a blank designation
                // shows "Employee". Any non-admin role takes the designation branches.
                val displayRole = when {
                    adminRole -> user.role
                    user.designation.isNotBlank() -> user.designation.replaceFirstChar { it.uppercase() }
                    else -> "Employee"
                }
                // Admins get a chip in the brand colour and everyone else gets the info colour.
                Chip(
                    displayRole,
                    if (adminRole) brandPrimary else info
                )
            }
        }

        SectionHeader("Account")
        SettingRow(Icons.Outlined.Person, "Edit profile", onEditProfile)
        SettingRow(Icons.Outlined.Lock, "Change password", onChangePassword)
        SettingRow(Icons.Outlined.Notifications, "Notifications", onNotifications)

        // This repeats the adminRole test from the profile card, so the admin rows appear exactly
        // when the chip is in the brand colour; for other roles the rows are simply not composed.
        if (user.role.lowercase() == "admin" || user.role.lowercase() == "ghost_admin") {
            SectionHeader("Office (Admin)")
            SettingRow(Icons.Outlined.Domain, "Office Settings", onOfficeSettings)
            SettingRow(Icons.Outlined.Groups, "Attendance Records", onAttendanceRecords)
            SettingRow(Icons.Outlined.Campaign, "Announcements", onAnnouncements)
        }

        SectionHeader("Support")
        SettingRow(Icons.Outlined.HelpOutline, "Send us a message", onSupport)
        SettingRow(Icons.Outlined.Info, "About AttendX", onAbout)

        Spacer(Modifier.height(20.dp))
        // The container is the danger colour at 16% alpha and the text is full danger, which makes
        // a tinted button rather than a solid red one.
        Button(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = danger.copy(alpha = 0.16f), contentColor = danger),
        ) { Text("Sign out", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(16.dp))
        // align is available here because the Text sits inside Column's scope, and it centres only
        // this label.
        Text(
            "Acme AttendX · v1.0.0",
            Modifier.align(Alignment.CenterHorizontally),
            color = textMuted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Draws one full-width rounded row with an icon tile, a title and a chevron, and invokes onClick
 * when the row is tapped.
 */
@Composable
private fun SettingRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit = {},
) {
    // Order matters: the vertical padding comes first so the gap lies outside the shape; clip
    // comes before background and clickable so the fill and ripple stay inside the rounded
    // corners; the last padding is inner spacing.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(surface1)
            .border(1.dp, border.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(brandPrimary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the title text next to it already labels the
            // row.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = brandPrimary)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets long titles take the free space and keeps the chevron at the right edge.
        Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Icon(Icons.Outlined.ChevronRight, null, tint = textMuted)
    }
}

/**
 * Shows a scrollable card describing the app, with a Close button; the dialog is visible only
 * while this function is composed.
 */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // onDismissRequest fires on a back press or a tap outside the card, and the Close button below
    // calls the same onDismiss, so every way of closing reaches one callback.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surface1),
        ) {
            // Scrolling keeps the full text reachable when the dialog is taller than the screen.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Text("About AttendX", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Version 1.0.0", color = textMuted, fontSize = 11.sp)
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "AttendX is a corporate-grade employee attendance and task management " +
                        "platform built for the modern workplace. It pairs location-verified clock-in " +
                        "with daily/weekly/monthly task tracking, leave management, payroll, and " +
                        "real-time analytics — all in one place.",
                    color = textPrimary, fontSize = 12.sp, lineHeight = 17.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text("Key features", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Each feature line is followed by a 2dp spacer, so the list stays tight while
                // still keeping entries apart.
                listOf(
                    "• Admin clock-in / clock-out with offset-aware duration (e.g. tomorrow 9–11, today 11–1, after duty 1–3)",
                    "• Geofenced employee clock-in — only office Wi-Fi or geofenced office lat/long allowed",
                    "• Daily / weekly / monthly task assignment + automatic attendance feed",
                    "• Bill Receipt image upload + signature pad for verified utility bills",
                    "• AI-powered insights via Google Gemini",
                    "• Payroll generation + leave management",
                    "• Multi-office support with dynamic geofencing",
                ).forEach { Text(it, color = textMuted, fontSize = 11.sp, lineHeight = 16.sp); Spacer(Modifier.height(2.dp)) }
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Acme Solutions · Example City", color = textMuted, fontSize = 11.sp)
                    // The Close button sits opposite the footer text because the Row uses
                    // SpaceBetween.
                    Button(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brandPrimary),
                    ) { Text("Close", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
