/*
 * Marks the selected work assignment complete with a message, then reloads the list and dismisses
 * the sheet. The steps run in a coroutine launched on the supplied scope, so the caller does not
 * wait for them.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkCompleteHandler(
    private val scope: CoroutineScope,
    private val repository: FirebaseAuthRepository,
    private val refreshWork: suspend () -> Unit,
    private val selectedWork: MutableState<WorkAssignment?>,
    private val sheetOpen: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        scope.launch {
            // This is read inside the coroutine, so the selection must still be set when it runs,
            // otherwise the non-null assertion throws.
            val assignment = selectedWork.value!!
            repository.completeWork(assignment.workId, msg)
            refreshWork()
            // This runs only after the completion and refresh have both returned, so if either
            // fails the sheet stays open with the same selection.
            sheetOpen.value = false
            selectedWork.value = null
        }
    }
}
