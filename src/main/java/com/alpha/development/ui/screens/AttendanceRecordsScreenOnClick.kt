/*
 * Holds a private, empty click handler that does nothing when invoked.
 */
package com.alpha.development.ui.screens

private val AttendanceRecordsScreenOnClick = {
}
