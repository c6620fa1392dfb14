// Stand-in for Firebase Realtime Database queries and references (com.google.firebase.database.Query
// and DatabaseReference) over the in-process tree of FirebaseDatabase: ordering (by key or by a
// child) and equality filters, one-shot reads and value listeners; writes through references.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * How a query orders and cuts the children of its node. orderBy: null = by key, else a child path;
 * equalTo: when set, only children whose ordering value equals it.
 */
internal data class QuerySpec(val orderBy: String? = null, val equalTo: String? = null) {
    fun isDefault() = this == QuerySpec()

    fun sortValue(key: String, node: Any?): Any? =
        if (orderBy == null) key else FirebaseDatabase.nodeAt(node, FirebaseDatabase.splitPath(orderBy))
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    internal val spec: QuerySpec
) {
    open val ref: DatabaseReference
        get() = DatabaseReference(database, path)

    private fun with(newSpec: QuerySpec) = Query(database, path, newSpec)

    fun orderByChild(path: String): Query = with(spec.copy(orderBy = path))

    fun equalTo(value: String): Query = with(spec.copy(equalTo = value))

    /** Reads the current value; the task is already complete. */
    fun get(): Task<DataSnapshot> = Tasks.forResult(database.snapshot(this))

    /** Called now (on the main Looper) with the current value, then after every change under this node. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.removeListener(listener)
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, QuerySpec()) {

    override val ref: DatabaseReference
        get() = this

    /** The last path segment; null for the root. */
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    /** A child with a new time-ordered unique key; nothing is written until setValue. */
    fun push(): DatabaseReference = child(FirebaseDatabase.pushKey())

    /** Stores a model object (by its gson JSON tree), map, list or primitive; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        database.write(listOf(path to value))
        return Tasks.forResult(null)
    }

    /** Writes each entry at its (possibly multi-segment, "a/b") relative path, all at once. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.write(update.map { (k, v) -> (path + FirebaseDatabase.splitPath(k)) to v })
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)
}
