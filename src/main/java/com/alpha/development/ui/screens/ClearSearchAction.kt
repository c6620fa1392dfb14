/*
 * Resets the shared search query state to empty text when called as a no-argument callback.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
    private val searchQuery: MutableState<String>
) : Function0<Unit> {
    override fun invoke() { searchQuery.value = "" }
}
