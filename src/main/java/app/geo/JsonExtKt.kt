/*
 * Lookups on a JSONObject that fall back to a default when the key is absent; getStringOrNull also
 * logs and swallows JSONException, returning null.
 */
package app.geo

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.getLongOr(key: String, defVal: Long): Long = if (has(key)) getLong(key) else defVal

@Throws(JSONException::class)
fun JSONObject.getStringOr(key: String, defVal: String): String = if (has(key)) getString(key) else defVal

fun JSONObject.getStringOrNull(key: String): String? = try {
    if (has(key)) getString(key) else null
} catch (e: JSONException) {
    Logger.logException(e)
    null
}
