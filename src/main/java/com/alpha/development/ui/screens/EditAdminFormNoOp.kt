/*
 * A singleton callback that does nothing when it is invoked.
 */
package com.alpha.development.ui.screens

object EditAdminFormNoOp : () -> Unit {
    override fun invoke() {}
}
