/*
 * Holds a database reference and a listener and, when invoked, detaches that listener from that
 * reference.
 */
package com.alpha.development.data.repository

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

internal class ObserveGroupListenerRemover(
    private val ref: DatabaseReference,
    private val listener: ValueEventListener
) : () -> Unit {
    override fun invoke() {
        ref.removeEventListener(listener)
    }
}
