package app.geo

import org.json.JSONException
import org.json.JSONObject

object JsonHelper {
    /**
     * @param altKeys   the keys to look up, in order; a [JSONException] is thrown if none of them is found.
     * @return   the 1st found int value according to the given list of keys.
     */
    fun getFirstInt(json: JSONObject, vararg altKeys: String): Int {
        // With no keys there is nothing to try, so this fails before the lookup.
        require(altKeys.isNotEmpty()) {
            "At least one key must be given!"
        }

        // Keys are tried in the given order; the first present key wins even if a later one also
        // exists.
        for (key in altKeys) {
            if (json.has(key)) {
                return json.getInt(key)
            }
        }

        //If we're here, there was no matching key with value!
        throw JSONException("No value for ${StringUtils.join(arrayOf(*altKeys))}")
    }

    /**
     * Joins the values of the present keys with sep, skipping a value only when it equals the one
     * just added; e.g. "A","A","B","A" gives "A, B, A".
     */
    fun joinDistinctStrings(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val result = StringBuilder()

        var lastStringVal: String? = null
        for (key in jsKeys) {
            try {
                if (jsonObject.has(key)) {
                    val stringVal = jsonObject.getString(key)
                    if (lastStringVal == null || lastStringVal != stringVal) {
                        if (result.isNotEmpty()) result.append(sep)

                        result.append(stringVal)

                        lastStringVal = stringVal
                    }
                }
            } catch (e: JSONException) {
                // A value that cannot be read as a string is logged and skipped, so the rest of
                // the keys are still joined.
                Logger.logException(e)
            }

        }

        return result.toString()
    }

    fun optBoolean(json: JSONObject, key: String, defVal: Boolean): Boolean {
        // A missing key gives defVal; a present key that is not a boolean throws JSONException.
        return if (json.has(key)) json.getBoolean(key) else defVal
    }
}
