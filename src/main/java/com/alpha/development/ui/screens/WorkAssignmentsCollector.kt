/*
 * Handles each emitted list of work assignments. It shows the list in UI state, saves it to the
 * cache and then turns off the loading flag.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.CacheManager
import com.alpha.development.data.model.WorkAssignment
import kotlinx.coroutines.flow.FlowCollector

internal class WorkAssignmentsCollector(
    private val cacheManager: CacheManager,
    private val workAssignments: MutableState<List<WorkAssignment>>,
    private val isLoading: MutableState<Boolean>
) : FlowCollector<List<WorkAssignment>> {
    override suspend fun emit(value: List<WorkAssignment>) {
        workAssignments.value = value
        cacheManager.saveWorkAssignments(value)
        // Loading ends only after the cache save returns, and it is set false again on every later
        // emission.
        isLoading.value = false
    }
}
