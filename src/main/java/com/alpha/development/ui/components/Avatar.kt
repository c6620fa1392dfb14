package com.alpha.development.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.theme.BrandPrimaryDk
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textPrimary

/**
 * Round avatar showing the name's initials. No image loader is on the class path, so a photoUrl
 * falls back to the initials as well.
 */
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
        Text(
            initials,
            color = if (gradient) Color(0xFF003322) else textPrimary,
            fontSize = (size * 0.38f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
