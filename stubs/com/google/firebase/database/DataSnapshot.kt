// Stand-in for Firebase Realtime Database snapshots and listener types (com.google.firebase.database:
// DataSnapshot, ValueEventListener, DatabaseError, DatabaseException). A snapshot is an immutable copy of one node of the in-process tree; getValue(Class)
// maps it onto a model class with gson.
package com.google.firebase.database

class DataSnapshot internal constructor(
    private val reference: DatabaseReference,
    internal val raw: Any?,
    /** Child order of a query result; null = by key. */
    internal val order: List<String>? = null
) {
    val key: String?
        get() = reference.key

    val ref: DatabaseReference
        get() = reference

    /** Maps, lists, String, Long, Double or Boolean; null when the node does not exist. */
    val value: Any?
        get() = FirebaseDatabase.toPlain(raw)

    fun exists(): Boolean = raw != null

    fun child(path: String): DataSnapshot =
        DataSnapshot(reference.child(path), FirebaseDatabase.nodeAt(raw, FirebaseDatabase.splitPath(path)))

    val children: Iterable<DataSnapshot>
        get() {
            val map = raw as? Map<*, *> ?: return emptyList()
            val keys = order ?: map.keys.map { it as String }.sortedWith { a, b -> FirebaseDatabase.compareKeys(a, b) }
            return keys.map { DataSnapshot(reference.child(it), map[it]) }
        }

    /** The value as the given class: the stored form when it already is one, else mapped with gson. */
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        @Suppress("UNCHECKED_CAST")
        val boxed = (valueType as Class<Any>).kotlin.javaObjectType as Class<T>
        if (boxed.isInstance(v)) return boxed.cast(v)
        return FirebaseDatabase.gson.fromJson(FirebaseDatabase.toJson(raw), valueType)
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)
