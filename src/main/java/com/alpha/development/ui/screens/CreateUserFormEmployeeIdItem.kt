/*
 * Draws the employee-ID row of the lazy user-creation form as an outlined text field. Its text
 * comes from getCreateUserFormEmployeeId over the caller's MutableState, and edits go to a
 * CreateUserFormEmployeeIdChange holding that same state. It follows the same pattern as the other
 * form rows, differing only in the label and the accessor functions. Because invoke takes a
 * LazyItemScope receiver, it must be called inside a lazy list item.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alpha.development.ui.theme.Border
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.TextPrimary

class CreateUserFormEmployeeIdItem(private val employeeId: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = getCreateUserFormEmployeeId(employeeId),
            onValueChange = remember { CreateUserFormEmployeeIdChange(employeeId) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = CreateUserFormLabels.employeeId,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = Border
            )
        )
        // An 8 dp spacer follows, matching the gap used by the other non-final rows.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
