// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served from the
// package registries here). One in-memory tree per process, shared by the app and the backend stand-in;
// writes are thread-safe, listeners and tasks are called back on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier

class FirebaseDatabase private constructor() {
    // Copy-on-write tree: nested Map<String, Any?> nodes and Long/Double/String/Boolean leaves. Stored
    // maps are never changed, so a read needs the lock only to take the root.
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    internal fun read(path: List<String>): Any? = synchronized(this) { at(root, path) }

    internal fun write(path: List<String>, value: Any?) = synchronized(this) {
        val old = root
        root = put(old, path, toTree(value))
        // Posting inside the lock keeps callbacks in the order of the writes.
        for ((where, listener) in listeners) {
            val touches = where.take(path.size) == path.take(where.size)
            if (touches && at(old, where) != at(root, where)) post(listener, where, at(root, where))
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        listeners += path to listener
        post(listener, path, at(root, path))
    }

    internal fun unlisten(listener: ValueEventListener) = synchronized(this) { listeners.removeAll { it.second === listener } }

    /** A listener removed before the callback runs is not called. */
    private fun post(listener: ValueEventListener, path: List<String>, value: Any?) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(this) { listeners.any { it.second === listener } }) listener.onDataChange(DataSnapshot(path.lastOrNull(), value))
        }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        @Suppress("UNCHECKED_CAST")
        val map = (node as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /** Maps a value to tree form: numbers widened, maps, lists and bean getters (getX/isX) to nodes. */
    private fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> toTree(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        is List<*> -> toTree(value.withIndex().associate { it.index.toString() to it.value })
        else -> toTree(value.javaClass.methods.filter(::isGetter).associate { propertyName(it.name) to it.invoke(value) })
    }

    private fun isGetter(m: java.lang.reflect.Method) =
        m.parameterCount == 0 && !Modifier.isStatic(m.modifiers) && m.name != "getClass" &&
            ((m.name.startsWith("get") && m.name.length > 3) ||
                (m.name.startsWith("is") && m.name.length > 2 && m.returnType in BOOLEANS))

    /** getHtFt -> htFt, getURL -> url, isVip -> vip, getOvun_sku -> ovun_sku (as the real SDK names them). */
    private fun propertyName(getter: String): String {
        val name = getter.removePrefix(if (getter.startsWith("is")) "is" else "get")
        val upper = name.takeWhile { it.isUpperCase() }.length
        return name.take(upper).lowercase() + name.drop(upper)
    }

    companion object {
        private val BOOLEANS = setOf<Class<*>?>(Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType)
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun at(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

        /** A plain, freshly made copy of a stored value. */
        internal fun copy(value: Any?): Any? =
            if (value is Map<*, *>) value.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to copy(v) } else value
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String): DatabaseReference = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    /** Writes at once (null deletes); listeners are notified and the task completed on the main looper. */
    fun setValue(value: Any?): Task<Void> {
        val source = TaskCompletionSource<Void>()
        db.write(path, value)
        Handler(Looper.getMainLooper()).post { source.setResult(null) }
        return source.task
    }

    /** Called with the current value, then after every change of it. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(path, it) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(listener)

    /** For the backend stand-in and tests: Map<String, Any?> for a node, a leaf value, or null when absent. */
    fun currentValue(): Any? = FirebaseDatabase.copy(db.read(path))
}

class DataSnapshot internal constructor(val key: String?, private val data: Any?) {
    fun child(path: String): DataSnapshot {
        val keys = path.split('/').filter { it.isNotEmpty() }
        return DataSnapshot(keys.lastOrNull() ?: key, FirebaseDatabase.at(data, keys))
    }

    @get:JvmName("value")
    val value: Any? get() = FirebaseDatabase.copy(data)

    fun getValue(): Any? = value
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(@get:JvmName("message") val message: String) {
    fun getMessage(): String = message
}
