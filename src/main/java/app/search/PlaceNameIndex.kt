/*
 * Loads a raw JSON resource of keys to name arrays once, at construction, into an immutable map,
 * and searches every name for a case-insensitive substring. Any read or parse error is logged and
 * leaves the index empty, so findMatches then returns nothing. The constructor is private, so
 * instances come from the companion, a DatabaseFactory given the constructor reference.
 */
package app.search

import android.content.Context
import app.geo.Logger
import app.res.R
import com.miberen.mapapp.DatabaseFactory
import java.util.Locale
import org.json.JSONObject

/**
 * An index of place names, read from a raw JSON resource that maps each key to a list of names.
 *
 * @param context the context for reading the raw resource with the index.
 */
internal class PlaceNameIndex private constructor(context: Context) {
    val index: Map<String, List<String>>

    init {
        index = try {
            val data = context.resources.openRawResource(R.raw.place_name_index).bufferedReader().use { r ->
                r.readText()
            }
            val jsonIn = JSONObject(data)
            val jsonKeys = jsonIn.keys()

            val tmp = HashMap<String, List<String>>()

            while (jsonKeys.hasNext()) {
                val key = jsonKeys.next()
                val values = ArrayList<String>()
                val jsonValues = jsonIn.getJSONArray(key)
                for (i in 0 until jsonValues.length()) {
                    values.add(jsonValues.getString(i))
                }
                tmp[key] = values
            }
            tmp.toMap()
        } catch (e: Exception) {
            Logger.logException(e)
            HashMap()
        }
    }

    fun findMatches(t: String): List<String> {
        val result = ArrayList<String>()
        val key = t.trim()
        // Terms shorter than three characters after trimming match nothing. For example, " Ber "
        // becomes "Ber" and matches "Berlin" in any key's list, and a name listed under two keys
        // is returned twice.
        if (key.length < 3) {
            return result
        }

        for (entry in index.entries) {
            for (value in entry.value) {
                if (value.contains(key, true)) {
                    result += value
                }
            }
        }

        return result
    }

    companion object : DatabaseFactory<PlaceNameIndex>(::PlaceNameIndex) {

        fun isSupportedLanguage(): Boolean {
            // Only English and German default locales count as supported.
            val isoLang = Locale.getDefault().language
            return listOf("en", "de").contains(isoLang)
        }
    }
}
