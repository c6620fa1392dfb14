/*
 * Tracks whether the default network offers internet capability and exposes the answer as Compose
 * state. A first value is read at once from the active network. A default-network callback then
 * overwrites it while the caller stays in composition, and the callback is unregistered on
 * dispose.
 */
package com.alpha.development.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

// Connectivity status: connected, disconnected or not yet known.
sealed class ConnectivityState {
    object Connected    : ConnectivityState()
    object Disconnected : ConnectivityState()
    object Unknown      : ConnectivityState()
}

/**
 * Null capabilities, such as when there is no active network, or capabilities without internet
 * both give Disconnected; Unknown is never produced here.
 */
private fun stateOf(caps: NetworkCapabilities?): ConnectivityState =
    if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) ConnectivityState.Connected
    else ConnectivityState.Disconnected

/** The current connectivity, updated by a default-network callback while in composition. */
@Composable
fun rememberConnectivityState(): ConnectivityState {
    val cm = LocalContext.current.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // remember keeps the first synchronous query from running again on recomposition, and both
    // callback methods write into this same state.
    var state by remember { mutableStateOf(stateOf(cm.getNetworkCapabilities(cm.activeNetwork))) }
    DisposableEffect(cm) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Recomputing on every capability change lets a network that stays connected but loses
            // internet capability turn Disconnected without onLost firing.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { state = stateOf(caps) }
            override fun onLost(network: Network) { state = ConnectivityState.Disconnected }
        }
        cm.registerDefaultNetworkCallback(callback)
        // Unregistering here ties the callback's lifetime to composition; a different cm key would
        // dispose this one and register a new callback.
        onDispose { cm.unregisterNetworkCallback(callback) }
    }
    return state
}
