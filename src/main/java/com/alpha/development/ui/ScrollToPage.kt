/*
 * Jumps the pager, without animation, to a page index fixed at construction; it must be called
 * from a coroutine.
 */
package com.alpha.development.ui

import androidx.compose.foundation.pager.PagerState

private class ScrollToPage(
    private val pagerState: PagerState,
    private val targetPage: Int
) {
    suspend operator fun invoke() {
        pagerState.scrollToPage(targetPage)
    }
}
