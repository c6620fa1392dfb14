/*
 * A callable object whose no-argument invoke does nothing.
 */
package com.alpha.development.ui.screens

object OfficeSettingsScreenNoOp {
    operator fun invoke() {
    }
}
