package com.alpha.development.ui.components

enum class Tab(val label: String) {
    Home("Home"),
    Chat("Chat"),
    Users("Users"),
    Work("Work"),
    /**
     * The label can differ from the constant name.
     */
    Attendance("Check-in"),
    Settings("Settings"),
    /** Set on logout; in neither tab list, so the pager falls back to Home on the next login. */
    Login("Login"),
}
