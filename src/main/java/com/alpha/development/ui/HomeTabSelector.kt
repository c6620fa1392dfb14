/*
 * Sets the active tab to Home at once, then launches a coroutine in the given scope that jumps the
 * pager to page 0.
 */
package com.alpha.development.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.alpha.development.ui.components.Tab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class HomeTabSelector(
    private val scope: CoroutineScope,
    private val active: MutableState<Tab>,
    private val pagerState: PagerState
) : () -> Unit {
    override fun invoke() {
        active.value = Tab.Home
        // Scrolling suspends, so it runs in a launched coroutine, and invoke returns before the
        // pager moves.
        scope.launch {
            ScrollToHomePage(pagerState).invoke()
        }
    }
}
