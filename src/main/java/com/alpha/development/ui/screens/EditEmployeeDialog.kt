/*
 * Edits an employee's fields in an alert dialog and hands a trimmed copy of the employee back to
 * the caller. Each field is a remembered MutableState, so typing triggers recomposition, and the
 * validation error is worked out again from those fields on every pass. Save is enabled only when
 * that error is empty. The dialog never closes itself: closing happens through onClose or whatever
 * the callbacks do.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.Employee
import com.alpha.development.ui.theme.danger

/**
 * Form for a new employee (blank employeeId: Save calls onSave) or an existing one (Save calls
 * onUpdate, Delete calls onDelete). The username must not belong to another employee.
 */
@Composable
fun EditEmployeeDialog(
    employee: Employee?,
    isOpen: Boolean,
    existingEmployees: List<Employee>,
    onClose: () -> Unit,
    onSave: (Employee?) -> Unit,
    onUpdate: (Employee) -> Unit,
    onDelete: () -> Unit
) {
    // Nothing is composed while the dialog is closed or has no employee.
    if (!isOpen || employee == null) return
    // A blank ID marks the form as new: the password becomes required, Designation is hidden and
    // Delete is not shown.
    val isNew = employee.employeeId.isBlank()
    // Keyed on the employee, so a different employee object resets every field. The linked map
    // keeps the insertion order, which is the order the fields appear in.
    val fields = remember(employee) {
        linkedMapOf(
            "Full name" to mutableStateOf(employee.fullName), "Username" to mutableStateOf(employee.username),
            "Password" to mutableStateOf(employee.password), "Email" to mutableStateOf(employee.email),
            "Phone" to mutableStateOf(employee.phone), "Department" to mutableStateOf(employee.department),
            "Designation" to mutableStateOf(employee.designation), "Address" to mutableStateOf(employee.address),
        )
    }
    fun trimmed(label: String) = fields.getValue(label).value.trim()
    // The match ignores case and skips the employee being edited. For example, "Alex" is taken
    // when another employee is "alex".
    val taken = existingEmployees.any { it.employeeId != employee.employeeId && it.username.equals(trimmed("Username"), ignoreCase = true) }
    // The first failing rule decides the message; an empty string means the form is valid.
    val error = when {
        trimmed("Full name").isBlank() || trimmed("Username").isBlank() -> "Full name and username are required"
        isNew && trimmed("Password").isBlank() -> "Password is required"
        taken -> "Username already taken"
        else -> ""
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (isNew) "New ${employee.role}" else "Edit employee") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // createEmployee takes no designation, so a new employee's is set by a later edit.
                fields.filterKeys { !isNew || it != "Designation" }.forEach { (label, state) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // The message shows under the fields and explains why Save is disabled.
                if (error.isNotEmpty()) Text(error, color = danger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(enabled = error.isEmpty(), onClick = {
                val edited = employee.copy(
                    fullName = trimmed("Full name"), username = trimmed("Username"), password = trimmed("Password"), email = trimmed("Email"),
                    phone = trimmed("Phone"), department = trimmed("Department"), designation = trimmed("Designation"), address = trimmed("Address"),
                )
                if (isNew) onSave(edited) else onUpdate(edited)
            }) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Delete calls onDelete without further confirmation.
                if (!isNew) TextButton(onClick = onDelete) { Text("Delete", color = danger) }
                TextButton(onClick = onClose) { Text("Cancel") }
            }
        }
    )
}
