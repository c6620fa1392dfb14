package com.alpha.development.ui.screens

// ─────────────────────────────────────────────────────────────
// Enum for the Miscellaneous section interior screens
// ─────────────────────────────────────────────────────────────
enum class MiscSection { USER_MANAGEMENT, ADMIN_MANAGEMENT, CHAT_GROUPS, OFFICE_SETTINGS }
