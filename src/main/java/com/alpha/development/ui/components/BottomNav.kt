/*
 * Renders a row of five navigation tabs picked by role, highlights the active one, and reports
 * taps through a callback. The tab list depends only on isAdmin. Each tab's icon comes from
 * iconFor, and its text from tab.label. No selection is stored here: the caller passes active and
 * must update it in onChange, or the highlight will not move.
 */
package com.alpha.development.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.surface1
import com.alpha.development.ui.theme.textMuted

/**
 * Bottom navigation bar with a brand-primary dot above the active tab's
 * icon. Admins get the Users tab; everyone else gets Attendance instead.
 */
@Composable
fun BottomNav(
    active: Tab,
    isAdmin: Boolean,
    onChange: (Tab) -> Unit,
) {
    // Keyed on isAdmin, so the list is rebuilt only when the role changes, not on every
    // recomposition caused by a new active tab.
    val tabs = remember(isAdmin) {
        if (isAdmin) {
            listOf(Tab.Home, Tab.Chat, Tab.Users, Tab.Work, Tab.Settings)
        } else {
            listOf(Tab.Home, Tab.Chat, Tab.Work, Tab.Attendance, Tab.Settings)
        }
    }

    // navigationBarsPadding comes after background and before height, so the surface colour also
    // fills the system-bar inset, while the tab content keeps its own 72dp height above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surface1)
            .navigationBarsPadding()
            .height(72.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab takes weight 1f, so all five split the width evenly; for example, 400dp minus
        // 8dp of horizontal padding gives 78.4dp per tab.
        tabs.forEach { tab ->
            val selected = tab == active
            // One colour animation per tab, shared by its icon and label, fades between
            // brandPrimary and textMuted when the selection moves.
            val tint by animateColorAsState(
                targetValue = if (selected) brandPrimary else textMuted,
                label = "tint",
            )
            // clip comes before clickable, so the ripple stays inside the rounded corners. Tapping
            // the tab that is already active still calls onChange.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onChange(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The dot is always laid out and is only transparent when unselected, so icons
                // keep their vertical position when the selection changes.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(
                            if (selected) brandPrimary else Color.Transparent
                        ),
                )
                Spacer(Modifier.height(4.dp))
                Icon(
                    imageVector = iconFor(tab),
                    contentDescription = tab.label,
                    modifier = Modifier.size(22.dp),
                    tint = tint,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = tab.label,
                    color = tint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * As a when expression with no else branch, it must cover every Tab value, so Login needs a branch
 * even though neither tab list in BottomNav includes it.
 */
private fun iconFor(t: Tab): ImageVector = when (t) {
    Tab.Home -> Icons.Outlined.Home
    Tab.Chat -> Icons.Outlined.Chat
    Tab.Users -> Icons.Outlined.People
    Tab.Work -> Icons.Outlined.WorkOutline
    Tab.Attendance -> Icons.Outlined.LocationOn
    Tab.Settings -> Icons.Outlined.Settings
    Tab.Login -> Icons.Outlined.Home
}
