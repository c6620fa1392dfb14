/*
 * Adapts a text-field edit callback so each new value reaches setCreateUserFormPassword along with
 * the held state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

class CreateUserFormPasswordChange(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setCreateUserFormPassword(password, it)
    }
}
