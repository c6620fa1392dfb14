/*
 * Shows the employee list for admins, with buttons to add a user or scan a QR code above it. It
 * holds no state of its own. Every action goes back to the caller through the callbacks, and the
 * list is drawn straight from the employees passed in.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.alpha.development.data.model.Employee
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.theme.info
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary

/** The employees list with Add and Scan QR; tapping a row selects it and opens its profile. */
@Composable
fun AdminUsersScreen(
    employees: List<Employee>,
    onAddNewEmployee: (Boolean) -> Unit,
    onSetSelectedEmployee: (Employee?) -> Unit,
    onEditEmployee: (Boolean) -> Unit,
    onOpenQrScanner: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onAddNewEmployee(true) }) { Text("Add User") }
            OutlinedButton(onClick = onOpenQrScanner) { Text("Scan QR") }
        }
        Text("Employees: ${employees.size}", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        // weight(1f) gives the list whatever height the buttons and the count leave, so those stay
        // fixed while only the list scrolls.
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by employeeId, which must be unique in the list, so a row keeps its
            // identity when the list changes.
            items(employees, key = { it.employeeId }) { employee ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onSetSelectedEmployee(employee); onEditEmployee(true) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(employee.fullName.ifBlank { "?" }, size = 40, photoUrl = employee.profileImage)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Blank fields fall back to other values. The title shows the username
                            // when the full name is blank, the avatar gets "?", and the line below
                            // shows "@username" when the email is blank.
                            Text(employee.fullName.ifBlank { employee.username }, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(employee.email.ifBlank { "@${employee.username}" }, color = textMuted, fontSize = 12.sp)
                        }
                        if (employee.designation.isNotBlank()) Chip(employee.designation, info)
                    }
                }
            }
        }
    }
}
