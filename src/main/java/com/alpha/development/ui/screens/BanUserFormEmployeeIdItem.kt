/*
 * Renders one lazy-list row for entering an employee ID: a full-width outlined text field bound to
 * a caller-owned MutableState, followed by an 8 dp gap. Each keystroke writes the new text
 * straight into that state, so the field always shows what the state holds and the caller reads
 * the typed ID from the same object.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alpha.development.ui.theme.border
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.textPrimary

internal class BanUserFormEmployeeIdItem(
    private val employeeId: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedTextField(
            value = employeeId.value,
            onValueChange = { employeeId.value = it },
            label = { Text(text = "Employee ID") },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = brandPrimary,
                unfocusedBorderColor = border,
            ),
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
