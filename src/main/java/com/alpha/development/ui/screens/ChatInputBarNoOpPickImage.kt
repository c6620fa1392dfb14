/*
 * A zero-argument function object whose invoke does nothing at all.
 */
package com.alpha.development.ui.screens

internal object ChatInputBarNoOpPickImage : () -> Unit {
    override fun invoke() {}
}
