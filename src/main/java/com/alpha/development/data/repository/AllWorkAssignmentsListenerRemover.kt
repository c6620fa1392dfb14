package com.alpha.development.data.repository

/** Detaches the all-assignments listener from the work assignments reference. */
    class AllWorkAssignmentsListenerRemover(
        private val repository: FirebaseAuthRepository,
        private val listener: AllWorkAssignmentsListener
    ) : () -> Unit {
        /**
         * Firebase removes by instance, so this must be the listener that was added.
         */
        override fun invoke() {
            repository.workAssignmentsRef.removeEventListener(listener)
        }
    }
