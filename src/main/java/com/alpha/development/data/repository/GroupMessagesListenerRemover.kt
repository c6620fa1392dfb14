/*
 * Packs the removal of one stored listener from one stored query into a callable that takes no
 * arguments.
 */
package com.alpha.development.data.repository

import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

internal class GroupMessagesListenerRemover(
    private val query: Query,
    private val listener: ValueEventListener
) : () -> Unit {
    override fun invoke() {
        query.removeEventListener(listener)
    }
}
