package com.alpha.development.ui.theme

// The capitalised spelling some files use. Kept in its own file: the same getter names beside the
// lowercase ones in Theme.kt would clash on the JVM.
val AppBg = appBg
val Surface2 = surface2
val Border = border
val BrandPrimary = brandPrimary
val TextPrimary = textPrimary
val TextMuted = textMuted
val Danger = danger
val Info = info
