package com.alpha.development.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.surface1
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary

/**
 * Offers a new version. A forced update, or one already downloading, cannot be dismissed; while
 * downloading the progress (0..1) is shown instead of the buttons' action.
 */
@Composable
fun UpdateDialog(
    versionName: String,
    changelog: String,
    isForceUpdate: Boolean,
    isDownloading: Boolean,
    downloadProgress: Float,
    onUpdateClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!isForceUpdate && !isDownloading) onDismiss() },
        containerColor = surface1,
        title = { Text("Update available", color = textPrimary) },
        text = {
            Column {
                Text("Version $versionName", color = textPrimary)
                if (changelog.isNotBlank()) Text(changelog, color = textMuted)
                if (isDownloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = { downloadProgress },
                        modifier = Modifier.fillMaxWidth(),
                        color = brandPrimary,
                    )
                    Text("Downloading ${(downloadProgress * 100).toInt()}%", color = textMuted)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdateClick, enabled = !isDownloading) { Text("Update", color = brandPrimary) }
        },
        dismissButton = if (isForceUpdate) null else {
            { TextButton(onClick = onDismiss, enabled = !isDownloading) { Text("Later", color = textMuted) } }
        },
    )
}
