package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The user QR scanner. The camera is a device that is not here, so the scanned text is typed in
 * (a user id or a link ending in /users/<id>) and handed to onScanned as a scan would be.
 */
@Composable
fun QrScanDialog(isOpen: Boolean, onClose: () -> Unit, onScanned: (String) -> Unit) {
    if (!isOpen) return
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Scan user QR") },
        text = {
            Column {
                Text("Scanned code")
                OutlinedTextField(code, { code = it }, label = { Text("User ID or link") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { Button(onClick = { onScanned(code) }) { Text("Look up") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
}
