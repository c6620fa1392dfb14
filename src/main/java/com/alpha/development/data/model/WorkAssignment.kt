/*
 * Records one task given to an employee, with its assigner, status, priority, due date, and
 * completion and acknowledgement details; every field has a default.
 */
package com.alpha.development.data.model

/**
 * createdAt takes the current time whenever it is not passed, so two otherwise-default instances
 * can compare unequal; completedAt and acknowledgedAt default to 0L.
 */
data class WorkAssignment(
    val workId: String = "",
    val title: String = "",
    val description: String = "",
    val employeeId: String = "",
    val assignedToName: String = "",
    val assignedBy: String = "",
    val assignedById: String = "",
    val status: String = "pending",
    val priority: String = "normal",
    val dueDate: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long = 0L,
    val completionMessage: String = "",
    val acknowledged: Boolean = false,
    val acknowledgedAt: Long = 0L,
    val acknowledgeMessage: String = ""
)
