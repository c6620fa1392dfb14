package com.alpha.development.data.repository

/**
 * The app's HTTP backend. The address comes from the "attendx.baseUrl" setting (a system
 * property); without it, the address the app was built for is used.
 */
val BASE_URL: String
    get() = System.getProperty("attendx.baseUrl") ?: "http://203.0.113.10:5000/api"
