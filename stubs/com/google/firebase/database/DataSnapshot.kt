// Stand-in for Firebase Realtime Database snapshots and listener types (com.google.firebase.database:
// DataSnapshot, ValueEventListener, DatabaseError, DatabaseException, GenericTypeIndicator,
// ServerValue). A snapshot is an immutable copy of one node of the in-process tree; getValue(Class)
// maps it onto a model class with gson.
package com.google.firebase.database

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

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

    fun hasChild(path: String): Boolean = child(path).exists()

    fun hasChildren(): Boolean = childrenCount > 0

    val childrenCount: Long
        get() = (raw as? Map<*, *>)?.size?.toLong() ?: 0L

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

    fun <T> getValue(indicator: GenericTypeIndicator<T>): T? {
        if (raw == null) return null
        return FirebaseDatabase.gson.fromJson<T>(FirebaseDatabase.toJson(raw), indicator.type)
    }

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String, val details: String = "") {
    fun toException(): DatabaseException = DatabaseException(message)

    override fun toString(): String = "DatabaseError: $message"

    companion object {
        const val DISCONNECTED = -4
        const val PERMISSION_DENIED = -3
        const val UNKNOWN_ERROR = -999

        @JvmStatic
        fun fromException(e: Throwable): DatabaseError = DatabaseError(UNKNOWN_ERROR, e.message ?: e.toString())
    }
}

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** Subclass anonymously (object : GenericTypeIndicator<List<Foo>>() {}) to read a generic type. */
abstract class GenericTypeIndicator<T> {
    internal val type: Type
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

object ServerValue {
    /** Replaced by the current time in milliseconds when written. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
