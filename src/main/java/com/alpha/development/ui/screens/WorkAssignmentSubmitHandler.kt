package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Persists new work assignment, refreshes list, closes the form sheet. */
internal class WorkAssignmentSubmitHandler(
    private val scope: CoroutineScope,
    private val repository: FirebaseAuthRepository,
    private val user: AppUser,
    private val workAssignments: MutableState<List<WorkAssignment>>,
    private val assignSheetOpen: MutableState<Boolean>
) : (WorkAssignment) -> Unit {
    override fun invoke(assignment: WorkAssignment) {
        // Returns at once; the write and reload run in scope, so cancelling scope drops them.
        scope.launch {
            // Assigner fields come from the signed-in user, not from assignment;
            // assignment.employeeId becomes the assignee uid.
            val result =
                repository.createWorkAssignment(
                    title = assignment.title,
                    description = assignment.description,
                    employeeId = assignment.employeeId,
                    assignedToName = assignment.assignedToName,
                    assignedBy = user.name,
                    assignedById = user.uid,
                    priority = assignment.priority,
                    dueDate = assignment.dueDate
                )
            // Every outcome closes the sheet; only success reloads, so a failed write
            // leaves the list unchanged.
            when (result) {
                is FirebaseAuthRepository.EmployeeResult.Success -> {
                    workAssignments.value = repository.fetchAllWorkAssignments()
                    assignSheetOpen.value = false
                }
                else -> assignSheetOpen.value = false
            }
        }
    }
}
