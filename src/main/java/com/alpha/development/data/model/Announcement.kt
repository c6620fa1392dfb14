/*
 * Announcement record whose createdAt defaults to the creation time in epoch milliseconds and
 * whose priority defaults to "normal".
 */
package com.alpha.development.data.model

data class Announcement(
    val announcementId: String = "",
    val title: String = "",
    val message: String = "",
    val createdBy: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val priority: String = "normal"
)
