/*
 * Empty callback: invoking it takes no arguments and has no effect.
 */
package com.alpha.development.ui.screens

internal object ChatInputBarNoOpSend : () -> Unit {
    override fun invoke() {}
}
