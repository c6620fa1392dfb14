/*
 * Shows a dialog with a single role choice. Tapping it passes the fixed string "employee" to
 * onSelectRole, and Cancel or a dismiss only calls onClose. Nothing renders while isOpen is false.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** First step of adding a user: pick the new account's role. */
@Composable
fun RoleSelectionDialog(isOpen: Boolean, onClose: () -> Unit, onSelectRole: (String) -> Unit) {
    if (!isOpen) return
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Select role") },
        text = {
            Column {
                // Choosing a role does not close the dialog; the caller must clear isOpen from
                // onSelectRole.
                OutlinedButton(onClick = { onSelectRole("employee") }, modifier = Modifier.fillMaxWidth()) { Text("Employee") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
}
