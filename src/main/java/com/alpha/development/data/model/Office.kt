/*
 * Describes an office: its address, coordinates with a geofence radius, and its daily schedule
 * times, which are kept as unparsed strings.
 */
package com.alpha.development.data.model

/**
 * Every field has a default, so an office can be built with no arguments; its coordinates then
 * default to 0.0, 0.0.
 */
data class Office(
    val officeId: String = "",
    val officeName: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val geofenceRadius: Double = 100.0,
    val checkInTime: String = "09:00",
    val checkOutTime: String = "18:00",

    val lunchTimeStart: String = "13:00",
    val lunchTimeEnd: String = "14:00",
    val teaTimeStart: String = "16:00",
    val teaTimeEnd: String = "16:15"
)
