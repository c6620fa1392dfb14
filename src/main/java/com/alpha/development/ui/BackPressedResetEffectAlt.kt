/*
 * After a 2000 ms suspension, the back-pressed flag is set to false again.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class BackPressedResetEffectAlt(private val backPressedOnce: MutableState<Boolean>) : suspend () -> Unit {
    override suspend fun invoke() {
        // Cancellation during this delay leaves the flag set to true.
        delay(2000)
        backPressedOnce.value = false
    }
}
