/*
 * Replaces the shared assignment list with one awaited repository fetch: admins get every
 * assignment, anyone else only those fetched for their own uid.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser

/** Loads work lists appropriate to the signed-in role. */
internal suspend fun refreshWork(
    isAdmin: Boolean,
    repository: FirebaseAuthRepository,
    user: AppUser,
    workAssignments: MutableState<List<WorkAssignment>>
) {
    // The whole list is reassigned, not merged, so stale entries vanish after each call.
    workAssignments.value =
        if (isAdmin) {
            repository.fetchAllWorkAssignments()
        } else {
            repository.fetchWorkAssignmentsForEmployee(user.uid)
        }
}
