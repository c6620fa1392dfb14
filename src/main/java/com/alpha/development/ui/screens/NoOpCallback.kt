/*
 * Function object whose invoke does nothing; being private, only this file can use it.
 */
package com.alpha.development.ui.screens

private object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
