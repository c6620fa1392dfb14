/*
 * Sets the selected work assignment's status to the given string, then reloads the list and closes
 * the sheet. All of it runs in a coroutine launched on the provided scope, so invoke does not wait
 * for the update.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkStatusUpdater(
    private val scope: CoroutineScope,
    private val repository: FirebaseAuthRepository,
    private val refreshWork: suspend () -> Unit,
    private val selectedWork: MutableState<WorkAssignment?>,
    private val sheetOpen: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(status: String) {
        scope.launch {
            // The selection is taken when the coroutine runs, so it must be non-null at that point
            // or the assertion throws.
            val assignment = selectedWork.value!!
            repository.updateWorkStatus(assignment.workId, status)
            refreshWork()
            // The sheet closes and the selection clears only after the update and refresh succeed,
            // so a thrown error keeps both unchanged.
            sheetOpen.value = false
            selectedWork.value = null
        }
    }
}
