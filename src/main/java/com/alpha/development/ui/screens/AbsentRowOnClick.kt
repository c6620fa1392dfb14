package com.alpha.development.ui.screens

// No-op click handler
private val AbsentRowOnClick = {
}
