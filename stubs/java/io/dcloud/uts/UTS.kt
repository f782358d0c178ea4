// Stand-in for the JavaScript app runtime's io.dcloud.uts package (a host that loads this plug-in; not
// served by any registry). Only the members the plug-in calls, with the JavaScript behaviour it
// relies on: JSON through org.json, string split that keeps empty pieces, numbers that stay whole.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

/** A JavaScript function handed in by the host; the plug-in calls it with its results. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun join(separator: String): String = joinToString(separator) { it?.toString() ?: "" }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

fun _uO(): UTSJSONObject = UTSJSONObject()

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    /** How the host puts a value in. */
    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getString(key: String, def: String): String = values[key] as? String ?: def

    fun getNumber(key: String, def: Number): Number = values[key] as? Number ?: def

    fun getJSON(key: String): UTSJSONObject? = values[key] as? UTSJSONObject

    internal fun entries(): Set<kotlin.collections.Map.Entry<String, Any?>> = values.entries

    companion object {
        fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray<String>().apply { addAll(obj.values.keys) }
    }
}

object JSON {
    fun stringify(value: Any?): String = if (value is String) JSONObject.quote(value) else toJson(value).toString()

    fun parseObject(text: String): UTSJSONObject? = fromJson(JSONObject(text)) as UTSJSONObject

    private fun toJson(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> JSONObject().apply { value.entries().forEach { put(it.key, toJson(it.value)) } }
        is List<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> value
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> UTSJSONObject().apply { value.keys().forEach { set(it, fromJson(value.opt(it))) } }
        is JSONArray -> UTSArray<Any?>().apply { for (i in 0 until value.length()) add(fromJson(value.opt(i))) }
        else -> value
    }
}

/** JavaScript's Map: built from [key, value] pairs; number keys match by value, as in JavaScript. */
class Map<K, V>(entries: Iterable<Iterable<*>>? = null) {
    private val values = LinkedHashMap<Any?, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { set(it.elementAt(0) as K, it.elementAt(1) as V) }
    }

    private fun keyOf(key: Any?): Any? = if (key is Number && key.isWhole()) key.toLong() else key

    operator fun get(key: K): V? = values[keyOf(key)]

    operator fun set(key: K, value: V) {
        values[keyOf(key)] = value
    }

    fun delete(key: K): Boolean = values.remove(keyOf(key)) != null
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

private fun Number.isWhole() = isIntegral() || toDouble().let { !it.isInfinite() && it == Math.floor(it) }

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Number): String =
    if (isWhole()) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

/** A value as JavaScript's String() prints it; numbers in the given radix. */
fun Any?.toString_number_nullable(radix: Number): String = if (this is Number) toString(radix) else toString()

/** JavaScript's split: on the literal text, keeping empty pieces, trailing ones too. */
fun String.split(separator: String): UTSArray<String> =
    UTSArray<String>().apply { addAll(this@split.split(separator, ignoreCase = false)) }

fun String.toUpperCase(): String = uppercase()

fun String.toLowerCase(): String = lowercase()
