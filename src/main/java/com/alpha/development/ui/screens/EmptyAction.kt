/*
 * A no-argument callback that does nothing, for places that need an action.
 */
package com.alpha.development.ui.screens

internal object EmptyAction : Function0<Unit> { override fun invoke() {} }
