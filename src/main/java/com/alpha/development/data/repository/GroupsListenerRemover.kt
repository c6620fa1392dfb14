/*
 * Reads groupsRef from the repository only when invoked, then detaches the stored listener from
 * that reference.
 */
package com.alpha.development.data.repository

import com.google.firebase.database.ValueEventListener

internal class GroupsListenerRemover(
    private val repository: ChatRepository,
    private val listener: ValueEventListener
) : () -> Unit {
    override fun invoke() {
        repository.groupsRef.removeEventListener(listener)
    }
}
