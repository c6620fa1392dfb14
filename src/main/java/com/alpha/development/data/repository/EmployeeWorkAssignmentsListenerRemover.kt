/*
 * Unregisters an employee-filtered listener from workAssignmentsRef when invoked, acting as a
 * no-argument cleanup callback.
 */
package com.alpha.development.data.repository

    class EmployeeWorkAssignmentsListenerRemover(
        private val repository: FirebaseAuthRepository,
        private val listener: EmployeeWorkAssignmentsListener
    ) : () -> Unit {
        override fun invoke() {
            repository.workAssignmentsRef.removeEventListener(listener)
        }
    }
