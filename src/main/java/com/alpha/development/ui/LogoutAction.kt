/*
 * Calls logout on the view model first, then sets the active tab back to Home.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState
import com.alpha.development.ui.components.Tab
import com.alpha.development.ui.viewmodel.LoginViewModel

private class LogoutAction(
    private val loginViewModel: LoginViewModel,
    private val active: MutableState<Tab>
) : () -> Unit {
    override fun invoke() {
        loginViewModel.logout()
        // This runs only after logout() returns; if logout throws, the tab is left unchanged.
        active.value = Tab.Home
    }
}
