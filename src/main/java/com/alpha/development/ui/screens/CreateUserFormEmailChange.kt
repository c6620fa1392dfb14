/*
 * Adapts a text-field edit callback so each new value goes to setCreateUserFormEmail with the held
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

class CreateUserFormEmailChange(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setCreateUserFormEmail(email, it)
    }
}
