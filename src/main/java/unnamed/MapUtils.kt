/*
 * Recursively converts Kotlin lists, arrays and maps into org.json arrays and objects; the two
 * functions call each other for nested collections.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

fun listToJsonArray(list: List<Any?>): JSONArray {
    val array = JSONArray()
    for (item in list) {
        array.put(
            when (item) {
                // Null becomes JSONObject.NULL so it serializes as JSON null; unrecognised types
                // fall back to their toString text.
                null -> JSONObject.NULL
                is Map<*, *> -> mapToJsonObject(item)
                is List<*> -> listToJsonArray(item)
                is Array<*> -> listToJsonArray(item.toList())
                is Boolean, is Number, is String -> item
                else -> item.toString()
            }
        )
    }
    return array
}

fun mapToJsonObject(map: Map<*, *>): JSONObject {
    val obj = JSONObject()
    for ((rawKey, rawValue) in map) {
        // Keys are stringified, so keys like 1 and "1" collide, and put keeps whichever the map
        // iterates last.
        val key = rawKey.toString()
        val value = when (rawValue) {
            null -> JSONObject.NULL
            is Map<*, *> -> mapToJsonObject(rawValue)
            is List<*> -> listToJsonArray(rawValue)
            is Array<*> -> listToJsonArray(rawValue.toList())
            is Boolean, is Number, is String -> rawValue
            else -> rawValue.toString()
        }
        obj.put(key, value)
    }
    return obj
}
