// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): an
// in-process JSON-like tree (nested maps of strings, longs, doubles and booleans) kept in memory and
// guarded by one lock. Writes notify the value listeners whose data changed, on the main Looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The whole tree exists only in this process's memory, so it is lost when the process ends and no
 * other client sees it, unlike Firebase, which keeps data on its server and syncs it between
 * clients.
 */
class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = CopyOnWriteArrayList<Registration>()

    private class Registration(val query: Query, val listener: ValueEventListener) {
        var last: Any? = null
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    // ---- tree access (under the lock) ----

    internal fun snapshot(query: Query): DataSnapshot = synchronized(this) {
        val raw = deepCopy(nodeAt(root, query.path))
        val spec = query.spec
        if (raw !is Map<*, *> || spec.isDefault()) return DataSnapshot(query.ref, raw)
        @Suppress("UNCHECKED_CAST")
        val entries = (raw as Map<String, Any?>).entries
            .filter { spec.equalTo == null || spec.sortValue(it.key, it.value) == spec.equalTo }
            .sortedWith { a, b ->
                val c = compareNodes(spec.sortValue(a.key, a.value), spec.sortValue(b.key, b.value))
                if (c != 0) c else compareKeys(a.key, b.key)
            }
        val map = LinkedHashMap<String, Any?>().apply { entries.forEach { put(it.key, it.value) } }
        DataSnapshot(query.ref, map.ifEmpty { null }, map.keys.toList())
    }

    internal fun write(changes: List<Pair<List<String>, Any?>>) {
        synchronized(this) {
            for ((path, value) in changes) put(path, normalize(value))
            for (r in registrations) fireIfChanged(r)
        }
    }

    private fun put(path: List<String>, value: Any?) {
        if (path.isEmpty()) { root = value; return }
        if (value == null) { remove(path); return }
        if (root !is MutableMap<*, *>) root = LinkedHashMap<String, Any?>()
        @Suppress("UNCHECKED_CAST")
        var map = root as MutableMap<String, Any?>
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            map = (map[key] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { map[key] = it }
        }
        map[path.last()] = value
    }

    private fun remove(path: List<String>) {
        val parents = ArrayList<MutableMap<String, Any?>>()
        @Suppress("UNCHECKED_CAST")
        var map = root as? MutableMap<String, Any?> ?: return
        for (key in path.dropLast(1)) {
            parents.add(map)
            @Suppress("UNCHECKED_CAST")
            map = map[key] as? MutableMap<String, Any?> ?: return
        }
        map.remove(path.last())
        // A node without children does not exist: drop emptied parents.
        var i = parents.size - 1
        while (i >= 0 && map.isEmpty()) {
            parents[i].remove(path[i]); map = parents[i]; i--
        }
        if ((root as? Map<*, *>)?.isEmpty() == true) root = null
    }

    // ---- listeners ----

    internal fun addListener(query: Query, listener: ValueEventListener) {
        val registration = Registration(query, listener)
        synchronized(this) {
            registrations.add(registration)
            fireIfChanged(registration, force = true)
        }
    }

    /**
     * The query is ignored, so the listener is removed from every query it was added to, whereas
     * Firebase removes only the registration at the location removeEventListener is called on.
     */
    internal fun removeListener(listener: ValueEventListener) {
        registrations.removeAll { it.listener === listener }
    }

    private fun fireIfChanged(r: Registration, force: Boolean = false) {
        val snap = snapshot(r.query)
        val signature = Pair(snap.raw, snap.order)
        if (!force && signature == r.last) return
        r.last = signature
        // Only onDataChange is ever called here; onCancelled, which Firebase calls when a read is
        // denied, never is.
        post { if (registrations.contains(r)) r.listener.onDataChange(snap) }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    companion object {
        private var instance: FirebaseDatabase? = null
        internal val gson = Gson()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase = instance ?: FirebaseDatabase().also { instance = it }

        /**
         * Path segments are not checked, unlike Firebase, which throws DatabaseException for keys
         * containing '.', '#', '$', '[' or ']'.
         */
        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        internal fun nodeAt(node: Any?, path: List<String>): Any? {
            var n = node
            for (key in path) n = (n as? Map<*, *>)?.get(key) ?: return null
            return n
        }

        private fun deepCopy(v: Any?): Any? =
            if (v is Map<*, *>) LinkedHashMap<String, Any?>().apply { v.forEach { (k, x) -> put(k as String, deepCopy(x)) } } else v

        /** Turns any value (model object, map, list, JSON, primitive) into the tree's form; null = absent. */
        internal fun normalize(v: Any?): Any? = when (v) {
            // Model objects reach the final branch and are mapped by gson from their fields,
            // unlike Firebase, which maps public getters and fields with its own class mapper.
            null, JsonNull.INSTANCE -> null
            is String, is Boolean -> v
            is Char -> v.toString()
            is Double, is Float -> v.toDouble()
            is LazilyParsedNumber -> v.toString().let { s ->
                if (s.any { it == '.' || it == 'e' || it == 'E' }) s.toDouble() else s.toLongOrNull() ?: s.toDouble()
            }
            is java.math.BigDecimal -> v.toDouble()
            is Number -> v.toLong()
            is JsonPrimitive -> normalize(if (v.isBoolean) v.asBoolean else if (v.isNumber) v.asNumber else v.asString)
            is JsonObject -> normalizeMap(v.entrySet().map { it.key to it.value })
            is JsonArray -> normalizeMap(v.mapIndexed { i, x -> i.toString() to x })
            is Map<*, *> -> normalizeMap(v.entries.map { it.key.toString() to it.value })
            is Iterable<*> -> normalizeMap(v.mapIndexed { i, x -> i.toString() to x })
            is Array<*> -> normalizeMap(v.mapIndexed { i, x -> i.toString() to x })
            else -> normalize(gson.toJsonTree(v))
        }

        private fun normalizeMap(entries: List<Pair<String, Any?>>): Map<String, Any?>? {
            val map = LinkedHashMap<String, Any?>()
            for ((k, x) in entries) normalize(x)?.let { map[k] = it }
            return map.ifEmpty { null }
        }

        /** A map whose keys are exactly 0..n-1 reads back as a list, as the real database does. */
        private fun isListLike(m: Map<*, *>): Boolean = m.keys.withIndex().all { (i, k) -> k == i.toString() }

        internal fun toPlain(v: Any?): Any? = when {
            // Only keys exactly 0..n-1 become a list here; Firebase also reads a map back as an
            // array when all keys are integers and more than half of the indices up to the largest
            // are present.
            v is Map<*, *> && isListLike(v) -> v.values.map { toPlain(it) }
            v is Map<*, *> -> LinkedHashMap<String, Any?>().apply { v.forEach { (k, x) -> put(k as String, toPlain(x)) } }
            else -> v
        }

        internal fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is Map<*, *> ->
                if (isListLike(v)) JsonArray().apply { v.values.forEach { add(toJson(it)) } }
                else JsonObject().apply { v.forEach { (k, x) -> add(k as String, toJson(x)) } }
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

        /** The real database's order: null < false < true < numbers < strings < objects. */
        internal fun compareNodes(a: Any?, b: Any?): Int {
            fun rank(x: Any?) = when (x) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
            val ra = rank(a); val rb = rank(b)
            if (ra != rb) return ra.compareTo(rb)
            return when (a) {
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }

        /** Keys that are 32-bit integers come first, numerically; the rest sort as strings. */
        internal fun compareKeys(a: String, b: String): Int {
            val ia = a.toIntOrNull(); val ib = b.toIntOrNull()
            return when {
                ia != null && ib != null -> ia.compareTo(ib)
                ia != null -> -1
                ib != null -> 1
                else -> a.compareTo(b)
            }
        }

        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val random = SecureRandom()
        private var lastPushTime = 0L
        private val lastRandom = IntArray(12)

        /** 20 characters: 8 encode the time (so keys sort by creation), 12 are random. */
        @Synchronized
        internal fun pushKey(): String {
            val now = System.currentTimeMillis()
            if (now == lastPushTime) {
                var i = 11
                while (i >= 0 && lastRandom[i] == 63) { lastRandom[i] = 0; i-- }
                if (i >= 0) lastRandom[i]++
            } else {
                for (i in 0 until 12) lastRandom[i] = random.nextInt(64)
            }
            lastPushTime = now
            val time = CharArray(8)
            var t = now
            for (i in 7 downTo 0) { time[i] = PUSH_CHARS[(t % 64).toInt()]; t /= 64 }
            return String(time) + lastRandom.joinToString("") { PUSH_CHARS[it].toString() }
        }
    }
}
