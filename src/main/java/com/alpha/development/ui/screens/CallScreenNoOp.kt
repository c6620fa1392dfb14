/*
 * A shared zero-argument callback that does nothing when invoked.
 */
package com.alpha.development.ui.screens

/** No-op callback. */
object CallScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
