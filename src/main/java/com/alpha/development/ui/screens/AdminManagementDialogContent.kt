/*
 * Renders an admin-management panel with a bold heading, a four-tab row, the form for the chosen
 * tab and a right-aligned Close button. The selected tab index lives in a MutableState supplied by
 * the caller. A tab click writes that state, and the next recomposition both highlights the tab
 * and swaps the form below it. The Close button only forwards to the supplied onDismiss callback.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textPrimary

/**
 * The caller owns both the callback and the tab state, so the panel opens on whatever index that
 * state holds when invoke runs.
 */
internal class AdminManagementDialogContent(
    private val onDismiss: () -> Unit,
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(16.dp),
        ) {
            Text(
                text = "Admin Management",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The indicator follows the state's value, and each Tab below writes its own fixed
            // index from 0 to 3, in the same order as the when branches further down.
            TabRow(
                selectedTabIndex = selectedTab.value,
                containerColor = surface2,
                contentColor = brandPrimary,
            ) {
                Tab(
                    selected = selectedTab.value == 0,
                    onClick = { selectedTab.value = 0 },
                    text = { Text(text = "Add") },
                )
                Tab(
                    selected = selectedTab.value == 1,
                    onClick = { selectedTab.value = 1 },
                    text = { Text(text = "Edit") },
                )
                Tab(
                    selected = selectedTab.value == 2,
                    onClick = { selectedTab.value = 2 },
                    text = { Text(text = "Delete") },
                )
                Tab(
                    selected = selectedTab.value == 3,
                    onClick = { selectedTab.value = 3 },
                    text = { Text(text = "Suspend") },
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Maps the index to a form, so clicking Delete sets 2 and shows DeleteAdminForm. An
            // index outside 0..3 matches no branch and shows no form.
            when (selectedTab.value) {
                0 -> CreateAdminForm()
                1 -> EditAdminForm()
                2 -> DeleteAdminForm()
                3 -> SuspendAdminForm()
            }
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(
                    text = "Close",
                    color = brandPrimary,
                )
            }
        }
    }
}
