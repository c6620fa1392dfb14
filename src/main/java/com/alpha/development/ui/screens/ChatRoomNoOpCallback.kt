/*
 * Takes two strings and ignores both, so calling it does nothing.
 */
package com.alpha.development.ui.screens

internal object ChatRoomNoOpCallback : (String, String) -> Unit {
    override fun invoke(first: String, second: String) {}
}
