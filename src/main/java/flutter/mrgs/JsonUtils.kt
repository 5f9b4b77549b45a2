/*
 * Converts an org.json object into nested Kotlin maps and lists, turning JSONObject.NULL into
 * null.
 */
package flutter.mrgs

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONObject -> value.toMap()
        is JSONArray -> {
            // Array indexes become string keys so each element goes through the recursive
            // conversion.
            val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
            JSONObject(map).toMap().values.toList()
        }
        JSONObject.NULL -> null
        else -> value
    }
}
