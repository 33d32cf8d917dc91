package com.selvero.manfen.teacher

import org.json.JSONObject

/**
 * A missing, null or blank value reads as the fallback; numbers and booleans read as their text.
 */
fun str(o: JSONObject?, key: String, fallback: String = ""): String {
    // isNull is true both for a missing key and for JSON null, so both give the fallback.
    if (o == null || o.isNull(key)) return fallback
    return o.opt(key).toString().ifBlank { fallback }
}

/**
 * The extension and the top-level str compile to the same JVM signature. The distinct JvmName
 * keeps them from clashing.
 */
@JvmName("strOf")
fun JSONObject.str(key: String, fallback: String = "") = str(this, key, fallback)

/** A missing or non-object value reads as an empty object. */
fun obj(o: JSONObject?, key: String): JSONObject = o?.optJSONObject(key) ?: JSONObject()

@JvmName("objOf")
fun JSONObject.obj(key: String) = obj(this, key)

/** The objects of an array; a missing array reads as no rows. */
fun rows(o: JSONObject?, key: String): List<JSONObject> {
    val array = o?.optJSONArray(key) ?: return emptyList()
    // Elements that are not objects are dropped, so the result can be shorter than array.length().
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

@JvmName("rowsOf")
fun JSONObject.rows(key: String) = rows(this, key)

/** A null value is kept as JSON null. */
fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}
