package com.alpha.development.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.theme.BrandPrimaryDk
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textPrimary
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a picture from its URL off the main thread; null while it loads, when there is none or when it fails. */
@Composable
fun rememberRemoteBitmap(url: String): Bitmap? {
    val bitmap by produceState<Bitmap?>(null, url) {
        if (url.isNotBlank()) value = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull() }
    }
    return bitmap
}

/** Round avatar showing the picture at photoUrl, or the name's initials while it loads, when there is none or when it fails. */
@Composable
fun Avatar(name: String, size: Int, gradient: Boolean = false, photoUrl: String = "") {
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    val bg = if (gradient) Brush.linearGradient(listOf(brandPrimary, BrandPrimaryDk))
    else Brush.linearGradient(listOf(surface2, surface2))
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        val photo = rememberRemoteBitmap(photoUrl)
        if (photo != null) Image(photo.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(
            initials,
            color = if (gradient) Color(0xFF003322) else textPrimary,
            fontSize = (size * 0.38f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
