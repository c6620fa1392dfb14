/*
 * Suspends until the pager jumps, without animation, to index 0.
 */
package com.alpha.development.ui

import androidx.compose.foundation.pager.PagerState

internal class ScrollToHomePage(private val pagerState: PagerState) {
    suspend operator fun invoke() {
        pagerState.scrollToPage(0)
    }
}
