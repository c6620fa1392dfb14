/*
 * Lists the tone files that NotificationSoundPlayer.getDownloadedTones returns, one card per file,
 * each with a play button and a delete button. The list is kept in remembered state that is read
 * once, when the screen first composes. After that it is re-read only after a delete from this
 * screen, so files that appear on disk in other ways show up only when the screen composes again.
 * The screen sits inside SettingsOverlay, which supplies the back arrow, the title and the
 * scrolling.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import com.alpha.development.util.NotificationSoundPlayer

/** The custom notification tones kept on this device: play or delete each. */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the first result across recompositions, and assigning a new list to tones
    // redraws the cards.
    var tones by remember { mutableStateOf(NotificationSoundPlayer.getDownloadedTones(context)) }

    SettingsOverlay("Notifications", onBack) {
        Text("Custom notification tones", color = TextMuted, fontSize = 13.sp)
        // With no tones, only this message appears under the heading, because the forEach below
        // has nothing to draw.
        if (tones.isEmpty()) Text("No custom tones downloaded", color = TextMuted, fontSize = 13.sp)
        tones.forEach { tone ->
            Card(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name all the space the two icon buttons leave free,
                    // which pushes the buttons to the end of the row; nameWithoutExtension drops
                    // the part after the last dot, so "chime.mp3" shows as "chime".
                    Text(tone.nameWithoutExtension, color = TextPrimary, modifier = Modifier.weight(1f))
                    // Play and delete both identify the tone by its absolute path.
                    IconButton(onClick = { NotificationSoundPlayer.playLocalTone(context, tone.absolutePath) }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "Play ${tone.nameWithoutExtension}", tint = BrandPrimary)
                    }
                    // The list is read again from NotificationSoundPlayer after deleteTone returns
                    // instead of being edited in place, so the cards match what getDownloadedTones
                    // reports at that moment.
                    IconButton(onClick = {
                        NotificationSoundPlayer.deleteTone(tone.absolutePath)
                        tones = NotificationSoundPlayer.getDownloadedTones(context)
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${tone.nameWithoutExtension}", tint = Danger)
                    }
                }
            }
        }
    }
}
