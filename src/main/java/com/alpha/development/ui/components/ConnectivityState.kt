package com.alpha.development.ui.components

// Connectivity status: connected, disconnected or not yet known.
sealed class ConnectivityState {
    /**
     * Singletons, so states compare by identity and match directly in when.
     */
    object Connected    : ConnectivityState()
    object Disconnected : ConnectivityState()
    object Unknown      : ConnectivityState()
}
