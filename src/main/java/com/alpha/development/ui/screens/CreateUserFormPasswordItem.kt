/*
 * Draws the password row of the lazy user-creation form as an outlined text field bound to the
 * caller's MutableState. The field's text comes from getCreateUserFormPassword, and edits travel
 * through a remembered CreateUserFormPasswordChange into setCreateUserFormPassword. Unlike the
 * other rows, it ends with a 16 dp spacer rather than 8 dp. It must be invoked inside a lazy list
 * item.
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

class CreateUserFormPasswordItem(private val password: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = getCreateUserFormPassword(password),
            onValueChange = remember { CreateUserFormPasswordChange(password) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = CreateUserFormLabels.password,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = BrandPrimary,
                unfocusedBorderColor = Border
            )
        )
        // This row gets a wider 16 dp gap than the 8 dp used after the name, email and employee-ID
        // rows.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
