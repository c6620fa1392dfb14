/*
 * Does nothing when called; a zero-argument function with an empty body.
 */
package com.alpha.development.ui.screens

internal object ChatInputBarNoOpStartRecording : () -> Unit {
    override fun invoke() {}
}
