package com.alpha.development.ui.screens

/**
 * Shared do-nothing callback; the object is a single instance.
 */
internal object ChatInputBarNoOp3 : () -> Unit {
    override fun invoke() {}
}
