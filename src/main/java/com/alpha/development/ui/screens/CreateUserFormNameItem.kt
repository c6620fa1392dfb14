/*
 * Draws the full-name row of the lazy user-creation form as an outlined text field over the
 * caller's MutableState. The displayed value is read through getCreateUserFormName, and each
 * keystroke's new text is passed to a remembered CreateUserFormNameChange. That callback forwards
 * the text to setCreateUserFormName, so the value round-trips through the same state. Callers must
 * invoke it within a lazy list item scope.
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

class CreateUserFormNameItem(private val name: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = getCreateUserFormName(name),
            onValueChange = remember { CreateUserFormNameChange(name) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = CreateUserFormLabels.fullName,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = Border
            )
        )
        // Leaves an 8 dp gap under the name field.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
