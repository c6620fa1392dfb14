/*
 * Shows one employee's profile in an alert dialog and renders nothing when it is closed or has no
 * employee. The details appear as "label: value" lines in a fixed order, skipping blank fields.
 * Edit calls onEdit without closing the dialog, so the caller decides what stays visible.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.Employee
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.theme.textMuted

/** An employee's profile; Edit hands over to the edit sheet. */
@Composable
fun DetailedEmployeeViewDialog(employee: Employee?, isOpen: Boolean, onClose: () -> Unit, onEdit: () -> Unit = {}) {
    // Both conditions are checked before anything is composed, so a null employee never reaches
    // the fields below.
    if (!isOpen || employee == null) return
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Profile") },
        text = {
            Column {
                // A blank full name gives "?" to the avatar instead of an empty string.
                Avatar(employee.fullName.ifBlank { "?" }, size = 64, gradient = true, photoUrl = employee.profileImage)
                Spacer(Modifier.height(8.dp))
                Text(employee.fullName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Pairs with a blank value are dropped. For example, an employee with no phone or
                // address shows six lines at most.
                listOf(
                    "ID" to employee.employeeId, "Username" to employee.username, "Email" to employee.email,
                    "Phone" to employee.phone, "Department" to employee.department,
                    "Designation" to employee.designation, "Role" to employee.role, "Address" to employee.address,
                ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                    Text("$label: $value", color = textMuted, fontSize = 13.sp)
                }
            }
        },
        confirmButton = { Button(onClick = onEdit) { Text("Edit") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } }
    )
}
