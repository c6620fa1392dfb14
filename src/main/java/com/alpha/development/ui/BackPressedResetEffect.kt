/*
 * Suspends for 2000 ms, then sets the shared back-pressed flag back to false.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class BackPressedResetEffect(private val backPressedOnce: MutableState<Boolean>) : suspend () -> Unit {
    override suspend fun invoke() {
        // If the coroutine is cancelled here, the reset is skipped.
        delay(2000)
        backPressedOnce.value = false
    }
}
