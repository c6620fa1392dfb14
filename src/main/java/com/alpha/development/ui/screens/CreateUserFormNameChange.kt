/*
 * Adapts a text-field edit callback so each new value goes to setCreateUserFormName with the held
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

class CreateUserFormNameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setCreateUserFormName(name, it)
    }
}
