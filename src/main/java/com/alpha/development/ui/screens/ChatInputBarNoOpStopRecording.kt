/*
 * Function object of no arguments whose body is empty, so calls do nothing.
 */
package com.alpha.development.ui.screens

internal object ChatInputBarNoOpStopRecording : () -> Unit {
    override fun invoke() {}
}
