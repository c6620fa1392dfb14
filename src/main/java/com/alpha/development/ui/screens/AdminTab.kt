package com.alpha.development.ui.screens

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alpha.development.ui.theme.surface1

/** Sections of the admin Users screen. */
enum class AdminTab(val label: String) {
    USERS("Users"),
}

/**
 * The Users screen's own section bar. App's bottom nav switches the app's tabs, so with a single
 * section this draws nothing.
 */
@Composable
fun AdminBottomNavigation(activeTab: AdminTab, onTabChange: (AdminTab) -> Unit) {
    if (AdminTab.entries.size < 2) return
    NavigationBar(containerColor = surface1) {
        AdminTab.entries.forEach { tab ->
            NavigationBarItem(selected = tab == activeTab, onClick = { onTabChange(tab) }, icon = {}, label = { Text(tab.label) })
        }
    }
}
